/* Stand-in for the app's native libmidisynth: JNI glue that hands every FluidSynthService native call on to Debian's libfluidsynth (no audio driver on this host). */
#include <jni.h>
#include <fluidsynth.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <time.h>

#define FN(name) JNICALL Java_net_raltenix_fluidsynth_FluidSynthService_##name
#define GET(ret) ms_t *m = get(h); if (!m) return ret;
#define LOCK pthread_mutex_lock(&m->lock)
#define UNLOCK pthread_mutex_unlock(&m->lock)

typedef struct {
	fluid_settings_t *settings;
	fluid_synth_t *synth;
	int recording;
	double last;            /* time of the previous recording fill, seconds */
	pthread_mutex_t lock;
} ms_t;

static ms_t *get(jlong h) { return (ms_t *)(intptr_t)h; }

static double now(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int sfload(ms_t *m, JNIEnv *env, jstring file)
{
	if (!file) return -1;
	const char *f = (*env)->GetStringUTFChars(env, file, NULL);
	if (!f) return -1;
	int id = fluid_synth_sfload(m->synth, f, 1);
	(*env)->ReleaseStringUTFChars(env, file, f);
	return id > 0 ? id : -1;
}

static void unload_all(ms_t *m)
{
	fluid_sfont_t *sf;
	while ((sf = fluid_synth_get_sfont(m->synth, 0)) != NULL)
		if (fluid_synth_sfunload(m->synth, fluid_sfont_get_id(sf), 1) != FLUID_OK) break;
}

static jobject new_sfont(JNIEnv *env, fluid_sfont_t *sf)
{
	if (!sf) return NULL;
	jclass c = (*env)->FindClass(env, "net/raltenix/fluidsynth/SoundFont");
	if (!c) return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(ILjava/lang/String;)V");
	const char *name = fluid_sfont_get_name(sf);
	return (*env)->NewObject(env, c, ctor, (jint)fluid_sfont_get_id(sf), (*env)->NewStringUTF(env, name ? name : ""));
}

static jobject new_preset(JNIEnv *env, jclass c, jmethodID ctor, fluid_preset_t *p)
{
	const char *name = fluid_preset_get_name(p);
	jstring s = (*env)->NewStringUTF(env, name ? name : "");
	jobject o = (*env)->NewObject(env, c, ctor, s, (jint)fluid_preset_get_banknum(p),
		(jint)fluid_preset_get_num(p), (jint)fluid_sfont_get_id(fluid_preset_get_sfont(p)));
	(*env)->DeleteLocalRef(env, s);
	return o;
}

JNIEXPORT jlong FN(initPlayback)(JNIEnv *env, jclass cls)
{
	ms_t *m = calloc(1, sizeof *m);
	if (!m) return 0;
	m->settings = new_fluid_settings();
	m->synth = m->settings ? new_fluid_synth(m->settings) : NULL;
	if (!m->synth) {
		if (m->settings) delete_fluid_settings(m->settings);
		free(m);
		return 0;
	}
	pthread_mutex_init(&m->lock, NULL);
	return (jlong)(intptr_t)m;
}

JNIEXPORT void FN(destroyPlayback)(JNIEnv *env, jclass cls, jlong h)
{
	GET()
	LOCK;
	m->recording = 0;
	delete_fluid_synth(m->synth);
	delete_fluid_settings(m->settings);
	UNLOCK;
	pthread_mutex_destroy(&m->lock);
	free(m);
}

JNIEXPORT jint FN(nativeGetSampleRate)(JNIEnv *env, jclass cls, jlong h)
{
	GET(0)
	double sr = 0;
	fluid_settings_getnum(m->settings, "synth.sample-rate", &sr);
	return (jint)sr;
}

JNIEXPORT jint FN(nativeLoadSoundFont)(JNIEnv *env, jclass cls, jlong h, jstring file)
{
	GET(-1)
	LOCK;
	unload_all(m);
	int id = sfload(m, env, file);
	UNLOCK;
	return id;
}

JNIEXPORT jint FN(nativeAddSoundFont)(JNIEnv *env, jclass cls, jlong h, jstring file)
{
	GET(-1)
	LOCK;
	int id = sfload(m, env, file);
	UNLOCK;
	return id;
}

JNIEXPORT jboolean FN(nativeAddSoundFonts)(JNIEnv *env, jclass cls, jlong h, jobjectArray files)
{
	GET(JNI_FALSE)
	if (!files) return JNI_FALSE;
	jsize i, n = (*env)->GetArrayLength(env, files);
	int ok = 1;
	LOCK;
	for (i = 0; i < n; i++) {
		jstring f = (*env)->GetObjectArrayElement(env, files, i);
		if (sfload(m, env, f) < 0) ok = 0;
		(*env)->DeleteLocalRef(env, f);
	}
	UNLOCK;
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void FN(nativeUnloadSoundFont)(JNIEnv *env, jclass cls, jlong h, jint num)
{
	GET()
	if (num < 0) return;
	LOCK;
	fluid_sfont_t *sf = fluid_synth_get_sfont(m->synth, (unsigned)num);
	if (sf) fluid_synth_sfunload(m->synth, fluid_sfont_get_id(sf), 1);
	UNLOCK;
}

JNIEXPORT void FN(nativeUnloadAllSoundFonts)(JNIEnv *env, jclass cls, jlong h)
{
	GET()
	LOCK;
	unload_all(m);
	UNLOCK;
}

JNIEXPORT void FN(nativeStartRecording)(JNIEnv *env, jclass cls, jlong h)
{
	GET()
	LOCK;
	m->recording = 1;
	m->last = now();
	UNLOCK;
}

JNIEXPORT void FN(nativeStopRecording)(JNIEnv *env, jclass cls, jlong h)
{
	GET()
	LOCK;
	m->recording = 0;
	UNLOCK;
}

/* Renders the time elapsed since the previous call (capped by the buffer's capacity)
 * as interleaved 16-bit stereo; returns the number of bytes written. */
JNIEXPORT jint FN(fillRecordingBuffer)(JNIEnv *env, jclass cls, jlong h, jobject buf)
{
	GET(0)
	if (!buf) return 0;
	jclass bc = (*env)->GetObjectClass(env, buf);
	jint cap = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "capacity", "()I"));
	int16_t *out = (*env)->GetDirectBufferAddress(env, buf);
	jbyteArray arr = NULL;
	jint off = 0;
	if (!out) {
		arr = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, bc, "array", "()[B"));
		if ((*env)->ExceptionCheck(env) || !arr) return 0;
		off = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, bc, "arrayOffset", "()I"));
	}
	int frames = 0;
	LOCK;
	if (m->recording) {
		double sr = 44100, t = now();
		fluid_settings_getnum(m->settings, "synth.sample-rate", &sr);
		frames = (int)((t - m->last) * sr);
		if (frames > cap / 4) { frames = cap / 4; m->last = t; }
		else m->last += frames / sr;
		if (frames > 0) {
			int16_t *dst = out ? out : malloc((size_t)frames * 4);
			if (!dst || fluid_synth_write_s16(m->synth, frames, dst, 0, 2, dst, 1, 2) != FLUID_OK)
				frames = 0;
#if defined(__BYTE_ORDER__) && __BYTE_ORDER__ == __ORDER_BIG_ENDIAN__
			for (int i = 0; i < frames * 2; i++)
				dst[i] = (int16_t)__builtin_bswap16((uint16_t)dst[i]);
#endif
			if (!out && dst) {
				if (frames > 0) (*env)->SetByteArrayRegion(env, arr, off, frames * 4, (jbyte *)dst);
				free(dst);
			}
		}
	}
	UNLOCK;
	return frames > 0 ? frames * 4 : 0;
}

JNIEXPORT void FN(nativeProgramSelect)(JNIEnv *env, jclass cls, jlong h, jint chan, jint sfontId, jint bank, jint preset)
{
	GET()
	LOCK;
	fluid_synth_program_select(m->synth, chan, sfontId, bank, preset);
	UNLOCK;
}

JNIEXPORT void FN(sendChannelEvent)(JNIEnv *env, jclass cls, jlong h, jint event, jint chan, jint d1, jint d2)
{
	GET()
	d1 &= 0x7F;
	d2 &= 0x7F;
	LOCK;
	switch (event & 0xF0) {
	case 0x80: fluid_synth_noteoff(m->synth, chan, d1); break;
	case 0x90:
		if (d2) fluid_synth_noteon(m->synth, chan, d1, d2);
		else fluid_synth_noteoff(m->synth, chan, d1);
		break;
	case 0xB0: fluid_synth_cc(m->synth, chan, d1, d2); break;
	case 0xC0: fluid_synth_program_change(m->synth, chan, d1); break;
	case 0xD0: fluid_synth_channel_pressure(m->synth, chan, d1); break;
	case 0xE0: fluid_synth_pitch_bend(m->synth, chan, (d2 << 7) | d1); break;
	}
	UNLOCK;
}

JNIEXPORT jint FN(nativeGetSoundFontCount)(JNIEnv *env, jclass cls, jlong h)
{
	GET(0)
	LOCK;
	int n = fluid_synth_sfcount(m->synth);
	UNLOCK;
	return n;
}

JNIEXPORT jobject FN(nativeGetSoundFont)(JNIEnv *env, jclass cls, jlong h, jint num)
{
	GET(NULL)
	if (num < 0) return NULL;
	LOCK;
	jobject o = new_sfont(env, fluid_synth_get_sfont(m->synth, (unsigned)num));
	UNLOCK;
	return o;
}

JNIEXPORT jobject FN(nativeGetSoundFontById)(JNIEnv *env, jclass cls, jlong h, jint id)
{
	GET(NULL)
	LOCK;
	jobject o = new_sfont(env, fluid_synth_get_sfont_by_id(m->synth, id));
	UNLOCK;
	return o;
}

JNIEXPORT jobjectArray FN(nativeGetPresets)(JNIEnv *env, jclass cls, jlong h)
{
	GET(NULL)
	jclass c = (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset");
	if (!c) return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;III)V");
	LOCK;
	int i, n = 0, k = 0, sfn = fluid_synth_sfcount(m->synth);
	fluid_sfont_t *sf;
	fluid_preset_t *p;
	for (i = 0; i < sfn; i++)
		for (sf = fluid_synth_get_sfont(m->synth, i), fluid_sfont_iteration_start(sf);
				fluid_sfont_iteration_next(sf); ) n++;
	jobjectArray arr = (*env)->NewObjectArray(env, n, c, NULL);
	for (i = 0; arr && i < sfn; i++)
		for (sf = fluid_synth_get_sfont(m->synth, i), fluid_sfont_iteration_start(sf);
				k < n && (p = fluid_sfont_iteration_next(sf)) != NULL; k++) {
			jobject o = new_preset(env, c, ctor, p);
			(*env)->SetObjectArrayElement(env, arr, k, o);
			(*env)->DeleteLocalRef(env, o);
		}
	UNLOCK;
	return arr;
}

JNIEXPORT jobject FN(nativeGetChannelPreset)(JNIEnv *env, jclass cls, jlong h, jint chan)
{
	GET(NULL)
	jclass c = (*env)->FindClass(env, "net/raltenix/fluidsynth/Preset");
	if (!c) return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;III)V");
	LOCK;
	fluid_preset_t *p = fluid_synth_get_channel_preset(m->synth, chan);
	jobject o = p ? new_preset(env, c, ctor, p) : NULL;
	UNLOCK;
	return o;
}

JNIEXPORT void FN(nativeAssignPreset)(JNIEnv *env, jclass cls, jlong h, jint bank, jint prog, jint chan)
{
	GET()
	LOCK;
	fluid_synth_bank_select(m->synth, chan, bank);
	fluid_synth_program_change(m->synth, chan, prog);
	UNLOCK;
}

/* Effects: fx_group -1 addresses all groups (setters) / the common value (getters). */
JNIEXPORT jint FN(nativeGetChorusNr)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	int v = -1;
	fluid_synth_get_chorus_group_nr(m->synth, -1, &v);
	return v;
}

JNIEXPORT jdouble FN(nativeGetChorusLevel)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_chorus_group_level(m->synth, -1, &v);
	return v;
}

JNIEXPORT jdouble FN(nativeGetChorusSpeed)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_chorus_group_speed(m->synth, -1, &v);
	return v;
}

JNIEXPORT jdouble FN(nativeGetChorusDepth)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_chorus_group_depth(m->synth, -1, &v);
	return v;
}

JNIEXPORT jint FN(nativeGetChorusType)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	int v = -1;
	fluid_synth_get_chorus_group_type(m->synth, -1, &v);
	return v;
}

JNIEXPORT void FN(nativeSetChorusOn)(JNIEnv *env, jclass cls, jlong h, jint on)
{
	GET()
	fluid_synth_chorus_on(m->synth, -1, on);
}

JNIEXPORT void FN(nativeSetChorus)(JNIEnv *env, jclass cls, jlong h, jint nr, jdouble level, jdouble speed, jdouble depth, jint type)
{
	GET()
	LOCK;
	fluid_synth_set_chorus_group_nr(m->synth, -1, nr);
	fluid_synth_set_chorus_group_level(m->synth, -1, level);
	fluid_synth_set_chorus_group_speed(m->synth, -1, speed);
	fluid_synth_set_chorus_group_depth(m->synth, -1, depth);
	fluid_synth_set_chorus_group_type(m->synth, -1, type);
	UNLOCK;
}

JNIEXPORT jdouble FN(nativeGetReverbRoomSize)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_reverb_group_roomsize(m->synth, -1, &v);
	return v;
}

JNIEXPORT void FN(nativeSetReverbRoomSize)(JNIEnv *env, jclass cls, jlong h, jdouble v)
{
	GET()
	fluid_synth_set_reverb_group_roomsize(m->synth, -1, v);
}

JNIEXPORT jdouble FN(nativeGetReverbDamping)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_reverb_group_damp(m->synth, -1, &v);
	return v;
}

JNIEXPORT void FN(nativeSetReverbDamping)(JNIEnv *env, jclass cls, jlong h, jdouble v)
{
	GET()
	fluid_synth_set_reverb_group_damp(m->synth, -1, v);
}

JNIEXPORT jdouble FN(nativeGetReverbWidth)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_reverb_group_width(m->synth, -1, &v);
	return v;
}

JNIEXPORT void FN(nativeSetReverbWidth)(JNIEnv *env, jclass cls, jlong h, jdouble v)
{
	GET()
	fluid_synth_set_reverb_group_width(m->synth, -1, v);
}

JNIEXPORT jdouble FN(nativeGetReverbLevel)(JNIEnv *env, jclass cls, jlong h)
{
	GET(-1)
	double v = -1;
	fluid_synth_get_reverb_group_level(m->synth, -1, &v);
	return v;
}

JNIEXPORT void FN(nativeSetReverbLevel)(JNIEnv *env, jclass cls, jlong h, jdouble v)
{
	GET()
	fluid_synth_set_reverb_group_level(m->synth, -1, v);
}

JNIEXPORT void FN(nativeSetReverbOn)(JNIEnv *env, jclass cls, jlong h, jint on)
{
	GET()
	fluid_synth_reverb_on(m->synth, -1, on);
}

JNIEXPORT void FN(nativeSetReverb)(JNIEnv *env, jclass cls, jlong h, jdouble roomsize, jdouble damping, jdouble width, jdouble level)
{
	GET()
	LOCK;
	fluid_synth_set_reverb_group_roomsize(m->synth, -1, roomsize);
	fluid_synth_set_reverb_group_damp(m->synth, -1, damping);
	fluid_synth_set_reverb_group_width(m->synth, -1, width);
	fluid_synth_set_reverb_group_level(m->synth, -1, level);
	UNLOCK;
}

JNIEXPORT jint FN(nativeGetPortamentoMode)(JNIEnv *env, jclass cls, jlong h, jint chan)
{
	GET(-1)
	int v = -1;
	if (fluid_synth_get_portamento_mode(m->synth, chan, &v) != FLUID_OK) v = -1;
	return v;
}

JNIEXPORT void FN(nativeSetPortamentoMode)(JNIEnv *env, jclass cls, jlong h, jint chan, jint mode)
{
	GET()
	fluid_synth_set_portamento_mode(m->synth, chan, mode);
}

JNIEXPORT jfloat FN(nativeGetGain)(JNIEnv *env, jclass cls, jlong h)
{
	GET(0)
	return fluid_synth_get_gain(m->synth);
}

JNIEXPORT void FN(nativeSetGain)(JNIEnv *env, jclass cls, jlong h, jfloat v)
{
	GET()
	fluid_synth_set_gain(m->synth, v);
}

JNIEXPORT jstring FN(nativeSettingsGetStr)(JNIEnv *env, jclass cls, jlong h, jstring name)
{
	GET(NULL)
	if (!name) return NULL;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	if (!n) return NULL;
	char *s = NULL;
	jstring r = NULL;
	if (fluid_settings_dupstr(m->settings, n, &s) == FLUID_OK && s) r = (*env)->NewStringUTF(env, s);
	fluid_free(s);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return r;
}

JNIEXPORT jint FN(nativeSettingsGetInt)(JNIEnv *env, jclass cls, jlong h, jstring name)
{
	GET(-1)
	if (!name) return -1;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	if (!n) return -1;
	int v = -1;
	if (fluid_settings_getint(m->settings, n, &v) != FLUID_OK) v = -1;
	(*env)->ReleaseStringUTFChars(env, name, n);
	return v;
}

JNIEXPORT void FN(nativeSettingsSetInt)(JNIEnv *env, jclass cls, jlong h, jstring name, jint v)
{
	GET()
	if (!name) return;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	if (!n) return;
	fluid_settings_setint(m->settings, n, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jdouble FN(nativeSettingsGetNum)(JNIEnv *env, jclass cls, jlong h, jstring name)
{
	GET(-1)
	if (!name) return -1;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	if (!n) return -1;
	double v = -1;
	if (fluid_settings_getnum(m->settings, n, &v) != FLUID_OK) v = -1;
	(*env)->ReleaseStringUTFChars(env, name, n);
	return v;
}

JNIEXPORT void FN(nativeSettingsSetNum)(JNIEnv *env, jclass cls, jlong h, jstring name, jdouble v)
{
	GET()
	if (!name) return;
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	if (!n) return;
	fluid_settings_setnum(m->settings, n, v);
	(*env)->ReleaseStringUTFChars(env, name, n);
}

JNIEXPORT jint FN(nativeGetCc)(JNIEnv *env, jclass cls, jlong h, jint chan, jint ctrl)
{
	GET(-1)
	int v = -1;
	if (fluid_synth_get_cc(m->synth, chan, ctrl, &v) != FLUID_OK) v = -1;
	return v;
}

JNIEXPORT void FN(nativeCc)(JNIEnv *env, jclass cls, jlong h, jint chan, jint ctrl, jint v)
{
	GET()
	LOCK;
	fluid_synth_cc(m->synth, chan, ctrl, v);
	UNLOCK;
}

/* Offline: plays inFile through a private synth with soundFontFile into outFile. */
JNIEXPORT void FN(nativeRender)(JNIEnv *env, jclass cls, jlong h, jstring inFile, jstring outFile, jstring sfFile)
{
	if (!inFile || !outFile || !sfFile) return;
	const char *in = (*env)->GetStringUTFChars(env, inFile, NULL);
	const char *out = (*env)->GetStringUTFChars(env, outFile, NULL);
	const char *sf = (*env)->GetStringUTFChars(env, sfFile, NULL);
	fluid_settings_t *st = (in && out && sf) ? new_fluid_settings() : NULL;
	fluid_synth_t *syn = NULL;
	fluid_player_t *pl = NULL;
	fluid_file_renderer_t *r = NULL;
	if (st) {
		fluid_settings_setstr(st, "audio.file.name", out);
		fluid_settings_setstr(st, "player.timing-source", "sample");
		fluid_settings_setint(st, "synth.lock-memory", 0);
		syn = new_fluid_synth(st);
	}
	if (syn && fluid_synth_sfload(syn, sf, 1) > 0 && (pl = new_fluid_player(syn)) != NULL
			&& fluid_player_add(pl, in) == FLUID_OK && fluid_player_play(pl) == FLUID_OK
			&& (r = new_fluid_file_renderer(syn)) != NULL)
		while (fluid_player_get_status(pl) == FLUID_PLAYER_PLAYING)
			if (fluid_file_renderer_process_block(r) != FLUID_OK) break;
	if (r) delete_fluid_file_renderer(r);
	if (pl) delete_fluid_player(pl);
	if (syn) delete_fluid_synth(syn);
	if (st) delete_fluid_settings(st);
	if (sf) (*env)->ReleaseStringUTFChars(env, sfFile, sf);
	if (out) (*env)->ReleaseStringUTFChars(env, outFile, out);
	if (in) (*env)->ReleaseStringUTFChars(env, inFile, in);
}
