/* Example host: does what the native caller of DraretraUtils does. Run from the project root after mvn -B verify:
 * target/transfer URL METHOD PASSWORD FILTER_BASE POST_FILE GET_FILE   (- passes null) */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static jint JNICALL native_callback(JNIEnv *env, jclass cls, jlong callback, jint what, jlong done, jlong total)
{
	printf("phase %d: %lld/%lld\n", (int) what, (long long) done, (long long) total);
	return 0;
}

static jstring arg(JNIEnv *env, const char *s)
{
	return strcmp(s, "-") == 0 ? NULL : (*env)->NewStringUTF(env, s);
}

static jint get_int(JNIEnv *env, jobject obj, const char *name)
{
	return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I"));
}

int main(int argc, char **argv)
{
	if (argc != 7) {
		fprintf(stderr, "usage: %s URL METHOD PASSWORD FILTER_BASE POST_FILE GET_FILE  (- passes null)\n", argv[0]);
		return 2;
	}
	JavaVM *vm;
	JNIEnv *env;
	JavaVMOption option = { "-Djava.class.path=target/classes" };
	JavaVMInitArgs vm_args = { JNI_VERSION_1_8, 1, &option, JNI_FALSE };
	if (JNI_CreateJavaVM(&vm, (void **) &env, &vm_args) != JNI_OK)
		return 1;
	jclass utils = (*env)->FindClass(env, "com/draretra/internal/DraretraUtils");
	if (utils == NULL) {
		(*env)->ExceptionDescribe(env);
		return 1;
	}
	JNINativeMethod method = { "native_callback", "(JIJJ)I", (void *) native_callback };
	(*env)->RegisterNatives(env, utils, &method, 1);
	jmethodID call = (*env)->GetStaticMethodID(env, utils, "DoNetworkCall",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)"
		"Lcom/draretra/internal/DraretraHTTPResponse;");
	jobject response = (*env)->CallStaticObjectMethod(env, utils, call, arg(env, argv[1]), arg(env, argv[2]),
		arg(env, argv[3]), arg(env, argv[4]), arg(env, argv[5]), arg(env, argv[6]), (jlong) 1);
	printf("status %d, error code %d\n", get_int(env, response, "getStatusCode"), get_int(env, response, "getErrorCode"));
	jstring trace = (*env)->CallObjectMethod(env, response, (*env)->GetMethodID(env,
		(*env)->GetObjectClass(env, response), "getJavaExceptionString", "()Ljava/lang/String;"));
	if (trace != NULL) {
		const char *text = (*env)->GetStringUTFChars(env, trace, NULL);
		printf("%s", text);
		(*env)->ReleaseStringUTFChars(env, trace, text);
	}
	(*vm)->DestroyJavaVM(vm);
	return 0;
}
