/*
 * Stand-in for the device's FFmpeg-based engine (liblivemedia): what the C files share.
 */
#ifndef LIVEMEDIA_ENGINE_H
#define LIVEMEDIA_ENGINE_H

#include <jni.h>
#include <stdint.h>

extern JavaVM *jvm;

/* Opens url and decodes one video frame near at_sec (< 0: the first frame), scaled to w x h RGBA
 * (w or h <= 0: edge is the longer side, or the video size when edge <= 0). Returns 0 or an
 * AVERROR; *rgba is malloc'd. duration (seconds, -1 unknown), bitrate and codec may be NULL. */
int grab_frame(const char *url, double at_sec, int w, int h, int edge, volatile int *abort_flag,
		int64_t timeout_us, uint8_t **rgba, int *ow, int *oh, double *duration, int *bitrate,
		char *codec, int codec_size);

/* Opens url and reads its duration in seconds (-1 unknown); returns 0 or an AVERROR. */
int probe_duration(const char *url, double *duration);

/* A new direct java.nio.ByteBuffer holding a copy of size bytes of data. */
jobject new_direct_buffer(JNIEnv *env, const void *data, int size);

#endif
