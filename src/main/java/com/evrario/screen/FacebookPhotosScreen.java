/*
 * Lets the user pick a photo from their Facebook albums. It loads the album names from the Graph
 * API, lists them, and on a tap fetches that album's photos into a three-column grid, loading
 * further pages as the grid scrolls. Picking a photo loads its large version with Picasso, writes
 * it as a JPEG to external storage and finishes with that file URI as the result. Back moves from
 * the grid to the album list before it leaves. A request counter makes sure only the newest photo
 * request's response is ever applied.
 */
package com.evrario.screen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.google.gson.Gson;
import com.evrario.R;
import com.evrario.adapters.FacebookAlbumAdapter;
import com.evrario.adapters.FacebookPhotoAdapter;
import com.evrario.appview.PeopleScreen;
import com.evrario.model.facebook.Album;
import com.evrario.model.facebook.FBPhoto;
import com.evrario.model.facebook.ImageResp;
import com.evrario.server.BasePWALServerApi;
import com.evrario.server.PWALServerApi;
import com.evrario.util.AppBarManager;
import com.evrario.util.FontLoader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotosScreen extends LaunchActivity {

    private static final String TAG = "FacebookPhotosScreen";

    /**
     * Flips once, on the first response holding at least one album. With no albums, or a failed
     * request, the spinner gives way to the no-albums text and the album list stays hidden.
     */
    private boolean isEmpty = true;
    private RecyclerView rvAlbumList;
    private RecyclerView rvPhotoList;
    private ProgressBar pbLoading;
    private TextView tvNoAlbums;
    private FacebookAlbumAdapter mFacebookAlbumAdapter;
    private FacebookPhotoAdapter mFacebookPhotoAdapter;
    private AppBarManager mAppBarManager;
    private View userProfileLoading;
    private PeopleScreen.ProgressScrollHelper progressScrollHelper;
    /**
     * Albums from responses are appended here and never cleared.
     */
    private ArrayList<Album> albums = new ArrayList<>();
    /**
     * Paging request taken from the last applied photo response; null when no further page exists.
     */
    private GraphRequest nextGraphRequest = null;

    /**
     * Raised by each photo request; callbacks compare against it to drop stale responses. For
     * example, tapping album A (1) and then album B (2) makes A's late response see 1 != 2 and be
     * ignored.
     */
    private int requestCounter = 0;
    /**
     * Only the newest dialog is referenced; hideProgressDialog dismisses that one.
     */
    private MaterialDialog dialog;

    /**
     * Result extra key; the same URI is also set as the result Intent's data.
     */
    public static final String FACEBOOK_PICTURE_URI = "fb_pic_uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.facebook_photo_act);
        View appBar = findViewById(R.id.appBar);
        mAppBarManager = new AppBarManager(appBar);
        mAppBarManager.setTitle(R.string.facebook_albums);
        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        userProfileLoading = findViewById(R.id.userProfileLoading);
        pbLoading = (ProgressBar) findViewById(R.id.pbLoading);
        tvNoAlbums = (TextView) findViewById(R.id.tvNoAlbums);

        setUpLists();
        // The album request is started right away; the list fills in from its callback.
        requestFacebookPhotos();


        FontLoader.set(this, tvNoAlbums, 0);

    }

    @Override
    protected boolean needsFacebookSetUp() {
        return false;
    }

    private void setUpLists() {
        rvAlbumList = (RecyclerView) findViewById(R.id.rvAlbumList);
        rvAlbumList.setLayoutManager(new LinearLayoutManager(this));
        mFacebookAlbumAdapter = new FacebookAlbumAdapter(this);
        rvAlbumList.setAdapter(mFacebookAlbumAdapter);

        rvPhotoList = (RecyclerView) findViewById(R.id.rvPhotoList);
        GridLayoutManager glm = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        rvPhotoList.setLayoutManager(glm);
        mFacebookPhotoAdapter = new FacebookPhotoAdapter(this);
        rvPhotoList.setAdapter(mFacebookPhotoAdapter);


        // The helper's nextRel argument is ignored; paging uses the stored nextGraphRequest
        // instead.
        progressScrollHelper = new PeopleScreen.ProgressScrollHelper(glm,
                new PeopleScreen.ProgressScrollHelper.OnRequestMoreDataListener() {
                    @Override
                    public void onRequestMoreData(String nextRel) {
                        requestMorePhotos();
                    }
                }
        );
        rvPhotoList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        // Each scroll lets the helper decide whether to ask for more; it does so
                        // only while enabled through setListenForMoreOnScroll.
                        progressScrollHelper.onScrolledPeople();
                    }
                }
        );
    }

    private void requestFacebookPhotos() {
        Bundle params = new Bundle();
        // Only names are requested; each cover image comes from a per-album picture URL built
        // below.
        params.putString("fields", "name");

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/albums",
                params,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        try {
                            // A failed request (offline, expired session) has no JSON object.
                            JSONObject joResponse = response.getJSONObject();
                            JSONArray joAlbums = joResponse == null ? new JSONArray() : joResponse.getJSONArray("data");
                            Gson gson = BasePWALServerApi.getGson();
                            String token = AccessToken.getCurrentAccessToken().getToken();

                            for (int i = 0; i < joAlbums.length(); i++) {
                                Album album = gson.fromJson(joAlbums.getJSONObject(i).toString(), Album.class);
                                // For an album id 123, the URL is the Graph base followed by
                                // "123/picture?type=album&access_token=" and the current token.
                                album.setUrl(PWALServerApi.getGraphBase("https://graph.facebook.com/") + album.getId() + "/picture?type=album&access_token=" + token);
                                albums.add(album);
                            }
                            // The isEmpty check makes showAlbumList run only once.
                            if (FacebookPhotosScreen.this.isEmpty && !albums.isEmpty()) {
                                FacebookPhotosScreen.this.isEmpty = false;
                                showAlbumList();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This is reached after a JSONException as well, so a broken response
                        // still ends the spinner.
                        if (FacebookPhotosScreen.this.isEmpty) {
                            hideLoadingSpinner();
                            tvNoAlbums.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );
        request.executeAsync();
    }

    private void showAlbumList() {
        hideLoadingSpinner();
        mFacebookAlbumAdapter.setNewAlbums(albums);
        rvAlbumList.setVisibility(View.VISIBLE);
    }

    private void showPhotoList(String title) {
        mAppBarManager.setTitle(title);
        // Closes the "loading pictures" dialog opened in onAlbumSelected.
        hideProgressDialog();
        // Removes the previous album's photos before the first page of the new one is added.
        mFacebookPhotoAdapter.clearPhotos();
        rvAlbumList.setVisibility(View.INVISIBLE);
        rvPhotoList.setVisibility(View.VISIBLE);
    }

    private void hidePhotoList() {
        mAppBarManager.setTitle(R.string.facebook_albums);
        // Paging is off while albums show; the next applied photo response switches it back on if
        // more pages exist.
        progressScrollHelper.setListenForMoreOnScroll(false);
        rvAlbumList.setVisibility(View.VISIBLE);
        rvPhotoList.setVisibility(View.INVISIBLE);
    }


    private void hideLoadingSpinner() {
        pbLoading.setVisibility(View.INVISIBLE);
        userProfileLoading.setVisibility(View.INVISIBLE);
    }

    private void showLoadingSpinner() {
        pbLoading.setVisibility(View.VISIBLE);
        userProfileLoading.setVisibility(View.VISIBLE);
    }



    private void finishAndPassURI(String photoURI) {
        Intent i = new Intent();
        i.putExtra(FACEBOOK_PICTURE_URI, photoURI);
        i.setData(Uri.parse(photoURI));
        setResult(RESULT_OK, i);
        finish();
    }




    public void onAlbumSelected(Album album) {
        // The dialog stays up until the first page is shown or an error closes it.
        showProgressDialog(R.string.loading_pictures);
        requestPhotos(album, null);
    }

    private void requestMorePhotos() {
        // requestPhotos already executes the paged request
        requestPhotos(null, nextGraphRequest);
    }

    /**
     * Loads one page of photos: the first page of album when nextRelRequest is null, else the
     * given next-page request. Responses build FBPhoto pairs (full size, thumbnail) for the grid.
     */
    private void requestPhotos(final Album album, GraphRequest nextRelRequest) {
        requestCounter++;
        final int requestNumber = requestCounter;

        GraphRequest.Callback newCallback = new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                // Stale responses are dropped before any parsing.
                if (requestNumber != requestCounter) return;
                try {
                    JSONObject joRaw = response.getJSONObject();
                    Gson gson = PWALServerApi.getGson();
                    JSONArray joData = joRaw.getJSONArray("data");
                    ArrayList<FBPhoto> newFBPhotos = new ArrayList<>();

                    for (int i = 0; i < joData.length(); i++) {
                        JSONArray joImages = joData.getJSONObject(i).getJSONArray("images");
                        // get the best pic to use

                        ImageResp fullSizeToUse = null;
                        ImageResp thumbnailToUse = null;

                        // The first image becomes both full size and starting thumbnail. Each
                        // later image replaces the thumbnail while it is at least 240x240 and
                        // narrower than the current one; the first image that fails this ends the
                        // loop. For widths 960, 480, 320, 130: the full size is 960, the thumbnail
                        // moves to 480 and then 320, and 130 stops the loop.
                        for (int y = 0; y < joImages.length(); y++) {
                            ImageResp imageResp = gson.fromJson(joImages.getJSONObject(y).toString(), ImageResp.class);
                            if (fullSizeToUse == null) {
                                fullSizeToUse = imageResp;
                                thumbnailToUse = imageResp;
                            } else if (imageResp.getWidth() >= 240 && imageResp.getHeight() >= 240 &&
                                    imageResp.getWidth() < thumbnailToUse.getWidth()) {
                                thumbnailToUse = imageResp;
                            } else break;
                        }
                        // With an empty images array both are still null here; the exception is
                        // caught below, the whole page is discarded and the dialog closes.
                        FBPhoto fbPhoto = new FBPhoto(fullSizeToUse.getSource(), thumbnailToUse.getSource());
                        newFBPhotos.add(fbPhoto);
                    }

                    // Repeats the staleness check made on entry.
                    if (requestNumber == requestCounter) { // for asynch
                        if (nextRelRequest == null) {
                            // First page: the grid replaces the album list and is titled with the
                            // album name.
                            showPhotoList(album.getName());
                            addNewPhotosToList(newFBPhotos);
                        } else if (arePhotosShowing()) {
                            addNewPhotosToList(newFBPhotos);
                        }

                        nextGraphRequest = response.getRequestForPagedResults(GraphResponse.PagingDirection.NEXT);
                        // A null next-page request turns scroll paging off.
                        progressScrollHelper.setListenForMoreOnScroll(nextGraphRequest != null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgressDialog();
                    Toast.makeText(FacebookPhotosScreen.this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        if (nextRelRequest == null) {
            String url = "/" + album.getId() + "/photos";
            Bundle params = new Bundle();
            params.putString("fields", "images");

            GraphRequest request = new GraphRequest(
                    AccessToken.getCurrentAccessToken(),
                    url,
                    params,
                    HttpMethod.GET,
                    newCallback
            );
            request.executeAsync();
        } else {
            // Graph's paged request is reused with the new callback, so the counter check applies
            // to it as well.
            nextRelRequest.setCallback(newCallback);
            nextRelRequest.executeAsync();
        }
    }

    private void addNewPhotosToList(ArrayList<FBPhoto> newFBPhotos) {
        mFacebookPhotoAdapter.addNewPhotos(newFBPhotos);
    }


    /**
     * Kept in a field so the target stays reachable while Picasso loads, since Picasso does not
     * hold targets strongly.
     */
    private Target target = new Target() {
        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
            // The JPEG write runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A fixed file name, so each pick overwrites the previous temp file.
                    File file = new File(Environment.getExternalStorageDirectory().getPath() + "/temp_photo.jpg");
                    try {
                        file.createNewFile();
                        FileOutputStream ostream = new FileOutputStream(file);
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                        finishAndPassURI("file://" + file.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The failure handling touches the dialog and a toast, so it is posted to
                        // the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onBitmapFailed(null);
                            }
                        });
                    }
                }
            }).start();

        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure, also of the write above, the dialog closes and the grid stays, so another
            // photo can be picked.
            hideProgressDialog();
            Toast.makeText(FacebookPhotosScreen.this, R.string.there_was_a_generic_error, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    public void onPhotoSelected(FBPhoto photo) {
        // The dialog stays up until the activity finishes or the load fails.
        showProgressDialog(R.string.uploading_photo);
        Picasso.with(this).load(photo.getLargeURL()).into(target);
    }

    public void showProgressDialog(int textRes) {
        // An indeterminate, non-cancelable dialog; each call creates a new one and replaces the
        // reference.
        dialog = new MaterialDialog.Builder(this)
                .content(textRes)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        // Any open dialog is dismissed before the activity goes away.
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first returns from the grid to the album list; only from the album list does it
        // leave the activity.
        if (arePhotosShowing()) {
            hidePhotoList();
        } else super.onBackPressed();
    }

    private boolean arePhotosShowing() {
        // Which list is visible decides the mode, both for Back and for appending later pages.
        return rvPhotoList.getVisibility() == View.VISIBLE;
    }
}
