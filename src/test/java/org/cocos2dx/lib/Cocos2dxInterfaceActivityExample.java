/*
 * Drives Cocos2dxInterfaceActivity under Robolectric the way the device and the engine would, and
 * supplies the helpers the other tests import. start fakes the telephony and Wi-Fi services before
 * it builds the activity. editPhoto and photo play the two ends of the photo flow.
 * awaitGraphRequests and awaitFacebookCombined block until the Facebook calls settle, then decode
 * what ShadowCocos2dxInterfaceActivity kept. Results travel through that shadow's static fields,
 * so each call reads state that earlier calls left.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookServerStandIn;
import com.hillsmobile.proto.facebook.Facebook.FacebookCombinedRequest;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: does the host's part (a device id, a Wi-Fi MAC, the launcher's intent), calls editPhoto
 * and facebookCombine as the engine would, and shows what the engine stand-in received.
 * Run with mvn -B -ntp test -Dtest=Cocos2dxInterfaceActivityExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Cocos2dxInterfaceActivityExample {

	static Cocos2dxInterfaceActivity start(String imei, String mac) {
		Application app = RuntimeEnvironment.getApplication();
		// Android grants the manifest's INTERNET permission at install.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		// The fakes must be in place before the activity is built, because the IMEI and MAC reach
		// the shadow while the activity starts, as startHandsImeiAndMacToEngine checks right after
		// start returns.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress(mac);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() runs the whole create, start and resume sequence, so the returned activity is
		// already resumed.
		return Robolectric.buildActivity(Cocos2dxInterfaceActivity.class, launch).setup().get();
	}

	/** As the engine does: asks for the edit-photo dialog, which the UI thread then shows. */
	static AlertDialog editPhoto(boolean removeable) {
		Cocos2dxInterfaceActivity.editPhoto(removeable);
		// The dialog is posted to the main looper, which Robolectric runs only when it is idled;
		// without this, the latest dialog would be null or an older one.
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** What a gallery or crop activity hands back: a square bitmap in the "data" extra. */
	static Intent photo(int color) {
		// 96 by 96 matches the outputX and outputY that the activity asks the crop for, and
		// assertEnginePhotoIs96Square checks both again on the PNG.
		Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return new Intent().putExtra("data", bitmap);
	}

	/** Waits for the SDK's Graph request threads, each of which may start the next one. */
	static void awaitGraphRequests() throws InterruptedException {
		// A full pass over the live threads is repeated until it finds none of the runner's
		// threads, since a joined thread may have started the next request; finished threads drop
		// out of getAllStackTraces, so the loop ends once that chain stops.
		for (boolean waited = true; waited;) {
			waited = false;
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (thread.getClass().getName().startsWith(AsyncFacebookRunner.class.getName())) {
					thread.join();
					waited = true;
				}
			}
		}
	}

	static FacebookCombinedRequest awaitFacebookCombined() throws Exception {
		awaitGraphRequests();
		return FacebookCombinedRequest.parseFrom(ShadowCocos2dxInterfaceActivity.facebookCombineDatas);
	}

	@Test
	public void run() throws Exception {
		Cocos2dxInterfaceActivity game = start("356938035643809", "02:1a:11:f0:5c:3e");
		System.out.println("engine received IMEI " + ShadowCocos2dxInterfaceActivity.imei
				+ ", MAC " + ShadowCocos2dxInterfaceActivity.mac);

		AlertDialog dialog = editPhoto(true);
		System.out.println("edit-photo dialog lists " + Arrays.toString(shadowOf(dialog).getItems()));
		// With removeable true the items are Take, Pick and Remove, so item 1 starts the gallery
		// request that the next two lines answer with a blue square.
		shadowOf(dialog).clickOnItem(1);
		IntentForResult gallery = shadowOf(game).getNextStartedActivityForResult();
		shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_OK, photo(Color.BLUE));
		System.out.println("engine received a photo of "
				+ ShadowCocos2dxInterfaceActivity.photoDatas.length + " PNG bytes");

		// The server must exist before facebookCombine runs, because its constructor points the
		// SDK's Graph base URL at itself.
		FacebookServerStandIn facebook = new FacebookServerStandIn(Map.of(
				"me", "{\"id\":\"4\",\"name\":\"Mark\"}",
				"me/friends", "{\"data\":[{\"id\":\"5\",\"name\":\"Chris\"},{\"id\":\"6\",\"name\":\"Dustin\"}]}"));
		Cocos2dxInterfaceActivity.facebookCombine("example-app", "player-1");
		facebook.signIn(game, "example-token", 5183999);
		System.out.println("engine received:\n" + awaitFacebookCombined());
		facebook.stop();
	}
}
