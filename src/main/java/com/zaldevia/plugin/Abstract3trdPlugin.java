/*
 * Base class for plugin objects that reach the host activity and Unity's message channel through
 * the BlueWhaleAndroidPlugin singleton instead of holding their own references. Subclasses keep a
 * target game object name and use the protected helpers. The debug switch is static, so one
 * setting covers every subclass and is separate from the singleton's own flag.
 */
package com.zaldevia.plugin;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public abstract class Abstract3trdPlugin {

    protected static boolean needDebugLog;
    protected String gameObjName;

    public static boolean isNeedDebugLog() {
        return needDebugLog;
    }

    public static void setNeedDebugLog(boolean needDebugLog) {
        Abstract3trdPlugin.needDebugLog = needDebugLog;
    }

    public void setGameObjName(String gameObjName) {
        this.gameObjName = gameObjName;
    }

    public String getGameObjName() {
        return gameObjName;
    }

    public static final String TAG = "Unity";

    public static void Debug(String tag, String text, String exception) {
        if (needDebugLog) {
            Log.i(TAG, tag + " " + text + " " + exception);
        }
    }

    protected Activity getCurrentActivity() {
        return BlueWhaleAndroidPlugin.instance().getActivity();
    }

    protected Context getCurrentActivityApplicationContext() {
        return BlueWhaleAndroidPlugin.instance().getActivity().getApplicationContext();
    }

    /**
     * Delegates to Activity.runOnUiThread, which runs the task at once when already called on the
     * UI thread.
     */
    protected void runOnUiThread(Runnable runnable) {
        getCurrentActivity().runOnUiThread(runnable);
    }

    protected void UnitySendMessage(String gameObjectName, String callbackMethodName, String param) {
        BlueWhaleAndroidPlugin.instance().UnitySendMessage(gameObjectName, callbackMethodName, param);
    }

}
