package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: does the host's part (a device id, a Wi-Fi MAC, the launcher's intent) and shows
 * what the engine stand-in received. Run with mvn -B -ntp test -Dtest=Cocos2dxInterfaceActivityExample
 */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxInterfaceActivityExample {

	static Cocos2dxInterfaceActivity start(String imei, String mac) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(Cocos2dxInterfaceActivity.class, launch).setup().get();
	}

	@Test
	public void run() throws Exception {
		start("356938035643809", "02:1a:11:f0:5c:3e");
		System.out.println("engine received IMEI " + ShadowCocos2dxInterfaceActivity.imei
				+ ", MAC " + ShadowCocos2dxInterfaceActivity.mac);
	}
}
