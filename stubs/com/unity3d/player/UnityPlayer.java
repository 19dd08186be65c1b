// Stand-in for the Unity engine's player: it keeps the activity that MsdkActivity sets, and prints
// and keeps each message it is handed, so a run can read what would reach the game's scripts.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    /** Each message handed over, as {gameObject, method, param}. */
    public static final List<String[]> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String param) {
        System.out.println("UnitySendMessage -> " + gameObject + "." + method + "(" + param + ")");
        messages.add(new String[]{gameObject, method, param});
    }
}
