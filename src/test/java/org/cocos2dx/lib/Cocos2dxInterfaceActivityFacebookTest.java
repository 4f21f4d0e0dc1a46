/*
 * Checks facebookCombine when a session is already stored in the facebook-session preferences.
 * With a full profile, no login activity may start, and the engine must get the expected profile
 * and friends. With a profile that lacks a name, only the first Graph request may happen, and the
 * engine must get nothing.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.Cocos2dxInterfaceActivityExample.awaitFacebookCombined;
import static org.cocos2dx.lib.Cocos2dxInterfaceActivityExample.awaitGraphRequests;
import static org.cocos2dx.lib.Cocos2dxInterfaceActivityLoginTest.EXPECTED;
import static org.cocos2dx.lib.Cocos2dxInterfaceActivityLoginTest.GRAPH;
import static org.cocos2dx.lib.Cocos2dxInterfaceActivityLoginTest.graphRequests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.facebook.android.FacebookServerStandIn;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts with a saved session; both tests save the same token, as the SDK keeps the session it opens. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxInterfaceActivityFacebookTest {

	@Before
	public void saveSession() {
		// The shadow field is static and outlives each test, so clearing it stops
		// profileWithoutNameHandsEngineNothing from seeing bytes that an earlier test left.
		ShadowCocos2dxInterfaceActivity.facebookCombineDatas = null;
		RuntimeEnvironment.getApplication().getSharedPreferences("facebook-session", Context.MODE_PRIVATE)
				.edit().putString("facebook_token", "saved-token")
				.putLong("facebook_expires_in", System.currentTimeMillis() + 3_600_000).commit();
	}

	private static Cocos2dxInterfaceActivity start() {
		return Cocos2dxInterfaceActivityExample.start("1", "02:00:00:00:00:01");
	}

	@Test
	public void savedSessionSkipsLogin() throws Exception {
		FacebookServerStandIn facebook = new FacebookServerStandIn(GRAPH);
		Cocos2dxInterfaceActivity game = start();
		Cocos2dxInterfaceActivity.facebookCombine("app-7", "user-9");
		assertEquals(EXPECTED, awaitFacebookCombined());
		facebook.stop();
		// Null means the activity started nothing for result, so no login page was opened.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertEquals(graphRequests("saved-token"), facebook.requests);
	}

	@Test
	public void profileWithoutNameHandsEngineNothing() throws Exception {
		FacebookServerStandIn facebook = new FacebookServerStandIn(Map.of("me", "{\"id\":\"10\"}",
				"me/friends", GRAPH.get("me/friends")));
		start();
		Cocos2dxInterfaceActivity.facebookCombine("app-7", "user-9");
		awaitGraphRequests();
		facebook.stop();
		// Only the me request was served; the friends request never followed the nameless profile.
		assertEquals(graphRequests("saved-token").subList(0, 1), facebook.requests);
		assertNull(ShadowCocos2dxInterfaceActivity.facebookCombineDatas);
	}
}
