/*
 * Stand-in for the Cocos2d-x engine's bridge from Java into the game's scripts. There is no
 * script engine here: each script is logged, tag "JavascriptJavaBridge", so a run sees it.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("JavascriptJavaBridge", value);
    }
}
