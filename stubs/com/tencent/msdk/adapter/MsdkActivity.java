// Stand-in for the game SDK's Unity activity: a plain Activity that, as Unity's player does,
// makes itself UnityPlayer.currentActivity when it is created.
package com.tencent.msdk.adapter;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class MsdkActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
