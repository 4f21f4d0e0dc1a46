/*
 * Stand-in for the game's native (C++) side, which is part of the engine and not rebuilt here:
 * a Robolectric shadow that implements the four native methods of Cocos2dxInterfaceActivity and
 * keeps what each received. Registered in src/test/resources/robolectric.properties.
 */
package org.cocos2dx.lib;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Cocos2dxInterfaceActivity.class)
public class ShadowCocos2dxInterfaceActivity extends ShadowActivity {
	public static String imei;
	public static String mac;
	public static byte[] facebookCombineDatas;
	public static byte[] photoDatas;

	@Implementation
	protected static void nativeSetIMEI(String imei) {
		ShadowCocos2dxInterfaceActivity.imei = imei;
	}

	@Implementation
	protected static void nativeSetMAC(String mac) {
		ShadowCocos2dxInterfaceActivity.mac = mac;
	}

	@Implementation
	protected static void nativeSetFacebookCombineDatas(byte[] data) {
		facebookCombineDatas = data;
	}

	@Implementation
	protected static void nativeSetPhotoDatas(byte[] data) {
		photoDatas = data;
	}
}
