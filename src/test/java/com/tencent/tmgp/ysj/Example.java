/*
 * Sets up YSJActivity under Robolectric, prints the device facts it reports, then calls the
 * BlueWhaleAndroidPlugin singleton the way game scripts would and prints each answer instead of
 * asserting it.
 */
package com.tencent.tmgp.ysj;

import static org.robolectric.Shadows.shadowOf;

import com.zaldevia.plugin.BlueWhaleAndroidPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The start: Android launches YSJActivity, then this plays Unity's part with the calls that the
 * game's scripts make. No test; run it by name, as README.md says.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the plugin fetched below
        // already finds it as the current activity.
        YSJActivity activity = Robolectric.buildActivity(YSJActivity.class).setup().get();
        System.out.println("YSJActivity started: " + activity.getLocalClassName());
        System.out.println("getOSVersion -> " + activity.getOSVersion());
        System.out.println("getModel -> " + activity.getModel());
        System.out.println("getBatteryState -> " + activity.getBatteryState());
        System.out.println("GetMemory -> " + YSJActivity.GetMemory(activity));
        System.out.println("getNetworkClass -> " + activity.getNetworkClass());
        System.out.println("getProvidersName -> " + activity.getProvidersName());
        System.out.println("isFeatures -> " + activity.isFeatures());

        BlueWhaleAndroidPlugin plugin = BlueWhaleAndroidPlugin.instance();
        System.out.println("getActivity -> " + plugin.getActivity().getLocalClassName());
        plugin.setNeedDebugLog("1");
        System.out.println("isNeedDebugLog -> " + plugin.isNeedDebugLog());
        System.out.println("getOppoNotchSize -> " + Arrays.toString(plugin.getOppoNotchSize()));
        plugin.getSDCard("GameManager", "OnSDCard");
        plugin.getImei("0", "GameManager", "OnImei");
        plugin.getMac("GameManager", "OnMac");
        plugin.DeviceInfo("0", "GameManager", "OnDeviceInfo");
        plugin.makeToast("Hello from Unity", "0");
        // Idle the main looper so the work makeToast queued on the UI thread runs before the
        // latest toast text is read.
        shadowOf(activity.getMainLooper()).idle();
        System.out.println("makeToast shows -> " + ShadowToast.getTextOfLatestToast());
        // createObject builds an instance from a class name alone, so printing its runtime class
        // shows whether the reflective path worked.
        System.out.println("createObject -> " + plugin.createObject("java.lang.StringBuilder").getClass().getName());
    }
}
