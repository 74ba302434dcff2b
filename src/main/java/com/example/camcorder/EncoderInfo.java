/*
 * A plain holder filled by StreamingEngine.getVideoEncoderInfo and read by the video thread when
 * it creates the encoder.
 */
package com.example.camcorder;

import java.util.ArrayList;

/**
 * A video encoder of the device: its codec name and the YUV input formats (MediaCodecInfo colour
 * formats) it takes that the camera frames can be converted to. No formats means no usable
 * encoder.
 */
public class EncoderInfo {
	public String name;
	public ArrayList<Integer> colorFormats = new ArrayList<Integer>();
}
