/*
 * Stand-in for the com_alrador_prop_util_Environment native library: Environment.nativeGetenv.
 */
#include <jni.h>
#include <stdlib.h>

/* The variable's value, or null when it is not set. */
JNIEXPORT jstring JNICALL Java_com_alrador_prop_util_Environment_nativeGetenv(JNIEnv *env, jclass cls, jstring name)
{
	const char *n = (*env)->GetStringUTFChars(env, name, NULL);
	const char *value = getenv(n);
	(*env)->ReleaseStringUTFChars(env, name, n);
	return value ? (*env)->NewStringUTF(env, value) : NULL;
}
