/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity. The engine is not rebuilt: there is no
 * renderer and no GL thread here, so runOnGLThread runs the Runnable at once. Like the engine, it
 * loads the game's native library named by the manifest's android.app.lib_name meta-data.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Cocos2dxActivity sContext = null;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        try {
            Bundle metaData = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
