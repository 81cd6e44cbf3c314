/*
 * Stand-in for the native VoIP core client_android-jni, which is not part of this project.
 * It keeps nothing and returns neutral values (0, false, null); each native method of
 * PhoneAndroidService only logs its call through android.util.Log with tag "core":
 * the method name and its arguments, each element of an Object[] by String.valueOf.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

/* fmt: one letter an argument: i int, j long, z boolean, o object, a Object[] */
static void logcall(JNIEnv *env, const char *name, const char *fmt, ...)
{
	jclass sbc = (*env)->FindClass(env, "java/lang/StringBuilder");
	jmethodID init = (*env)->GetMethodID(env, sbc, "<init>", "(Ljava/lang/String;)V");
	jmethodID app = (*env)->GetMethodID(env, sbc, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
	jmethodID appo = (*env)->GetMethodID(env, sbc, "append", "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
	jmethodID str = (*env)->GetMethodID(env, sbc, "toString", "()Ljava/lang/String;");
	jobject sb = (*env)->NewObject(env, sbc, init, (*env)->NewStringUTF(env, name));
	char buf[32];
	va_list ap;
	const char *f;

	(*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, "("));
	va_start(ap, fmt);
	for (f = fmt; *f; f++) {
		if (f != fmt) (*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, ", "));
		if (*f == 'i' || *f == 'z') {
			int v = va_arg(ap, int);
			if (*f == 'z') snprintf(buf, sizeof buf, "%s", v ? "true" : "false");
			else snprintf(buf, sizeof buf, "%d", v);
			(*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, buf));
		}
		else if (*f == 'j') {
			snprintf(buf, sizeof buf, "%lld", (long long) va_arg(ap, jlong));
			(*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, buf));
		}
		else if (*f == 'o') {
			(*env)->CallObjectMethod(env, sb, appo, va_arg(ap, jobject));
		}
		else if (*f == 'a') {
			jobjectArray a = va_arg(ap, jobjectArray);
			jsize i, n = a ? (*env)->GetArrayLength(env, a) : 0;
			(*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, a ? "[" : "null"));
			for (i = 0; i < n; i++) {
				if (i) (*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, ", "));
				(*env)->CallObjectMethod(env, sb, appo, (*env)->GetObjectArrayElement(env, a, i));
			}
			if (a) (*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, "]"));
		}
	}
	va_end(ap);
	(*env)->CallObjectMethod(env, sb, app, (*env)->NewStringUTF(env, ")"));

	jclass logc = (*env)->FindClass(env, "android/util/Log");
	jmethodID logi = (*env)->GetStaticMethodID(env, logc, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, logc, logi, (*env)->NewStringUTF(env, "core"), (*env)->CallObjectMethod(env, sb, str));
}

#define F(name) JNICALL Java_com_pridebex_phoneandroid_PhoneAndroidService_##name

JNIEXPORT void F(timerExpiry)(JNIEnv *env, jclass c)
{
	logcall(env, "timerExpiry", "");
}

JNIEXPORT jboolean F(doShutdown)(JNIEnv *env, jclass c)
{
	logcall(env, "doShutdown", "");
	return JNI_FALSE;
}

JNIEXPORT void F(enqueueEvent)(JNIEnv *env, jclass c, jint event_type, jobjectArray params)
{
	logcall(env, "enqueueEvent", "ia", event_type, params);
}

JNIEXPORT void F(dequeueAsync)(JNIEnv *env, jclass c)
{
	logcall(env, "dequeueAsync", "");
}

JNIEXPORT void F(setThis)(JNIEnv *env, jclass c, jobject instance, jobject context, jbyteArray data, jobject handler,
	jobject runnable, jstring a1, jstring a2, jstring a3)
{
	logcall(env, "setThis", "oooooooo", instance, context, data, handler, runnable, a1, a2, a3);
}

JNIEXPORT void F(wifiInfoChange)(JNIEnv *env, jclass c, jstring name, jstring bssid, jint rssi, jint speed)
{
	logcall(env, "wifiInfoChange", "ooii", name, bssid, rssi, speed);
}

JNIEXPORT void F(connectivity)(JNIEnv *env, jclass c, jboolean a, jboolean b)
{
	logcall(env, "connectivity", "zz", a, b);
}

JNIEXPORT jbyteArray F(getDynOpenSLES)(JNIEnv *env, jclass c)
{
	logcall(env, "getDynOpenSLES", "");
	return NULL;
}

JNIEXPORT void F(requestRestartDsp)(JNIEnv *env, jclass c)
{
	logcall(env, "requestRestartDsp", "");
}

JNIEXPORT jint F(prepareCameraImage)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray data, jint size, jint format,
	jbyteArray buf, jint w2, jint h2, jboolean mirror)
{
	logcall(env, "prepareCameraImage", "iiiiiiz", w, h, size, format, w2, h2, mirror);
	return 0;
}

JNIEXPORT jint F(prepareCamera2Image)(JNIEnv *env, jclass c, jint w, jint h, jint strideY, jbyteArray bufY, jint sizeY,
	jint strideU, jbyteArray bufU, jint sizeU, jint pixelStrideU, jbyteArray bufV, jint sizeV, jint pixelStrideV,
	jint rotation, jbyteArray buf, jint w2, jint h2, jboolean mirror)
{
	logcall(env, "prepareCamera2Image", "iiiiiiiiiiiiz", w, h, strideY, sizeY, strideU, sizeU, pixelStrideU, sizeV,
		pixelStrideV, rotation, w2, h2, mirror);
	return 0;
}

JNIEXPORT jint F(prepareDecoderImage)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray src, jbyteArray srcbuf,
	jint stride, jint vstride, jint crop_left, jint crop_top, jint crop_top2)
{
	logcall(env, "prepareDecoderImage", "iiiiiii", w, h, stride, vstride, crop_left, crop_top, crop_top2);
	return 0;
}

JNIEXPORT jint F(prepareEncoderImage)(JNIEnv *env, jclass c, jint w, jint h, jbyteArray buffer, jbyteArray info,
	jint y_size)
{
	logcall(env, "prepareEncoderImage", "iii", w, h, y_size);
	return 0;
}
