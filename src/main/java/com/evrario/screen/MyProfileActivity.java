/*
 * Android screen where the signed-in user edits their own profile: bio, party-stats details,
 * current location, photo order and avatar. onCreate inflates two header views and starts
 * GetUserDetailsTask on a thread pool. When the task returns, fillOutUserDetails stores
 * currentUser, builds the EditProfileImagesAdapter around both headers, wires the Save button and
 * avatar taps, and reveals the list. Photo upload, delete and avatar results arrive as EventBus
 * events and are applied on the UI thread. Save takes one of two paths based on the adapter's
 * edit-photo mode: queue a reorder job and leave that mode, or queue a profile update job and
 * finish.
 */
package com.evrario.screen;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrario.R;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.events.NewProfilePictureEvent;
import com.evrario.events.PhotoDeletedEvent;
import com.evrario.events.PhotoUploadedEvent;
import com.evrario.jobs.ReOrderPhotosJob;
import com.evrario.jobs.UpdateProfileJob;
import com.evrario.model.CurrentLocation;
import com.evrario.model.Detail;
import com.evrario.model.Photo;
import com.evrario.model.User;
import com.evrario.model.responses.PwalResponse;
import com.evrario.task.GetUserDetailsTask;
import com.evrario.util.AppBarManager;
import com.evrario.util.EmojiHelper;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.PhotoHelper;
import com.evrario.util.ProfileStatsManager;
import com.evrario.util.UserInteraction;
import com.evrario.util.draghelper.OnStartDragListener;
import com.evrario.util.draghelper.SimpleItemTouchHelperCallback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends TrackingActivity implements OnStartDragListener {

    /**
     * Bundle key for the photo count written in onSaveInstanceState, so getAmountOfPhotos has a
     * value after recreation before the adapter is rebuilt.
     */
    private final static String PHOTO_AMOUNT = "photo_amount";
    /**
     * Facebook read permission requested in openFacebookPhotoSelector and looked for by both
     * fbCallback and checkFacebookPhotosPermission.
     */
    private final static String USER_PHOTOS = "user_photos";

    public final static String TAG = "MyProfileActivity";
    /**
     * Last bio text the watcher accepted; it is restored into the EditText when an edit goes past
     * the limits.
     */
    public String bioText = "";
    /**
     * Raised while the watcher rewrites the EditText itself, so the onTextChanged calls caused by
     * that rewrite are ignored instead of re-entering the limit check.
     */
    private boolean programticBioSetting = false;

    /**
     * Request codes for FacebookPhotosScreen, kept in facebookPopUpSource; onActivityResult uses
     * them to route the chosen photo to the avatar or to the gallery.
     */
    public static final int FB_PHOTO_CHOICE_AVATAR = 23;
    public static final int FB_PHOTO_CHOICE_PICTURE = 24;

    private final static int CHANGE_LOCATION_ACT = 6;

    private ImageView ivMyProfileAvatar;
    private View myProfileAvatarParent, userDetailsParent, myProfileAvatar;
    private TextView tvUploadMorePhotos, tvDragInstructions, tvTapToChangeLocation;
    private TextView tvUserName, tvUserDetails, tvProfilePicLabel;
    private EditText etEditBio;
    private View userProfileLoading;
    private RecyclerView rvEditPhotos;
    private EditProfileImagesAdapter editProfileImagesAdapter;
    private MaterialDialog dialog;

    private UserInteraction userInteraction;
    private View uploadMorePhotos;

    /**
     * Photo count restored from saved state; getAmountOfPhotos reads it only while
     * editProfileImagesAdapter is still null.
     */
    private int amountOfPhotoCatch = 0;
    private ItemTouchHelper mItemTouchHelper;
    private GridLayoutManager glm;
    /**
     * Gets Facebook login results through the forwarding in onActivityResult and hands them to
     * fbCallback.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Only a login that newly grants user_photos counts as success; a login without it, a cancel
     * and an error each end in a toast and open nothing.
     */
    private FacebookCallback<LoginResult> fbCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Set<String> perms = loginResult.getRecentlyGrantedPermissions();
            boolean permGranted = perms != null && perms.contains(USER_PHOTOS);

            if (permGranted) {
                // Remembers the grant, so later calls to openFacebookPhotoSelector go straight to
                // the picker without another login.
                setDidAllowFacebookPhotos(true);
                openFacebookPhotosScreen();
            } else {
                Toast.makeText(MyProfileActivity.this, R.string.you_need_to_grant_photos_perm, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onCancel() {

            Toast.makeText(MyProfileActivity.this, R.string.you_need_to_grant_photos_perm, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onError(FacebookException exception) {
            exception.printStackTrace();

            Toast.makeText(MyProfileActivity.this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
        }
    };

    private AppBarManager mAppBarManager;
    private PhotoHelper photoHelper;
    private ProfileStatsManager mProfileStatsManager;
    private User currentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_profile_activity);

        rvEditPhotos = (RecyclerView)findViewById(R.id.rvEditPhotos);
        userProfileLoading = findViewById(R.id.userProfileLoading);

        // Two-column vertical grid; the span lookup below decides whether a row takes one column
        // or both.
        glm = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        glm.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // In edit-photo mode every position except 0 takes one column, so photos sit two
                // per row. Position 0 and, outside edit mode, every position take both. Example:
                // edit mode, position 3 gives 1; normal mode, position 3 gives 2.
                return editProfileImagesAdapter.isEditPhotoMode() && position != 0 ? 1 : 2;
            }
        });
        rvEditPhotos.setLayoutManager(glm);

        // Inflated against rvEditPhotos for layout params but not attached; it is later handed to
        // the adapter as a header view.
        userDetailsParent = getLayoutInflater().inflate(R.layout.my_profile_main, rvEditPhotos, false);
        tvUserName = (TextView)userDetailsParent.findViewById(R.id.tvUserName);
        tvUserDetails = (TextView)userDetailsParent.findViewById(R.id.tvUserDetails);
        etEditBio = (EditText)userDetailsParent.findViewById(R.id.etEditBio);
        tvTapToChangeLocation = (TextView)userDetailsParent.findViewById(R.id.tvTapToChangeLocation);

        // Tapping the location text or subtitle opens city search only outside edit-photo mode.
        View.OnClickListener oclv = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!editProfileImagesAdapter.isEditPhotoMode()) {
                    openEditMyCurrentlyIn();
                }
            }
        };

        tvTapToChangeLocation.setOnClickListener(oclv);
        tvUserDetails.setOnClickListener(oclv);

        etEditBio.setHint(EmojiHelper.add(getString(R.string.bio_hint), " \ud83c\udf89"));
        etEditBio.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit that shortens the text is accepted even if it is still over a limit, so
                // the user can always delete their way back under it.
                if (!programticBioSetting) {
                    if (etEditBio.length() < bioText.length()) {
                        bioText = etEditBio.getText().toString();
                    } else if (etEditBio.getLineCount() <= 42 && etEditBio.length() <= 800) {
                        bioText = etEditBio.getText().toString();
                    } else {
                        // setText and append both fire this watcher again; the flag makes those
                        // calls pass through untouched.
                        programticBioSetting = true;
                        etEditBio.setText("");
                        // Appending after clearing, rather than calling setText with the text,
                        // leaves the cursor at the end of the restored bio.
                        etEditBio.append(bioText);
                        programticBioSetting = false;
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Avatar header inflated the same way; the adapter gets it, and its views are driven by
        // the avatar and edit-mode methods below.
        myProfileAvatarParent = getLayoutInflater().inflate(R.layout.my_profile_avatar_header, rvEditPhotos, false);
        ivMyProfileAvatar = (ImageView)myProfileAvatarParent.findViewById(R.id.ivMyProfileAvatar);
        myProfileAvatar = myProfileAvatarParent.findViewById(R.id.myProfileAvatar);
        uploadMorePhotos = myProfileAvatarParent.findViewById(R.id.uploadMorePhotos);
        tvUploadMorePhotos = (TextView)myProfileAvatarParent.findViewById(R.id.tvUploadMorePhotos);
        tvDragInstructions = (TextView)myProfileAvatarParent.findViewById(R.id.tvDragInstructions);
        tvProfilePicLabel = (TextView)myProfileAvatarParent.findViewById(R.id.tvProfilePicLabel);

        View appBar = findViewById(R.id.appBar);
        mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.edit_profile);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Bound to the details view; saveStatusAndBio later reads getDidEditDetails and getDetails
        // from it.
        mProfileStatsManager = new ProfileStatsManager(userDetailsParent, true);

        userInteraction = ((MyApplicationContext) getApplicationContext()).getUserInteraction();
        // Loads the signed-in user by the href kept in shared preferences; the list stays hidden
        // behind the loading view until this returns.
        requestUserDetails(LogicUtil.getUserHrefFromSharedPreferences(this));

        photoHelper = new PhotoHelper(this, true);
        // PhotoHelper restores its own state here and later takes part in permission results,
        // activity results and state saving.
        photoHelper.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // Used only until the adapter exists; see getAmountOfPhotos.
            amountOfPhotoCatch = savedInstanceState.getInt(PHOTO_AMOUNT, 0);
        }

        TextView tvPartyStats = (TextView) userDetailsParent.findViewById(R.id.tvPartyStats);
        TextView tvBioLabel = (TextView)userDetailsParent.findViewById(R.id.tvBioLabel);
        FontLoader.set(this, tvPartyStats, 1);
        FontLoader.set(this, tvBioLabel, 1);
        FontLoader.set(this, tvUserName, 1);
        FontLoader.set(this, tvUserDetails, 0);
        FontLoader.set(this, tvUploadMorePhotos, 1);
        FontLoader.set(this, tvDragInstructions, 1);
        FontLoader.set(this, etEditBio, 0);
        FontLoader.set(this, tvProfilePicLabel, 1);
        FontLoader.set(this, tvTapToChangeLocation, 2);

        // Registered for the photo events handled below; unregistered in onDestroy.
        MyApplicationContext.eventBus.register(this);

        checkFacebookPhotosPermission();
    }

    private void checkFacebookPhotosPermission() {
        // Sets the flag only when the user is logged into Facebook and the current token already
        // holds user_photos. Nothing here clears it.
        if (LogicUtil.isUserLoggedIntoFB()
                && AccessToken.getCurrentAccessToken().getPermissions().contains(USER_PHOTOS)) {
            didAllowFacebookPhotos = true;
        }
    }

    /**
     * City search in hometown-edit mode; its result returns through onActivityResult under
     * CHANGE_LOCATION_ACT with the "loc_name" extra.
     */
    private void openEditMyCurrentlyIn() {
        Intent intent = new Intent(this, SearchOtherCityActivity.class);
        intent.putExtra("edit_hometown", true);
        startActivityForResult(intent, CHANGE_LOCATION_ACT);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // PhotoHelper sees permission results first, and only results it does not consume reach
        // the superclass.
        if (!photoHelper.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        photoHelper.onSaveInstanceState(outState);
        // Saves the live count, so a recreated screen can pass the right next position to
        // PhotoHelper before the details reload.
        outState.putInt(PHOTO_AMOUNT, getAmountOfPhotos());

        super.onSaveInstanceState(outState);
    }

    @Subscribe
    public void onEvent(final PhotoDeletedEvent event) {
        Log.e(TAG, "DELETING PHOTO RESULT event.success -> " + event.success);

        // EventBus delivers on the posting thread, which may not be the UI thread, so adapter
        // changes are posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.success) {
                    editProfileImagesAdapter.removePhoto(event.photo);
                    // Reports the photo count after the removal, so the analytics property matches
                    // the adapter.
                    LogicUtil.setMixpanelProperty(MyProfileActivity.this, "Number of photos", getAmountOfPhotos());
                } else {
                    Log.e(TAG, "ERROR ON DELETING PHOTO");
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final PhotoUploadedEvent event) {
        Log.e(TAG, "UPLOADING PHOTO RESULT event.success -> " + event.success);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event.success) {
                    final Photo photo = event.photo;
                    final EditProfileImagesAdapter.ProfileImage imageItem = new EditProfileImagesAdapter.ProfileImage(photo);
                    // The new image gets an id past every id in use (ids start as the indices set
                    // in fillOutUserDetails), so a delete never leaves two rows with one id.
                    imageItem.id = editProfileImagesAdapter.getImagesCount();
                    if (editProfileImagesAdapter.getImages() != null) {
                        // Example: existing ids 0, 1 and 3 give a count of 3; the loop lifts it to
                        // max(3, 1, 2, 4), so the new id is 4.
                        for (EditProfileImagesAdapter.ProfileImage image : editProfileImagesAdapter.getImages()) {
                            imageItem.id = Math.max(imageItem.id, image.id + 1);
                        }
                    }
                    editProfileImagesAdapter.addPhoto(imageItem);

                    // Avatar uploads keep the progress dialog open; the NewProfilePictureEvent
                    // handler dismisses it once the new avatar is loaded.
                    if(!event.isAvatarUpload) {
                        hideProgressDialog();
                    }
                } else {
                    Log.e(TAG, "ERROR ON UPLOADING PHOTO");
                }
            }
        });
    }

    @Subscribe
    public void onEvent(final NewProfilePictureEvent event) {
        // A null photo in the event means the avatar choice failed. Either way choice mode is
        // closed and the progress dialog dismissed.
        Log.e(TAG, "AVATAR CHOICE RESULT event.success -> " + (event.photo != null));
        final Photo photo = event.photo;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (photo != null) {
                    loadAvatar(photo.getUri());
                } else {
                    Log.e(TAG, "ERROR ON CHOOSING AVATAR");
                }

                closeAvatarChoiceMode();
                hideProgressDialog();

            }
        });
    }

    private void savePhotoOrder() {
        ArrayList<String> orders = null;
        ArrayList<EditProfileImagesAdapter.ProfileImage> serverImages = editProfileImagesAdapter.getImages();
        // With fewer than two photos there is no order to send, so no job is queued, but
        // edit-photo mode is still left.
        if (serverImages.size() >= 2) {
            orders = new ArrayList<>(serverImages.size());
            for (int i = 0; i < serverImages.size(); i++)
            {
                // The list holds server ids in the adapter's current order, which reflects any
                // drags.
                orders.add(i,serverImages.get(i).serverID);
            }

            MyApplicationContext.jobManager.addJobInBackground(new ReOrderPhotosJob(orders));
        }

        toggleEditPhotoMode();
    }

    /**
     * Reached only from the Save button, which exists only after fillOutUserDetails, so
     * currentUser is always set here.
     */
    private void saveStatusAndBio() {
        // The trimmed text, not bioText, is what gets stored and measured; trailing blank lines do
        // not count toward the saved length.
        String bio = etEditBio.getText().toString().trim();
        currentUser.setBio(bio);

        try {
            JSONObject props = new JSONObject();
            props.put("Length", bio.length());
            props.put("Bio text", bio);
            LogicUtil.sendMixpanelEvent(this,"DidEditProfile",props);
            LogicUtil.setMixpanelProperty(this, "Bio length", bio.length());
        }catch (JSONException e) {
            e.printStackTrace();
        }

        // Party-stats analytics are sent only when the stats manager reports that the details were
        // edited.
        if (mProfileStatsManager.getDidEditDetails()) {
            try {
                Detail detail = mProfileStatsManager.getDetails();
                // Two separate objects from the same detail, so the event and the user properties
                // never share one JSONObject.
                JSONObject statProps = fillPartyStatsProps(null, detail);
                JSONObject props = fillPartyStatsProps(null, detail);
                LogicUtil.sendMixpanelEvent(this,"DidEditPartyStats",props);
                LogicUtil.setMixpanelProperties(this, statProps);
            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        LogicUtil.setBioLengthLocal(this, currentUser.getBio() != null ? currentUser.getBio().length() : 0);
        currentUser.setDetails(mProfileStatsManager.getDetails());
        // The update is queued in the background and the screen finishes at once without waiting
        // for the result.
        MyApplicationContext.jobManager.addJobInBackground(new UpdateProfileJob(currentUser, "cur_user", true, false));
        finish();
    }

    /**
     * Fills the given object, or a new one when null, with the six detail fields and returns it. A
     * JSONException from put is passed on to the caller.
     */
    public static JSONObject fillPartyStatsProps(JSONObject jo, Detail detail) throws JSONException {
        if (jo == null) {
            jo = new JSONObject();
        }

        jo.put("Drinks", detail.getDrinks());
        jo.put("Smokes", detail.getSmokes());
        jo.put("Marriage status", detail.getMarital_status());
        jo.put("Bars", detail.getBars());
        jo.put("Live Music", detail.getLive_music());
        jo.put("Clubs", detail.getClubs());

        return jo;
    }

    private void requestUserDetails(String userHref) {
        GetUserDetailsTask task = new GetUserDetailsTask(this, userInteraction, new GetUserDetailsTask.OnUserResponseListener() {
            @Override
            protected void OnUserResponse(PwalResponse result) {
                // A null result leaves the loading view up and the adapter unset, so the Save
                // button and photo list never appear.
                if (result != null) {
                    fillOutUserDetails(result);
                    //Removes spinner
                    showScreen();

                }
            }
        });
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userHref);
    }

    private void fillOutUserDetails(PwalResponse response) {
        final User user = response.getUser();
        this.currentUser = user;
        // Save becomes available only once the user is loaded; its action follows the current
        // mode.
        mAppBarManager.setTextButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editProfileImagesAdapter.isEditPhotoMode()) {
                    savePhotoOrder();
                } else {
                    saveStatusAndBio();
                }
            }
        });

        mProfileStatsManager.passUser(user);

        tvUserName.setText(currentUser.getName());
        tvUserDetails.setText(currentUser.getHeaderSubtitleDisplay());

        loadAvatar(currentUser.getPicture());

        rvEditPhotos.setHasFixedSize(false);
        final ArrayList<EditProfileImagesAdapter.ProfileImage> images = new ArrayList<>();
        if (response.getPhotos() != null && response.getPhotos().size() > 0) {
            // The first photo returned by the server is handed to PhotoHelper as the avatar.
            photoHelper.setAvatar(response.getPhotos().get(0));

            for (int i = 0; i < response.getPhotos().size(); i++) {
                Photo photo = response.getPhotos().get(i);
                final int size = images.size();
                // Each image's id is its index at insertion (0, 1, 2, ...), the numbering the
                // upload handler extends.
                images.add(new EditProfileImagesAdapter.ProfileImage(size, photo.getId(), photo.getUri(), photo.getHref()));
            }
        }

        editProfileImagesAdapter = new EditProfileImagesAdapter(this, this, images, myProfileAvatarParent, userDetailsParent, photoHelper);
        // Drag and swipe callbacks go to the adapter; drags are started through onStartDrag.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(editProfileImagesAdapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rvEditPhotos);

        rvEditPhotos.setAdapter(editProfileImagesAdapter);

        // Outside edit mode a tap on the avatar enters it. Inside edit mode it closes avatar
        // choice mode if open, or otherwise offers the avatar source dialog.
        myProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (editProfileImagesAdapter.isEditPhotoMode()) {
                    if (editProfileImagesAdapter.isChooseAvatarMode()) {
                        closeAvatarChoiceMode();
                    } else {
                        openAvatarChoiceDialog();
                    }
                } else {
                    toggleEditPhotoMode();
                }
            }
        });

        String bio = currentUser.getBio();
        if (!TextUtils.isEmpty(bio)) {
            // bioText is set before setText, so the watcher sees the same length and never reverts
            // a server bio, even one over the limits.
            bioText = bio;
            etEditBio.setText(bio);
        }
    }

    /**
     * In this mode a tap on a listed photo picks the avatar; the drag hint is hidden and the
     * header text swapped.
     */
    private void openAvatarChoiceMode() {
        editProfileImagesAdapter.setChooseAvatarMode(true);
        tvUploadMorePhotos.setText(R.string.click_on_a_photo_to_choose);
        tvDragInstructions.setVisibility(View.INVISIBLE);
    }

    private void closeAvatarChoiceMode() {
        editProfileImagesAdapter.setChooseAvatarMode(false);
        tvUploadMorePhotos.setText(R.string.upload_more_photos);
        tvDragInstructions.setVisibility(View.VISIBLE);
    }

    private void openAvatarChoiceDialog() {
        // Item index maps to a source: 0 choose from existing photos, 1 camera, 2 file, 3
        // Facebook; index 3 comes from the Facebook-specific array.
        int sourcesArray = LogicUtil.isUserLoggedIntoFB() ? R.array.profile_photo_sources_fb : R.array.profile_photo_sources;
        new MaterialDialog.Builder(this)
                .title(R.string.edit_profile_photo)
                .items(sourcesArray)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {
                            openAvatarChoiceMode();
                        } else if (which == 1) {
                            photoHelper.launchCameraIntent(PhotoHelper.PICK_FROM_CAMERA_AVATAR);
                        } else if (which == 2) {
                            photoHelper.launchPhotoIntent(PhotoHelper.PICK_FROM_FILE_AVATAR);
                        } else if (which == 3) {
                            openFacebookPhotoSelector(FB_PHOTO_CHOICE_AVATAR);
                        }
                    }
                })
                .cancelable(true)
                .show();
    }

    private int facebookPopUpSource;
    public void openFacebookPhotoSelector(int reqCode) {
        // Stored before anything else, because onActivityResult compares the request code against
        // it to route the picker's result.
        facebookPopUpSource = reqCode;
        if (!photoHelper.isStoragePermissionGranted()) {
            // Without storage permission, only the permission request is made, with reqCode as its
            // code; neither the picker nor the login starts in this call.
            photoHelper.openPermissionsRequest(reqCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        } else {
            if (getDidAllowFacebookPhotos()) {
                openFacebookPhotosScreen();
            } else {
                // The callback is registered before each login, so the result forwarded through
                // callbackManager reaches fbCallback.
                LoginManager.getInstance().registerCallback(callbackManager, fbCallback);

                LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList(USER_PHOTOS));
            }

        }
    }

    private void openFacebookPhotosScreen() {
        Intent i = new Intent(this, FacebookPhotosScreen.class);
        // The request code is the stored source, so the result comes back under
        // FB_PHOTO_CHOICE_AVATAR or FB_PHOTO_CHOICE_PICTURE.
        startActivityForResult(i, facebookPopUpSource);
    }

    private void loadAvatar(String url) {
        // fit and centerCrop size the image to the avatar view's measured bounds.
        Picasso.with(this)
                .load(url)
                .fit()
                .centerCrop()
                .into(ivMyProfileAvatar);
    }

    /**
     * Uri overload, used for the photo carried by NewProfilePictureEvent; the String overload
     * serves the user's picture URL.
     */
    private void loadAvatar(Uri uri) {
        Picasso.with(this)
                .load(uri)
                .fit()
                .centerCrop()
                .into(ivMyProfileAvatar);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PhotoHelper gets the first chance, with the count plus one as the next photo position;
        // then the Facebook CallbackManager. Only results neither consumes reach the branches
        // below.
        if (!photoHelper.onActivityResult(requestCode, resultCode, data, getAmountOfPhotos() + 1) && (callbackManager == null || !callbackManager.onActivityResult(requestCode, resultCode, data))) {

            if (requestCode == CHANGE_LOCATION_ACT && resultCode == RESULT_OK) {
                // Only the name is filled in; the new location reaches the server only when Save
                // queues UpdateProfileJob.
                CurrentLocation location = new CurrentLocation();
                location.setName(data.getStringExtra("loc_name"));

                currentUser.setCurrently_in(location);
                tvUserDetails.setText(currentUser.getHeaderSubtitleDisplay());
            } else if (requestCode == facebookPopUpSource) {
                // A cancelled picker is dropped here without reaching the superclass.
                if (resultCode == RESULT_OK) {
                    if (facebookPopUpSource == FB_PHOTO_CHOICE_AVATAR) {
                        // The Facebook picker result is sent back into PhotoHelper under
                        // PICK_FROM_FILE_AVATAR, the code the gallery pick uses in openAvatarChoiceDialog.
                        photoHelper.onActivityResult(PhotoHelper.PICK_FROM_FILE_AVATAR, resultCode, data, getAmountOfPhotos() + 1);
                    } else if (facebookPopUpSource == FB_PHOTO_CHOICE_PICTURE) {
                        // Gallery pictures picked on Facebook go into PhotoHelper under
                        // PICK_FROM_FILE, the plain file-pick code.
                        photoHelper.onActivityResult(PhotoHelper.PICK_FROM_FILE, resultCode, data, getAmountOfPhotos() + 1);

                    }
                }
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    private int getAmountOfPhotos() {
        // Example: after rotation and before details reload the adapter is null, so a saved count
        // of 4 is returned; once the adapter exists, its live count wins.
        return editProfileImagesAdapter != null ? editProfileImagesAdapter.getImagesCount() : amountOfPhotoCatch;
    }

    private void toggleEditPhotoMode() {
        // Jumps to the top before the mode flips; rows after position 0 change between one and two
        // columns.
        glm.scrollToPosition(0);
        editProfileImagesAdapter.toggleEditPhotoMode();
        // Upload button and profile label show only in edit mode; the location hint shows only
        // outside it.
        uploadMorePhotos.setVisibility(editProfileImagesAdapter.isEditPhotoMode() ? View.VISIBLE : View.GONE);
        tvProfilePicLabel.setVisibility(editProfileImagesAdapter.isEditPhotoMode() ? View.VISIBLE : View.INVISIBLE);
        tvTapToChangeLocation.setVisibility(!editProfileImagesAdapter.isEditPhotoMode() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Back unwinds one level at a time: choice mode, then edit mode, then the screen itself,
        // which closes without saving.
        if(editProfileImagesAdapter != null && editProfileImagesAdapter.isChooseAvatarMode()) {
            closeAvatarChoiceMode();
        } else if (editProfileImagesAdapter != null && editProfileImagesAdapter.isEditPhotoMode()) {
            toggleEditPhotoMode();
        } else {
            super.onBackPressed();
        }
    }

    private void showScreen() {
        //Removes spinner
        userProfileLoading.setVisibility(View.GONE);
        rvEditPhotos.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the bus and dismisses any open progress dialog before the activity's
        // window goes away.
        mProfileStatsManager.onDestroy();
        MyApplicationContext.eventBus.unregister(this);
        hideProgressDialog();

        super.onDestroy();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a drag handle is touched; hands the row to the
        // ItemTouchHelper.
        mItemTouchHelper.startDrag(viewHolder);
    }

    public void showProgressDialog(int textRes) {
        // Indeterminate and not cancelable, so it stays until hideProgressDialog. Each call
        // replaces the field, and only the latest dialog is dismissed.
        dialog = new MaterialDialog.Builder(this)
                .content(textRes)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean getDidAllowFacebookPhotos() {
        return didAllowFacebookPhotos;
    }

    public void setDidAllowFacebookPhotos(boolean didAllowFacebookPhotos) {
        this.didAllowFacebookPhotos = didAllowFacebookPhotos;
    }

    /**
     * Set by checkFacebookPhotosPermission or fbCallback; openFacebookPhotoSelector reads it to
     * skip the login step.
     */
    private boolean didAllowFacebookPhotos = false;
}
