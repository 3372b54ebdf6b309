/*
 * Stand-in for the renderer's native library. The real library drives the
 * OpenGL renderer; this one exports only the JNI symbols that the project's classes declare
 * and does nothing beyond what lets the Java side go on.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_merlin_MerlinApp_setNativeInstallDir(JNIEnv *env, jclass cls, jstring dir) {
}

JNIEXPORT void JNICALL Java_merlin_MerlinApp_addNativeResourceDir(JNIEnv *env, jclass cls, jstring dir) {
}

/* No agents are drawn natively, so a box pick finds none: an empty NativeArrayInfo. */
JNIEXPORT jobject JNICALL Java_merlin_mv_displays_AgentRenderer_pickAgentsBox(JNIEnv *env, jobject self,
		jint key, jint camKey, jdoubleArray planes) {
	jclass cls = (*env)->FindClass(env, "thunderheadeng/io/nativexfer/NativeArrayInfo");
	if (cls == NULL)
		return NULL;
	jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
	if (ctor == NULL)
		return NULL;
	return (*env)->NewObject(env, cls, ctor);
}
