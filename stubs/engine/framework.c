/*
 * Stand-in for the game engine, libFramework.so. The real engine is native C++ that a game
 * ships; this one only answers the entry points DDMRenderer declares. Each prints one line with
 * its name and arguments through the JVM's System.out (flushed) and does nothing else.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static void say(JNIEnv *env, const char *line)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, systemClass, outField);
	jclass streamClass = (*env)->GetObjectClass(env, out);
	jstring text = (*env)->NewStringUTF(env, line);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, streamClass, "println", "(Ljava/lang/String;)V"), text);
	(*env)->CallVoidMethod(env, out, (*env)->GetMethodID(env, streamClass, "flush", "()V"));
}

#define ENTRY(name) JNIEXPORT void JNICALL Java_com_fennenia_framework_DDMRenderer_##name

ENTRY(nativeInit)(JNIEnv *env, jobject self)
{
	say(env, "nativeInit()");
}

ENTRY(nativeResize)(JNIEnv *env, jobject self, jint w, jint h, jfloat scale)
{
	char line[128];
	snprintf(line, sizeof line, "nativeResize(%d, %d, %g)", w, h, scale);
	say(env, line);
}

ENTRY(nativeRender)(JNIEnv *env, jobject self)
{
	say(env, "nativeRender()");
}

ENTRY(nativeDoCallBack)(JNIEnv *env, jobject self, jint type, jboolean value)
{
	char line[128];
	snprintf(line, sizeof line, "nativeDoCallBack(%d, %s)", type, value ? "true" : "false");
	say(env, line);
}

ENTRY(nativeExit)(JNIEnv *env, jobject self)
{
	say(env, "nativeExit()");
}

static void touch(JNIEnv *env, const char *name, jint x, jint y, jint index)
{
	char line[128];
	snprintf(line, sizeof line, "%s(%d, %d, %d)", name, x, y, index);
	say(env, line);
}

ENTRY(nativeTouchBegin)(JNIEnv *env, jobject self, jint x, jint y, jint index)
{
	touch(env, "nativeTouchBegin", x, y, index);
}

ENTRY(nativeTouchMove)(JNIEnv *env, jobject self, jint x, jint y, jint index)
{
	touch(env, "nativeTouchMove", x, y, index);
}

ENTRY(nativeTouchEnd)(JNIEnv *env, jobject self, jint x, jint y, jint index)
{
	touch(env, "nativeTouchEnd", x, y, index);
}

ENTRY(nativeOnBackKey)(JNIEnv *env, jobject self)
{
	say(env, "nativeOnBackKey()");
}

ENTRY(nativeNotifyPurchases)(JNIEnv *env, jobject self, jobjectArray ids)
{
	char line[1024] = "nativeNotifyPurchases(";
	jsize count = (*env)->GetArrayLength(env, ids);
	for (jsize i = 0; i < count; i++)
	{
		jstring id = (jstring) (*env)->GetObjectArrayElement(env, ids, i);
		const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
		if (i > 0)
			strncat(line, ", ", sizeof line - strlen(line) - 1);
		strncat(line, chars, sizeof line - strlen(line) - 1);
		(*env)->ReleaseStringUTFChars(env, id, chars);
	}
	strncat(line, ")", sizeof line - strlen(line) - 1);
	say(env, line);
}

ENTRY(nativeOnPurchaseSuccessfully)(JNIEnv *env, jobject self, jstring id)
{
	char line[1024];
	const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
	snprintf(line, sizeof line, "nativeOnPurchaseSuccessfully(%s)", chars);
	(*env)->ReleaseStringUTFChars(env, id, chars);
	say(env, line);
}
