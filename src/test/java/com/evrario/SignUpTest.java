/*
 * Exercises e-mail and Facebook sign-up from the sign-up screen under Robolectric. The main path
 * fills the form and picks a birthday, an avatar and a city. It then fetches the login link from
 * the local server's dev endpoint, opens it as a deep link and checks the new user on the server.
 * Other tests walk the form's checks in the order the screen raises them, and the e-mail check
 * with the server stopped. Helpers fill fields, press the app bar button, drive the date picker,
 * run the gallery-and-crop round trip and make a temporary PNG.
 */
package com.evrario;

import static com.evrario.LoginTest.dialogText;
import static com.evrario.LoginTest.facebookLogin;
import static com.evrario.LoginTest.pickCity;
import static com.evrario.LoginTest.pickCityForNewUser;
import static com.evrario.LoginTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.android.camera.CropImageActivity;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evrario.model.User;
import com.evrario.screen.AppLoginLinkerHandlerAct;
import com.evrario.screen.EmailLoginSignupAct;
import com.evrario.screen.SplashScreen;
import com.evrario.server.PWALServerApi;
import com.evrario.util.LogicUtil;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Calendar;

import javax.imageio.ImageIO;

public class SignUpTest extends AppTestBase {

	/**
	 * Runs after every test and clears the two properties the Facebook test sets, so later tests
	 * in the same JVM start without them.
	 */
	@After
	public void facebookUserBack() {
		System.clearProperty("fb.token");
		System.clearProperty("fb.user");
	}

	@Test
	public void emailSignUpThenLinkLogsInWithPhoto() throws Exception {
		EmailLoginSignupAct act = Robolectric.buildActivity(EmailLoginSignupAct.class).setup().get();
		fill(act, "Sam", "sam.signup@example.com");
		act.findViewById(R.id.btGenderMale).performClick();
		setBirthday(act, 1990);
		chooseAvatar(act);
		act.findViewById(R.id.tvAppBarButtonText).performClick();
		waitUntil("the city search", () -> act.findViewById(R.id.etSearchLocation) != null);
		// "Pari" is typed as a search, and the chosen city must come back from the server as
		// "Paris".
		pickCity(act, "Pari");
		act.findViewById(R.id.tvAppBarButtonText).performClick();
		waitUntil("check your mailbox", () -> act.findViewById(R.id.tvHowToLogin) != null);

		// The server's dev endpoint hands out the link an e-mail would carry, and opening it as an
		// ACTION_VIEW Intent stands for the tap in the mailbox.
		String link = serverGet("/dev/login-link?email=sam.signup@example.com").get("link").getAsString();
		Activity linkAct = Robolectric.buildActivity(AppLoginLinkerHandlerAct.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
		// The stored auth and href are read only after the link handler has started SplashScreen.
		waitUntil("the app", () -> started(linkAct, SplashScreen.class));
		String auth = LogicUtil.getUserAuthFromSharedPreferences(act), href = LogicUtil.getUserHrefFromSharedPreferences(act);
		User me = PWALServerApi.getUserOnHref(auth, href).getUser();
		assertEquals("Sam", me.getName());
		assertEquals("Paris", me.getCurrently_in().getName());
		// Exactly one photo shows that the cropped avatar was uploaded during sign-up.
		assertEquals(1, PWALServerApi.getUserPhotosOnHref(auth, href).getPhotos().size());
	}

	@Test
	public void signUpFormChecks() throws Exception {
		EmailLoginSignupAct act = Robolectric.buildActivity(EmailLoginSignupAct.class).setup().get();
		TextView first = act.findViewById(R.id.etFirstName), email = act.findViewById(R.id.etEmail), birthday = act.findViewById(R.id.tvBirthday);
		// A one-letter name, an incomplete address and no birthday raise three field errors at
		// once and no dialog. So the field checks run before the dialog checks for gender and
		// avatar.
		fill(act, "S", "sam@");
		next(act);
		assertEquals(act.getString(R.string.please_enter_valid_first_name), String.valueOf(first.getError()));
		assertEquals(act.getString(R.string.please_enter_valid_last_email), String.valueOf(email.getError()));
		assertEquals(act.getString(R.string.no_birthday_set), String.valueOf(birthday.getError()));
		assertNull(ShadowDialog.getLatestDialog());

		// This address belongs to the existing test user, which leads to the "not available" error
		// at the end.
		fill(act, "Sam", "tess.tester@example.com");
		next(act);
		assertTrue(dialogText().contains(act.getString(R.string.please_select_a_gender)));
		// Current year minus 17 with a date of 1 June gives an age of 16 or 17, depending on
		// whether today is before or after June, so the person is under 18 either way. The error
		// shows as soon as the date is picked, without pressing next.
		setBirthday(act, Calendar.getInstance().get(Calendar.YEAR) - 17);
		assertEquals(act.getString(R.string.under_18_alert), String.valueOf(birthday.getError()));

		act.findViewById(R.id.btGenderFemale).performClick();
		setBirthday(act, 1990);
		next(act);
		assertTrue(dialogText().contains(act.getString(R.string.please_select_an_avatar)));

		// Setting the photo Uri directly skips the gallery and crop steps that chooseAvatar
		// covers.
		LogicUtil.setRegistrationPhotoURI(act, Uri.fromFile(image()));
		next(act);
		waitUntil("the e-mail taken error", () -> act.getString(R.string.email_is_not_available).equals(String.valueOf(email.getError())));
		assertTrue("still on the form", act.findViewById(R.id.etSearchLocation) == null);
	}

	@Test
	public void anEmailCheckWithoutAReplyEndsTheWait() throws Exception {
		EmailLoginSignupAct act = Robolectric.buildActivity(EmailLoginSignupAct.class).setup().get();
		fill(act, "Sam", "sam.signup@example.com");
		act.findViewById(R.id.btGenderMale).performClick();
		setBirthday(act, 1990);
		LogicUtil.setRegistrationPhotoURI(act, Uri.fromFile(image()));
		// With the server stopped, the wait must still end with the same error text a taken
		// address gives.
		server.stop(); // the check gets no reply
		next(act);
		TextView email = act.findViewById(R.id.etEmail);
		waitUntil("the e-mail error", () -> act.getString(R.string.email_is_not_available).equals(String.valueOf(email.getError())));
	}

	@Test
	public void facebookNewUserOnSignUpScreenPicksCity() {
		// Set before the screen is built; facebookUserBack clears them.
		System.setProperty("fb.token", "local-fb-new-token");
		System.setProperty("fb.user", "100002");
		EmailLoginSignupAct act = Robolectric.buildActivity(EmailLoginSignupAct.class).setup().get();
		facebookLogin(act, act.findViewById(R.id.btSignUpWithFacebook));
		assertEquals("Amsterdam", pickCityForNewUser(act, "Amst"));
	}

	private static void fill(Activity act, String firstName, String email) {
		((TextView) act.findViewById(R.id.etFirstName)).setText(firstName);
		((TextView) act.findViewById(R.id.etLastName)).setText("Signup");
		((TextView) act.findViewById(R.id.etEmail)).setText(email);
	}

	private static void next(Activity act) {
		// Reset so that dialogText and getLatestDialog see only a dialog raised by this press.
		ShadowDialog.reset();
		act.findViewById(R.id.tvAppBarButtonText).performClick();
		idle();
	}

	/** Picks 1 June of year in the form's date picker and confirms it. */
	private static void setBirthday(Activity act, int year) {
		act.findViewById(R.id.chooseBirthday).performClick();
		idle();
		// The picker is a fragment under this tag in the platform fragment manager, and it exists
		// only after the click and idle.
		DatePickerDialog picker = (DatePickerDialog) act.getFragmentManager().findFragmentByTag("Datepickerdialog");
		picker.onDayOfMonthSelected(year, Calendar.JUNE, 1);
		// Selecting the day alone does not confirm it; the OK button hands the date to the form.
		picker.getDialog().findViewById(R.id.ok).performClick();
		idle();
	}

	/** Chooses a picture from the gallery for the avatar; the crop screen crops it. */
	private static void chooseAvatar(Activity act) throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		act.findViewById(R.id.myProfileAvatar).performClick();
		ListView sources = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
		// performItemClick needs a row view, so one is made from the adapter for position 1.
		sources.performItemClick(sources.getAdapter().getView(1, null, sources), 1, 1); // the gallery
		ShadowActivity.IntentForResult gallery = shadowOf(act).getNextStartedActivityForResult();
		// Answers the gallery request with a fresh PNG, after which the screen starts a crop
		// request.
		shadowOf(act).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image())));
		ShadowActivity.IntentForResult crop = shadowOf(act).getNextStartedActivityForResult();
		// Only create is needed, because the crop screen sets its result and finishes inside
		// onCreate; its result is then fed back to the sign-up screen.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).create().get();
		shadowOf(act).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
		assertTrue(LogicUtil.getRegistrationPhotoURI(act) != null);
	}

	/**
	 * A black 60×40 PNG, deleted when the JVM exits. It is not square, so the crop takes the
	 * centred 40×40 part, starting 10 pixels in.
	 */
	private static File image() throws Exception {
		File f = File.createTempFile("avatar", ".png");
		f.deleteOnExit();
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
