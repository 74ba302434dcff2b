package com.bridalio.subtitle;

import android.app.Activity;

import com.bridalio.data.Channel;
import com.bridalio.utils.Tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This class is used to :
 * <ol>
 *     <li>Load and parse subtitle file</li>
 *     <li>Offer text to display on screen as a subtitle, while the stream is playing</li>
 * </ol>
 * Actually it supports only .srt format.
 */
public class SubtitleManager
{
    //used to keep subtitle object to retrieve subtitle in the runtime
    public static TimedTextObject timedText;

    //the supported color of Text
    public static final int[] supportedColorText = new int[]{
            0xffffffff,         //white color text
            0x0FF00000,         //nearly transparent red color text
            0xffff0000,        //red color text
            0xff0000ff,        //blue color text
            0xffffff00         //yellow color text
    };

    //support the size for text
    public static final int[] supportedFontSize = new int[]{
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20
    };


    //support subtitle format
    public static final String[] supportedSubtitleFormat = new String[]{".srt", ".SRT"};

    //set this status to enable or disable subtitle
    public static boolean bSubtitle = true;
    //set text color
    public static int textColor = 0xffffffff;
    //text color for shadow
    public static int textColorOfShadow = 0xff000000;
    //text size
    public static int textSize = 15;
    //text font
    public static String textFont = "roboto_regular.ttf";
    //padding bottom margin
    public static int bottomPadding = 10;
    //set padding left/right for the text
    public static int leftRightPadding = 10;
    //set the delay for subtitle
    public static int delay = 0;

    //assigned current content to avoid duplicated
    public static String currentContent;

    /**
     * This method is used to get text indicated for current timestamp in stream
     * @param timestamp - currentTimestamp in stream
     * @return content which will be used as a subtitle
     */
    public static String getCurrentContent(int timestamp)
    {
        String content = null;
        if(timedText != null) {
            if (timedText.captions != null) {
                // Key order comes from the captions map, and the first caption that matches wins.
                Integer[] timeStampKeys =
                        timedText.captions.keySet().toArray(new Integer[0]);
                if (timeStampKeys != null) {
                    int correctTimestamp = -1;
                    for(int i = 0; i < timeStampKeys.length; i++){
                        // A caption matches when start <= timestamp < end. For example, with 1000
                        // to 3500, a timestamp of 2000 matches and 3500 does not.
                        if(timeStampKeys[i] <= timestamp
                                && timedText.captions.get(timeStampKeys[i]).end.mseconds > timestamp){
                            correctTimestamp = timeStampKeys[i];
                            break;
                        }
                    }
                    if(correctTimestamp != -1){
                        content =
                                timedText.captions.get(correctTimestamp).content;
                    }
                    else
                        content = "";
                }
            }
        }

        //if the content was displayed, need to return null to avoid duplication
        if (content != null && content.equals(currentContent)) {
            content = null;
        } else {
            currentContent = content;
        }

        return content;
    }

    /**
     * Check if subtitle was available or not
     * @return true if subtitles are enabled and loaded
     */
    public static boolean isSubtitleAvailable()
    {
        return bSubtitle && timedText != null;
    }

    /***
     * This method is used to create Subtitle object
     * @param subtitlePath - full path to subtitle file
     * @return true if parse timedText object successfully
     */
    public static boolean getSubtitle(String subtitlePath)
    {
        boolean ret = false;
        if(subtitlePath != null){
            File subtitleFile = new File(subtitlePath);
            if(subtitleFile.exists()) {
                boolean legalFormat = false;
                for (String subFormat : supportedSubtitleFormat) {
                    // The check is case-sensitive, so only ".srt" and ".SRT" pass. ".Srt" is
                    // rejected.
                    if (subtitlePath.endsWith(subFormat)){
                        legalFormat = true;
                        break;
                    }
                }
                if (legalFormat) {
                    FormatSRT formatSRT = new FormatSRT();
                    try {
                        FileInputStream sub = new FileInputStream(subtitlePath);
                        // A null parse result replaces any previously loaded subtitles. An
                        // IOException keeps them.
                        timedText = formatSRT.parseFile(subtitlePath, sub);
                        if(timedText != null)
                            ret = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ret;
    }

    /**
     * This method is used to assign subtitle file path to the specific channel,
     * if the file was available on storage
     */
    public static void getSubtitlePath(Channel channel)
    {
        File subtitleFile = null;
        if(channel != null) {
            String channelURI = channel.getUrl();
            if (channelURI != null) {
                //replace the current extension file by new one
                int removeExtensionIndex = channelURI.lastIndexOf(".");
                if(removeExtensionIndex != -1){
                    channelURI = channelURI.substring(0, removeExtensionIndex);
                    for (String subFormat : supportedSubtitleFormat) {
                        String subtitlePath = channelURI + subFormat;
                        subtitleFile = new File(subtitlePath);
                        if(subtitleFile.exists())
                            break;
                        // The reset keeps a missing last candidate from being assigned.
                        subtitleFile = null;
                    }

                    // If no file exists, any subtitle path the channel already has stays
                    // unchanged.
                    if(subtitleFile != null)
                        channel.setSubtitlePath(subtitleFile.getPath());
                }
            }
        }
    }
    
    /**
     * This overwrites the enable flag, colour, size and delay from shared preferences. The font
     * and padding fields keep their initial values.
     */
    public static void init(Activity controller) {
        // update setting value for subtitle
        //is subtitle enable or not
        bSubtitle = (Boolean) Tools.getSharedPreferences(controller, "22", Boolean.valueOf(true));
        textColor = (Integer) Tools.getSharedPreferences(controller, "23", Integer.valueOf(supportedColorText[0]));
        textSize = (Integer) Tools.getSharedPreferences(controller, "24", Integer.valueOf(15));
        delay = (Integer) Tools.getSharedPreferences(controller, "25", Integer.valueOf(0));
	}
}
