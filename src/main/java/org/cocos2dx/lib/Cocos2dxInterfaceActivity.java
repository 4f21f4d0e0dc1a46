/*
 * Bridges the native game layer to Android services: at creation it passes the device ID and Wi-Fi
 * MAC to native code. Native code can ask for a gallery pick or camera shot, which is cropped to a
 * square icon and returned as PNG bytes. It can also run a Facebook login that gathers the user's
 * id, name and friends into one protobuf message for native code. Static fields hold the activity,
 * the UI-thread handler and the Facebook session, so onCreate must run before editPhoto or
 * facebookCombine. The Facebook flow runs facebookCombine, LoginDialogListener,
 * UserRequestListener, then FriendsRequestListener, each filling builders set by earlier steps.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.AsyncFacebookRunner.RequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.Facebook.DialogListener;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.hillsmobile.proto.facebook.Facebook.FacebookCombinedRequest;
import com.hillsmobile.proto.facebook.Facebook.PFacebookFriend;
import com.hillsmobile.proto.facebook.Facebook.PFacebookInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxInterfaceActivity extends Cocos2dxActivity {

	private static final int JNI_HANDLER_CHOOSE_PHOTO = 1;
	/**
	 * Request codes matched in onActivityResult; the camera result starts a crop request that
	 * reuses PHOTO_PICKED_WITH_DATA, so both photo paths end in one branch.
	 */
	private static final int CAMERA_WITH_DATA = 1;
	private static final int PHOTO_PICKED_WITH_DATA = 2;
	/**
	 * Width and height in pixels of the cropped square image, sent as outputX and outputY.
	 */
	private static final int ICON_SIZE = 96;
	/**
	 * Folder that receives camera shots; it is created before each capture.
	 */
	private static final File PHOTO_DIR = new File(
			Environment.getExternalStorageDirectory() + "/DCIM/Camera");
	/**
	 * Set in onCreate; the static helpers dereference it, so calling them earlier throws
	 * NullPointerException.
	 */
	private static Activity sActivity;
	/**
	 * Created in onCreate on the UI thread, so its messages are handled on that thread.
	 */
	private static Handler sJNIHandler;
	/**
	 * Target of the current camera capture, read back in onActivityResult to feed the crop step.
	 */
	private File mCurrentPhotoFile;

	/**
	 * Preferences file name and keys under which the Facebook token and expiry survive restarts.
	 */
	private static final String FACEBOOK_KEY = "facebook-session";
	private static final String FACEBOOK_EXPIRES = "facebook_expires_in";
	private static final String FACEBOOK_TOKEN = "facebook_token";
	private native static void nativeSetIMEI(String imei);
	private native static void nativeSetMAC(String mac);
	private native static void nativeSetFacebookCombineDatas(byte[] data);
	private native static void nativeSetPhotoDatas(byte[] data);
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Single shared session used by login, by the Graph requests through sAsyncRunner and by
	 * authorizeCallback.
	 */
	private static Facebook sFacebook = new Facebook(APP_ID);
	private static AsyncFacebookRunner sAsyncRunner = new AsyncFacebookRunner(
			sFacebook);
	/**
	 * Filled step by step across the login callbacks; each facebookCombine call replaces the
	 * request builder, and each login completion replaces the info builder.
	 */
	private static FacebookCombinedRequest.Builder sFacebookCombinedRequestBuilder;
	private static PFacebookInfo.Builder sFacebookInfoBuilder;

	/**
	 * Persists the current token and expiry; commit writes synchronously and returns whether the
	 * write succeeded.
	 */
	private static boolean facebookSave() {
		SharedPreferences savedSessions = sActivity.getSharedPreferences(
				FACEBOOK_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSessions.edit();
		editor.putString(FACEBOOK_TOKEN, sFacebook.getAccessToken());
		editor.putLong(FACEBOOK_EXPIRES, sFacebook.getAccessExpires());
		return editor.commit();
	}

	/**
	 * Loads the stored session into sFacebook; with nothing saved the token is null and expiry 0,
	 * and the return value says whether the session is usable.
	 */
	private static boolean facebookRestore() {
		SharedPreferences savedSessions = sActivity.getSharedPreferences(
				FACEBOOK_KEY, Context.MODE_PRIVATE);
		sFacebook.setAccessToken(savedSessions.getString(FACEBOOK_TOKEN, null));
		sFacebook
				.setAccessExpires(savedSessions.getLong(FACEBOOK_EXPIRES, 0L));
		return sFacebook.isSessionValid();
	}

	private static void facebookClear() {
		SharedPreferences savedSessions = sActivity.getSharedPreferences(
				FACEBOOK_KEY, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSessions.edit();
		editor.clear();
		editor.commit();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before facebookRestore, which reads preferences through sActivity.
		sActivity = this;

		facebookRestore();
		
		// create handler
		sJNIHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				String[] items;
				switch (msg.what) {
				// Choose or take a photo from gallery.
				case JNI_HANDLER_CHOOSE_PHOTO:
					AlertDialog.Builder builder = new AlertDialog.Builder(Cocos2dxInterfaceActivity.this);
					builder.setTitle(R.string.edit_photo_title);
					// arg1 is 1 when editPhoto was called with removeable true, which adds a third
					// item to the list.
					if (msg.arg1 == 1) {
						items = new String[] { getString(R.string.edit_photo_take), getString(R.string.edit_photo_pick), getString(R.string.edit_photo_remove)};
					}
					else {
						items = new String[] { getString(R.string.edit_photo_take), getString(R.string.edit_photo_pick) };
					}
					builder.setItems(items, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent;
							
							// which is the index of the tapped item, in the order of the items
							// array.
							switch (which) {
			        		case 0:
			        		{
			        			// Makes sure the folder exists so the camera app can write the
			        			// file there.
			        			PHOTO_DIR.mkdir();
			                    Date dateTaken = new Date(System.currentTimeMillis());
			                    SimpleDateFormat dateFormat = new SimpleDateFormat(
			                            "'IMG'_yyyyMMdd_HHmmss");
			                    // The quoted IMG is literal, so names look like IMG_ followed by
			                    // eight date digits, an underscore, six time digits and .jpg.
			                    String fileName = dateFormat.format(dateTaken) + ".jpg";
			                    mCurrentPhotoFile = new File(PHOTO_DIR, fileName);
			                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			                    // EXTRA_OUTPUT makes the camera write the full image to
			                    // mCurrentPhotoFile instead of returning a thumbnail.
			                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mCurrentPhotoFile));
			                    startActivityForResult(intent, CAMERA_WITH_DATA);
			        			break;
			        		}
			        		case 1:
			        		{
			        			// Crop extras ask the picker to return a square ICON_SIZE bitmap
			        			// in the data extra, so this path skips the separate crop step.
			        			intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			                    intent.setType("image/*");
			                    intent.putExtra("crop", "true");
			                    intent.putExtra("aspectX", 1);
			                    intent.putExtra("aspectY", 1);
			                    intent.putExtra("outputX", ICON_SIZE);
			                    intent.putExtra("outputY", ICON_SIZE);
			                    intent.putExtra("return-data", true);
			                    startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
			        			break;
			        		}

			        		default:
			        			break;
			        		}
						}
					});
					builder.show();

					break;
				}

				super.handleMessage(msg);
			}
		};

		// set imei
		nativeSetIMEI(getIMEI());

		// set mac
		nativeSetMAC(getMAC());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A camera result starts a crop request whose result comes back as PHOTO_PICKED_WITH_DATA.
		switch (requestCode) {
		case CAMERA_WITH_DATA: {
			switch (resultCode) {
			case RESULT_OK: {
				// Crops the captured file with the same square size and return-data extras as the
				// gallery path.
				Intent intent = new Intent("com.android.camera.action.CROP");
				intent.setDataAndType(Uri.fromFile(mCurrentPhotoFile),
						"image/*");
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", ICON_SIZE);
				intent.putExtra("outputY", ICON_SIZE);
				intent.putExtra("return-data", true);
				startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
				break;
			}
			default:
				// Cancelled or failed results return early, skipping the super call and
				// authorizeCallback.
				return;
			}
			break;
		}
		case PHOTO_PICKED_WITH_DATA: {
			switch (resultCode) {
			case RESULT_OK: {
				// Cropped bitmap delivered through the return-data extra; the null check covers a
				// picker that supplies none.
				final Bitmap bitmap = data.getParcelableExtra("data");
				if (null != bitmap){
					// Initial capacity assumes 4 bytes per pixel, e.g. 96 by 96 by 4 is 36864
					// bytes; the stream grows if it needs more.
					int length = bitmap.getWidth() * bitmap.getHeight() * 4;
					ByteArrayOutputStream stream = new ByteArrayOutputStream(
							length);
					try {
						// PNG is lossless, so the quality value of 100 has no effect.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						stream.flush();
						stream.close();
						nativeSetPhotoDatas(stream.toByteArray());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				break;
			}
			default:
				return;
			}
			break;
		}
		// Other request codes, including the Facebook login activity, continue to the super call
		// and authorizeCallback.
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
		// Lets the Facebook SDK finish a login that was carried out through an activity result.
		sFacebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Callable from any thread. It posts to sJNIHandler so the dialog is built on the UI thread.
	 */
	public static void editPhoto(boolean removeable) {
		// Converted to an int because the flag travels in the message's arg1.
		int remove = 0;
		if (removeable) {
			remove = 1;
		}
		Message msg = Message.obtain(sJNIHandler, JNI_HANDLER_CHOOSE_PHOTO,
				remove, 0);
		sJNIHandler.sendMessage(msg);
	}

	private static String getIMEI() {
		return ((TelephonyManager) sActivity
				.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
	}

	private static String getMAC() {
		return ((WifiManager) sActivity
				.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()
				.getMacAddress();
	}

	/**
	 * Runs on the UI thread because login may show a dialog; appid and userid seed a fresh request
	 * builder.
	 */
	public static void facebookCombine(final String appid, final String userid) {
		sActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sFacebookCombinedRequestBuilder = FacebookCombinedRequest.newBuilder();
				sFacebookCombinedRequestBuilder.setAppid(appid);
				sFacebookCombinedRequestBuilder.setUserid(userid);
				LoginDialogListener listener = new LoginDialogListener();
				
				// With a valid restored session, login is skipped and the listener runs directly,
				// so the same data-gathering path follows either way.
				if (sFacebook.isSessionValid()) {
					listener.onComplete(Bundle.EMPTY);
				} else {
					sFacebook.authorize(sActivity, listener);
				}
			}
		});
	}

	/**
	 * Second step: reads id and name from the me response, fills both builders, then requests the
	 * friend list.
	 */
	private static class UserRequestListener implements RequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
	        try {
	            JSONObject json = new JSONObject(response);
	            String id = json.getString("id");
	            String name = json.getString("name");
	            sFacebookCombinedRequestBuilder.setFacebookid(id);
	            sFacebookInfoBuilder.setFacebookid(id);
	            sFacebookInfoBuilder.setName(name);
	            // Passing the builder stores a snapshot built from its current state inside the
	            // combined request.
	            sFacebookCombinedRequestBuilder.setInfo(sFacebookInfoBuilder);
	            System.out.println("----------facebook \u9422\u3126\u57db is:" + id + " user name is:" + name);
	            
	            Bundle b = new Bundle();
	            b.putString("fields", "name");
				// The fields parameter limits each friend entry to its name plus id.
				sAsyncRunner.request("me/friends",b,new FriendsRequestListener());
				
	        } catch (JSONException e) {
	             e.printStackTrace();
	        }
	    }

		/**
		 * Request errors end the chain here, so native code receives nothing.
		 */
		@Override
		public void onIOException(final IOException e, final Object state) {
		}

		@Override
		public void onFileNotFoundException(final FileNotFoundException e, final Object state) {}

		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {}

		@Override
		public void onFacebookError(final FacebookError e, final Object state) {}
	}
	
	/**
	 * Final step: adds each friend from the data array to the combined request, then serializes it
	 * for native code.
	 */
	private static class FriendsRequestListener implements RequestListener {
		@Override
		public void onComplete(final String response, final Object state) {	
	        try {
	             JSONObject json = new JSONObject(response);
	             JSONArray jsonArray = json.getJSONArray("data");
	             int len = jsonArray.length();
	             StringBuilder sbFriends = new StringBuilder();
	             // An empty data array still sends the request, just with no friends.
	             for(int i = 0; i < len; i++)
	             {
	            	 PFacebookFriend.Builder friendBuilder = PFacebookFriend.newBuilder();
	            	 String id = jsonArray.getJSONObject(i).getString("id");
	            	 String name = jsonArray.getJSONObject(i).getString("name");
	            	 friendBuilder.setFacebookid(id);
	            	 friendBuilder.setName(name);
	            	 sbFriends.append(":y\u9422\u3126\u57db:" + id + ":\u9422\u3126\u57db\u935a\ufffd" + name);
	            	 sFacebookCombinedRequestBuilder.addFriends(friendBuilder);
	             }
	             System.out.println("sbFriends:" + sbFriends.toString());
	             // Built only after every friend is added; a JSON error on any entry skips
	             // delivery entirely.
	             byte[] byteData = sFacebookCombinedRequestBuilder.build().toByteArray();
	             nativeSetFacebookCombineDatas(byteData);
	        } catch (JSONException e) {
	             e.printStackTrace();
	        }
		}
		@Override
		public void onIOException(final IOException e, final Object state) {}
		@Override
		public void onFileNotFoundException(final FileNotFoundException e, final Object state) {}
		@Override
		public void onMalformedURLException(final MalformedURLException e, final Object state) {}
		@Override
		public void onFacebookError(final FacebookError e, final Object state) {}
	}
	
	/**
	 * First step after login or a valid session: saves the session so onCreate can restore it,
	 * then starts a fresh info builder and requests the user profile.
	 */
	private static class LoginDialogListener implements DialogListener {
		@Override
		public void onComplete(final Bundle values) {
			facebookSave();
			Bundle b = new Bundle();
			b.putString("fields", "name");
			sFacebookInfoBuilder = PFacebookInfo.newBuilder();
			sAsyncRunner.request("me",b, new UserRequestListener());
		}
				
		
		/**
		 * A failed or cancelled login ends the chain without calling native code.
		 */
		@Override
		public void onFacebookError(final FacebookError e) {
		}

		@Override
		public void onError(final DialogError e) {
		}

		@Override
		public void onCancel() {
			
		}
	}
}
