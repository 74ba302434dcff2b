/*
 * Holds one process-wide set of broadcast settings: getInstance creates it on first use and gives
 * the same object to every caller, who then reads or changes its public fields directly or through
 * the setters.
 */
package com.example.camcorder;

/**
 * Settings of the broadcast from the player's camera: where to publish, video bit and frame rate,
 * audio on/off with its bit and sample rate, and the video encoder to use.
 */
public class StreamingSession {
	static StreamingSession instance;

	/**
	 * Synchronized so that two threads calling at once cannot each create their own instance.
	 */
	public static synchronized StreamingSession getInstance() {
		if (instance == null) {
			instance = new StreamingSession();
		}
		return instance;
	}

	public String server_url;
	public boolean has_audio = true;
	public int video_bit_rate = 256000;
	public int video_frame_rate = 25;
	public int audio_bit_rate = 64000;
	public int audio_sample_rate = 44100;
	public EncoderInfo v_encoder_info;

	public void setServer_url(String server_url) {
		this.server_url = server_url;
	}

	public void setHas_audio(boolean has_audio) {
		this.has_audio = has_audio;
	}

	public void setVideo_bit_rate(int video_bit_rate) {
		this.video_bit_rate = video_bit_rate;
	}

	public void setVideo_frame_rate(int video_frame_rate) {
		this.video_frame_rate = video_frame_rate;
	}
}
