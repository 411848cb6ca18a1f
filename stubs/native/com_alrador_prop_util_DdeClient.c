/*
 * Stand-in for the com_alrador_prop_util_DdeClient native library, the Windows DDE link to a
 * Bloomberg terminal: DdeClient.nativeSendDdeMessage prints the service, topic and command on one
 * line of standard output and reports success (0).
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT jint JNICALL Java_com_alrador_prop_util_DdeClient_nativeSendDdeMessage(JNIEnv *env, jclass cls, jstring service, jstring topic, jstring command)
{
	const char *s = (*env)->GetStringUTFChars(env, service, NULL);
	const char *t = (*env)->GetStringUTFChars(env, topic, NULL);
	const char *c = (*env)->GetStringUTFChars(env, command, NULL);
	printf("%s %s %s\n", s, t, c);
	fflush(stdout);
	(*env)->ReleaseStringUTFChars(env, service, s);
	(*env)->ReleaseStringUTFChars(env, topic, t);
	(*env)->ReleaseStringUTFChars(env, command, c);
	return 0;
}
