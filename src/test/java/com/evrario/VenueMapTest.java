/*
 * Opens Anna's profile from an Intent built by hand and waits for her status text to show. It then
 * taps the venue link inside that text and follows the map screen it starts, checking that the map
 * is centred on, and has its single marker at, the venue's coordinates.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.evrario.model.User;
import com.evrario.screen.SingleMapAct;
import com.evrario.screen.UserScreenActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class VenueMapTest extends AppTestBase {

	@Test
	public void tappingTheVenueOfAStatusShowsItOnTheMap() throws Exception {
		logInAs("tess.tester@example.com");
		Context context = RuntimeEnvironment.getApplication();
		// Anna's profile, as a tap on her in the people grid opens it.
		User anna = new User();
		// Only the id and href are set, and the profile loads the rest from the server.
		anna.setId("1");
		anna.setHref(User.hrefFromID("1"));
		Intent i = new Intent(context, UserScreenActivity.class).putExtra(UserScreenActivity.KEY_USER, anna)
				.putExtra(UserScreenActivity.KEY_OPEN_TARGET, UserScreenActivity.SCREEN_PROFILE);
		UserScreenActivity profile = Robolectric.buildActivity(UserScreenActivity.class, i).setup().get();
		TextView status = profile.findViewById(R.id.tvUserStatus);
		waitUntil("Anna's status", () -> EventsTest.text(status, "Drinks on the roof tonight at Rooftop Alex") != null);

		// A tap on "at Rooftop Alex": the link span hears it first, then the text view.
		Spanned text = (Spanned) status.getText();
		// The first clickable span is taken, and the next line confirms it covers exactly the
		// venue words.
		ClickableSpan venueLink = text.getSpans(0, text.length(), ClickableSpan.class)[0];
		assertEquals("at Rooftop Alex", text.subSequence(text.getSpanStart(venueLink), text.getSpanEnd(venueLink)).toString());
		// A performClick alone does not reach spans, so the span's onClick is called by hand
		// before it.
		venueLink.onClick(status);
		status.performClick();
		Intent open = shadowOf(profile).getNextStartedActivity();
		assertEquals(SingleMapAct.class.getName(), open.getComponent().getClassName());

		SingleMapAct mapAct = Robolectric.buildActivity(SingleMapAct.class, open).setup().get();
		// A one-element array, because the lambda cannot assign to a local variable and the
		// callback fills it later.
		GoogleMap[] map = new GoogleMap[1];
		((MapView) mapAct.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
		// idle lets the getMapAsync callback run; without it map[0] would still be null.
		idle();
		LatLng rooftop = new LatLng(52.5219, 13.4132);
		// A tolerance of 1e-4 degrees is about 11 metres of latitude.
		assertEquals(rooftop.latitude, map[0].getCameraPosition().target.latitude, 1e-4);
		assertEquals(rooftop.longitude, map[0].getCameraPosition().target.longitude, 1e-4);
		assertEquals(1, map[0].getMarkers().size());
		assertEquals(rooftop.latitude, map[0].getMarkers().get(0).getPosition().latitude, 1e-4);
		assertEquals(rooftop.longitude, map[0].getMarkers().get(0).getPosition().longitude, 1e-4);
	}
}
