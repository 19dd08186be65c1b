/*
 * Hosts the game's Android activity. It forwards its lifecycle callbacks to the GCloud SDK, tracks
 * battery level from a broadcast receiver, and offers device queries such as OS version, model,
 * memory, network class, carrier code and system features as public methods. On creation it runs
 * four device checks and turns off crash reporting when any of them points to an emulator or to
 * missing hardware. It also runs a self-install flow: CheckIsCanRequestInstallApk stores the path
 * in apkFile, then either installs at once or opens the unknown-sources settings screen, whose
 * return reaches onActivityResult, which installs and then kills the process.
 */
package com.tencent.tmgp.ysj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.tencent.bugly.msdk.crashreport.CrashReport;
import com.tencent.gcloud.GCloud;
import com.tencent.gcloud.voice.GCloudVoiceEngine;
import com.tencent.msdk.adapter.MsdkActivity;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

public class YSJActivity extends MsdkActivity {
	/**
	 * Registered in onCreate and unregistered in onDestroy; its only job is to copy the
	 * broadcast's "level" extra into batteryLevel, which getBatteryState reads.
	 */
	public BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
				// Falls back to 0 when the extra is missing, and batteryLevel stays 0 until the first
				// broadcast arrives.
				batteryLevel = intent.getIntExtra("level", 0);
			}
		}
	};
	/**
	 * Raw "level" extra as delivered, not divided by the broadcast's scale extra.
	 */
	private int batteryLevel;
	private static final int REQUEST_CODE_ASK_PERMISSION = 101;
	private static final String tag = "GCloud";
	private static final int INSTALL_APK_REQUESTCODE = 11110;
	/**
	 * Tags the unknown-sources settings request so that onActivityResult can tell its return apart
	 * from results meant for GCloud.
	 */
	private static final int GET_UNKNOWN_APP_SOURCES = 11111;
	/**
	 * Set by CheckIsCanRequestInstallApk and read by installApk, so installApk needs that method
	 * to have run first.
	 */
	File apkFile;
    static {
       // Loaded once, when the class is first initialized and before any lifecycle method runs; if
       // a load fails, an UnsatisfiedLinkError stops the class from being used at all.
       System.loadLibrary( "abase" );
       System.loadLibrary( "TDataMaster" );
       System.loadLibrary( "gcloud" );
    }		
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result makes the activity finish before the receiver is registered and before
        // voice init, so none of the later steps run for that instance.
        if(!GCloud.Instance.initialize(this)) {
            Log.i(tag, "Warning!Reduplicate game activity was detected.Activity will finish immediately.");
            finish();
            return;
        }
        registerReceiver(mBatInfoReceiver,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		try {
			// The checks short-circuit left to right, so the cat child process in readCpuInfo
			// always runs, and the later checks run only while every earlier one is false. Any
			// exception is swallowed, which leaves crash reporting on.
			if(checkIsNotRealPhone()||notHasBlueTooth()||isFeatures()||notHasLightSensorManager()) {
				CrashReport.closeCrashReport();
			}
		}catch(Exception e) {}
        
        GCloudVoiceEngine.getInstance().init(this.getApplicationContext(),this);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        // Each lifecycle wrapper calls super first and GCloud second inside one try, so if super
        // throws, GCloud is skipped and the exception is only logged.
        try
        {
            super.onNewIntent(intent);
            GCloud.Instance.onNewIntent(intent);
        }
        catch(Exception e)
        {
            Log.w("Exception", "onNewIntent Exception:" + e.toString() );
        }
    }
    
    @Override
    protected void onPause() {
        try
        {
            super.onPause();
            GCloud.Instance.onPause();
        }
        catch(Exception e)
        {
            Log.w("Exception", "onPause Exception:" + e.toString() );
        }
    }
    
    @Override
    protected void onResume() {
    	try
    	{
    		super.onResume();
    		GCloud.Instance.onResume();
    	}
    	catch(Exception e)
    	{
    		Log.w("Exception", "onResume Exception:" + e.toString() );
    	}
    }
    
    @Override
    protected void onRestart() {
        try
        {
            super.onRestart();
            GCloud.Instance.onRestart();
        }
        catch(Exception e)
        {
            Log.w("Exception", "onDestroy Exception:" + e.toString() );
        }
    }
    
    @Override
    protected void onDestroy() {
    	try
    	{
    		super.onDestroy();
    		GCloud.Instance.onDestroy();
    		// When onCreate returned early, the receiver was never registered; the
    		// IllegalArgumentException this then throws is caught below.
    		unregisterReceiver(mBatInfoReceiver);
    	}
    	catch(Exception e)
    	{
    		Log.w("Exception", "onDestroy Exception:" + e.toString() );
    	}
    }
    int INSTALL_PERMISS_CODE = 5555;
    @Override
    protected void onActivityResult(int requestCode  , int resultCode, Intent data){
    	Log.d("debug", "resultCode:" + resultCode + " ,requestCode:" + requestCode);
    	super.onActivityResult(requestCode, resultCode, data);
    	// The RESULT_CANCELED return from the unknown-sources screen is taken as the signal to
    	// retry installing. The process is then killed, which works because installApk starts the
    	// installer with FLAG_ACTIVITY_NEW_TASK, in its own task. Every other result goes to
    	// GCloud.
    	if(resultCode == Activity.RESULT_CANCELED && requestCode == GET_UNKNOWN_APP_SOURCES) {
    		Log.d("debug", "GET_UNKNOWN_APP_SOURCES installApk");
    		installApk();
    		android.os.Process.killProcess(android.os.Process.myPid());
    	} else {
    		GCloud.Instance.onActivityResult(requestCode, resultCode, data);
    	}
    	
    }
    
    public String getOSVersion() {
    	return android.os.Build.VERSION.RELEASE;
    }
    
    public String getModel() {
    	return android.os.Build.MODEL;
    }
    
    /**
     * Turns off native crash reporting before finishing and killing the process, so that the
     * forced exit is not recorded as a crash.
     */
    public void applicationQuit() {
    	CrashReport.closeNativeReport();
    	UnityPlayer.currentActivity.finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);   
    }
    
    public int getBatteryState() {
    	return batteryLevel;
    }
    
    /**
     * Takes a PackageManager feature string such as "android.hardware.bluetooth" and returns
     * whether the device declares it.
     */
    public boolean hasSystemFeature(String features) {
    	return getApplicationContext().getPackageManager().hasSystemFeature(features);
    }
    
    /**
     * Uses reflection to read the base context's mPackageInfo object and its mServices map, which
     * maps each Context to a map keyed by ServiceConnection. It unbinds only the first connection
     * whose toString contains "<native proxy object>" and then stops.
     */
    public void ServiceCrashProtect() {
    	try {
    		Class contextImplClass = Class.forName("android.app.ContextImpl");
            Field packageInfoField = contextImplClass.getDeclaredField("mPackageInfo");
            packageInfoField.setAccessible(true);
            Object packageInfo = packageInfoField.get(UnityPlayer.currentActivity.getBaseContext());
            Field servicesField = packageInfoField.getType().getDeclaredField( "mServices");
            servicesField.setAccessible(true);
            ArrayMap arrayMap = null;
            // Below KitKat the map stays null and the method returns without doing anything, since
            // the cast assumes ArrayMap.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                arrayMap = (ArrayMap)servicesField.get(packageInfo);
            }
            
            if (arrayMap == null) {
            	return;
            }
            Set<Context> keys = arrayMap.keySet();
            for (Context obj : keys) {
                for (ServiceConnection serviceConnection : (Set<ServiceConnection>) ((ArrayMap) arrayMap.get(obj)).keySet()) {
                    if (serviceConnection.toString().contains("<native proxy object>")) {
                    	UnityPlayer.currentActivity.unbindService(serviceConnection);
                    	return;
                    }
                }
            }
    	} catch(Exception e) {
    		Log.w("ServiceCrashProtect", e.toString());
    	}
    	
    }
    
    /**
	 * 进行下载包的安装。
	 * @param apkPath 安装包的路径。
	 */
	@SuppressLint("NewApi")
	public void CheckIsCanRequestInstallApk(String apkPath) {
		Log.d("debug", "apkPath:" + apkPath);
		apkFile = new File(apkPath);
		// From API 26 on, installing requires the unknown-sources grant. Without it, the result of
		// the settings screen is handled in onActivityResult under GET_UNKNOWN_APP_SOURCES.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (getPackageManager().canRequestPackageInstalls()) {
				Log.d("debug", "canInstall is true");
				installApk();
			} else {
				//请求安装未知应用来源的权限
				Uri packageURI = Uri.parse("package:" + getApplicationContext().getPackageName());
				Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
				startActivityForResult(intent, GET_UNKNOWN_APP_SOURCES);
			}
		} else {
			installApk();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Log.d("debug", "onRequestPermissionsResult requestCode:" + requestCode);
		// Only logs the outcome and never calls installApk. Only the first grant result is
		// checked, and an empty array counts as denied.
		if (requestCode == INSTALL_APK_REQUESTCODE) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d("debug", "onRequestPermissionsResult installApk");
			} else {
				Log.d("debug", "openYindaoURI");
			}
		}
	}

	public boolean installApk() {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//Android7.0安装应用
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// 将apk路径转换成Uri的路径
			Uri apkUri = FileProvider.getUriForFile(this.getApplicationContext(),
					"com.tencent.tmgp.ysj.ApolloFileprovider", apkFile);
			intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
		} else {
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		}
		List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(intent,
				0);
		// Starts the installer only when some activity resolves the intent, which avoids an
		// ActivityNotFoundException. The method returns true either way.
		if (resInfoList.size() > 0) {
			this.startActivity(intent);
		}
		return true;
	}

	
	/**
	 * Reads only the first line of /proc/meminfo. For example, "MemTotal:  3915708 kB" splits into
	 * tokens[1] = "3915708", and integer division by 1024 gives 3823 (MB) before the float
	 * conversion. Any failure returns 0, and ctx is not used.
	 */
	public static float GetMemory(Activity ctx)
	{
		float total = 0;
		try {
			FileReader fileReader = new FileReader("/proc/meminfo");
			BufferedReader reader = new BufferedReader(fileReader, 8192);
			String line = reader.readLine();
			String[] tokens = line.split("\\s+");
			for (String num : tokens) {
				Log.i(line, num + "\t");
			}
			total = Integer.parseInt(tokens[1]) / 1024;
			reader.close();
		}catch (Exception e) {
				Log.w("GetMemory", e.toString());
		}
		return total;
	}
	
	public void test(){
		Log.w("GetMemory", "test"+ "77"+ 3);
		CrashReport.closeNativeReport();
	}
	  
	public void testCrash(){
		Log.w("GetMemory", "test"+ "77"+ 3);
		CrashReport.testNativeCrash();
	}
	
	/**
	 * Joins the output lines without separators and lowercases the result. It returns "" on any
	 * failure, which makes checkIsNotRealPhone false.
	 */
	public String readCpuInfo() {
		String result = "";
		try {
			
            String[] args = { "/system/bin/cat", "/proc/cpuinfo" };   
            ProcessBuilder cmd = new ProcessBuilder(args);   

            Process process = cmd.start();   
            StringBuffer sb = new StringBuffer();   
            String readLine = "";   
            BufferedReader responseReader = new BufferedReader(new InputStreamReader(process.getInputStream(),"utf-8"));   
            while ((readLine = responseReader.readLine()) != null) {   
              sb.append(readLine);   
            }   
            responseReader.close();   
            process.destroy();
            result = sb.toString().toLowerCase();    

		} catch (Exception e) {
			Log.w("Exception", "readCpuInfo Exception:" + e.toString());
		}
		return result;
	}

	/**
	 * True when the lowercased CPU info contains "intel" or "amd" anywhere, even inside a longer
	 * word.
	 */
	public boolean checkIsNotRealPhone() {
		String cpuInfo = readCpuInfo();
		if((cpuInfo.contains("intel")||cpuInfo.contains("amd"))) {
			return true;
		}
		return false;
	}
	
	/**
	 * check if is emulator
	 */
	public boolean isFeatures() {
		// A single match among the fingerprint, model, manufacturer, brand/device or product tests
		// is enough to return true. An exception leaves the result false.
		boolean ifFeature = false;
		try{
			ifFeature = Build.FINGERPRINT.startsWith("generic")
					 || Build.FINGERPRINT.toLowerCase().contains("vbox")
					 || Build.FINGERPRINT.toLowerCase().contains("test-keys")
					 || Build.MODEL.contains("google_sdk")
					 || Build.MODEL.contains("Emulator")
					 || Build.MODEL.contains("Android SDK built for x86")
					 || Build.MANUFACTURER.contains("Genymotion")
					 || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
					 || "google_sdk".equals(Build.PRODUCT);

		}catch (Exception e) {
			Log.w("Exception", "readCpuInfo Exception:" + e.toString());
		}
	    return ifFeature;
	}
	
	/**
	 * A missing adapter, an empty or null adapter name, or any exception (for example a
	 * SecurityException from getName) all return true.
	 */
	public boolean notHasBlueTooth() {
		boolean ifGone = true;
		try {
			 BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
		    if (ba == null) {
		        return ifGone;
		    } else {
		        String deviceName = ba.getName();
		        return TextUtils.isEmpty(deviceName);
		    }
		}catch (Exception e) {
			Log.w("Exception", "readCpuInfo Exception:" + e.toString());
		}
		return ifGone;
	}
	/**
	 * A missing light sensor returns true, and so does any exception while looking it up, such as
	 * a null SensorManager.
	 */
	public boolean notHasLightSensorManager() {
		boolean ifLightSensorManager = true;
		try {
			SensorManager sensorManager = (SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
			Sensor lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
			if(lightSensor==null) {
				return true;
			}else {
				return false;
			}
		}catch (Exception e) {
			Log.w("Exception", "readCpuInfo Exception:" + e.toString());
		}
		return ifLightSensorManager;
	}
	/**
	 * Maps IMSI prefixes to codes: 46000 or 46002 gives 1, 46001 gives 2, 46003 gives 3. A null
	 * IMSI or any other prefix gives -1. There is no try here, so an exception from
	 * getSubscriberId reaches the caller.
	 */
	public int getProvidersName() {
		int nProvidersName = -1;
	    Context context = getApplicationContext();
	    //获取手机的IMSI号码
	    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(TELEPHONY_SERVICE);
	    String IMSI = telephonyManager.getSubscriberId();
	    if (IMSI == null) {
	        return nProvidersName;
	    }
	    //获取移动运营商信息
	    if (IMSI.startsWith("46000") || IMSI.startsWith("46002")) {
	    	nProvidersName = 1;
	    } else if (IMSI.startsWith("46001")) {
	    	nProvidersName = 2;
	    } else if (IMSI.startsWith("46003")) {
	    	nProvidersName = 3;
	    }
		return nProvidersName;
	}
	
	public String getNetworkClass(){
		String networkClass = "Unknow";
		try{
			Context context = getApplicationContext();
		    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = manager.getActiveNetworkInfo();
		    // No active network, or one that is not both available and connected, returns
		    // "Unknow". Connected types other than Wi-Fi and mobile, such as Ethernet, also end up
		    // as "Unknow".
		    if (info == null || !info.isAvailable() || !info.isConnected()){
		    	return networkClass;
		    }		    
		    int networkType = info.getType();
		    if(networkType == ConnectivityManager.TYPE_WIFI){
		    	return "Wifi";
		    }else if(networkType == ConnectivityManager.TYPE_MOBILE){
		    	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		    	networkType = tm.getNetworkType();
		    	// Mobile types not listed here, such as NR, stay "Unknow".
		    	switch(networkType){
		    	case TelephonyManager.NETWORK_TYPE_GPRS: case TelephonyManager.NETWORK_TYPE_EDGE:
		    	case TelephonyManager.NETWORK_TYPE_CDMA: case TelephonyManager.NETWORK_TYPE_1xRTT:
		    	case TelephonyManager.NETWORK_TYPE_IDEN:
		    		networkClass = "2G";
		    		break;
		    	case TelephonyManager.NETWORK_TYPE_LTE:
		    		networkClass = "4G";
		    		break;
		    	case TelephonyManager.NETWORK_TYPE_UMTS: case TelephonyManager.NETWORK_TYPE_EVDO_0:
		    	case TelephonyManager.NETWORK_TYPE_EVDO_A: case TelephonyManager.NETWORK_TYPE_HSDPA:
		    	case TelephonyManager.NETWORK_TYPE_HSUPA: case TelephonyManager.NETWORK_TYPE_HSPA:
		    	case TelephonyManager.NETWORK_TYPE_EVDO_B: case TelephonyManager.NETWORK_TYPE_EHRPD:
		    	case TelephonyManager.NETWORK_TYPE_HSPAP:
		    		// Returning here gives the same result that setting networkClass and breaking
		    		// would give.
		    		return "3G";
		    	}
		    }
		    
		}catch(Exception e) {
			e.printStackTrace();
		}
		return networkClass;
	}
    

}
