/*
 * Contract for a hardware media decoder, with video and audio decode calls that return an int, a
 * stop call, and a video codec reconfigure call.
 */
package com.bridalio.Interface;

import android.media.AudioTrack;
import android.view.SurfaceView;

public interface IHardwareDecode {

	public int videoDecode(Object input, Object output, String codec, int maxWidth, int maxHeight, SurfaceView sufView) throws Exception;

	public void stopHardwareDecode() throws Exception;

	public int audioDecode(Object data, Object info, int maxHeight, int bitrate, AudioTrack audioTrack, final String codec);

	public void reConfigureVideoCodec();

}
