/*
 * Robolectric tests for YSJActivity that check what it tells GCloud and CrashReport and the device
 * facts it reports. Both classes record each call in static lists, so clear() empties them before
 * every test. Each test starts its own activity through start(), which keeps the controller so
 * destroy() can tear it down afterwards. Some tests reshape the device through shadows (sensors,
 * Bluetooth name, telephony, connectivity, package manager) before or after starting, then read
 * the activity's answers.
 */
package com.tencent.tmgp.ysj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import com.tencent.bugly.msdk.crashreport.CrashReport;
import com.tencent.gcloud.GCloud;
import com.tencent.gcloud.voice.GCloudVoiceEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YSJActivityTest {
    /**
     * Kept by start() so that destroy() and the life-cycle test drive the same activity.
     */
    private ActivityController<YSJActivity> controller;
    /**
     * Stays null when a test never calls start(), which destroy() checks before tearing anything
     * down.
     */
    private YSJActivity activity;

    /**
     * GCloud.Instance and CrashReport.asked are static and outlive each test in the same JVM, so
     * without this the order checks would see earlier tests' entries.
     */
    @Before
    public void clear() {
        GCloud.Instance.calls.clear();
        CrashReport.asked.clear();
    }

    /**
     * Builds and fully sets up a fresh activity, storing both the controller and the activity for
     * the teardown.
     */
    private YSJActivity start() {
        controller = Robolectric.buildActivity(YSJActivity.class).setup();
        return activity = controller.get();
    }

    /**
     * Skips activities that the test already destroyed itself, as lifeCycleReachesGCloud does.
     */
    @After
    public void destroy() {
        if (activity != null && !activity.isDestroyed()) {
            controller.destroy();
        }
    }

    /**
     * The GCloud class here refuses initialize for a second activity while the one it accepted is
     * still alive. The refused activity finishes, and the first keeps running.
     */
    @Test
    public void startInitialisesGCloudAndVoiceAndASecondGameActivityFinishes() {
        start();
        // initialize must be the first call GCloud gets, ahead of any forwarded life-cycle call
        // such as onResume.
        assertEquals("initialize", GCloud.Instance.calls.get(0));
        // The voice engine must hold the very same activity instance that was started.
        assertEquals(activity, GCloudVoiceEngine.getInstance().activity);
        assertFalse(activity.isFinishing());
        // No light sensor here, so an emulator check is true.
        assertEquals(Arrays.asList("closeCrashReport"), CrashReport.asked);

        // Built while the first activity is alive and not destroyed, so GCloud.initialize returns
        // false for it.
        ActivityController<YSJActivity> second = Robolectric.buildActivity(YSJActivity.class).setup();
        assertTrue(second.get().isFinishing());
        assertFalse(activity.isFinishing());
        // Destroyed here because the @After method only knows the first controller.
        second.destroy();
    }

    /**
     * With a light sensor and a non-empty Bluetooth name, neither emulator check fires, so
     * CrashReport is never asked to close.
     */
    @Test
    public void startOnADeviceThatLooksRealKeepsCrashReporting() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Registered before start(), because the check that decides on closeCrashReport runs while
        // the activity is being set up.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
        // A non-empty adapter name makes notHasBlueTooth false; emulatorChecks shows that an empty
        // name makes it true.
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        start();
        assertFalse(activity.notHasLightSensorManager());
        assertFalse(activity.notHasBlueTooth());
        assertTrue(CrashReport.asked.isEmpty());
    }

    @Test
    public void lifeCycleReachesGCloud() {
        start();
        // pause() runs before stop(), and restart() before start() and resume(), in the order the
        // framework would call them.
        controller.newIntent(new Intent("again")).pause().stop().restart().start().resume();
        activity.onActivityResult(7, Activity.RESULT_OK, null);
        controller.destroy();
        // Stop and start are absent from the list, so the activity forwards neither of them.
        // onResume appears twice: once from setup() and once after restart. RESULT_OK is -1, which
        // gives "onActivityResult 7 -1".
        assertEquals(Arrays.asList("initialize", "onResume", "onNewIntent", "onPause", "onRestart", "onResume",
                "onActivityResult 7 -1", "onDestroy"), GCloud.Instance.calls);
    }

    @Test
    public void batteryStateIsTheLevelOfTheLastBroadcast() {
        start();
        // Before any ACTION_BATTERY_CHANGED broadcast arrives, the state is 0.
        assertEquals(0, activity.getBatteryState());
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 30));
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
        // The broadcasts are delivered through the main looper, so it is idled before reading. The
        // later broadcast, level 42, replaces the earlier 30.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(42, activity.getBatteryState());
    }

    @Test
    public void deviceFacts() throws Exception {
        start();
        assertEquals(Build.VERSION.RELEASE, activity.getOSVersion());
        assertEquals(Build.MODEL, activity.getModel());
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.nfc", true);
        assertTrue(activity.hasSystemFeature("android.hardware.nfc"));
        // The first line of /proc/meminfo is MemTotal in kB. For example, "MemTotal: 16384000 kB"
        // splits to the number 16384000, and 16384000 / 1024 = 16000 MB. The delta of 0 demands
        // that GetMemory gives exactly that whole number.
        try (BufferedReader meminfo = new BufferedReader(new FileReader("/proc/meminfo"))) {
            assertEquals(Integer.parseInt(meminfo.readLine().split("\\s+")[1]) / 1024, YSJActivity.GetMemory(activity), 0);
        }
    }

    @Test
    public void providersNameFollowsTheImsiPrefix() {
        start();
        // With no subscriber id set, the answer is -1.
        assertEquals(-1, activity.getProvidersName());
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        int[] names = new int[5];
        String[] prefixes = {"46000", "46002", "46001", "46003", "46011"};
        for (int i = 0; i < prefixes.length; i++) {
            // Each prefix is padded with ten digits to make a full 15-digit IMSI; only the first
            // five digits decide the result.
            shadowOf(telephony).setSubscriberId(prefixes[i] + "1234567890");
            names[i] = activity.getProvidersName();
        }
        // 46000 and 46002 both give 1, 46001 gives 2, 46003 gives 3, and the unlisted 46011 gives
        // -1.
        assertArrayEquals(new int[]{1, 1, 2, 3, -1}, names);
    }

    @Test
    public void networkClassFollowsTheActiveNetwork() {
        start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network the class is the literal "Unknow", spelled exactly as the
        // activity returns it.
        assertEquals("Unknow", activity.getNetworkClass());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("Wifi", activity.getNetworkClass());
        // On a mobile network the answer depends on the telephony network type instead, which the
        // loop varies.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        int[] types = {TelephonyManager.NETWORK_TYPE_IDEN, TelephonyManager.NETWORK_TYPE_HSPAP,
                TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_UMTS};
        String[] classes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            shadowOf(telephony).setNetworkType(types[i]);
            classes[i] = activity.getNetworkClass();
        }
        // IDEN maps to 2G, HSPAP and UMTS both map to 3G, and LTE maps to 4G.
        assertArrayEquals(new String[]{"2G", "3G", "4G", "3G"}, classes);
    }

    @Test
    public void emulatorChecks() {
        start();
        // This host has no /system/bin/cat, so the CPU info is empty and counts as real.
        assertEquals("", activity.readCpuInfo());
        assertFalse(activity.checkIsNotRealPhone());
        assertFalse(activity.isFeatures());
        // A model that names an SDK x86 build is enough on its own for isFeatures to report an
        // emulator.
        ShadowBuild.setModel("Android SDK built for x86");
        assertTrue(activity.isFeatures());
        // reset() restores the model, so the next case proves that a "generic" fingerprint alone
        // is also enough.
        ShadowBuild.reset();
        ShadowBuild.setFingerprint("generic/sdk/release-keys");
        assertTrue(activity.isFeatures());
        BluetoothAdapter.getDefaultAdapter().setName("");
        assertTrue(activity.notHasBlueTooth());
        BluetoothAdapter.getDefaultAdapter().setName("Phone");
        assertFalse(activity.notHasBlueTooth());
        // No light sensor was registered in this test, so the check reports it missing.
        assertTrue(activity.notHasLightSensorManager());
    }

    @Test
    public void selfUpdateStartsTheInstallerOnAContentUri() throws Exception {
        start();
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        // Registers an activity that handles VIEW for the APK mime type, so the install intent
        // resolves in the shadow package manager.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // The file need not exist; only its path under getCacheDir() is used to build the URI.
        File apk = new File(activity.getCacheDir(), "game.apk");
        // With the install permission granted, the installer intent is started at once.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        activity.CheckIsCanRequestInstallApk(apk.getPath());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The cache-directory path is turned into a content URI through the app's file provider,
        // with the cache root mapped to the "cache" segment, giving .../cache/game.apk.
        assertEquals("content://com.tencent.tmgp.ysj.ApolloFileprovider/cache/game.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Without the permission, the activity opens the unknown-sources settings screen for its
        // own package instead, and holds the installer back.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        activity.CheckIsCanRequestInstallApk(apk.getPath());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.tencent.tmgp.ysj", settings.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The process must stay alive while the settings screen is up.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Any result from settings, even RESULT_CANCELED, makes the activity start the installer
        // again for the same APK and then kill its own process.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(install.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The installer round trip does not change the order of the first GCloud calls, initialize
        // then onResume.
        assertEquals(Arrays.asList("initialize", "onResume"), GCloud.Instance.calls.subList(0, 2));
    }

    @Test
    public void quitClosesNativeReportsFinishesAndEndsTheProcess() {
        start();
        SecurityManager before = System.getSecurityManager();
        // applicationQuit ends in System.exit. ExitTrap turns that into a SecurityException that
        // carries the status, so the test JVM survives and the status can be checked.
        System.setSecurityManager(new ExitTrap());
        try {
            activity.applicationQuit();
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restores the previous manager even when an assertion fails; otherwise later tests
            // would still have their exits trapped.
            System.setSecurityManager(before);
        }
        // closeNativeReport must be the last CrashReport call, made before the activity finishes
        // and the process is killed.
        assertEquals("closeNativeReport", CrashReport.asked.get(CrashReport.asked.size() - 1));
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void serviceCrashProtectUnbindsTheFirstNativeProxyConnection() throws Exception {
        start();
        // Reaches the framework's private ContextImpl.mPackageInfo and its mServices map. That map
        // is keyed by context, then by ServiceConnection, and the test plants three connections
        // for this activity in it.
        Field packageInfo = Class.forName("android.app.ContextImpl").getDeclaredField("mPackageInfo");
        packageInfo.setAccessible(true);
        Object loadedApk = packageInfo.get(activity.getBaseContext());
        Field services = packageInfo.getType().getDeclaredField("mServices");
        services.setAccessible(true);
        ArrayMap<ServiceConnection, Object> connections = new ArrayMap<>();
        connections.put(connection("Connection@1"), "dispatcher");
        // Two of the three texts carry the native proxy marker, yet the assertions below demand
        // that exactly one connection is unbound.
        connections.put(connection("Connection{<native proxy object>}"), "dispatcher");
        connections.put(connection("Other{<native proxy object>}"), "dispatcher");
        ((ArrayMap<Context, Object>) services.get(loadedApk)).put(activity, connections);
        activity.ServiceCrashProtect();
        List<ServiceConnection> unbound = shadowOf(activity.getApplication()).getUnboundServiceConnections();
        assertEquals(1, unbound.size());
        assertTrue(unbound.get(0).toString().contains("<native proxy object>"));
    }

    /** Keeps the test JVM alive: System.exit throws instead. */
    @DoNotInstrument
    static class ExitTrap extends SecurityManager {
        /**
         * Allows every other permission check, including the setSecurityManager call that puts the
         * previous manager back.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // Throws instead of letting the JVM exit; the message, for example "exit 0", carries
            // the status the test checks.
            throw new SecurityException("exit " + status);
        }
    }

    /**
     * The returned connection's toString yields the given text, which is what decides the
     * selection in the service test; its callbacks do nothing.
     */
    private static ServiceConnection connection(String text) {
        return new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, android.os.IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    @Test
    public void crashReportHooks() {
        start();
        // Drops what start() recorded, closeCrashReport on this host without a light sensor, so
        // only the two hooks' calls remain.
        CrashReport.asked.clear();
        activity.test();
        activity.testCrash();
        // test() asks for closeNativeReport and testCrash() asks for testNativeCrash, in that
        // order.
        assertEquals(Arrays.asList("closeNativeReport", "testNativeCrash"), CrashReport.asked);
    }
}
