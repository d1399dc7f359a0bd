/*
 * Stand-in for the game's native library, libcocos2djs.so, built from the Cocos2d-x engine and the
 * game's scripts. Only the native side of com.pelsaro.game.GameEvent is here: where the engine
 * hands each event to the game's scripts, this hands it to android.util.Log, tag "GameEvent".
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_pelsaro_game_GameEvent_onEvent(JNIEnv *env, jclass clazz, jstring event)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "GameEvent"), event);
}
