/*
 * Robolectric tests for BlueWhaleAndroidPlugin, the singleton bridge that Unity scripts call, and
 * for Abstract3trdPlugin, the base for other plugins. Before each test a YSJActivity is set up and
 * UnityPlayer's static message list is emptied, so lastMessage() reads the newest triple the
 * bridge sent. Vendor-specific paths are tried with the vendor classes present on the test
 * classpath. They are tried again through bridgeWithout, which loads a second copy of the bridge
 * in a loader that hides a package prefix, so the bridge's behaviour without those classes can be
 * seen.
 */
package com.zaldevia.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.huawei.android.view.LayoutParamsEx;
import com.tencent.tmgp.ysj.YSJActivity;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BlueWhaleAndroidPluginTest {
    private ActivityController<YSJActivity> controller;
    private YSJActivity activity;
    /**
     * The same singleton serves every test, so state set on it, such as the debug switch, carries
     * into later tests.
     */
    private final BlueWhaleAndroidPlugin plugin = BlueWhaleAndroidPlugin.instance();

    @Before
    public void start() {
        controller = Robolectric.buildActivity(YSJActivity.class).setup();
        activity = controller.get();
        // The message list is static and is cleared so that each test sees only its own messages.
        UnityPlayer.messages.clear();
    }

    @After
    public void destroy() {
        controller.destroy();
    }

    private String[] lastMessage() {
        // Each message is a String[] of game object, method name and argument, which the
        // assertions compare whole or by index.
        return UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
    }

    private static List<String> logged() {
        // Keeps only the text logged under the "Unity" tag. For example, Debug("tag", "shown",
        // "none") appears as "tag shown none".
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Loads the bridge anew on a device that lacks the classes whose names start with the prefix. */
    private static Class<?> bridgeWithout(String prefix, PlainActivity device) throws Exception {
        // The parent loader still supplies everything except the hidden prefix and the bridge, so
        // the copy shares UnityPlayer, Android and the test's classes.
        ClassLoader sandbox = BlueWhaleAndroidPluginTest.class.getClassLoader();
        device.loader = new ClassLoader(sandbox) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Checked before delegating, because the parent would otherwise find these
                // classes; any name under the prefix fails as if the device lacked it.
                if (name.startsWith(prefix)) {
                    throw new ClassNotFoundException(name);
                }
                // Only the bridge class is defined anew, so that it links through this loader and
                // sees the hidden classes as missing, while the normal class stays as it was.
                if (!name.equals(BlueWhaleAndroidPlugin.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // Reads the compiled bytes from the parent as a resource and defines them here; an
                // I/O failure is reported as the class being absent.
                try (InputStream in = sandbox.getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] code = in.readAllBytes();
                    return defineClass(name, code, 0, code.length);
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        };
        // The result is a Class distinct from BlueWhaleAndroidPlugin.class, so tests must reach
        // its members by reflection.
        return device.loader.loadClass(BlueWhaleAndroidPlugin.class.getName());
    }

    /**
     * Lets a test hand the restricted loader to anything that asks this activity for its class
     * loader; with no loader set, it behaves as a plain activity.
     */
    public static class PlainActivity extends Activity {
        ClassLoader loader;

        @Override
        public ClassLoader getClassLoader() {
            return loader == null ? super.getClassLoader() : loader;
        }
    }

    @Test
    public void bridgeReachesUnityAndItsCurrentActivity() {
        assertSame(plugin, BlueWhaleAndroidPlugin.instance());
        // getActivity returns the YSJActivity that start() set up.
        assertSame(activity, plugin.getActivity());
        plugin.getSDCard("GameManager", "OnSDCard");
        // getSDCard answers by sending the external storage path to the named object and method.
        assertArrayEquals(new String[]{"GameManager", "OnSDCard", Environment.getExternalStorageDirectory().toString()},
                lastMessage());
    }

    @Test
    public void withoutUnityTheBridgeFallsBackToItsActivityAndOnlyLogs() throws Exception {
        PlainActivity plain = Robolectric.setupActivity(PlainActivity.class);
        // With com.unity3d hidden, the copy cannot reach UnityPlayer. getActivity then returns the
        // activity in its public _activity field, and UnitySendMessage sends nothing.
        Class<?> bridge = bridgeWithout("com.unity3d.", plain);
        Object noUnity = bridge.getConstructor().newInstance();
        bridge.getField("_activity").set(noUnity, plain);
        assertSame(plain, bridge.getMethod("getActivity").invoke(noUnity));
        bridge.getMethod("UnitySendMessage", String.class, String.class, String.class).invoke(noUnity, "Obj", "M", "p");
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void debugSwitch() {
        // Only the exact string "1" turns debug on.
        plugin.setNeedDebugLog("1");
        assertTrue(plugin.isNeedDebugLog());
        plugin.Debug("tag", "shown", "none");
        plugin.setNeedDebugLog("0");
        assertFalse(plugin.isNeedDebugLog());
        plugin.setNeedDebugLog("1");
        // "yes" turns debug off even right after "1", just as "0" does. The Debug call below
        // therefore logs nothing, while the earlier one logged "tag shown none".
        plugin.setNeedDebugLog("yes");
        assertFalse(plugin.isNeedDebugLog());
        plugin.Debug("tag", "hidden", "none");
        List<String> logged = logged();
        assertTrue(logged.contains("tag shown none"));
        assertFalse(logged.contains("tag hidden none"));
    }

    @Test
    public void huaweiNotch() throws Exception {
        // With the vendor classes present, the answers come from them: true for the notch and 100
        // x 80 for its size.
        assertTrue(plugin.hasHuaWeiNotchInScreen());
        assertArrayEquals(new int[]{100, 80}, plugin.getHuaWeiNotchSize());
        LayoutParamsEx.clearedHwFlags = 0;
        plugin.setNotFullScreenWindowLayoutInDisplayCutout();
        // Clearing the layout flag passes exactly FLAG_NOTCH_SUPPORT, applied to the activity
        // window's own attributes object.
        assertEquals(BlueWhaleAndroidPlugin.FLAG_NOTCH_SUPPORT, LayoutParamsEx.clearedHwFlags);
        assertSame(activity.getWindow().getAttributes(), LayoutParamsEx.params);

        PlainActivity other = Robolectric.setupActivity(PlainActivity.class);
        Class<?> bridge = bridgeWithout("com.huawei.", other);
        // The copy built without com.huawei runs against another activity, made Unity's current
        // activity so the copy reaches it.
        UnityPlayer.currentActivity = other;
        Object elsewhere = bridge.getConstructor().newInstance();
        LayoutParamsEx.clearedHwFlags = 0;
        // With the classes missing, the copy answers false, a 0 x 0 size and clears no flag,
        // without throwing.
        assertEquals(false, bridge.getMethod("hasHuaWeiNotchInScreen").invoke(elsewhere));
        assertArrayEquals(new int[]{0, 0}, (int[]) bridge.getMethod("getHuaWeiNotchSize").invoke(elsewhere));
        bridge.getMethod("setNotFullScreenWindowLayoutInDisplayCutout").invoke(elsewhere);
        assertEquals(0, LayoutParamsEx.clearedHwFlags);
    }

    @Test
    public void vivoNotch() {
        // FtFeature here supports only feature 0x8, so a true answer shows that the bridge asks
        // for that feature.
        assertTrue(plugin.isVivoFeatureSupport());
    }

    @Test
    public void oppoNotch() {
        // The notch is detected from a package-manager system feature, and its size from a system
        // property.
        assertFalse(plugin.hasOppoNotchInScreen());
        shadowOf(activity.getPackageManager()).setSystemFeature("com.oppo.feature.screen.heteromorphism", true);
        assertTrue(plugin.hasOppoNotchInScreen());
        // With the feature on but no property set, the size is 0 x 0.
        assertArrayEquals(new int[]{0, 0}, plugin.getOppoNotchSize());
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "prop: [100,0:980,80]");
        // "[100,0:980,80]" reads as left,top:right,bottom. The width is 980 - 100 = 880 and the
        // height is 80 - 0 = 80.
        assertArrayEquals(new int[]{880, 80}, plugin.getOppoNotchSize());
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "prop: [100,0:980,x]");
        // A non-numeric coordinate, or only one corner given, gives 0 x 0 instead of an exception.
        assertArrayEquals(new int[]{0, 0}, plugin.getOppoNotchSize());
        ShadowSystemProperties.override("ro.oppo.screen.heteromorphism", "prop: [100,0]");
        assertArrayEquals(new int[]{0, 0}, plugin.getOppoNotchSize());
    }

    @Test
    public void macTurnsWifiOnAndAnswers() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off, to show that getMac turns it on before reading the connection info's
        // MAC address.
        wifi.setWifiEnabled(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setConnectionInfo(info);
        plugin.getMac("GameManager", "OnMac");
        assertTrue(wifi.isWifiEnabled());
        assertArrayEquals(new String[]{"GameManager", "OnMac", "aa:bb:cc:dd:ee:ff"}, lastMessage());
    }

    @Test
    public void deviceInfoAnswersSixKeys() throws Exception {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "860000000000000");
        shadowOf(telephony).setImei(1, "860000000000011");
        shadowOf(telephony).setSimSerialNumber("8986001");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The shadow network has no type name of its own, so mTypeName is set directly; the JSON's
        // netWorkName carries that value.
        ReflectionHelpers.setField(network, "mTypeName", "WIFI");
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // The slot argument "1" picks the second IMEI; the six values arrive as one JSON string in
        // the message's argument.
        plugin.DeviceInfo("1", "GameManager", "OnDeviceInfo");
        assertEquals("OnDeviceInfo", lastMessage()[1]);
        JSONObject info = new JSONObject(lastMessage()[2]);
        assertEquals("8986001", info.getString("simSerialNumber"));
        assertEquals("02:00:00:00:00:00", info.getString("macAddress"));
        assertEquals(Environment.getExternalStorageDirectory().toString(), info.getString("sdCard"));
        assertEquals("WIFI", info.getString("netWorkName"));
        assertEquals("860000000000011", info.getString("imei"));
        assertEquals("a1b2", info.getString("androidID"));

        // A slot that is not a number, such as "first", falls back to slot 0.
        plugin.DeviceInfo("first", "GameManager", "OnDeviceInfo");
        assertEquals("860000000000000", new JSONObject(lastMessage()[2]).getString("imei"));
    }

    @Test
    public void imeiAnswersTheSlotOrSlotZero() {
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setImei(0, "860000000000000");
        shadowOf(telephony).setImei(1, "860000000000011");
        // "1" selects slot 1, and the IMEI is sent as the message argument.
        plugin.getImei("1", "GameManager", "OnImei");
        assertArrayEquals(new String[]{"GameManager", "OnImei", "860000000000011"}, lastMessage());
        // A non-numeric slot falls back to slot 0, as in DeviceInfo.
        plugin.getImei("first", "GameManager", "OnImei");
        assertEquals("860000000000000", lastMessage()[2]);
    }

    @Test
    public void toastShowsOnTheUiThread() {
        // "1" selects LENGTH_LONG. The toast only appears after the main looper runs, so it is
        // idled before checking.
        plugin.makeToast("Saved", "1");
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        // Null text and null duration still show a toast, with empty text.
        plugin.makeToast(null, null);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void createsObjectsAndCallsStaticMethodsByName() {
        assertTrue(plugin.createObject("java.lang.StringBuilder") instanceof StringBuilder);
        // Unknown class names give null instead of an exception, both for creating an object and
        // for calling a static method.
        assertNull(plugin.createObject("com.example.Missing"));
        // Calling "instance" by name returns the singleton itself.
        assertSame(plugin, plugin.invokeClazzStaticMethod(BlueWhaleAndroidPlugin.class.getName(), "instance"));
        assertNull(plugin.invokeClazzStaticMethod("com.example.Missing", "instance"));
    }

    @Test
    public void startsActivitiesByName() {
        // With only a class name, the intent targets that class in this app.
        plugin.startActivity(PlainActivity.class.getName());
        assertEquals(PlainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The second argument is parsed as a number: String.valueOf(FLAG_ACTIVITY_NEW_TASK)
        // becomes that flag. The third becomes the "param" extra, and the rest become the "datas"
        // string list.
        plugin.startActivity(PlainActivity.class.getName(), String.valueOf(Intent.FLAG_ACTIVITY_NEW_TASK), "level=3", "a", "b");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        assertEquals("level=3", started.getStringExtra("param"));
        assertEquals(Arrays.asList("a", "b"), started.getStringArrayListExtra("datas"));

        // "new task" is not a number, so the flags stay 0. A null for the remaining arguments
        // still gives an empty "datas" list, not a missing one.
        plugin.startActivity(PlainActivity.class.getName(), "new task", null);
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(0, started.getFlags());
        assertEquals(new ArrayList<String>(), started.getStringArrayListExtra("datas"));

        // A class that cannot be found starts nothing.
        plugin.startActivity("com.example.Missing", "0", null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void dialogCancelAnswersItsReceiver() {
        plugin.showAndroidDialog("Update", "A new version is ready", "GameManager", "OnDialogCancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is ready", shadowOf(dialog).getMessage().toString());
        // Cancelling sends an empty argument to the given receiver, but only once the main looper
        // has run.
        dialog.cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertArrayEquals(new String[]{"GameManager", "OnDialogCancel", ""}, lastMessage());

        // With a null object and method, cancelling sends nothing, so the list still holds just
        // the first message.
        plugin.showAndroidDialog("Notice", "Maintenance", null, null);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(1, UnityPlayer.messages.size());
    }

    /** A third-party plugin as its author would write it. */
    static class LoginPlugin extends Abstract3trdPlugin {
        void login() {
            // runOnUiThread defers the message, so the test idles the main looper before reading
            // it; gameObjName is the name given to setGameObjName.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    UnitySendMessage(gameObjName, "OnLogin", getCurrentActivityApplicationContext().getPackageName()
                            + " " + getCurrentActivity().getLocalClassName());
                }
            });
        }
    }

    @Test
    public void thirdPartyPluginReachesActivityAndUnity() {
        LoginPlugin login = new LoginPlugin();
        login.setGameObjName("LoginManager");
        login.login();
        shadowOf(activity.getMainLooper()).idle();
        // The base class reaches the same activity and application context as the bridge: package
        // com.tencent.tmgp.ysj, class YSJActivity.
        assertArrayEquals(new String[]{"LoginManager", "OnLogin", "com.tencent.tmgp.ysj YSJActivity"}, lastMessage());

        // Turning the bridge's switch off first shows that
        // Abstract3trdPlugin.setNeedDebugLog(true) is enough by itself to make its Debug log.
        plugin.setNeedDebugLog(false);
        Abstract3trdPlugin.setNeedDebugLog(true);
        assertTrue(Abstract3trdPlugin.isNeedDebugLog());
        Abstract3trdPlugin.Debug("login", "shown", "none");
        Abstract3trdPlugin.setNeedDebugLog(false);
        // After setNeedDebugLog(false) on the base class, its Debug writes nothing, so "login
        // hidden none" never appears.
        Abstract3trdPlugin.Debug("login", "hidden", "none");
        List<String> logged = logged();
        assertTrue(logged.contains("login shown none"));
        assertFalse(logged.contains("login hidden none"));
    }
}
