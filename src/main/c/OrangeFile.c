/* The app's own native library: getJNIString hands IntroActivity the seed of the secure key. */
#include <jni.h>

JNIEXPORT jstring JNICALL
Java_kr_co_valreto_android_orangefile_IntroActivity_getJNIString(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "OrangeFile-Android-Valreto");
}
