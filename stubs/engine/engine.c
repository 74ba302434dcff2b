/*
 * Stand-in for the device's FFmpeg-based play engine (liblivemedia), on Debian's FFmpeg libraries.
 * It does the simplest real version of PlayEngine's natives: one worker thread per playback opens
 * the URLs in order, reports through PlayEngine's callbacks, decodes video to RGBA (software
 * screen) or hands packets to the Java hardware decoder, decodes audio to 16-bit PCM, paces both
 * to the stream's timestamps after a read-ahead whose filling it reports as the buffer percent,
 * records by remuxing, and takes snapshots for previews and thumbnails.
 * GL and MP3 natives are plain.
 */
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavcodec/bsf.h>
#include <libavutil/time.h>
#include <libswscale/swscale.h>
#include <libswresample/swresample.h>
#include "engine.h"

#define FN(name) Java_com_synerex_livemedia_engine_PlayEngine_##name

/* Constants.ENGINE_*, ERROR_*, STATUS_* and PREVIEWENGINE_* */
enum { ENGINE_IDLE, ENGINE_CONNECTING, ENGINE_PLAYING, ENGINE_STOPPING, ENGINE_HLS_READY, ENGINE_TS_READY };
enum { ERROR_NONE, ERROR_CONNECTIONTIMEOUT, ERROR_EOF, ERROR_STREAM, ERROR_AUDIOCODEC, ERROR_VIDEOCODEC,
	ERROR_NETWORK, ERROR_RECORD = 9 };
enum { STATUS_AVAILABLE = 1, STATUS_UNAVAILABLE = 2, STATUS_WAITING = 3 };
enum { PREVIEW_IDLE, PREVIEW_REFRESH, PREVIEW_STOPPING };
/* Constants.DECODING_* */
enum { DECODING_FULL_HARDWARE, DECODING_HARDWARE, DECODING_SOFTWARE };
/* the read-ahead filled at the start of playback and after a seek: stream seconds, at most packets */
#define BUFFER_SECONDS 3.0
#define BUFFER_PACKETS 256

JavaVM *jvm;

typedef struct Output {
	AVFormatContext *oc;
	int map[2];	/* output stream of the input's video and audio stream, -1 none */
	int64_t start;	/* first dts written, AV_TIME_BASE units */
	int hls;	/* 0 recording, 1 HLS playlist, 2 TS file */
	int ready;
	char path[1024];
} Output;

typedef struct Playback {
	jobject engine, urls;
	volatile int stop, abort_io, timeout, killed, paused, playing, resync;
	volatile double seek;
	int remux_only;	/* recordToHttpLiveStream session: no decoding, states through the HLS callback */
	AVFormatContext *fc;
	int vi, ai, has_video;
	double duration, position, start, skip_until;
	int seekable, skipping, hw_started;
	int buffering, read_err, qhead, qn;
	AVPacket *queue[BUFFER_PACKETS];
	AVCodecContext *vdec, *adec;
	AVBSFContext *bsf;
	struct SwsContext *sws;
	SwrContext *swr;
	int out_rate, out_ch, vw, vh;
	char vname[32], aname[32];
	uint8_t *pcm;
	int pcm_size;
	jobject screen;	/* direct ByteBuffer, vw * vh * 4 RGBA */
	uint8_t *screen_px;
	Output rec, hls;
	char rec_req[1024], rec_fmt[16], hls_req[1024];
	pthread_mutex_t lock;
	pthread_cond_t cond;
} Playback;

typedef struct Preview {
	jobject engine;
	jlong *ids;
	int count, w, h;
	volatile int stop;
} Preview;

static pthread_mutex_t glock = PTHREAD_MUTEX_INITIALIZER;
static Playback *g_play;
static Preview *g_preview;
static char g_url[2048];
static char g_rec_req[1024], g_rec_fmt[16];
static volatile int g_decoding = DECODING_SOFTWARE, g_disable_video, g_stream_format, g_preview_timeout = 10;

/* ---- JNI helpers ---- */

static void clear_exception(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass c = (*env)->GetObjectClass(env, obj);
	jmethodID m = (*env)->GetMethodID(env, c, name, sig);
	(*env)->DeleteLocalRef(env, c);
	clear_exception(env);
	return m;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jmethodID m = method(env, obj, name, sig);
	if (m) {
		va_list ap;
		va_start(ap, sig);
		(*env)->CallVoidMethodV(env, obj, m, ap);
		va_end(ap);
		clear_exception(env);
	}
}

static jobject call_object(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
	jobject r = NULL;
	jmethodID m = method(env, obj, name, sig);
	if (m) {
		va_list ap;
		va_start(ap, sig);
		r = (*env)->CallObjectMethodV(env, obj, m, ap);
		va_end(ap);
		clear_exception(env);
	}
	return r;
}

jobject new_direct_buffer(JNIEnv *env, const void *data, int size)
{
	jclass c = (*env)->FindClass(env, "java/nio/ByteBuffer");
	jmethodID m = (*env)->GetStaticMethodID(env, c, "allocateDirect", "(I)Ljava/nio/ByteBuffer;");
	jobject b = (*env)->CallStaticObjectMethod(env, c, m, size);
	(*env)->DeleteLocalRef(env, c);
	clear_exception(env);
	if (b && data)
		memcpy((*env)->GetDirectBufferAddress(env, b), data, size);
	return b;
}

static void copy_string(JNIEnv *env, jstring s, char *out, size_t n)
{
	out[0] = 0;
	if (s) {
		const char *c = (*env)->GetStringUTFChars(env, s, NULL);
		snprintf(out, n, "%s", c);
		(*env)->ReleaseStringUTFChars(env, s, c);
	}
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	jvm = vm;
	av_log_set_level(AV_LOG_ERROR);
	avformat_network_init();
	return JNI_VERSION_1_6;
}

/* ---- opening, snapshots and durations ---- */

typedef struct Deadline {
	volatile int *abort_flag;
	int64_t end;
} Deadline;

static int deadline_cb(void *o)
{
	Deadline *d = o;
	return (d->abort_flag && *d->abort_flag) || (d->end && av_gettime_relative() > d->end);
}

static int open_probe(const char *url, Deadline *d, AVFormatContext **pfc)
{
	AVFormatContext *fc = avformat_alloc_context();
	int ret;
	fc->interrupt_callback.callback = deadline_cb;
	fc->interrupt_callback.opaque = d;
	if ((ret = avformat_open_input(&fc, url, NULL, NULL)) < 0)
		return ret;
	if ((ret = avformat_find_stream_info(fc, NULL)) < 0) {
		avformat_close_input(&fc);
		return ret;
	}
	*pfc = fc;
	return 0;
}

static AVCodecContext *open_decoder(AVStream *st)
{
	const AVCodec *c = avcodec_find_decoder(st->codecpar->codec_id);
	AVCodecContext *dec = c ? avcodec_alloc_context3(c) : NULL;
	if (!dec || avcodec_parameters_to_context(dec, st->codecpar) < 0 || avcodec_open2(dec, c, NULL) < 0) {
		avcodec_free_context(&dec);
		return NULL;
	}
	dec->pkt_timebase = st->time_base;
	return dec;
}

int probe_duration(const char *url, double *duration)
{
	Deadline d = { NULL, av_gettime_relative() + g_preview_timeout * 1000000LL };
	AVFormatContext *fc = NULL;
	int ret = open_probe(url, &d, &fc);
	if (ret < 0)
		return ret;
	*duration = fc->duration > 0 ? fc->duration / (double) AV_TIME_BASE : -1;
	avformat_close_input(&fc);
	return 0;
}

int grab_frame(const char *url, double at_sec, int w, int h, int edge, volatile int *abort_flag,
		int64_t timeout_us, uint8_t **rgba, int *ow, int *oh, double *duration, int *bitrate,
		char *codec, int codec_size)
{
	Deadline d = { abort_flag, timeout_us > 0 ? av_gettime_relative() + timeout_us : 0 };
	AVFormatContext *fc = NULL;
	AVCodecContext *dec = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();
	int64_t target = AV_NOPTS_VALUE;
	int ret, vi, got = 0, count = 0;
	double dur;

	*rgba = NULL;
	if ((ret = open_probe(url, &d, &fc)) < 0)
		goto done;
	dur = fc->duration > 0 ? fc->duration / (double) AV_TIME_BASE : -1;
	if (duration)
		*duration = dur;
	if (bitrate)
		*bitrate = (int) fc->bit_rate;
	if ((ret = vi = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0)) < 0)
		goto done;
	if (codec)
		snprintf(codec, codec_size, "%s", avcodec_get_name(fc->streams[vi]->codecpar->codec_id));
	ret = AVERROR_DECODER_NOT_FOUND;
	if (!(dec = open_decoder(fc->streams[vi])))
		goto done;
	if (at_sec < -1.5)
		at_sec = dur > 0 ? dur / 2 : -1;
	if (at_sec >= 0) {
		int64_t ts = (int64_t) (at_sec * AV_TIME_BASE) + (fc->start_time != AV_NOPTS_VALUE ? fc->start_time : 0);
		if (av_seek_frame(fc, -1, ts, AVSEEK_FLAG_BACKWARD) >= 0)
			target = av_rescale_q(ts, AV_TIME_BASE_Q, fc->streams[vi]->time_base);
	}
	while (!got && count++ < 5000) {
		int eof = av_read_frame(fc, pkt) < 0;
		if (!eof && pkt->stream_index != vi) {
			av_packet_unref(pkt);
			continue;
		}
		avcodec_send_packet(dec, eof ? NULL : pkt);
		av_packet_unref(pkt);
		while (!got && avcodec_receive_frame(dec, f) == 0) {
			/* frames before the seek target are skipped, unless the file ends first */
			if (!eof && target != AV_NOPTS_VALUE && f->best_effort_timestamp != AV_NOPTS_VALUE
					&& f->best_effort_timestamp < target)
				av_frame_unref(f);
			else
				got = 1;
		}
		if (eof)
			break;
	}
	ret = AVERROR_INVALIDDATA;
	if (got) {
		struct SwsContext *sws;
		int sw = f->width, sh = f->height;
		if (w <= 0 || h <= 0) {
			w = sw;
			h = sh;
			if (edge > 0) {
				w = sw >= sh ? edge : sw * edge / sh;
				h = sw >= sh ? sh * edge / sw : edge;
			}
		}
		w = w < 1 ? 1 : w;
		h = h < 1 ? 1 : h;
		sws = sws_getContext(sw, sh, f->format, w, h, AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
		if (sws) {
			uint8_t *dst[4] = { malloc((size_t) w * h * 4) };
			int ls[4] = { w * 4 };
			sws_scale(sws, (const uint8_t * const *) f->data, f->linesize, 0, sh, dst, ls);
			sws_freeContext(sws);
			*rgba = dst[0];
			*ow = w;
			*oh = h;
			ret = 0;
		}
	}
done:
	av_frame_free(&f);
	av_packet_free(&pkt);
	avcodec_free_context(&dec);
	avformat_close_input(&fc);
	return ret;
}

/* ---- outputs: recording, HLS and TS by remuxing the playing input ---- */

static const char *muxer_name(const char *type)
{
	if (!strcmp(type, "ts"))
		return "mpegts";
	if (!strcmp(type, "mkv"))
		return "matroska";
	return type;
}

static int output_open(Playback *p, Output *o, const char *path, const char *fmt, int hls)
{
	AVDictionary *opts = NULL;
	int i, ret;
	memset(o, 0, sizeof(*o));
	o->map[0] = o->map[1] = -1;
	o->start = AV_NOPTS_VALUE;
	o->hls = hls;
	snprintf(o->path, sizeof(o->path), "%s", path);
	if ((ret = avformat_alloc_output_context2(&o->oc, NULL, fmt, path)) < 0)
		return ret;
	for (i = 0; i < 2; i++) {
		int in = i == 0 ? p->vi : p->ai;
		AVStream *s;
		if (in < 0 || (i == 0 && !p->has_video && !p->remux_only))
			continue;
		s = avformat_new_stream(o->oc, NULL);
		avcodec_parameters_copy(s->codecpar, p->fc->streams[in]->codecpar);
		s->codecpar->codec_tag = 0;
		s->time_base = p->fc->streams[in]->time_base;
		o->map[i] = s->index;
	}
	if (!(o->oc->oformat->flags & AVFMT_NOFILE) && (ret = avio_open(&o->oc->pb, path, AVIO_FLAG_WRITE)) < 0)
		goto fail;
	if (hls == 1) {
		av_dict_set(&opts, "hls_time", "4", 0);
		av_dict_set(&opts, "hls_list_size", "0", 0);
	}
	ret = avformat_write_header(o->oc, &opts);
	av_dict_free(&opts);
	if (ret >= 0)
		return 0;
fail:
	if (!(o->oc->oformat->flags & AVFMT_NOFILE))
		avio_closep(&o->oc->pb);
	avformat_free_context(o->oc);
	o->oc = NULL;
	return ret;
}

/* Writes a copy of the input packet; < 0 when the output can't take more (not for a bad timestamp). */
static int output_write(Playback *p, Output *o, AVPacket *pkt)
{
	int i = pkt->stream_index == p->vi ? 0 : pkt->stream_index == p->ai ? 1 : -1;
	AVStream *in;
	AVPacket *c;
	int64_t off;
	int ret;
	if (!o->oc || i < 0 || o->map[i] < 0 || pkt->dts == AV_NOPTS_VALUE)
		return 0;
	in = p->fc->streams[pkt->stream_index];
	if (o->start == AV_NOPTS_VALUE) {
		/* with video, the output starts at a key frame */
		if (o->map[0] >= 0 && !(i == 0 && (pkt->flags & AV_PKT_FLAG_KEY)))
			return 0;
		o->start = av_rescale_q(pkt->dts, in->time_base, AV_TIME_BASE_Q);
	}
	off = av_rescale_q(o->start, AV_TIME_BASE_Q, in->time_base);
	if (pkt->dts < off)
		return 0;
	c = av_packet_clone(pkt);
	c->dts -= off;
	if (c->pts != AV_NOPTS_VALUE)
		c->pts -= off;
	av_packet_rescale_ts(c, in->time_base, o->oc->streams[o->map[i]]->time_base);
	c->stream_index = o->map[i];
	c->pos = -1;
	ret = av_interleaved_write_frame(o->oc, c);
	av_packet_free(&c);
	return ret == AVERROR(EINVAL) ? 0 : ret;
}

static void output_close(Output *o)
{
	if (!o->oc)
		return;
	av_write_trailer(o->oc);
	if (!(o->oc->oformat->flags & AVFMT_NOFILE))
		avio_closep(&o->oc->pb);
	avformat_free_context(o->oc);
	o->oc = NULL;
}

/* A recording path: a folder (or "") gets a dated file name, a path without the extension gets it. */
static void record_path(const char *opt, const char *type, char *out, size_t n)
{
	struct stat st;
	size_t l = strlen(opt), t = strlen(type);
	if (l == 0 || opt[l - 1] == '/' || (stat(opt, &st) == 0 && S_ISDIR(st.st_mode))) {
		char name[32];
		time_t now = time(NULL);
		struct tm tm;
		localtime_r(&now, &tm);
		strftime(name, sizeof(name), "%Y%m%d_%H%M%S", &tm);
		snprintf(out, n, "%s%s%s.%s", opt, l && opt[l - 1] != '/' ? "/" : "", name, type);
	} else if (l > t && opt[l - t - 1] == '.' && !strcasecmp(opt + l - t, type)) {
		snprintf(out, n, "%s", opt);
	} else {
		snprintf(out, n, "%s.%s", opt, type);
	}
}

/* ---- the playback worker ---- */

static int play_interrupt(void *o)
{
	Playback *p = o;
	return p->abort_io || p->timeout;
}

static void report(JNIEnv *env, Playback *p, int state, int err, const char *msg)
{
	jstring s;
	if (p->killed)
		return;
	s = msg && *msg ? (*env)->NewStringUTF(env, msg) : NULL;
	if (p->remux_only)
		call_void(env, p->engine, "updateInterfaceForRecordToHLSEngine", "(ILjava/lang/String;)V", state, s);
	else
		call_void(env, p->engine, "updateInterfaceForEngine", "(IIZLjava/lang/String;)V", state, err,
				(jboolean) p->has_video, s);
	if (s)
		(*env)->DeleteLocalRef(env, s);
}

static int is_network_error(int ret)
{
	return ret == AVERROR(ECONNREFUSED) || ret == AVERROR(ETIMEDOUT) || ret == AVERROR(ENETUNREACH)
		|| ret == AVERROR(EHOSTUNREACH) || ret == AVERROR(ECONNRESET) || ret == AVERROR(EIO);
}

/* Opens the outputs asked for; a failed HLS/TS output ends the remux session (returns -1). */
static int open_outputs(JNIEnv *env, Playback *p, char *msg, size_t n)
{
	char path[1024] = "", fmt[16] = "", hls[1024] = "";
	pthread_mutex_lock(&glock);
	snprintf(path, sizeof(path), "%s", p->rec_req);
	snprintf(fmt, sizeof(fmt), "%s", p->rec_fmt);
	snprintf(hls, sizeof(hls), "%s", p->hls_req);
	p->rec_req[0] = p->hls_req[0] = 0;
	pthread_mutex_unlock(&glock);
	if (*path && !p->rec.oc && output_open(p, &p->rec, path, muxer_name(fmt), 0) < 0) {
		char m[1100];
		snprintf(m, sizeof(m), "Cannot record to %s", path);
		report(env, p, ENGINE_PLAYING, ERROR_RECORD, m);
	}
	if (*hls && !p->hls.oc) {
		int ts = g_stream_format == 1;
		char out[1100];
		size_t l = strlen(hls);
		if (l > 5 && (!strcmp(hls + l - 5, ".m3u8") || !strcmp(hls + l - 3, ".ts")))
			snprintf(out, sizeof(out), "%s", hls);
		else
			snprintf(out, sizeof(out), "%s%s%s", hls, hls[l - 1] == '/' ? "" : "/", ts ? "stream.ts" : "playlist.m3u8");
		if (output_open(p, &p->hls, out, ts ? "mpegts" : "hls", ts ? 2 : 1) < 0) {
			snprintf(msg, n, "Cannot write to %.400s", out);
			return -1;
		}
	}
	return 0;
}

/* Tells the HLS callback once the playlist (HLS) or the header (TS) is there. */
static void check_hls_ready(JNIEnv *env, Playback *p)
{
	struct stat st;
	if (p->hls.oc && !p->hls.ready && (p->hls.hls == 2 || stat(p->hls.path, &st) == 0)) {
		jstring s = (*env)->NewStringUTF(env, p->hls.path);
		p->hls.ready = 1;
		call_void(env, p->engine, "updateInterfaceForRecordToHLSEngine", "(ILjava/lang/String;)V",
				p->hls.hls == 2 ? ENGINE_TS_READY : ENGINE_HLS_READY, s);
		(*env)->DeleteLocalRef(env, s);
	}
}

static void show_video(JNIEnv *env, Playback *p, AVFrame *f)
{
	uint8_t *dst[4];
	int ls[4] = { f->width * 4 };
	jobject d;
	if (!p->screen || f->width != p->vw || f->height != p->vh) {
		jobject b = new_direct_buffer(env, NULL, f->width * f->height * 4);
		if (!b)
			return;
		if (p->screen)
			(*env)->DeleteGlobalRef(env, p->screen);
		if (f->width != p->vw || f->height != p->vh) {
			jstring jv = (*env)->NewStringUTF(env, p->vname), ja = (*env)->NewStringUTF(env, p->aname);
			call_void(env, p->engine, "updateVideoInfomationFromEngine", "(IIILjava/lang/String;Ljava/lang/String;)V",
					(jint) p->fc->bit_rate, f->width, f->height, jv, ja);
		}
		p->screen = (*env)->NewGlobalRef(env, b);
		p->screen_px = (*env)->GetDirectBufferAddress(env, b);
		p->vw = f->width;
		p->vh = f->height;
	}
	p->sws = sws_getCachedContext(p->sws, f->width, f->height, f->format, f->width, f->height,
			AV_PIX_FMT_RGBA, SWS_BILINEAR, NULL, NULL, NULL);
	if (!p->sws)
		return;
	dst[0] = p->screen_px;
	sws_scale(p->sws, (const uint8_t * const *) f->data, f->linesize, 0, f->height, dst, ls);
	/* each frame is a new view of the buffer, so the screen reads it from position 0 */
	d = call_object(env, p->screen, "duplicate", "()Ljava/nio/ByteBuffer;");
	call_void(env, p->engine, "updateScreenWithData", "(Ljava/lang/Object;)V", d);
}

static void hardware_video(JNIEnv *env, Playback *p, AVPacket *pkt)
{
	AVStream *st = p->fc->streams[p->vi];
	AVPacket *c = av_packet_clone(pkt);
	jstring codec = (*env)->NewStringUTF(env, avcodec_get_name(st->codecpar->codec_id));
	if (p->bsf) {
		if (av_bsf_send_packet(p->bsf, c) < 0)
			av_packet_unref(c);
	}
	while (p->bsf ? av_bsf_receive_packet(p->bsf, c) == 0 : c->data != NULL) {
		/* in: the packet (Annex B for H.264/HEVC), valid during the call; out: {pts in us, key} */
		jobject in = (*env)->NewDirectByteBuffer(env, c->data, c->size);
		jlongArray out = (*env)->NewLongArray(env, 2);
		jlong v[2] = { c->pts == AV_NOPTS_VALUE ? 0 : av_rescale_q(c->pts, st->time_base, AV_TIME_BASE_Q),
				(c->flags & AV_PKT_FLAG_KEY) != 0 };
		(*env)->SetLongArrayRegion(env, out, 0, 2, v);
		call_void(env, p->engine, "decodeVideoUseHardware", "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;II)V",
				in, out, codec, st->codecpar->width, st->codecpar->height);
		(*env)->DeleteLocalRef(env, in);
		(*env)->DeleteLocalRef(env, out);
		av_packet_unref(c);
	}
	av_packet_free(&c);
}

static void play_audio(JNIEnv *env, Playback *p, AVFrame *f)
{
	uint8_t *out[1];
	int max, n;
	if (!p->swr) {
		AVChannelLayout layout;
		av_channel_layout_default(&layout, p->out_ch);
		if (swr_alloc_set_opts2(&p->swr, &layout, AV_SAMPLE_FMT_S16, p->out_rate, &f->ch_layout, f->format,
				f->sample_rate, 0, NULL) < 0 || swr_init(p->swr) < 0) {
			swr_free(&p->swr);
			return;
		}
	}
	max = swr_get_out_samples(p->swr, f->nb_samples);
	if (max * p->out_ch * 2 > p->pcm_size) {
		p->pcm_size = max * p->out_ch * 2;
		p->pcm = realloc(p->pcm, p->pcm_size);
	}
	out[0] = p->pcm;
	n = swr_convert(p->swr, out, max, (const uint8_t **) f->extended_data, f->nb_samples);
	if (n > 0) {
		jbyteArray a = (*env)->NewByteArray(env, n * p->out_ch * 2);
		(*env)->SetByteArrayRegion(env, a, 0, n * p->out_ch * 2, (jbyte *) p->pcm);
		call_void(env, p->engine, "updateAudioWithData", "(Ljava/lang/Object;)V", a);
		(*env)->DeleteLocalRef(env, a);
	}
}

static void decode(JNIEnv *env, Playback *p, AVCodecContext *dec, AVPacket *pkt, AVFrame *f)
{
	if (avcodec_send_packet(dec, pkt) < 0)
		return;
	while (!p->killed && avcodec_receive_frame(dec, f) == 0) {
		if (p->skipping)
			;
		else if (dec == p->adec)
			play_audio(env, p, f);
		else if (g_decoding == DECODING_SOFTWARE)
			show_video(env, p, f);
		av_frame_unref(f);
	}
}

/* Waits until stream time t is due on the playback clock; a jump of over 5 s restarts the clock. */
static void pace(Playback *p, double t, int *base_set, double *base_t, int64_t *base_clock)
{
	double due;
	if (!*base_set || fabs(t - *base_t - (av_gettime_relative() - *base_clock) / 1e6) > 5) {
		*base_set = 1;
		*base_t = t;
		*base_clock = av_gettime_relative();
	}
	while ((due = t - *base_t - (av_gettime_relative() - *base_clock) / 1e6) > 0.001
			&& !p->stop && !p->paused && p->seek < 0)
		av_usleep(due > 0.05 ? 50000 : (unsigned) (due * 1e6));
}

/* Drops the read-ahead. */
static void clear_queue(Playback *p)
{
	for (; p->qn > 0; p->qn--, p->qhead = (p->qhead + 1) % BUFFER_PACKETS)
		av_packet_free(&p->queue[p->qhead]);
	p->qhead = p->read_err = 0;
}

/* The next packet: while buffering, the read-ahead is filled first, its percent of BUFFER_SECONDS
 * reported through updateBufferStatus (100 when full, at the end or on stop); then its packets go
 * out in order, then a read error met while filling, then the stream is read on. */
static int read_packet(JNIEnv *env, Playback *p, AVPacket *pkt)
{
	AVPacket *b;
	if (p->buffering) {
		double first = NAN, last = NAN;
		int percent = -1, n, ret;
		p->buffering = 0;
		while (p->qn < BUFFER_PACKETS && !p->stop && p->seek < 0) {
			b = av_packet_alloc();
			if ((ret = av_read_frame(p->fc, b)) < 0) {
				av_packet_free(&b);
				if (ret == AVERROR(EAGAIN)) {
					av_usleep(10000);
					continue;
				}
				p->read_err = ret;
				break;
			}
			p->queue[(p->qhead + p->qn++) % BUFFER_PACKETS] = b;
			if (b->dts != AV_NOPTS_VALUE) {
				double t = b->dts * av_q2d(p->fc->streams[b->stream_index]->time_base);
				first = isnan(first) || t < first ? t : first;
				last = isnan(last) || t > last ? t : last;
			}
			n = isnan(first) ? 0 : (int) ((last - first) * 100 / BUFFER_SECONDS);
			if (n >= 100)
				break;
			if (n != percent)
				call_void(env, p->engine, "updateBufferStatus", "(I)V", percent = n);
		}
		call_void(env, p->engine, "updateBufferStatus", "(I)V", 100);
	}
	if (p->qn > 0) {
		b = p->queue[p->qhead];
		p->qhead = (p->qhead + 1) % BUFFER_PACKETS;
		p->qn--;
		av_packet_move_ref(pkt, b);
		av_packet_free(&b);
		return 0;
	}
	if (p->read_err) {
		int ret = p->read_err;
		p->read_err = 0;
		return ret;
	}
	return av_read_frame(p->fc, pkt);
}

static int open_streams(JNIEnv *env, Playback *p, char *msg, size_t n)
{
	AVFormatContext *fc = p->fc;
	AVStream *vs, *as;
	jstring jv, ja;
	p->vi = av_find_best_stream(fc, AVMEDIA_TYPE_VIDEO, -1, -1, NULL, 0);
	p->ai = av_find_best_stream(fc, AVMEDIA_TYPE_AUDIO, -1, -1, NULL, 0);
	vs = p->vi >= 0 ? fc->streams[p->vi] : NULL;
	as = p->ai >= 0 ? fc->streams[p->ai] : NULL;
	p->duration = fc->duration > 0 ? fc->duration / (double) AV_TIME_BASE : 0;
	p->start = fc->start_time != AV_NOPTS_VALUE ? fc->start_time / (double) AV_TIME_BASE : 0;
	p->seekable = fc->pb ? (fc->pb->seekable & AVIO_SEEKABLE_NORMAL) != 0 : 0;
	if (!vs && !as) {
		snprintf(msg, n, "No audio or video stream");
		return ERROR_STREAM;
	}
	snprintf(p->vname, sizeof(p->vname), "...");
	snprintf(p->aname, sizeof(p->aname), "...");
	if (p->remux_only)
		return ERROR_NONE;
	if (vs && !g_disable_video) {
		p->vdec = open_decoder(vs);
		if (vs->codecpar->extradata_size > 0 && vs->codecpar->extradata[0] == 1
				&& (vs->codecpar->codec_id == AV_CODEC_ID_H264 || vs->codecpar->codec_id == AV_CODEC_ID_HEVC)) {
			const AVBitStreamFilter *bf = av_bsf_get_by_name(vs->codecpar->codec_id == AV_CODEC_ID_H264
					? "h264_mp4toannexb" : "hevc_mp4toannexb");
			if (bf && av_bsf_alloc(bf, &p->bsf) == 0) {
				avcodec_parameters_copy(p->bsf->par_in, vs->codecpar);
				p->bsf->time_base_in = vs->time_base;
				if (av_bsf_init(p->bsf) < 0)
					av_bsf_free(&p->bsf);
			}
		}
		p->has_video = 1;
		snprintf(p->vname, sizeof(p->vname), "%s", avcodec_get_name(vs->codecpar->codec_id));
	}
	if (as) {
		p->adec = open_decoder(as);
		snprintf(p->aname, sizeof(p->aname), "%s", avcodec_get_name(as->codecpar->codec_id));
	}
	if (p->has_video && !p->vdec && !p->adec) {
		snprintf(msg, n, "Cannot decode the video (%s)", p->vname);
		return ERROR_VIDEOCODEC;
	}
	if (!p->has_video && !p->adec) {
		snprintf(msg, n, "Cannot decode the audio (%s)", as ? p->aname : "none");
		return ERROR_AUDIOCODEC;
	}
	p->vw = vs ? vs->codecpar->width : 0;
	p->vh = vs ? vs->codecpar->height : 0;
	if (fc->bit_rate <= 0) {
		/* no overall rate in the container: the streams' own rates */
		fc->bit_rate = (vs ? vs->codecpar->bit_rate : 0) + (as ? as->codecpar->bit_rate : 0);
	}
	jv = (*env)->NewStringUTF(env, p->vname);
	ja = (*env)->NewStringUTF(env, p->aname);
	call_void(env, p->engine, "updateVideoInfomationFromEngine", "(IIILjava/lang/String;Ljava/lang/String;)V",
			(jint) fc->bit_rate, p->has_video ? p->vw : 0, p->has_video ? p->vh : 0, jv, ja);
	if (p->adec) {
		p->out_rate = p->adec->sample_rate;
		p->out_ch = p->adec->ch_layout.nb_channels > 1 ? 2 : 1;
		call_void(env, p->engine, "initAudioFromEngine", "(III)V", p->out_rate, p->out_ch,
				p->out_rate / 4 * p->out_ch * 2);	/* a quarter second, whole frames */
	}
	if (p->has_video) {
		AVRational r = av_guess_frame_rate(fc, vs, NULL);
		call_void(env, p->engine, "setVideoTimerFromEngine", "(I)V", r.num > 0 ? (int) (1000LL * r.den / r.num) : 40);
	}
	return ERROR_NONE;
}

static void *play_thread(void *arg)
{
	Playback *p = arg;
	JNIEnv *env;
	int i, n, ret = AVERROR(EINVAL), err = ERROR_NONE, base_set = 0;
	double base_t = 0;
	int64_t base_clock = 0;
	char msg[512] = "";
	AVPacket *pkt = av_packet_alloc();
	AVFrame *f = av_frame_alloc();

	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	report(env, p, ENGINE_CONNECTING, ERROR_NONE, NULL);
	n = (*env)->GetArrayLength(env, p->urls);
	for (i = 0; i < n && !p->stop && !p->timeout && !p->fc; i++) {
		jobject u = (*env)->GetObjectArrayElement(env, p->urls, i);
		jstring s = u ? call_object(env, p->engine, "decryptLink", "(Ljava/lang/String;)Ljava/lang/String;", u) : NULL;
		char url[2048];
		if (u)
			(*env)->DeleteLocalRef(env, u);
		if (!s)
			continue;
		copy_string(env, s, url, sizeof(url));
		(*env)->DeleteLocalRef(env, s);
		pthread_mutex_lock(&glock);
		snprintf(g_url, sizeof(g_url), "%s", url);
		pthread_mutex_unlock(&glock);
		p->fc = avformat_alloc_context();
		p->fc->interrupt_callback.callback = play_interrupt;
		p->fc->interrupt_callback.opaque = p;
		if ((ret = avformat_open_input(&p->fc, url, NULL, NULL)) >= 0
				&& (ret = avformat_find_stream_info(p->fc, NULL)) < 0)
			avformat_close_input(&p->fc);
	}
	if (!p->fc) {
		if (p->timeout)
			err = ERROR_CONNECTIONTIMEOUT, snprintf(msg, sizeof(msg), "Connection timed out");
		else if (!p->stop)
			err = is_network_error(ret) ? ERROR_NETWORK : ERROR_STREAM,
				snprintf(msg, sizeof(msg), "Cannot open the stream: %s", av_err2str(ret));
		goto end;
	}
	call_void(env, p->engine, "stopConnectionTimer", "()V");
	if ((err = open_streams(env, p, msg, sizeof(msg))) != ERROR_NONE)
		goto end;
	p->playing = 1;
	p->buffering = !p->remux_only;
	if (!p->remux_only)
		report(env, p, ENGINE_PLAYING, ERROR_NONE, NULL);
	while (!p->stop) {
		AVStream *st;
		double t;
		(*env)->PushLocalFrame(env, 32);
		if (open_outputs(env, p, msg, sizeof(msg)) < 0) {
			(*env)->PopLocalFrame(env, NULL);
			err = ERROR_RECORD;
			break;
		}
		if (p->paused) {
			av_read_pause(p->fc);
			pthread_mutex_lock(&p->lock);
			while (p->paused && !p->stop)
				pthread_cond_wait(&p->cond, &p->lock);
			pthread_mutex_unlock(&p->lock);
			av_read_play(p->fc);
			base_set = 0;
		}
		if (p->seek >= 0) {
			double s = p->seek;
			p->seek = -1;
			if (p->seekable && p->duration > 0) {
				int64_t ts = (int64_t) ((p->start + s * p->duration) * AV_TIME_BASE);
				avformat_seek_file(p->fc, -1, INT64_MIN, ts, INT64_MAX, 0);
				/* from the key frame before the target, frames are decoded but not shown until it */
				p->skip_until = p->start + s * p->duration;
				p->position = s * p->duration;
				clear_queue(p);
				p->buffering = !p->remux_only;
				if (p->vdec)
					avcodec_flush_buffers(p->vdec);
				if (p->adec)
					avcodec_flush_buffers(p->adec);
				base_set = 0;
			}
		}
		if (p->resync)
			p->resync = base_set = 0;
		if ((ret = read_packet(env, p, pkt)) == AVERROR(EAGAIN)) {
			(*env)->PopLocalFrame(env, NULL);
			av_usleep(10000);
			continue;
		}
		if (ret < 0) {
			if (ret == AVERROR_EOF && !p->stop) {
				if (p->vdec && g_decoding == DECODING_SOFTWARE)
					decode(env, p, p->vdec, NULL, f);
				if (p->adec)
					decode(env, p, p->adec, NULL, f);
			}
			(*env)->PopLocalFrame(env, NULL);
			if (!p->stop)
				err = ret == AVERROR_EOF || avio_feof(p->fc->pb) ? ERROR_EOF : ERROR_NETWORK,
					snprintf(msg, sizeof(msg), "%s", err == ERROR_EOF ? "End of stream" : av_err2str(ret));
			break;
		}
		if (output_write(p, &p->rec, pkt) < 0) {
			snprintf(msg, sizeof(msg), "Cannot record to %.400s", p->rec.path);
			output_close(&p->rec);
			report(env, p, ENGINE_PLAYING, ERROR_RECORD, msg);
			msg[0] = 0;
		}
		if (output_write(p, &p->hls, pkt) < 0) {
			snprintf(msg, sizeof(msg), "Cannot write to %.400s", p->hls.path);
			av_packet_unref(pkt);
			(*env)->PopLocalFrame(env, NULL);
			err = ERROR_RECORD;
			break;
		}
		check_hls_ready(env, p);
		st = p->fc->streams[pkt->stream_index];
		t = pkt->dts != AV_NOPTS_VALUE ? pkt->dts * av_q2d(st->time_base)
			: pkt->pts != AV_NOPTS_VALUE ? pkt->pts * av_q2d(st->time_base) : NAN;
		p->skipping = !isnan(t) && t < p->skip_until;
		if (!p->remux_only && (pkt->stream_index == p->vi || pkt->stream_index == p->ai) && !isnan(t)
				&& !p->skipping) {
			pace(p, t, &base_set, &base_t, &base_clock);
			p->position = t - p->start > 0 ? t - p->start : 0;
		}
		if (pkt->stream_index == p->vi && p->has_video && !g_disable_video) {
			/* the hardware decoder starts at a key frame */
			p->hw_started = g_decoding == DECODING_FULL_HARDWARE && (p->hw_started || (pkt->flags & AV_PKT_FLAG_KEY));
			if (p->hw_started)
				hardware_video(env, p, pkt);
			else if (g_decoding != DECODING_FULL_HARDWARE && p->vdec)
				decode(env, p, p->vdec, pkt, f);
		} else if (pkt->stream_index == p->ai && p->adec && !p->skipping) {
			decode(env, p, p->adec, pkt, f);
		}
		av_packet_unref(pkt);
		(*env)->PopLocalFrame(env, NULL);
	}
	if (p->stop && p->playing && !p->remux_only)
		report(env, p, ENGINE_STOPPING, ERROR_NONE, NULL);
end:
	clear_queue(p);
	output_close(&p->rec);
	output_close(&p->hls);
	if (!p->killed && p->playing && !p->remux_only)
		call_void(env, p->engine, "stopDrawBitmapAndPlayAudio", "()V");
	if (p->remux_only && err == ERROR_EOF)
		msg[0] = 0;
	avcodec_free_context(&p->vdec);
	avcodec_free_context(&p->adec);
	av_bsf_free(&p->bsf);
	sws_freeContext(p->sws);
	swr_free(&p->swr);
	avformat_close_input(&p->fc);
	av_packet_free(&pkt);
	av_frame_free(&f);
	pthread_mutex_lock(&glock);
	if (g_play == p)
		g_play = NULL;
	pthread_mutex_unlock(&glock);
	report(env, p, ENGINE_IDLE, err, msg);
	if (p->screen)
		(*env)->DeleteGlobalRef(env, p->screen);
	(*env)->DeleteGlobalRef(env, p->engine);
	(*env)->DeleteGlobalRef(env, p->urls);
	free(p->pcm);
	pthread_mutex_destroy(&p->lock);
	pthread_cond_destroy(&p->cond);
	free(p);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* Marks a playback killed: it ends on its own and reports nothing more. Call with glock held. */
static void kill_playback(Playback *p)
{
	pthread_mutex_lock(&p->lock);
	p->killed = p->stop = p->abort_io = 1;
	pthread_cond_signal(&p->cond);
	pthread_mutex_unlock(&p->lock);
	if (g_play == p)
		g_play = NULL;
}

static void start_playback(JNIEnv *env, jobject thiz, jobjectArray urls, int remux_only, const char *hls)
{
	pthread_t t;
	Playback *p = calloc(1, sizeof(Playback));
	p->engine = (*env)->NewGlobalRef(env, thiz);
	p->urls = (*env)->NewGlobalRef(env, urls);
	p->vi = p->ai = -1;
	p->seek = -1;
	p->skip_until = -1e9;
	p->remux_only = remux_only;
	pthread_mutex_init(&p->lock, NULL);
	pthread_cond_init(&p->cond, NULL);
	pthread_mutex_lock(&glock);
	if (g_play)
		kill_playback(g_play);
	if (remux_only) {
		snprintf(p->hls_req, sizeof(p->hls_req), "%s", hls);
	} else {
		snprintf(p->rec_req, sizeof(p->rec_req), "%s", g_rec_req);
		snprintf(p->rec_fmt, sizeof(p->rec_fmt), "%s", g_rec_fmt);
		g_rec_req[0] = 0;
	}
	g_play = p;
	pthread_mutex_unlock(&glock);
	if (!remux_only)
		call_void(env, thiz, "runConnectTimer", "()V");
	pthread_create(&t, NULL, play_thread, p);
	pthread_detach(t);
}

/* ---- PlayEngine natives ---- */

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jobject thiz, jboolean stream) {}

/* frames stay at the video's size: the software screen's bitmap is made at that size */
JNIEXPORT void JNICALL FN(setScreenSize)(JNIEnv *env, jobject thiz, jint w, jint h) {}

JNIEXPORT void JNICALL FN(playStreamURL)(JNIEnv *env, jobject thiz, jobjectArray urls, jstring hd, jstring ccx)
{
	if (urls)
		start_playback(env, thiz, urls, 0, NULL);
}

JNIEXPORT void JNICALL FN(normalStopEngine)(JNIEnv *env, jobject thiz)
{
	int running;
	pthread_mutex_lock(&glock);
	if ((running = g_play != NULL)) {
		pthread_mutex_lock(&g_play->lock);
		g_play->stop = 1;
		pthread_cond_signal(&g_play->cond);
		pthread_mutex_unlock(&g_play->lock);
	}
	pthread_mutex_unlock(&glock);
	if (running)
		call_void(env, thiz, "runNormalStopTimer", "()V");
}

JNIEXPORT void JNICALL FN(forceStopEngine)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&glock);
	if (g_play) {
		pthread_mutex_lock(&g_play->lock);
		g_play->stop = g_play->abort_io = 1;
		pthread_cond_signal(&g_play->cond);
		pthread_mutex_unlock(&g_play->lock);
	}
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(killStopEngine)(JNIEnv *env, jobject thiz)
{
	jboolean video = JNI_FALSE, remux = JNI_FALSE;
	pthread_mutex_lock(&glock);
	if (g_play) {
		video = g_play->has_video;
		remux = g_play->remux_only;
		kill_playback(g_play);
	}
	pthread_mutex_unlock(&glock);
	if (remux)
		call_void(env, thiz, "updateInterfaceForRecordToHLSEngine", "(ILjava/lang/String;)V", ENGINE_IDLE, NULL);
	else
		call_void(env, thiz, "updateInterfaceForEngine", "(IIZLjava/lang/String;)V", ENGINE_IDLE, ERROR_NONE, video, NULL);
}

JNIEXPORT void JNICALL FN(connectTimeout)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&glock);
	if (g_play && !g_play->playing)
		g_play->timeout = 1;
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(seekTo)(JNIEnv *env, jobject thiz, jfloat pos)
{
	/* pos is a fraction of the duration (MenuBar); -1 is the "not paused" marker and does nothing */
	pthread_mutex_lock(&glock);
	if (g_play && pos >= 0)
		g_play->seek = pos > 1 ? 1 : pos;
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(setPauseEngine)(JNIEnv *env, jobject thiz, jboolean pause)
{
	pthread_mutex_lock(&glock);
	if (g_play) {
		pthread_mutex_lock(&g_play->lock);
		g_play->paused = pause;
		pthread_cond_signal(&g_play->cond);
		pthread_mutex_unlock(&g_play->lock);
	}
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(disableVideo)(JNIEnv *env, jobject thiz, jboolean disable)
{
	g_disable_video = disable;
}

JNIEXPORT void JNICALL FN(setDecodingType)(JNIEnv *env, jobject thiz, jint type)
{
	g_decoding = type;
}

JNIEXPORT void JNICALL FN(setPreviewTimeOut)(JNIEnv *env, jobject thiz, jint seconds)
{
	if (seconds > 0)
		g_preview_timeout = seconds;
}

JNIEXPORT void JNICALL FN(requestSyncWhenPassthrough)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&glock);
	if (g_play)
		g_play->resync = 1;
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(setStreamingFormat)(JNIEnv *env, jobject thiz, jint format)
{
	g_stream_format = format;
}

JNIEXPORT jboolean JNICALL FN(isSeekable)(JNIEnv *env, jobject thiz)
{
	jboolean r;
	pthread_mutex_lock(&glock);
	r = g_play && g_play->playing && g_play->seekable && g_play->duration > 0;
	pthread_mutex_unlock(&glock);
	return r;
}

JNIEXPORT jfloat JNICALL FN(getCurrentDuration)(JNIEnv *env, jobject thiz)
{
	jfloat r;
	pthread_mutex_lock(&glock);
	r = g_play ? g_play->duration : 0;
	pthread_mutex_unlock(&glock);
	return r;
}

JNIEXPORT jfloat JNICALL FN(getCurrentTime)(JNIEnv *env, jobject thiz)
{
	jfloat r;
	pthread_mutex_lock(&glock);
	r = g_play ? g_play->position : 0;
	pthread_mutex_unlock(&glock);
	return r;
}

JNIEXPORT jstring JNICALL FN(getCurrentUrl)(JNIEnv *env, jobject thiz)
{
	char url[2048];
	pthread_mutex_lock(&glock);
	snprintf(url, sizeof(url), "%s", g_url);
	pthread_mutex_unlock(&glock);
	return *url ? (*env)->NewStringUTF(env, url) : NULL;
}

JNIEXPORT void JNICALL FN(startRecord)(JNIEnv *env, jobject thiz, jstring options, jstring type)
{
	char opt[960], fmt[16], path[1024];
	copy_string(env, options, opt, sizeof(opt));
	copy_string(env, type, fmt, sizeof(fmt));
	if (!*fmt)
		snprintf(fmt, sizeof(fmt), "mp4");
	record_path(opt, fmt, path, sizeof(path));
	pthread_mutex_lock(&glock);
	if (g_play) {
		snprintf(g_play->rec_req, sizeof(g_play->rec_req), "%s", path);
		snprintf(g_play->rec_fmt, sizeof(g_play->rec_fmt), "%s", fmt);
	} else {
		snprintf(g_rec_req, sizeof(g_rec_req), "%s", path);
		snprintf(g_rec_fmt, sizeof(g_rec_fmt), "%s", fmt);
	}
	pthread_mutex_unlock(&glock);
}

JNIEXPORT void JNICALL FN(recordToHttpLiveStream)(JNIEnv *env, jobject thiz, jobject options)
{
	/* {url, ..., output} or just the output (the current URL is the input): a session that remuxes
	 * the first URL that opens to HLS (a folder or .m3u8 path) or TS (setStreamingFormat(1)) */
	char out[1024] = "";
	jclass oc = (*env)->FindClass(env, "java/lang/Object"), sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray urls;
	int i, n;
	if (!options)
		return;
	if ((*env)->IsInstanceOf(env, options, sc)) {
		jstring u = FN(getCurrentUrl)(env, thiz);
		copy_string(env, options, out, sizeof(out));
		urls = (*env)->NewObjectArray(env, u ? 1 : 0, oc, u);
	} else {
		n = (*env)->GetArrayLength(env, options);
		urls = (*env)->NewObjectArray(env, n > 1 ? n - 1 : 0, oc, NULL);
		for (i = 0; i + 1 < n; i++)
			(*env)->SetObjectArrayElement(env, urls, i, (*env)->GetObjectArrayElement(env, options, i));
		if (n > 0)
			copy_string(env, (*env)->GetObjectArrayElement(env, options, n - 1), out, sizeof(out));
	}
	start_playback(env, thiz, urls, 1, out);
}

JNIEXPORT void JNICALL FN(exitEngine)(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&glock);
	if (g_play)
		kill_playback(g_play);
	if (g_preview)
		g_preview->stop = 1;
	pthread_mutex_unlock(&glock);
}

/* ---- snapshots: single frames, thumbnails, durations and channel previews ---- */

JNIEXPORT jobject JNICALL FN(getVideoFrameFromURL)(JNIEnv *env, jobject thiz, jstring url, jint x, jint y)
{
	char u[2048];
	uint8_t *rgba;
	int w, h;
	jobject r = NULL;
	copy_string(env, url, u, sizeof(u));
	if (grab_frame(u, -1, x, y, 0, NULL, g_preview_timeout * 1000000LL, &rgba, &w, &h, NULL, NULL, NULL, 0) == 0) {
		r = new_direct_buffer(env, rgba, w * h * 4);
		free(rgba);
	}
	return r;
}

JNIEXPORT jint JNICALL FN(getDuration)(JNIEnv *env, jobject thiz, jstring url)
{
	char u[2048];
	double d;
	copy_string(env, url, u, sizeof(u));
	/* seconds; -1 unknown, -2 unreadable (the app's duration cache uses the same marks) */
	if (probe_duration(u, &d) < 0)
		return -2;
	return d < 0 ? -1 : (jint) d;
}

JNIEXPORT void JNICALL FN(getThumbAndDurationVideo)(JNIEnv *env, jobject thiz, jstring url, jint id, jint edge)
{
	char u[2048], codec[64] = "";
	uint8_t *rgba;
	int w, h, bitrate = 0, ret;
	double d = -1;
	copy_string(env, url, u, sizeof(u));
	ret = grab_frame(u, -2, 0, 0, edge, NULL, g_preview_timeout * 1000000LL, &rgba, &w, &h, &d, &bitrate, codec, sizeof(codec));
	if (ret < 0 && d < 0 && probe_duration(u, &d) < 0)
		d = -2;
	call_void(env, thiz, "updateDuration", "(Ljava/lang/String;I)V", url, (jint) d);
	if (ret == 0) {
		jobject b = new_direct_buffer(env, rgba, w * h * 4);
		jstring c = (*env)->NewStringUTF(env, codec);
		free(rgba);
		call_void(env, thiz, "updateMediaInfo", "(Ljava/lang/Object;IIILjava/lang/String;)V", b, w, h, bitrate, c);
	}
}

static void *preview_thread(void *arg)
{
	Preview *pv = arg;
	JNIEnv *env;
	int i, j;
	(*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
	call_void(env, pv->engine, "updateInterfaceForPreviewEngine", "(I)V", PREVIEW_REFRESH);
	for (i = 0; i < pv->count && !pv->stop; i++) {
		jobjectArray urls;
		int n, done = 0;
		(*env)->PushLocalFrame(env, 32);
		urls = call_object(env, pv->engine, "getListUrlOfChannel", "(J)[Ljava/lang/Object;", pv->ids[i]);
		n = urls ? (*env)->GetArrayLength(env, urls) : 0;
		call_void(env, pv->engine, "updateStatusChannelForPreviewEngine", "(IJLjava/lang/Object;II)V",
				STATUS_WAITING, pv->ids[i], NULL, 0, 0);
		for (j = 0; j < n && !done && !pv->stop; j++) {
			jobject u = (*env)->GetObjectArrayElement(env, urls, j);
			jstring s = u ? call_object(env, pv->engine, "decryptLink", "(Ljava/lang/String;)Ljava/lang/String;", u) : NULL;
			char url[2048];
			uint8_t *rgba;
			int w, h;
			if (!s)
				continue;
			copy_string(env, s, url, sizeof(url));
			if (grab_frame(url, -1, pv->w, pv->h, 0, &pv->stop, g_preview_timeout * 1000000LL, &rgba, &w, &h,
					NULL, NULL, NULL, 0) == 0) {
				jobject b = new_direct_buffer(env, rgba, w * h * 4);
				free(rgba);
				call_void(env, pv->engine, "updateStatusChannelForPreviewEngine", "(IJLjava/lang/Object;II)V",
						STATUS_AVAILABLE, pv->ids[i], b, w, h);
				done = 1;
			}
		}
		if (!done && !pv->stop)
			call_void(env, pv->engine, "updateStatusChannelForPreviewEngine", "(IJLjava/lang/Object;II)V",
					STATUS_UNAVAILABLE, pv->ids[i], NULL, 0, 0);
		(*env)->PopLocalFrame(env, NULL);
	}
	pthread_mutex_lock(&glock);
	if (g_preview == pv)
		g_preview = NULL;
	pthread_mutex_unlock(&glock);
	call_void(env, pv->engine, "updateInterfaceForPreviewEngine", "(I)V", PREVIEW_IDLE);
	(*env)->DeleteGlobalRef(env, pv->engine);
	free(pv->ids);
	free(pv);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT void JNICALL FN(startPreview)(JNIEnv *env, jobject thiz, jlongArray ids, jint w, jint h)
{
	pthread_t t;
	Preview *pv;
	if (!ids)
		return;
	pv = calloc(1, sizeof(Preview));
	pv->engine = (*env)->NewGlobalRef(env, thiz);
	pv->count = (*env)->GetArrayLength(env, ids);
	pv->ids = malloc(sizeof(jlong) * (pv->count + 1));
	(*env)->GetLongArrayRegion(env, ids, 0, pv->count, pv->ids);
	pv->w = w;
	pv->h = h;
	pthread_mutex_lock(&glock);
	if (g_preview)
		g_preview->stop = 1;
	g_preview = pv;
	pthread_mutex_unlock(&glock);
	pthread_create(&t, NULL, preview_thread, pv);
	pthread_detach(t);
}

JNIEXPORT void JNICALL FN(stopPreview)(JNIEnv *env, jobject thiz)
{
	int running;
	pthread_mutex_lock(&glock);
	if ((running = g_preview != NULL))
		g_preview->stop = 1;
	pthread_mutex_unlock(&glock);
	if (running)
		call_void(env, thiz, "updateInterfaceForPreviewEngine", "(I)V", PREVIEW_STOPPING);
}

/* ---- plain natives: the GL renderer, the MP3 encoder and the old segmenting helpers ---- */

JNIEXPORT void JNICALL FN(initGLView)(JNIEnv *env, jclass c, jint w, jint h) {}
JNIEXPORT void JNICALL FN(nextGLFrame)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(setupViewPort)(JNIEnv *env, jclass c, jint l, jint t, jint w, jint h) {}
JNIEXPORT void JNICALL FN(engine_1init)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(engine_1stop)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(encode_1file)(JNIEnv *env, jclass c, jstring in, jstring out) {}
JNIEXPORT void JNICALL FN(ffmpeg_1write_1data)(JNIEnv *env, jclass c, jbyteArray buf) {}
JNIEXPORT void JNICALL FN(ffmpeg_1streaming_1start)(JNIEnv *env, jclass c, jstring folder, jint seg) {}
JNIEXPORT void JNICALL FN(setAudioEncodeType)(JNIEnv *env, jclass c, jint type) {}
JNIEXPORT void JNICALL FN(mp3_1init)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(mp3_1stop)(JNIEnv *env, jclass c) {}
JNIEXPORT void JNICALL FN(mp3_1bufffer_1size)(JNIEnv *env, jclass c, jint size) {}

JNIEXPORT jbyteArray JNICALL FN(mp3_1encode)(JNIEnv *env, jclass c, jshortArray in)
{
	return (*env)->NewByteArray(env, 0);
}
