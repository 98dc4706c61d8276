/* The native caller's part of DraretraUtils.native_callback, for the tests: hands each call to DraretraUtilsTest.report. */
#include <jni.h>

JNIEXPORT jint JNICALL Java_com_draretra_internal_DraretraUtils_native_1callback(JNIEnv *env, jclass cls, jlong callback, jint what, jlong done, jlong total)
{
	jclass test = (*env)->FindClass(env, "com/draretra/internal/DraretraUtilsTest");
	jmethodID report = (*env)->GetStaticMethodID(env, test, "report", "(IJJ)I");
	return (*env)->CallStaticIntMethod(env, test, report, what, done, total);
}
