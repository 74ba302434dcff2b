/*
 * Stand-in for the device's FFmpeg-based engine (liblivemedia): the natives of the camera
 * broadcast muxer (StreamingFfmpeg: open the output, header from SPS/PPS, packets, MP3 encoding of
 * raw PCM, trailer) and of the FFmpegMediaMetadataRetriever stand-in (duration, scaled frame).
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include "engine.h"

#define SF(name) Java_com_synerex_livemedia_streamingcamera_StreamingFfmpeg_##name
#define MR(name) Java_wseemann_media_FFmpegMediaMetadataRetriever_##name

/* ---- FFmpegMediaMetadataRetriever ---- */

JNIEXPORT jlong JNICALL MR(nativeGetDuration)(JNIEnv *env, jclass c, jstring path)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	double d;
	int ret = probe_duration(p, &d);
	(*env)->ReleaseStringUTFChars(env, path, p);
	/* milliseconds; 0 when the file opens but has no known duration */
	return ret < 0 ? -1 : d < 0 ? 0 : (jlong) (d * 1000);
}

JNIEXPORT jintArray JNICALL MR(nativeGetFrame)(JNIEnv *env, jclass c, jstring path, jlong time_us, jint w, jint h)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	uint8_t *rgba;
	int ow, oh, i, ret = grab_frame(p, time_us / 1e6, w, h, 0, NULL, 10000000, &rgba, &ow, &oh, NULL, NULL, NULL, 0);
	jintArray r = NULL;
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (ret < 0)
		return NULL;
	r = (*env)->NewIntArray(env, ow * oh);
	if (r) {
		/* RGBA bytes to ARGB colour ints */
		jint *px = malloc(sizeof(jint) * ow * oh);
		for (i = 0; i < ow * oh; i++)
			px[i] = (jint) ((uint32_t) rgba[i * 4 + 3] << 24 | rgba[i * 4] << 16 | rgba[i * 4 + 1] << 8 | rgba[i * 4 + 2]);
		(*env)->SetIntArrayRegion(env, r, 0, ow * oh, px);
		free(px);
	}
	free(rgba);
	return r;
}

/* ---- StreamingFfmpeg: one broadcast at a time ---- */

static pthread_mutex_t mlock = PTHREAD_MUTEX_INITIALIZER;
static struct {
	int width, height, sample_rate, channels, video_bitrate, audio_bitrate, audio_codec;
} opt = { 640, 480, 44100, 1, 256000, 64000, 1 };
static AVFormatContext *oc;
static int header_written;
static int64_t first_pts[2], last_dts[2];
static AVCodecContext *mp3;
static AVFrame *mp3_frame;
static int16_t *pcm;
static int pcm_count, pcm_size;
static int64_t mp3_pts;

static int int_field(JNIEnv *env, jobject o, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, o);
	jfieldID f = (*env)->GetFieldID(env, c, name, "I");
	(*env)->DeleteLocalRef(env, c);
	return f ? (*env)->GetIntField(env, o, f) : 0;
}

JNIEXPORT void JNICALL SF(setAVOptions)(JNIEnv *env, jobject thiz, jobject o)
{
	opt.width = int_field(env, o, "videoWidth");
	opt.height = int_field(env, o, "videoHeight");
	opt.sample_rate = int_field(env, o, "audioSampleRate");
	opt.channels = int_field(env, o, "numAudioChannels");
	opt.video_bitrate = int_field(env, o, "videoBitrate");
	opt.audio_bitrate = int_field(env, o, "audioBitrate");
	opt.audio_codec = int_field(env, o, "audioCodec");
}

static void close_output(void)
{
	if (oc) {
		if (header_written)
			av_write_trailer(oc);
		if (!(oc->oformat->flags & AVFMT_NOFILE))
			avio_closep(&oc->pb);
		avformat_free_context(oc);
		oc = NULL;
	}
	header_written = 0;
}

JNIEXPORT jboolean JNICALL SF(prepareAVFormatContext)(JNIEnv *env, jobject thiz, jstring url)
{
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	const AVOutputFormat *f = strncmp(u, "rtmp", 4) ? av_guess_format(NULL, u, NULL) : NULL;
	AVStream *a, *v;
	int ret;
	pthread_mutex_lock(&mlock);
	close_output();
	/* stream 0 audio, stream 1 video, as the encoders write them */
	if ((ret = avformat_alloc_output_context2(&oc, f, f ? NULL : "flv", u)) >= 0) {
		a = avformat_new_stream(oc, NULL);
		a->codecpar->codec_type = AVMEDIA_TYPE_AUDIO;
		a->codecpar->codec_id = opt.audio_codec == 0 ? AV_CODEC_ID_MP3 : AV_CODEC_ID_AAC;
		a->codecpar->sample_rate = opt.sample_rate;
		av_channel_layout_default(&a->codecpar->ch_layout, opt.channels);
		a->codecpar->bit_rate = opt.audio_bitrate;
		a->codecpar->frame_size = opt.audio_codec == 0 ? 1152 : 1024;
		a->time_base = (AVRational) { 1, 1000000 };
		v = avformat_new_stream(oc, NULL);
		v->codecpar->codec_type = AVMEDIA_TYPE_VIDEO;
		v->codecpar->codec_id = AV_CODEC_ID_H264;
		v->codecpar->width = opt.width;
		v->codecpar->height = opt.height;
		v->codecpar->bit_rate = opt.video_bitrate;
		v->time_base = (AVRational) { 1, 1000000 };
		if (opt.audio_codec != 0) {
			/* AAC LC AudioSpecificConfig: object type 2, sampling frequency index, channels */
			static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
			int i = 0;
			while (i < 12 && rates[i] != opt.sample_rate)
				i++;
			a->codecpar->extradata = av_mallocz(2 + AV_INPUT_BUFFER_PADDING_SIZE);
			a->codecpar->extradata[0] = 2 << 3 | i >> 1;
			a->codecpar->extradata[1] = (i & 1) << 7 | opt.channels << 3;
			a->codecpar->extradata_size = 2;
		}
		if (!(oc->oformat->flags & AVFMT_NOFILE))
			ret = avio_open(&oc->pb, u, AVIO_FLAG_WRITE);
		if (ret < 0) {
			avformat_free_context(oc);
			oc = NULL;
		}
	}
	first_pts[0] = first_pts[1] = last_dts[0] = last_dts[1] = AV_NOPTS_VALUE;
	pthread_mutex_unlock(&mlock);
	(*env)->ReleaseStringUTFChars(env, url, u);
	return ret >= 0;
}

JNIEXPORT jboolean JNICALL SF(writeExtradataFromSPSAndPPS)(JNIEnv *env, jobject thiz, jbyteArray sps, jint sps_size,
		jbyteArray pps, jint pps_size, jboolean write_header)
{
	static const uint8_t start[4] = { 0, 0, 0, 1 };
	AVCodecParameters *par;
	int ret = 0;
	pthread_mutex_lock(&mlock);
	if (!oc) {
		pthread_mutex_unlock(&mlock);
		return JNI_FALSE;
	}
	if (!header_written) {
		/* Annex B extradata: the muxers make their own avcC from it and convert the packets */
		par = oc->streams[1]->codecpar;
		av_freep(&par->extradata);
		par->extradata = av_mallocz(8 + sps_size + pps_size + AV_INPUT_BUFFER_PADDING_SIZE);
		memcpy(par->extradata, start, 4);
		(*env)->GetByteArrayRegion(env, sps, 0, sps_size, (jbyte *) par->extradata + 4);
		memcpy(par->extradata + 4 + sps_size, start, 4);
		(*env)->GetByteArrayRegion(env, pps, 0, pps_size, (jbyte *) par->extradata + 8 + sps_size);
		par->extradata_size = 8 + sps_size + pps_size;
		if (write_header)
			header_written = (ret = avformat_write_header(oc, NULL)) >= 0;
	}
	pthread_mutex_unlock(&mlock);
	return ret >= 0;
}

static void write_packet(const uint8_t *data, int size, int stream, int key, int64_t pts_us)
{
	AVPacket *pkt;
	AVStream *st = oc->streams[stream];
	if (first_pts[stream] == AV_NOPTS_VALUE)
		first_pts[stream] = pts_us;
	pts_us -= first_pts[stream];
	pts_us = av_rescale_q(pts_us, (AVRational) { 1, 1000000 }, st->time_base);
	if (last_dts[stream] != AV_NOPTS_VALUE && pts_us <= last_dts[stream])
		return;
	last_dts[stream] = pts_us;
	pkt = av_packet_alloc();
	if (av_new_packet(pkt, size) == 0) {
		memcpy(pkt->data, data, size);
		pkt->stream_index = stream;
		pkt->pts = pkt->dts = pts_us;
		if (key)
			pkt->flags |= AV_PKT_FLAG_KEY;
		av_interleaved_write_frame(oc, pkt);
	}
	av_packet_free(&pkt);
}

/* Encodes the whole MP3 frames held in pcm, or flushes the encoder when flush is set. */
static void encode_mp3(int flush)
{
	AVPacket *pkt = av_packet_alloc();
	int ch = mp3->ch_layout.nb_channels, n = mp3->frame_size, i, c;
	while (flush || pcm_count >= n) {
		if (!flush) {
			av_frame_make_writable(mp3_frame);
			for (c = 0; c < ch; c++)
				for (i = 0; i < n; i++)
					((int16_t *) mp3_frame->data[c])[i] = pcm[i * ch + c];
			memmove(pcm, pcm + n * ch, (pcm_count - n) * ch * sizeof(int16_t));
			pcm_count -= n;
			mp3_frame->pts = mp3_pts;
			mp3_pts += n;
		}
		if (avcodec_send_frame(mp3, flush ? NULL : mp3_frame) < 0)
			break;
		while (avcodec_receive_packet(mp3, pkt) == 0) {
			if (header_written)
				write_packet(pkt->data, pkt->size, 0, 1, av_rescale_q(pkt->pts, mp3->time_base, (AVRational) { 1, 1000000 }));
			av_packet_unref(pkt);
		}
		if (flush)
			break;
	}
	av_packet_free(&pkt);
}

JNIEXPORT void JNICALL SF(writeAVPacket)(JNIEnv *env, jobject thiz, jobject data, jint stream, jint offset, jint size,
		jint key, jlong pts)
{
	uint8_t *p = (*env)->GetDirectBufferAddress(env, data);
	if (!p || stream < 0 || stream > 1 || size <= 0)
		return;
	pthread_mutex_lock(&mlock);
	if (oc && stream == 0 && mp3) {
		/* MP3 mode: size bytes of 16-bit PCM, encoded here */
		int ch = mp3->ch_layout.nb_channels, samples = size / 2 / ch;
		if (pcm_count + samples > pcm_size) {
			pcm_size = pcm_count + samples;
			pcm = realloc(pcm, pcm_size * ch * sizeof(int16_t));
		}
		memcpy(pcm + pcm_count * ch, p + offset, samples * ch * sizeof(int16_t));
		pcm_count += samples;
		encode_mp3(0);
	} else if (oc && header_written) {
		write_packet(p + offset, size, stream, key, pts);
	}
	pthread_mutex_unlock(&mlock);
}

JNIEXPORT void JNICALL SF(initMp3Encoder)(JNIEnv *env, jobject thiz, jint buffer_size)
{
	const AVCodec *c = avcodec_find_encoder(AV_CODEC_ID_MP3);
	pthread_mutex_lock(&mlock);
	if (c && !mp3 && (mp3 = avcodec_alloc_context3(c))) {
		mp3->sample_fmt = AV_SAMPLE_FMT_S16P;
		mp3->sample_rate = opt.sample_rate;
		mp3->bit_rate = opt.audio_bitrate;
		av_channel_layout_default(&mp3->ch_layout, opt.channels);
		mp3->time_base = (AVRational) { 1, opt.sample_rate };
		mp3_frame = av_frame_alloc();
		if (avcodec_open2(mp3, c, NULL) < 0) {
			avcodec_free_context(&mp3);
			av_frame_free(&mp3_frame);
		} else {
			mp3_frame->format = mp3->sample_fmt;
			mp3_frame->nb_samples = mp3->frame_size;
			av_channel_layout_copy(&mp3_frame->ch_layout, &mp3->ch_layout);
			av_frame_get_buffer(mp3_frame, 0);
		}
		pcm_count = 0;
		mp3_pts = 0;
	}
	pthread_mutex_unlock(&mlock);
}

JNIEXPORT void JNICALL SF(stopMp3Encoder)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mlock);
	if (mp3) {
		if (oc)
			encode_mp3(1);
		avcodec_free_context(&mp3);
		av_frame_free(&mp3_frame);
	}
	pthread_mutex_unlock(&mlock);
}

JNIEXPORT void JNICALL SF(finalizeAVFormatContext)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&mlock);
	close_output();
	pthread_mutex_unlock(&mlock);
}
