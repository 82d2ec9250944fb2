package com.evrario;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amplitude.api.Amplitude;
import com.evrario.model.User;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import java.util.function.BooleanSupplier;

import localserver.LocalServer;

/**
 * Runs each test against the replacement server on a free port, with the app pointed at it.
 * The app's background jobs run on their own threads, so waitUntil idles the main looper until a
 * condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected LocalServer server;

	@Before
	public void startServer() {
		server = LocalServer.start(0);
		System.setProperty("api.base", server.getBaseUrl());
		// No analytics upload leaves this machine.
		Amplitude.getInstance().setOptOut(true);
	}

	@After
	public void stopServer() {
		// Jobs left from this test must not post into the next test's application.
		MyApplicationContext.jobManager.stop();
		server.stop();
	}

	/** Reads a URL of the replacement server as JSON, as the user signed in last. */
	protected JsonObject serverGet(String path) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
		String auth = LogicUtil.getUserAuthFromSharedPreferences(RuntimeEnvironment.getApplication());
		if (auth != null) {
			c.setRequestProperty("X-Auth", auth);
		}
		try (InputStreamReader in = new InputStreamReader(c.getInputStream(), "UTF-8")) {
			return new JsonParser().parse(in).getAsJsonObject();
		}
	}

	/** Logs a seeded user in through the server's login link, storing what LoginJob stores. */
	protected User logInAs(String email) throws Exception {
		JSONObject jo = new JSONObject().put("user", new JSONObject().put("data", new JSONObject().put("email", email)));
		assertTrue(PWALServerApi.emailLogin(jo));
		JsonObject link = serverGet("/dev/login-link?email=" + email);
		Context context = RuntimeEnvironment.getApplication();
		User user = PWALServerApi.confirmEmailSignUp(context, link.get("user_id").getAsString(),
				link.get("token").getAsString()).getUser();
		LogicUtil.setUserAuthToSharedPreferences(context, user.getAuth());
		LogicUtil.setUserIdToSharedPreferences(context, user.getId());
		LogicUtil.setUserHrefToSharedPreferences(context, user.getHref());
		LogicUtil.setUserDetailsToSharedPreferences(context, user);
		return user;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits until the activity has started the given screen, skipping the others it started, and gives its intent. */
	protected static Intent waitForStart(Activity act, Class<?> screen) {
		Intent[] found = new Intent[1];
		waitUntil(screen.getSimpleName(), () -> {
			for (Intent next; found[0] == null && (next = shadowOf(act).getNextStartedActivity()) != null; ) {
				found[0] = next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName()) ? next : null;
			}
			return found[0] != null;
		});
		return found[0];
	}
}
