/*
 * Answers string-named requests from native code with string results, sending each one to a device
 * query, a resource string lookup, an SDK service call or a fixed constant. init must run before
 * any lookup that uses the static activity, the loaded properties or the split version. init
 * stores the Activity, starts SougouService, loads platform.properties from the assets and splits
 * the app version name into dotted parts. The static jniCall reaches that state through the lazily
 * created singleton. The _sg methods pass audio recording and playback calls straight through to
 * SougouService.
 */
package com.wm.shh.zx;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.tortatix.zhuxian.ResUtilities;
import com.tortatix.zhuxian.Utilities;
import com.tortatix.zhuxian.permissions.PermissionRequest;
import com.tortatix.zhuxian.permissions.PermissionsHelper;
import com.tortatix.zhuxian.permissions.PermissionsInit;
import com.wm.shh.zx.sougou.SougouService;

import java.util.Locale;
import java.util.Properties;

public class PlatformHelper {
	private String[] version;
	private static final String TAG = "PlatformHelper";
	private static PlatformHelper instance = null;
	/**
	 * Static so that both the static jniCall and the singleton's instance methods read the
	 * Activity stored by init.
	 */
	private static Activity activity = null;
	private Properties prop = null;

	private PlatformHelper() {
	}

	/**
	 * Builds the instance on the first call and returns the same object on every later call.
	 */
	static PlatformHelper getInstance() {
		if (instance == null) {
			instance = new PlatformHelper();
		}
		return instance;
	}

	/**
	 * Checks func against each name in order, and the first match wins. The checks are
	 * case-sensitive except for getValue, which ignores case. The last two checks match by suffix,
	 * so any prefix before CheckAndRequestCameraPermission or IsOpenBWBX still matches. Several
	 * names return fixed constants such as "0", "1" or "" with no lookup behind them.
	 */
	public static String jniCall(String func, String para) {
		Log.d(TAG, "----jniCall " + func + " " + para);
		if ("getBattaryLevel".equals(func))
			return Utilities.getBattaryLevel(activity);
		else if ("getNetworkState".equals(func))
			return Utilities.getNetworkState(activity);
		else if ("getDeviceUDID".equals(func))
			return PlatformHelper.getInstance().getDeviceUDID();
		else if ("getGameVersion".equals(func))
			return PlatformHelper.getInstance().getGameVersion();
		else if ("getProgramVersion".equals(func))
			return PlatformHelper.getInstance().getProgramVersion();
		else if ("getBuildVersion".equals(func))
			return PlatformHelper.getInstance().getBuildVersion();
		else if ("GetavailMem".equals(func))
			return Utilities.GetavailMem(activity);
		else if ("GetPss".equals(func))
			return PlatformHelper.getInstance().GetPss();
		else if ("getBrightness".equals(func))
			return Utilities.getBrightness(activity);
		else if ("setBrightness".equals(func))
			return Utilities.setBrightness(activity, para);
		else if ("getChannelName".equals(func))
			return PlatformHelper.getInstance().getChannelName();
		else if ("getChannelId".equals(func))
			return PlatformHelper.getInstance().getChannelId();
		else if ("cellphoneTail".equals(func))
			return "";
		else if ("bindCellphoneIfNeed".equals(func))
			return SDKService.instance.bindCellphoneIfNeed();
		else if ("VerifyCellphone".equals(func))
			return "";
		else if ("isEnableDebugMode".equals(func))
			return PlatformHelper.getInstance().isEnableDebugMode();
		else if ("isEnableUpdate".equals(func))
			return PlatformHelper.getInstance().isEnableUpdate();
		else if ("getAppUpdatePath".equals(func)) {
			return PlatformHelper.getInstance().getAppUpdatePath();
		} else if ("getServerListPath".equals(func)) {
			return PlatformHelper.getInstance().getServerListPath();
		} else if ("getResFolderPath".equals(func)) {
			return PlatformHelper.getInstance().getResFolderPath();
		} else if ("isLogToScreen".equals(func)) {
			return PlatformHelper.getInstance().isLogToScreen();
		} else if ("getCDNUrlList".equals(func)) {
			return PlatformHelper.getInstance().getCDNUrlList();
		} else if ("getCDNIP".equals(func)) {
			return PlatformHelper.getInstance().getCDNIP();
		} else if ("getNoticePath".equals(func)) {
			return PlatformHelper.getInstance().getNoticePath();
		} else if ("getRechargeGroup".equals(func)) {
			return PlatformHelper.getInstance().getRechargeGroup();
		} else if ("getServerStopTipPath".equals(func)) {
			return PlatformHelper.getInstance().getServerStopTipPath();
		} else if ("GetMediaID".equals(func)) {
			return PlatformHelper.getInstance().GetMediaID();
		} else if ("getResErrorTipPath".equals(func)) {
			return PlatformHelper.getInstance().getResErrorTipPath();
		} else if ("reqSource".equals(func)) {
			// reqSource and reqOption share one helper, picked by index: 0 gives the CPU type and
			// 1 gives the CPU frequency.
			return PlatformHelper.getInstance().reqSource(0);
		} else if ("reqOption".equals(func)) {
			return PlatformHelper.getInstance().reqSource(1);
		} else if ("reqContent".equals(func)) {
			return android.os.Build.getRadioVersion();
		} else if ("reqSubType".equals(func)) {
			return android.os.Build.VERSION.RELEASE;
		} else if ("getModle".equals(func)) {
			return android.os.Build.MODEL;
		} else if ("GetSafeAreaX".equals(func)) {
			return "0";
		} else if ("GetSafeAreaY".equals(func)) {
			return "0";
		} else if ("isAndroid5".equals(func)) {
			return PlatformHelper.getInstance().isAndroid5();
		} else if ("IsNotificationEnabled".equals(func)) {
			return "1";
		} else if ("isHasIdentification".equals(func)) {
			return "";
		} else if ("isUse7zByName".equals(func)) {
			return "0";
		} else if ("GetCpuName".equals(func)) {
			return android.os.Build.HARDWARE;
		} else if ("GetCGResPath".equals(func)) {
			return PlatformHelper.getInstance().GetCGResPath();
		} else if ("getSystemLanguage".equals(func)) {
			return PlatformHelper.getInstance().getSystemLanguage();
		} else if ("IsEmulate".equals(func)) {
			return "0";
		} else if ("getValue".equalsIgnoreCase(func)) {
			// A null or empty key returns "" without reaching the properties.
			if (para == null || "".equals(para))
				return "";
			else
				return PlatformHelper.getInstance().getValue(para);
		} else if (func.endsWith("CheckAndRequestCameraPermission")) {
			return PlatformHelper.getInstance().CheckAndRequestCameraPermission();
		} else if (func.endsWith("IsOpenBWBX")) {
			return PlatformHelper.getInstance().IsOpenBWBX();
		} else {
			Log.e(TAG, "error jni call: func=" + func);
		}
		// Only the unmatched case reaches this line, because every other branch returns earlier.
		return "Miss Match";
	}

	void init(Activity a) {
		activity = a;
		// The SougouService object is built here but not kept, and the _sg methods below call its
		// static methods.
		new SougouService(a);
		prop = new Properties();
		try {
			// If the asset can't be opened, the error is logged and prop stays an empty
			// Properties, so getValue returns null for every key.
			prop.load(a.getAssets().open("platform.properties"));
		} catch (java.io.IOException e) {
			Log.e(TAG, e.toString());
		}
		// Splits on a literal dot. For example, "3.12.7" gives ["3", "12", "7"] for the game,
		// program and build versions, while "3.12" leaves the build version at its "0" fallback.
		version = Utilities.getVersionName(a).split("\\.");
	}

	private String getDeviceUDID() {
		return SDKService.instance.getDeviceUDID();
	}

	/**
	 * Each version getter returns its own part of the split name, or "0" when the name has too few
	 * parts.
	 */
	private String getGameVersion() {
		if (version.length > 0)
			return version[0];
		else
			return "0";
	}

	private String getProgramVersion() {
		if (version.length > 1)
			return version[1];
		else
			return "0";
	}

	private String getBuildVersion() {
		if (version.length > 2)
			return version[2];
		else
			return "0";
	}

	private String getChannelId() {
		return "";
	}

	private String GetPss() {
		// Debug.getPss reports this process's proportional set size in kilobytes.
		return String.valueOf(android.os.Debug.getPss());
	}

	private String getChannelName() {
        // Parses the zx_type resource as an integer: 1 maps to "GooglePlay" and any other number
        // maps to "Platform". A value that is not a number throws NumberFormatException out to
        // jniCall.
        return Integer.parseInt(ResUtilities.GetResStringByName(activity, "zx_type"))==1?"GooglePlay":"Platform";
	}

	/**
	 * Like most getters below, this returns the resource string whose name matches the request
	 * name, so the answers can be changed in resources without touching code.
	 */
	private String isEnableDebugMode() {
		return ResUtilities.GetResStringByName(activity, "isEnableDebugMode");
	}

	private String isEnableUpdate() {
		return ResUtilities.GetResStringByName(activity, "isEnableUpdate");
	}

	private String getAppUpdatePath() {
		return ResUtilities.GetResStringByName(activity, "getAppUpdatePath");
	}

	private String getServerListPath() {
		return ResUtilities.GetResStringByName(activity, "getServerListPath");
	}

	private String getResFolderPath() {
		return ResUtilities.GetResStringByName(activity, "getResFolderPath");
	}

	private String isLogToScreen() {
		return ResUtilities.GetResStringByName(activity, "isLogToScreen");
	}

	private String getCDNUrlList() {
		return ResUtilities.GetResStringByName(activity, "getCDNUrlList");
	}

	private String getCDNIP() {
		return ResUtilities.GetResStringByName(activity, "getCDNIP");
	}

	private String getNoticePath() {
		return ResUtilities.GetResStringByName(activity, "getNoticePath");
	}

	private String getRechargeGroup() {
		return SDKService.instance.getRechargeGroup();
	}

	private String getServerStopTipPath() {
		return ResUtilities.GetResStringByName(activity, "getServerStopTipPath");
	}

	private String GetMediaID() {
		return HWSDKService.instance.GetMediaID();
	}

	private String getResErrorTipPath() {
		return ResUtilities.GetResStringByName(activity, "getResErrorTipPath");
	}

	/**
	 * The request index picks the CPU detail: 0 gives the type, 1 gives the frequency, and any
	 * other value gives "".
	 */
	private String reqSource(int request) {
		switch (request) {
		case 0:
			return Utilities.getCPUType();
		case 1:
			return Utilities.getCPUFreq();
		default:
			return "";
		}
	}

	private String isAndroid5() {
		Log.e(TAG, "Build.VERSION :" + android.os.Build.VERSION.SDK_INT);
		// LOLLIPOP is API level 21, so API 21 and above answer "1" and lower levels answer "0".
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return "1";
		else
			return "0";
	}

	private String getValue(String para) {
		// A missing key gives null, and jniCall passes that null back unchanged.
		return prop.getProperty(para);
	}

	private String CheckAndRequestCameraPermission() {
		// Without the camera permission, this starts the request and returns "0" at once, without
		// waiting for the user's answer. The subscriber throws away the result, so the caller has
		// to ask again later to see "1".
		if (!PermissionsHelper.getInstance().isGranted(activity, Manifest.permission.CAMERA)) {
			Log.e(TAG, "do not have camera permission!!!");
			PermissionRequest request = PermissionsInit.getCameraPermissionRequset();
			PermissionsHelper.getInstance().request(activity, request)
					.subscribe(res -> res.booleanValue());
			Log.e(TAG, "request camera permission!!!");
			return "0";
		} else {
			Log.e(TAG, "have camera permission!!!");
			return "1";
		}
	}

	public static void _sgStartRecording() {
		SougouService.StartRecording();
	}

	public static void _sgStopRecording() {
		SougouService.StopRecording();
	}

	public static void _sgCancleRecording() {
		SougouService.CancleRecording();
	}

	/**
	 * The recording methods above and the buffer methods below are thin static entry points over
	 * SougouService. They keep no state in this class.
	 */
	public static void _sgPlayAudioBuffer(byte[] buffer) {
		SougouService.PlayAudioBuffer(buffer);
	}

	public static byte[] _sgGetAudioBuffer() {
		return SougouService.GetAudioBuffer();
	}

	public static int _sgGetAudioBufferLength() {
		return SougouService.GetAudioBufferLength();
	}

	public static double _sgGetSpeexDuration(int size) {
		return SougouService.GetSpeexDuration(size);
	}

	private String IsOpenBWBX() {
		return ResUtilities.GetResStringByName(activity, "IsOpenBWBX");
	}

	private String getSystemLanguage() {
		// From API 24 (N), the first entry of the configuration's locale list is used. Older
		// levels read the single locale field. Both return the language code, for example "en".
		Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? activity.getResources().getConfiguration().getLocales().get(0) : activity.getResources().getConfiguration().locale;
		return locale.getLanguage();
	}
	
	private String GetCGResPath()
	{
		return "";
	}

}
