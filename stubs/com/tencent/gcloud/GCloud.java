// Stand-in for GCloud: initialize refuses a second game activity while the one it initialised is
// still alive, and every call is kept so a run can see what GCloud was told.
package com.tencent.gcloud;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GCloud {
    public static final GCloud Instance = new GCloud();
    /** The calls received, by method name. */
    public final List<String> calls = new ArrayList<>();
    private Activity gameActivity;

    public boolean initialize(Activity activity) {
        calls.add("initialize");
        if (gameActivity != null && gameActivity != activity && !gameActivity.isDestroyed()) {
            return false;
        }
        gameActivity = activity;
        return true;
    }

    public void onNewIntent(Intent intent) {
        calls.add("onNewIntent");
    }

    public void onPause() {
        calls.add("onPause");
    }

    public void onResume() {
        calls.add("onResume");
    }

    public void onRestart() {
        calls.add("onRestart");
    }

    public void onDestroy() {
        calls.add("onDestroy");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        calls.add("onActivityResult " + requestCode + " " + resultCode);
    }
}
