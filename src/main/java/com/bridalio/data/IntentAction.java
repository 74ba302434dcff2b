/*
 * Holds the single intent action string for video dimension updates.
 */
package com.bridalio.data;

public class IntentAction {
    public static final String UPDATE_VIDEO_DIMENSION = "UPDATE_VIDEO_DIMENSION";
}
