/*
 * Drives MyProfileActivity's photo editor under Robolectric against the local server that
 * AppTestBase provides. Before each test the user is logged in and storage permission is granted.
 * The server's photo ids are recorded in seeded, and the profile is put into edit mode. Tests act
 * as a user would: tap clicks a row's overlay, and choose picks an item in the latest list dialog.
 * Activities the profile starts for a result are answered by hand. Each test then compares the
 * adapter's ids (shownPhotos) with the server's ids (serverPhotos). The photo-adding tests all
 * finish in cropAndUpload.
 */
package com.evrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.camera.CropImageActivity;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.screen.FacebookPhotosScreen;
import com.evrario.screen.MyProfileActivity;
import com.evrario.util.PhotoHelper;
import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginManager;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** My photos, in the edit mode of MyProfileActivity: add, delete, reorder, avatar, Facebook. */
public class MyPhotosTest extends AppTestBase {

	/**
	 * The one permission the gallery and camera flows need; it is granted in setup, and one test
	 * denies and then grants it again.
	 */
	private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private MyProfileActivity profile;
	/**
	 * With these two photos, positions 1 and 2 are photo rows and position 3 is the first add
	 * slot, which is why the add flows tap 3.
	 */
	private List<String> seeded; // Tess's two photos, avatar first

	@Before
	public void openEditMode() throws Exception {
		// Clears any Facebook session left by an earlier test, so the Facebook flows start from a
		// token each test sets itself.
		LoginManager.getInstance().logOut();
		logInAs("tess.tester@example.com");
		// Granted before the activity opens, so choosing the gallery or camera goes straight to
		// the picker instead of a permission request.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// Read before the activity exists, so later lists are compared against the starting server
		// order.
		seeded = serverPhotos();
		profile = Robolectric.buildActivity(MyProfileActivity.class).setup().get();
		// The avatar view is only looked up once the profile has loaded, so the test waits for it
		// instead of clicking at once.
		waitUntil("the profile", () -> profile.findViewById(R.id.myProfileAvatar) != null);
		profile.findViewById(R.id.myProfileAvatar).performClick(); // a tap on the avatar enters edit mode
		idle();
	}

	@Test
	public void galleryPhotoIsCroppedAndUploaded() throws Exception {
		addFromGallery();
		// The two seeded photos plus the cropped one.
		assertEquals(3, serverPhotos().size());
		// Equal lists in equal order show the adapter took the server's id for the new photo.
		assertEquals(serverPhotos(), shownPhotos());
	}

	@Test
	public void cameraPhotoIsCroppedAndUploaded() throws Exception {
		// Registered under the media authority before the camera result arrives, so the scan of
		// the camera's output file returns that file's Uri.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// The first add slot after the two seeded photos.
		tap(3);
		choose(0); // Take a photo
		IntentForResult camera = shadowOf(profile).getNextStartedActivityForResult();
		// The intent started for a result wraps the real capture intent under EXTRA_INTENT.
		Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Writes an image at the path the capture intent asked the camera to save to, so the file
		// exists when the result comes back.
		writeImage(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		// The result carries no data, so the profile must find the image from the output path
		// alone.
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);
		cropAndUpload();
		assertEquals(3, serverPhotos().size());
	}

	@Test
	public void deletingLeavesTheLastPhoto() {
		// In edit mode a tap on a photo row asks for confirmation, and the positive button
		// deletes.
		tap(1);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitUntil("the delete", () -> shownPhotos().size() == 1);
		// subList(1, 2) holds only the second seeded photo, so the first one is the one removed.
		assertEquals(seeded.subList(1, 2), serverPhotos());
		assertEquals(seeded.subList(1, 2), shownPhotos());

		// Clears the remembered dialog, so the null check below sees only what the second tap
		// shows.
		ShadowDialog.reset();
		tap(1);
		assertNull("no delete dialog for the last photo", ShadowDialog.getLatestDialog());
		assertEquals(profile.getString(R.string.at_least_one_photo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void draggedOrderIsSaved() {
		RecyclerView rv = profile.findViewById(R.id.rvEditPhotos);
		View from = row(1), to = row(2);
		// The touch starts at the centre of row 1.
		float x = from.getLeft() + from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f;
		// Moves the finger past row 2's right edge by a quarter of a row's width so the rows swap.
		// For example, with 100-pixel rows at 0 and 100, dx = 200 - 100 + 25 = 125.
		float dx = to.getRight() - from.getRight() + from.getWidth() / 4f;
		// Every event shares this down time, as the events of one gesture must.
		long down = SystemClock.uptimeMillis();
		rv.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		from.findViewById(R.id.ivIconOverlay).performLongClick(); // a long press starts the drag
		// Five moves 20 ms apart, each preceded by 20 ms of main-looper time so work posted
		// between moves runs. Step i moves the finger dx * i / 5, which is 25, 50 and so on up to
		// 125 in the example above.
		for (int i = 1; i <= 5; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			rv.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 5, y, 0));
		}
		// The finger lifts at 120 ms, after the last move at 100 ms.
		rv.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
		idle();
		// With two photos, moving the first one past the second gives the reverse order.
		List<String> reversed = new ArrayList<>(seeded);
		Collections.reverse(reversed);
		assertEquals(reversed, shownPhotos());

		profile.findViewById(R.id.tvAppBarButtonText).performClick(); // Save
		waitUntil("the new order", () -> serverPhotos().equals(reversed));
		assertFalse("saving leaves edit mode", adapter().isEditPhotoMode());
		// The user's picture still points at the first seeded photo's uri after the reorder.
		assertEquals("the order leaves the avatar", photoUri(seeded.get(0)), serverUser().get("picture").getAsString());
	}

	@Test
	public void chosenPhotoBecomesTheAvatar() {
		// Tapping the avatar again while in edit mode opens the list dialog whose first item
		// starts the avatar choice.
		profile.findViewById(R.id.myProfileAvatar).performClick();
		choose(0); // Choose from my photos
		// In choose-avatar mode a tap on position 2 picks the second seeded photo instead of
		// opening the delete dialog.
		tap(2);
		waitUntil("the new avatar", () -> serverUser().get("picture").getAsString().equals(photoUri(seeded.get(1))));
		waitUntil("the choice to close", () -> !adapter().isChooseAvatarMode());
		assertEquals("the choice moves no photo", seeded, serverPhotos());
	}

	@Test
	public void facebookPhotoIsDownloadedAndUploaded() throws Exception {
		// A token with no permissions, so choosing Facebook goes through a login first.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.<String>emptyList()));
		FacebookPhotosScreen screen = openFacebookPicker();
		RecyclerView albums = screen.findViewById(R.id.rvAlbumList);
		waitUntil("the albums", () -> albums.getChildCount() == 2);
		albums.getChildAt(1).performClick(); // Summer, 6 photos
		RecyclerView photos = screen.findViewById(R.id.rvPhotoList);
		// The album's six photos arrive over two pages, so the test waits for the full count.
		waitUntil("both pages of photos", () -> photos.getAdapter().getItemCount() == 6);
		File storage = Environment.getExternalStorageDirectory();
		assertTrue(storage.delete()); // no storage to save the photo to: the dialog closes, the grid stays
		// Position 5 is the last photo loaded.
		photos.getChildAt(5).performClick();
		Dialog saving = ShadowDialog.getLatestDialog();
		// The save fails, so its dialog closes, the error toast shows and the picker stays open.
		waitFor("the failed save", () -> !saving.isShowing());
		assertEquals(screen.getString(R.string.there_was_a_generic_error), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		// With storage back, the second tap on the same photo can be saved.
		assertTrue(storage.mkdirs());
		photos.getChildAt(5).performClick();
		// The picker finishes itself once the chosen photo is downloaded.
		waitFor("the download", screen::isFinishing);
		// openFacebookPicker only peeked at the picker request, so it is still queued here.
		// Passing the picker's result code and intent back makes the profile start the crop
		// screen.
		IntentForResult fb = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(fb.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		cropAndUpload();
		assertEquals(3, serverPhotos().size());
	}

	/** With an expired session the picker tells so and stays usable: no crash, no endless dialog. */
	@Test
	public void facebookPickerOutlivesAnExpiredSession() {
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.<String>emptyList()));
		FacebookPhotosScreen screen = openFacebookPicker();
		RecyclerView albums = screen.findViewById(R.id.rvAlbumList);
		waitUntil("the albums", () -> albums.getChildCount() == 2);
		// A different token replaces the one the albums were listed with, and the album's photo
		// request made with it ends in the generic error below.
		AccessToken expired = new AccessToken("expired-token", "100001", Collections.singletonList("user_photos"));
		AccessToken.setCurrentAccessToken(expired);
		albums.getChildAt(0).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		waitUntil("the failed album", () -> !loading.isShowing());
		assertEquals(screen.getString(R.string.there_was_a_generic_error), ShadowToast.getTextOfLatestToast());
		// The album list stays shown and is not swapped for an empty photo grid.
		assertTrue(albums.isShown());

		// A fresh picker built under the new token shows the no-albums text instead of a list.
		FacebookPhotosScreen again = Robolectric.buildActivity(FacebookPhotosScreen.class).setup().get();
		waitUntil("the no-albums text", () -> again.findViewById(R.id.tvNoAlbums).isShown());
	}

	/** A new upload's id must not repeat a remaining one, or deleting it takes the wrong row. */
	@Test
	public void uploadAfterADeleteCanItselfBeDeleted() throws Exception {
		tap(1);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitUntil("the delete", () -> shownPhotos().size() == 1);
		// With one photo left, the upload takes position 2.
		addFromGallery();
		// Position 2 is now the new upload, not a seeded photo.
		tap(2);
		((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
		waitUntil("the second delete", () -> shownPhotos().size() == 1);
		// Only the remaining seeded photo is left, so the delete hit the new row and not a row
		// sharing its id.
		assertEquals(seeded.subList(1, 2), serverPhotos());
		assertEquals(seeded.subList(1, 2), shownPhotos());
	}

	@Test
	public void withoutStorageAccessThePickerWaitsForTheGrant() {
		// Overrides the grant made in setup.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
		tap(3);
		choose(1); // gallery
		IntentForResult ask = shadowOf(profile).getNextStartedActivityForResult();
		// The only started request is for the runtime permission, under the gallery's request
		// code, so the answer can resume the pick.
		assertEquals("only the permission is asked", PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
		assertEquals(PhotoHelper.PICK_FROM_FILE, ask.requestCode);
		// The permission answer is given by calling the callback directly with that same code.
		profile.onRequestPermissionsResult(PhotoHelper.PICK_FROM_FILE, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals(profile.getString(R.string.please_allow_this_permission_to_continue), ShadowToast.getTextOfLatestToast());
		// A refusal starts nothing.
		assertNull(shadowOf(profile).getNextStartedActivityForResult());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
		// A grant under the same code opens the gallery without another tap.
		profile.onRequestPermissionsResult(PhotoHelper.PICK_FROM_FILE, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(PhotoHelper.PICK_FROM_FILE, pick.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
	}

	@Test
	public void facebookPickerNeedsThePhotosPermissionOnce() {
		// A token without permissions, so choosing Facebook opens FacebookActivity to log in.
		AccessToken.setCurrentAccessToken(new AccessToken("local-fb-test-token", "100001", Collections.<String>emptyList()));
		tap(3);
		choose(2); // Facebook
		IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
		// A cancelled login counts as refusing the photos permission.
		shadowOf(profile).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertEquals(profile.getString(R.string.you_need_to_grant_photos_perm), ShadowToast.getTextOfLatestToast());
		assertNull("refused: no picker", shadowOf(profile).getNextStartedActivityForResult());

		FacebookPhotosScreen screen = openFacebookPicker(); // granted this time
		waitUntil("the albums", () -> ((RecyclerView) screen.findViewById(R.id.rvAlbumList)).getChildCount() == 2);
		((RecyclerView) screen.findViewById(R.id.rvAlbumList)).getChildAt(0).performClick();
		waitUntil("the photos", () -> screen.findViewById(R.id.rvPhotoList).getVisibility() == View.VISIBLE);
		screen.onBackPressed();
		assertFalse("back leaves the photos for the albums", screen.isFinishing());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.rvAlbumList).getVisibility());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());
		// The picker was started for a result in openFacebookPicker. Finishing it without a pick
		// hands back a result that starts no crop screen.
		IntentForResult fb = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(fb.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		assertNull("nothing picked, nothing to crop", shadowOf(profile).getNextStartedActivityForResult());

		tap(3);
		choose(2);
		// After the granted login, choosing Facebook again opens the picker directly.
		IntentForResult again = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals("no second login", FacebookPhotosScreen.class.getName(), again.intent.getComponent().getClassName());
	}

	@Test
	public void backLeavesAvatarChoiceThenEditModeThenTheScreen() {
		// In edit mode the avatar tap opens the choice dialog, and its first item enters the
		// avatar choice.
		profile.findViewById(R.id.myProfileAvatar).performClick();
		choose(0);
		assertTrue(adapter().isChooseAvatarMode());
		profile.onBackPressed();
		assertFalse(adapter().isChooseAvatarMode());
		assertTrue(adapter().isEditPhotoMode());
		profile.onBackPressed();
		assertFalse(adapter().isEditPhotoMode());
		assertFalse(profile.isFinishing());
		profile.onBackPressed();
		assertTrue(profile.isFinishing());
	}

	/** Add slot, "Choose from gallery", a picked image file, then crop and upload. */
	private void addFromGallery() throws IOException {
		// With N photos at positions 1..N, the first add slot is N + 1.
		int count = shownPhotos().size();
		tap(count + 1);
		choose(1);
		IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
		// The picked image is written to the app's cache directory and returned as a file Uri, as
		// a gallery result would be.
		File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
		writeImage(image);
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
		cropAndUpload();
	}

	/** Add slot, "Choose from Facebook", login granting the photos permission; returns the picker. */
	private FacebookPhotosScreen openFacebookPicker() {
		tap(3);
		choose(2);
		// The login request is taken off the queue and answered with RESULT_OK and no data. The
		// profile then starts the picker for a result.
		IntentForResult login = shadowOf(profile).getNextStartedActivityForResult();
		shadowOf(profile).receiveResult(login.intent, Activity.RESULT_OK, null);
		// Peeks rather than takes, so callers can later take this request with getNext and return
		// the picker's result against it.
		IntentForResult fb = shadowOf(profile).peekNextStartedActivityForResult();
		assertEquals(FacebookPhotosScreen.class.getName(), fb.intent.getComponent().getClassName());
		// Built from the started intent, so the picker gets whatever extras the profile put in it.
		return Robolectric.buildActivity(FacebookPhotosScreen.class, fb.intent).setup().get();
	}

	/** Runs the crop screen the profile started and hands its result back; waits for the upload. */
	private void cropAndUpload() {
		// Counted before the crop, so the wait below looks for exactly one more photo.
		int count = shownPhotos().size();
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
		// Setup alone is enough for the crop screen to set its result, which the next line checks.
		CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
		waitUntil("the upload", () -> shownPhotos().size() == count + 1);
	}

	private EditProfileImagesAdapter adapter() {
		// Read through the RecyclerView on every call, so it always reflects the current adapter.
		return (EditProfileImagesAdapter) ((RecyclerView) profile.findViewById(R.id.rvEditPhotos)).getAdapter();
	}

	private List<String> shownPhotos() {
		List<String> ids = new ArrayList<>();
		// Keeps the adapter's order, so comparisons with serverPhotos also check the order.
		for (EditProfileImagesAdapter.ProfileImage image : adapter().getImages()) {
			ids.add(image.serverID);
		}
		return ids;
	}

	/** The row at an adapter position (1.. are photos, then add slots), scrolled into view. */
	private View row(int pos) {
		RecyclerView rv = profile.findViewById(R.id.rvEditPhotos);
		// Scrolls first, because findViewHolderForAdapterPosition returns null for a position that
		// has no laid-out view.
		rv.scrollToPosition(pos);
		idle();
		return rv.findViewHolderForAdapterPosition(pos).itemView;
	}

	private void tap(int pos) {
		// Each row takes its clicks on the icon overlay.
		row(pos).findViewById(R.id.ivIconOverlay).performClick();
		idle();
	}

	/** Picks an item of the list dialog showing. */
	private static void choose(int which) {
		// Works only while the latest dialog is a MaterialDialog with a list. The item's view is
		// built from the adapter and clicked at position and id which.
		ListView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getListView();
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		idle();
	}

	private static void writeImage(File f) throws IOException {
		// A 300 by 200 RGB PNG; only that it is a readable image matters to the flows.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", f);
	}

	/** Like waitUntil, but lets the clock run, for Picasso's delayed deliveries. */
	private static void waitFor(String what, BooleanSupplier condition) {
		waitUntil(what, () -> {
			// Each poll moves the main-looper clock on by 100 ms before checking.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	/** The ids of the user's photos as the server holds them, in order. */
	private List<String> serverPhotos() {
		List<String> ids = new ArrayList<>();
		// The ids come in the order of the server's photos array.
		for (JsonElement p : serverRead("/2.0/users/100/photos").getAsJsonArray("photos")) {
			ids.add(p.getAsJsonObject().get("id").getAsString());
		}
		return ids;
	}

	private String photoUri(String id) {
		// Fails the test with an AssertionError if the id is not in the user's photos.
		for (JsonElement p : serverRead("/2.0/users/100/photos").getAsJsonArray("photos")) {
			if (p.getAsJsonObject().get("id").getAsString().equals(id)) {
				return p.getAsJsonObject().get("uri").getAsString();
			}
		}
		throw new AssertionError("no photo " + id);
	}

	private JsonObject serverUser() {
		return serverRead("/2.0/users/100").getAsJsonObject("user");
	}

	/**
	 * Turns serverGet's checked exceptions into an AssertionError, so lambdas and helpers can call
	 * it freely.
	 */
	private JsonObject serverRead(String path) {
		try {
			return serverGet(path);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Stands in for the device's media provider, which Android asks to scan a camera's file://
	 * output; it answers with the file's own Uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returns true so the provider counts as started. The other operations give no rows or
			// type and change nothing.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
