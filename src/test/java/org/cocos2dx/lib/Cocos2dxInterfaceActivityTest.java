/*
 * Covers the device identifiers and the photo flow of Cocos2dxInterfaceActivity: the items in the
 * edit-photo dialog, the gallery request with its square crop, and the camera capture that is
 * followed by a separate crop request. Each photo path ends when a result carries a bitmap in its
 * data extra. The activity turns that bitmap into PNG bytes for the engine. The helpers decode
 * those bytes and check the crop settings on each request.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.Cocos2dxInterfaceActivityExample.editPhoto;
import static org.cocos2dx.lib.Cocos2dxInterfaceActivityExample.photo;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Cocos2dxInterfaceActivityTest {

	@Before
	public void clearEngine() {
		// These fields are static, so they are cleared before each test; otherwise a photo from an
		// earlier test could make a cancelled result look as if it had delivered one.
		ShadowCocos2dxInterfaceActivity.imei = null;
		ShadowCocos2dxInterfaceActivity.mac = null;
		ShadowCocos2dxInterfaceActivity.photoDatas = null;
	}

	private static Cocos2dxInterfaceActivity start() {
		return Cocos2dxInterfaceActivityExample.start("490154203237518", "02:00:5e:10:00:01");
	}

	private static IntentForResult choose(Cocos2dxInterfaceActivity game, int item) {
		// removeable is false here, so item 0 is Take a photo and item 1 is Pick a photo.
		shadowOf(editPhoto(false)).clickOnItem(item);
		return shadowOf(game).getNextStartedActivityForResult();
	}

	private static void assertEnginePhotoIs96Square(int color) {
		Bitmap png = BitmapFactory.decodeByteArray(ShadowCocos2dxInterfaceActivity.photoDatas, 0,
				ShadowCocos2dxInterfaceActivity.photoDatas.length);
		assertEquals(96, png.getWidth());
		assertEquals(96, png.getHeight());
		// PNG is lossless, so the centre pixel must come back as exactly the colour that photo()
		// filled the bitmap with.
		assertEquals(color, png.getPixel(48, 48));
	}

	private static void assertSquareCrop(Intent intent) {
		// crop is read as a string, so the activity must put the string true, not a boolean extra.
		assertEquals("true", intent.getStringExtra("crop"));
		assertEquals(1, intent.getIntExtra("aspectX", 0));
		assertEquals(1, intent.getIntExtra("aspectY", 0));
		assertEquals(96, intent.getIntExtra("outputX", 0));
		assertEquals(96, intent.getIntExtra("outputY", 0));
		assertTrue(intent.getBooleanExtra("return-data", false));
	}

	@Test
	public void startHandsImeiAndMacToEngine() {
		start();
		assertEquals("490154203237518", ShadowCocos2dxInterfaceActivity.imei);
		assertEquals("02:00:5e:10:00:01", ShadowCocos2dxInterfaceActivity.mac);
	}

	@Test
	public void dialogListsRemoveOnlyWhenRemoveable() {
		start();
		AlertDialog dialog = editPhoto(false);
		assertEquals("Edit photo", shadowOf(dialog).getTitle().toString());
		assertArrayEquals(new CharSequence[] { "Take a photo", "Pick a photo" }, shadowOf(dialog).getItems());
		assertArrayEquals(new CharSequence[] { "Take a photo", "Pick a photo", "Remove photo" },
				shadowOf(editPhoto(true)).getItems());
	}

	@Test
	public void pickedPhotoReachesEngineAsPngAndCancelHandsNothing() {
		Cocos2dxInterfaceActivity game = start();
		IntentForResult gallery = choose(game, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		assertSquareCrop(gallery.intent);

		// A cancelled result with a null intent must hand the engine nothing, and the same request
		// can still be answered afterwards with RESULT_OK.
		shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_CANCELED, null);
		assertNull(ShadowCocos2dxInterfaceActivity.photoDatas);

		shadowOf(game).receiveResult(gallery.intent, Activity.RESULT_OK, photo(Color.GREEN));
		assertEnginePhotoIs96Square(Color.GREEN);
	}

	@Test
	public void takenPhotoIsCroppedThenReachesEngineAsPng() {
		Cocos2dxInterfaceActivity game = start();
		IntentForResult camera = choose(game, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera writes to a file under DCIM/Camera whose name comes from the capture time:
		// eight date digits, then six time digits.
		assertTrue(output.getPath(), output.getPath().matches(".*/DCIM/Camera/IMG_\\d{8}_\\d{6}\\.jpg"));

		// The camera's OK result carries no data, because the image sits at the output Uri; the
		// activity must answer it by starting a crop of that Uri, and nothing reaches the engine
		// yet.
		shadowOf(game).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(output, crop.intent.getData());
		assertSquareCrop(crop.intent);
		assertNull(ShadowCocos2dxInterfaceActivity.photoDatas);

		shadowOf(game).receiveResult(crop.intent, Activity.RESULT_OK, photo(Color.RED));
		assertEnginePhotoIs96Square(Color.RED);
	}
}
