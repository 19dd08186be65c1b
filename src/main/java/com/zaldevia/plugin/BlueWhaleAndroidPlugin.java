/*
 * Bridges a Unity game to Android: a lazily created singleton locates UnityPlayer by reflection
 * once, then uses its currentActivity for system calls and its UnitySendMessage to return results.
 * The query methods take a target game object and callback method name, gather a value such as
 * device identifiers, storage path or network type, and send it back as a string, using empty text
 * for values that could not be read. Several screen-notch probes call vendor system classes by
 * reflection and fall back to false or {0,0}. Other helpers show toasts and dialogs, start
 * activities by class name and create objects or call static methods by name.
 */
package com.zaldevia.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class BlueWhaleAndroidPlugin {
    /**
     * Instance flag read only by this class's Debug; it is separate from the static flag in
     * Abstract3trdPlugin.
     */
    private boolean needDebugLog;

    public static final String TAG = "Unity";
    /**
     * The three reflection handles are resolved once in the constructor; each stays null if its
     * lookup failed, and later calls check for null instead of retrying.
     */
    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;

    // Fallback activity used when UnityPlayer.currentActivity is unavailable
    public Activity _activity;

    /**
     * Created on the first instance() call and reused afterwards, so the constructor's reflection
     * lookups happen only once.
     */
    private static BlueWhaleAndroidPlugin _instance;

    public static BlueWhaleAndroidPlugin instance() {
        if (_instance == null) {
            _instance = new BlueWhaleAndroidPlugin();
        }
        return _instance;
    }

    /**
     * Any failure, including a missing vendor class or a null activity, is swallowed and reported
     * as false.
     */
    public boolean hasHuaWeiNotchInScreen() {
        boolean ret = false;
        try {
            ClassLoader cl = getActivity().getClassLoader();
            Class<?> HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("hasNotchInScreen");
            // The class object is passed as receiver, which reflection ignores for a static
            // method.
            ret = (boolean) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    public boolean isVivoFeatureSupport() {
        try {
            Class<?> ftFeature = getActivity().getClassLoader().loadClass("android.util.FtFeature");
            Method method = ftFeature.getMethod("isFeatureSupport", int.class);
            // Both Exception and Error are caught, so a missing class or a linkage problem both
            // yield false.
            return (boolean) method.invoke(ftFeature, FLAG_VIVO_NOTCH_SUPPORT);
        } catch (Exception e) {
            return false;
        } catch (Error e) {
            return false;
        }
    }

    public static final int FLAG_VIVO_NOTCH_SUPPORT = 8; // 0x8
    public static final int FLAG_NOTCH_SUPPORT = 65536; // 0x10000

    /**
     * Reads a system property through the hidden SystemProperties class and turns the two corner
     * points it holds into a width and height; any unusable value leaves the result at {0,0}.
     */
    public int[] getOppoNotchSize() {
        int[] ret = new int[]{0, 0};
        try {
            Class SystemProperties = Class.forName("android.os.SystemProperties");
            //参数类型
            Class[] paramTypes = new Class[]{String.class};
            //参数
            Object[] params = new Object[]{"ro.oppo.screen.heteromorphism"};
            Method get = SystemProperties.getMethod("get", paramTypes);
            // Static call, hence the null receiver.
            String location = (String) get.invoke(null, params);
            if (location == null) {
                return ret;
            }
            if (location.equals("")) {
                return ret;
            }
            // Parsing example: for "x: [0,0:100,80]" the text after ": [" up to the last "]" is
            // "0,0:100,80", which splits into corners (0,0) and (100,80), giving {100, 80}.
            int start = location.indexOf(": [");
            if (start == -1) {
                return ret;
            }
            // Skips the three characters of ": [" so the substring starts at the first coordinate.
            start = start + 3;
            int end = location.lastIndexOf("]");
            if (end == -1) {
                return ret;
            }
            if (end <= start) {
                return ret;
            }
            String okString = location.substring(start, end);
            System.out.println("okString : " + okString);
            String[] locations = okString.split(":");
            if (locations.length < 2) {
                return ret;
            }
            String[] location1 = locations[0].split(",");
            String[] location2 = locations[1].split(",");
            if (location1.length < 2) {
                return ret;
            }
            if (location2.length < 2) {
                return ret;
            }
            // A non-numeric part, including one with a space such as " 0", makes parseInt throw
            // NumberFormatException, a subclass of IllegalArgumentException, so it is caught below
            // and the result stays {0,0}.
            int[] locationTemps = new int[]{Integer.parseInt(location1[0]), Integer.parseInt(location1[1]), Integer.parseInt(location2[0]), Integer.parseInt(location2[1])};
            // Width and height are the second corner minus the first, so the second corner must be
            // the larger one for positive values.
            ret[0] = locationTemps[2] - locationTemps[0];
            ret[1] = locationTemps[3] - locationTemps[1];
            System.out.println("get[0]  : " + ret[0] + " get[1] : " + ret[1]);
        } catch (ClassNotFoundException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalAccessException e) {
        } catch (IllegalArgumentException e) {
        } catch (InvocationTargetException e) {
        }
        return ret;
    }

    /**
     * Unlike the reflective probes, nothing is caught here, so a null activity raises
     * NullPointerException to the caller.
     */
    public boolean hasOppoNotchInScreen() {
        return getActivity().getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
    }

    public int[] getHuaWeiNotchSize() {
        int[] ret = new int[]{0, 0};
        try {
            ClassLoader cl = getActivity().getClassLoader();
            Class<?> HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
            Method get = HwNotchSizeUtil.getMethod("getNotchSize");
            // The reflected result replaces the default array entirely, so its length is whatever
            // the vendor method returns.
            ret = (int[]) get.invoke(HwNotchSizeUtil);
        } catch (Throwable e) {
        }
        return ret;
    }

    /**
     * Wraps the window's current layout attributes in a vendor LayoutParamsEx object and clears
     * FLAG_NOTCH_SUPPORT through it; on devices without that class the exception is ignored and
     * nothing changes.
     */
    public void setNotFullScreenWindowLayoutInDisplayCutout() {
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        try {
            Class<?> layoutParamsExCls = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor con = layoutParamsExCls.getConstructor(WindowManager.LayoutParams.class);
            Object layoutParamsExObj = con.newInstance(layoutParams);
            Method method = layoutParamsExCls.getMethod("clearHwFlags", int.class);
            method.invoke(layoutParamsExObj, FLAG_NOTCH_SUPPORT);
        } catch (Exception e) {
        }
    }

    /**
     * Lookups run in order class, field, method; if a later one fails the earlier handles stay
     * set, so getActivity can still work while UnitySendMessage only logs.
     */
    public BlueWhaleAndroidPlugin() {
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            // A missing method throws NoSuchMethodException, which falls through to the generic
            // Exception handler.
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class , String.class);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        } catch (NoSuchFieldException e) {
            Log.i(TAG, "could not find currentActivity field: " + e.getMessage());
        } catch (Exception e) {
            Log.i(TAG, "unkown exception occurred locating UnityPlayer.currentActivity: " + e.getMessage());
        }

    }

    public boolean isNeedDebugLog() {
        return needDebugLog;
    }

    /**
     * Parses the string as an integer and treats any non-zero value as on: "1" or "-3" enable
     * logging, while "0", null or "abc" disable it after printing the parse error.
     */
    public void setNeedDebugLog(String needDebugLog) {
        int i = 0 ;
        try {
            i = Integer.parseInt(needDebugLog);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        setNeedDebugLog(i != 0);
    }

    public void setNeedDebugLog(boolean needDebugLog) {
        this.needDebugLog = needDebugLog;
    }

    /**
     * The fallback is used only when the field was never found or reading it throws; a null
     * currentActivity is returned as null rather than replaced by _activity.
     */
    public Activity getActivity() {
        if (_unityPlayerActivityField != null) {
            try {
                // The class object is passed as receiver, which Field.get ignores for a static
                // field.
                return (Activity) _unityPlayerActivityField.get(_unityPlayerClass);
            } catch (Exception e) {
                Log.i(TAG, "error getting currentActivity: " + e.getMessage());
            }
        }
        return this._activity;
    }

    public void UnitySendMessage(String gameObjectName, String callbackMethodName, String param) {
        if (_unitySendMessageMethod != null) {
            try {
                // Null receiver because UnitySendMessage is a static method on UnityPlayer.
                _unitySendMessageMethod.invoke(null, gameObjectName, callbackMethodName, param);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        } else {
            // Without a resolved Unity method the message is only logged, so callers still run
            // normally outside a Unity player.
            Log.i(TAG, "UnitySendMessage: " + gameObjectName + ", " + callbackMethodName + ", " + param);
        }
    }

    /**
     * Sends the Wi-Fi MAC address to the given callback; any failure, including a null activity,
     * is caught so the callback is still sent with empty text.
     */
    public void getMac(String gameObjectName, String callbackMethodName) {
        Log.i(TAG, ">>>>>>>>>>>>>>getMac in BlueWhaleAndroidPlugin start >>>>>>>>>>>>>>>");
        String macAddress = null;
        try{
            WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            if (wifi != null) {
                // Turns Wi-Fi on first when it is disabled, and only then reads the connection
                // info.
                if(!wifi.isWifiEnabled()){  //判断Wifi是否开启
                    wifi.setWifiEnabled(true);
                }
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null) {
                    macAddress = info.getMacAddress();
                }
                Log.i(TAG, ">>>>>>>>>>>>>>getMac in BlueWhaleAndroidPlugin complete is " + macAddress + " >>>>>>>>>>>>>>>");
            }
        } catch (Throwable t) {
            Log.i(TAG, ">>>>>>>>>>>>>>getMac FAILD>>>>>>>>>>>>>>>");
            t.printStackTrace();
        }
        this.UnitySendMessage(gameObjectName, callbackMethodName, macAddress == null ? "" : macAddress);
    }

    /**
     * Collects several identifiers into one JSON string for the callback. The slot index defaults
     * to 0 when slotIdStr is not a number.
     */
    public void DeviceInfo(String slotIdStr, String gameObjectName, String callbackMethodName) {
        int slotId = 0;
        try {
            slotId = Integer.parseInt(slotIdStr);
        } catch (Exception e) {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>  get DeviceInfo slotIdStr : " + slotIdStr + " error!");
        }
        String simSerialNumber = "";
        String macAddress = "";
        String androidId = "";
        String sdCard = "";
        String netWorkName = "unknown";
        String imei = "";
        Context context = getActivity();
        // All lookups share one try block, so the first failure stops the rest: values read before
        // it are kept and later ones stay at their defaults of empty text or "unknown".
        try {
            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            // API level 26 and above use getImei; older levels use getDeviceId for the same slot.
            imei = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? telephonyManager.getImei(slotId) : telephonyManager.getDeviceId(slotId);
            if (imei == null) {
                imei = "";
            }
            simSerialNumber = telephonyManager.getSimSerialNumber();
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>  get DeviceInfo simSerialNumber : " + simSerialNumber);
            if (simSerialNumber == null) {
                simSerialNumber = "";
            }
            sdCard = Environment.getExternalStorageDirectory().toString();
            if (sdCard == null) {
                sdCard = "";
            }
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            // netWorkName changes from "unknown" only when an active network exists and reports
            // itself available.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                netWorkName = activeNetInfo.getTypeName();
            }
            androidId = Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            // WifiManager or its connection info being null throws here, which the Throwable
            // handler catches, leaving only macAddress at its default.
            macAddress = info.getMacAddress();
            if (macAddress == null) {
                macAddress = "";
            }
        } catch (Throwable t) {
            Log.e(TAG, ">>>>>>>>>>>>>>DeviceInfo Get FAILD>>>>>>>>>>>>>>>");
            t.printStackTrace();
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("simSerialNumber", simSerialNumber);
            jsonObject.put("macAddress", macAddress);
            jsonObject.put("sdCard", sdCard);
            jsonObject.put("netWorkName", netWorkName);
            jsonObject.put("imei", imei);
            // androidId has no null check; org.json removes a key when put with a null value, so
            // the "androidID" field would then be missing from the output.
            jsonObject.put("androidID", androidId);
            String jsonStr = jsonObject.toString();
            Log.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>> get DeviceInfo Json Str: " + jsonStr);
            // The callback is skipped if JSON building fails, so the receiver gets no reply in
            // that case.
            this.UnitySendMessage(gameObjectName, callbackMethodName, jsonStr);
        } catch (JSONException e) {
            Log.e(TAG, ">>>>>>>>>>>>>>DeviceInfo JsonFaild FAILD>>>>>>>>>>>>>>>");
            e.printStackTrace();
        }
    }

    /**
     * Sends the IMEI for the given SIM slot, or empty text when the lookup fails or returns null;
     * an unparsable slot string falls back to slot 0.
     */
    public void getImei(String slotIdStr , String gameObjectName, String callbackMethodName ) {
        Log.i(TAG, ">>>>>>>>>>>>>>getImei in BlueWhaleAndroidPlugin start >>>>>>>>>>>>>>>");
        String imei = null;
        int slotId = 0;
        try {
            slotId = Integer.parseInt(slotIdStr) ;
        } catch (Exception e) {
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>  getImei slotIdStr : " + slotIdStr + " error!");
        }
        try {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ? tm.getImei(slotId) : tm.getDeviceId(slotId);
                Log.i(TAG, ">>>>>>>>>>>>>>getImei in BlueWhaleAndroidPlugin complete is " + imei + " >>>>>>>>>>>>>>>");
            }
        } catch (Throwable t) {
            Log.i(TAG, ">>>>>>>>>>>>>>getImei FAILD>>>>>>>>>>>>>>>");
            t.printStackTrace();
        }
        this.UnitySendMessage(gameObjectName, callbackMethodName, imei == null ? "" : imei);
    }

    public void getSDCard(String gameObjectName, String callbackMethodName ) {
        Log.i(TAG, ">>>>>>>>>>>>>>getSDCard in BlueWhaleAndroidPlugin start >>>>>>>>>>>>>>>");
        String sdCardStr = null;
        try {
            // Only Exception is caught here, unlike the Throwable handlers in the other lookups.
            sdCardStr = Environment.getExternalStorageDirectory().toString();
            Log.i(TAG, ">>>>>>>>>>>>>>getSDCard in BlueWhaleAndroidPlugin complete is " + sdCardStr + " >>>>>>>>>>>>>>>");
        } catch (Exception e) {
            Log.i(TAG, ">>>>>>>>>getSDCard FAILD>>>>>>>>>");
            e.printStackTrace();
        }
        this.UnitySendMessage(gameObjectName, callbackMethodName, sdCardStr == null ? "" : sdCardStr);
    }

    public void makeToast(final String msg, final String durationStr){
        Log.i(TAG, "makeAndroidToast first !!");
        final String finMsg = msg == null ? "" : msg;
        // durationStr must be null or an integer string; null gives 0, which is
        // Toast.LENGTH_SHORT, while non-numeric text throws NumberFormatException before anything
        // is posted.
        final int durationInt = durationStr == null ? 0 : Integer.parseInt(durationStr);
        Log.i(TAG, "makeAndroidToast run !!");
        // The toast is built on the UI thread, since Toast needs a thread with a Looper.
        instance().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), finMsg, durationInt).show();
            }
        });
        Log.i(TAG, "makeAndroidToast run complete !!");
    }

    /**
     * Uses the class's public no-argument constructor; returns null when the class is missing or
     * construction fails.
     */
    public Object createObject(String className) {
        Log.i(TAG, "createJavaObject run !! className : " + className);
        Object object = null;
        try {
            object = Class.forName(className).newInstance();
        } catch (Exception e) {
            Log.i(TAG, "createJavaObject run !!exception className: " + className);
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Calls a public static method with no parameters; returns null on failure and also when the
     * method itself returns void or null.
     */
    public Object invokeClazzStaticMethod(String className, String methodName) {
        Log.i(TAG, "invokeClazzStaticMethod run !!");
        Object object = null;
        try {
            Class clazz = Class.forName(className);
            Method method = clazz.getMethod(methodName);
            object = method.invoke(null);
        } catch (Exception e) {
            Log.i(TAG, "invokeClazzStaticMethod run !!exception");
            e.printStackTrace();
        }
        return object;
    }

    /**
     * Starts an activity in this app by fully qualified class name with no extras; only a missing
     * class is caught, so other launch errors reach the caller.
     */
    public void startActivity(final String targetActivityName){
        Log.i(TAG, "startActivity run !!");
        final Intent intent = new Intent();
        try {
            intent.setClass(getActivity(), Class.forName(targetActivityName));
            getActivity().startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "startActivity ClassNotFoundException !!" + targetActivityName);
            e.printStackTrace();
        }
        Log.i(TAG, "startActivity finished !!");
    }

    /**
     * Flag and extras variant: the receiving activity reads the optional strings under "datas" as
     * an ArrayList and the single param under "param".
     */
    public void startActivity(final String targetActivityName, String flag, String param, String... datas){
        Log.i(TAG, "startActivity run !!");
        final Intent intent = new Intent();
        try {
            int flagInt = Integer.parseInt(flag);
            // setFlags replaces all flags; a non-numeric flag is logged and leaves the intent with
            // no flags set.
            intent.setFlags(flagInt);
        } catch (NumberFormatException e) {
            Log.i(TAG, "startActivity NumberFormatException  flag not exites !!" + flag);
        }
        Bundle bundle = new Bundle();
        ArrayList<String> dataList = new ArrayList<String>();
        // A null varargs array still yields an empty "datas" list, so the key is always present.
        if (datas != null) {
            for (int i = 0 ; i < datas.length ; i++) {
                dataList.add(datas[i]);
            }
        }
        bundle.putStringArrayList("datas", dataList);
        bundle.putString("param", param);
        intent.putExtras(bundle);
        try {
            intent.setClass(getActivity(), Class.forName(targetActivityName));
            getActivity().startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.i(TAG, "startActivity ClassNotFoundException !!" + targetActivityName);
            e.printStackTrace();
        }
        Log.i(TAG, "startActivity finished !!");
    }

    /**
     * 弹出提示框
     * @param title 标题
     * @param message 内容
     * @param OnCancelListenerGameObjectName OnCancel事件触发对象
     * @param OnCancelListenerCallbackName OnCancel事件触发回调方法
     */
    public void showAndroidDialog(String title, String message, final String OnCancelListenerGameObjectName, final String OnCancelListenerCallbackName){
        final AlertDialog.Builder builder = new AlertDialog.Builder(instance().getActivity());
        builder.setTitle(title);
        builder.setMessage(message);
        // The cancel callback is registered only when a game object name is given; the callback
        // name itself is not checked for null.
        if (OnCancelListenerGameObjectName != null) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel reports back to Unity with an empty parameter.
                    UnitySendMessage(OnCancelListenerGameObjectName, OnCancelListenerCallbackName, "");
                }
            });
        }
        builder.show() ;
    }

    /**
     * Reads the instance flag, not the static flag in Abstract3trdPlugin, so the two Debug methods
     * can disagree.
     */
    public void Debug(String tag, String text, String exception) {
        if (needDebugLog) {
            Log.i(TAG, tag + " " + text + " " + exception);
        }
    }
}
