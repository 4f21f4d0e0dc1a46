/*
 * Stand-in for Facebook's login page and Graph API (a sign-in service and its server, not rebuilt
 * here): serves the JSON body given for each graph path over HTTP on 127.0.0.1, points the SDK at
 * itself, and answers the SDK's web login dialog as a user who signs in would.
 */
package com.facebook.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.facebook.LoginActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class FacebookServerStandIn {
	/** Each request served, as path?query. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public FacebookServerStandIn(Map<String, String> graph) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			requests.add(path + "?" + exchange.getRequestURI().getQuery());
			// The reply depends only on the path: the token and fields in the query are recorded
			// but never checked, unlike the Graph API, which rejects an invalid access token.
			String body = graph.get(path);
			if (body == null) {
				// An unknown path gets a bare 404 with no body, where the Graph API answers with a
				// JSON error object.
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, bytes.length);
				exchange.getResponseBody().write(bytes);
			}
			exchange.close();
		});
		server.start();
		Facebook.GRAPH_BASE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Runs the login that the SDK started from the game and hands its result back to the game. */
	public void signIn(Activity game, String token, long expiresInSeconds) {
		IntentForResult login = shadowOf(game).getNextStartedActivityForResult();
		ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, login.intent);
		ShadowActivity loginActivity = shadowOf(controller.get());
		loginActivity.setCallingPackage(game.getPackageName());
		controller.setup();
		WebView page = findWebView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				Facebook.REDIRECT_URI + "#access_token=" + token + "&expires_in=" + expiresInSeconds);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(game).receiveResult(login.intent, loginActivity.getResultCode(), loginActivity.getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}
}
