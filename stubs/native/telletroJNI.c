/*
 * Stand-in for the telletroJNI native library: the natives of com.telletro.prop.util.GlibEventLoop,
 * a GLib main loop (Debian's libglib2.0) run on the Java thread that calls nativeRun.
 */
#include <jni.h>
#include <glib.h>

static GMainLoop *loop;
static JNIEnv *loopEnv;
static jclass loopClass;

static void callStatic(const char *name)
{
	jmethodID m = (*loopEnv)->GetStaticMethodID(loopEnv, loopClass, name, "()V");
	(*loopEnv)->CallStaticVoidMethod(loopEnv, loopClass, m);
	if ((*loopEnv)->ExceptionCheck(loopEnv))
		(*loopEnv)->ExceptionDescribe(loopEnv);
}

static gboolean initDone(gpointer data)
{
	callStatic("initDone");
	return G_SOURCE_REMOVE;
}

static gboolean runNext(gpointer data)
{
	callStatic("runNext");
	return G_SOURCE_REMOVE;
}

/* Runs the loop on the calling thread until nativeQuit; the arguments are not used. */
JNIEXPORT void JNICALL Java_com_telletro_prop_util_GlibEventLoop_nativeRun(JNIEnv *env, jclass cls, jobjectArray args)
{
	loopEnv = env;
	loopClass = cls;
	loop = g_main_loop_new(NULL, FALSE);
	g_idle_add(initDone, NULL);
	g_main_loop_run(loop);
	g_main_loop_unref(loop);
	loop = NULL;
}

/* From any thread: schedules a call of the Java runNext() on the loop. */
JNIEXPORT void JNICALL Java_com_telletro_prop_util_GlibEventLoop_nativeInterrupt(JNIEnv *env, jclass cls)
{
	g_idle_add(runNext, NULL);
}

/* From any thread: makes nativeRun return. */
JNIEXPORT void JNICALL Java_com_telletro_prop_util_GlibEventLoop_nativeQuit(JNIEnv *env, jclass cls)
{
	if (loop)
		g_main_loop_quit(loop);
}
