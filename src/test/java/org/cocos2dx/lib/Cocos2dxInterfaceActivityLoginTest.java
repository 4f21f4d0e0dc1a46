/*
 * Checks the first-time path. With no stored session, facebookCombine starts a login. Once signIn
 * answers it, the token and expiry are saved and the profile and friends reach the engine as a
 * FacebookCombinedRequest. GRAPH, EXPECTED and graphRequests are shared with
 * Cocos2dxInterfaceActivityFacebookTest.
 */
package org.cocos2dx.lib;

import static org.cocos2dx.lib.Cocos2dxInterfaceActivityExample.awaitFacebookCombined;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.android.FacebookServerStandIn;
import com.hillsmobile.proto.facebook.Facebook.FacebookCombinedRequest;
import com.hillsmobile.proto.facebook.Facebook.PFacebookFriend;
import com.hillsmobile.proto.facebook.Facebook.PFacebookInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In a class, and so a JVM, of its own: once a login opened a session, the SDK keeps it. */
@RunWith(RobolectricTestRunner.class)
public class Cocos2dxInterfaceActivityLoginTest {
	static final Map<String, String> GRAPH = Map.of(
			"me", "{\"id\":\"10\",\"name\":\"Ann\"}",
			"me/friends", "{\"data\":[{\"id\":\"12\",\"name\":\"Cy\"},{\"id\":\"11\",\"name\":\"Bo\"}]}");
	/**
	 * The friends keep the order the server listed them in, id 12 before id 11, so the activity
	 * must not reorder them; the player's Facebook id appears both at the top level and inside the
	 * info.
	 */
	static final FacebookCombinedRequest EXPECTED = FacebookCombinedRequest.newBuilder()
			.setAppid("app-7").setUserid("user-9").setFacebookid("10")
			.setInfo(PFacebookInfo.newBuilder().setFacebookid("10").setName("Ann"))
			.addFriends(PFacebookFriend.newBuilder().setFacebookid("12").setName("Cy"))
			.addFriends(PFacebookFriend.newBuilder().setFacebookid("11").setName("Bo")).build();

	static List<String> graphRequests(String token) {
		// The assertions compare whole lists, so me must be requested before me/friends and each
		// query must match exactly.
		return List.of("me?access_token=" + token + "&fields=name&format=json",
				"me/friends?access_token=" + token + "&fields=name&format=json");
	}

	@Test
	public void loginIsSavedAndProfileAndFriendsReachEngine() throws Exception {
		FacebookServerStandIn facebook = new FacebookServerStandIn(GRAPH);
		Cocos2dxInterfaceActivity game = Cocos2dxInterfaceActivityExample.start("1", "02:00:00:00:00:01");
		Cocos2dxInterfaceActivity.facebookCombine("app-7", "user-9");
		facebook.signIn(game, "login-token", 3600);
		assertEquals(EXPECTED, awaitFacebookCombined());
		facebook.stop();
		assertEquals(graphRequests("login-token"), facebook.requests);

		SharedPreferences session = game.getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		assertEquals("login-token", session.getString("facebook_token", null));
		// The stored value is an absolute expiry, so subtracting the current time gives what is
		// left of the 3600 seconds passed to signIn: at most 3,600,000 ms and more than 3,500,000
		// ms, which allows for the time the test itself took.
		long expiresIn = session.getLong("facebook_expires_in", 0) - System.currentTimeMillis();
		assertTrue(expiresIn + " ms", expiresIn > 3_500_000 && expiresIn <= 3_600_000);
	}
}
