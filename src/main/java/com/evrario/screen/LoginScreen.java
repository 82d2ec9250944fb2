/*
 * Runs the app's entry login screen, which offers Facebook login and a passwordless email login
 * over a looping background video and a swipeable landing-info pager. On the Facebook path,
 * setupFacebookStuff logs out any old session, wires the button to request read permissions, and
 * registers a callback. On success that callback keeps the result, fetches the user's age_range
 * from the Graph API, and then either shows an under-age dialog or starts a LoginTask. On the
 * email path, checkAndSubmitLogin queues a RequestLoginJob, and the reply comes back as an
 * EmailLoginSentEvent on the event bus. That bus registration is made in onCreate and released in
 * onDestroy. When a Facebook user must pick a location, the pick returns through onActivityResult
 * and finishes the login with that location id.
 */
package com.evrario.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.evrario.R;
import com.evrario.adapters.LandingPageInfoAdapter;
import com.evrario.appview.SignUpScreen;
import com.evrario.events.EmailLoginSentEvent;
import com.evrario.jobs.RequestLoginJob;
import com.evrario.task.LoginTask;
import com.evrario.util.FontLoader;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.PwalVideoView;
import com.evrario.util.UserEmailFetcher;
import com.evrario.util.UserInteraction;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.Arrays;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on LaunchActivity for callbackManager, sendAppBackground and the base onActivityResult;
 * needsFacebookSetUp returns false, and this class builds its own callback manager in onCreate
 * instead.
 */
public class LoginScreen extends LaunchActivity {

    /**
     * Request code used when starting EmailLoginSignupAct for email sign-up; onActivityResult has
     * no branch for it, so its result falls through to the base class.
     */
    public static final int OPEN_SIGNUP_LOGIN = 117;
    /**
     * Request code for the location picker started by openSelectLocationForFBUser;
     * onActivityResult matches it to finish a pending Facebook login with the chosen location id.
     */
    public static final int OPEN_LOCATION_SELECT = 118;

    /**
     * Only the Facebook AccessToken is stored under this key, not the whole LoginResult, so a
     * pending login can outlive recreation while the location picker is open.
     */
    private static final String KEY_LOGIN_RESULT = "login_result";
    private static final String KEY_CITY_ID_TO_SEND = "city_id";

    private TextView tvShowLogin, tvNoPosting, tvEmailSignup;
    private View emailLoginParent, btBackToFacebookLogin, ivPwalSplashLogo;
    private AutoCompleteTextView etLoginEmail;
    /**
     * True while the email form is shown; onBackPressed checks it to collapse the form rather than
     * leave the screen.
     */
    private boolean inLoginMode = false;
    private View login_button;
    private MyApplicationContext applicationContext;

    /**
     * Set by the Facebook onSuccess callback or rebuilt from a saved token; read when the location
     * picker returns and cleared when that pick is cancelled or empty.
     */
    private LoginResult loginResult;
    private UserInteraction userInteraction;

    //Background Playing Videos
    private PwalVideoView videoView;
    private Uri video_uri;

    /**
     * Pixel top margins for the logo; the expanded one applies in email mode, where the back
     * button also takes space at the top.
     */
    private int logoMarginTop, logoMarginTopExpanded;

    private ViewPager pagerLandingInfo;
    private LandingPageInfoAdapter landingPageInfoAdapter;
    private CirclePageIndicator landingPagerIndicator;
    private RelativeLayout.LayoutParams ivPwalSplashLogoParams;
    /**
     * Trimmed address from the last submission, kept so the failure dialog can prefill the sign-up
     * screen with it.
     */
    private String emailSent;
    private MaterialDialog dialog;
    private String cityIDToSend = null;
    /**
     * Set once the success dialog is shown, so that leaving the screen afterwards (for example to
     * open the mail app) finishes it in onPause.
     */
    private boolean closeOnPause = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.loginscreen);

        // Only the access token survives a restart, so the rebuilt LoginResult carries null
        // granted and declined permission sets.
        if (savedInstanceState != null) {
            cityIDToSend = savedInstanceState.getString(KEY_CITY_ID_TO_SEND, null);
            if (savedInstanceState.containsKey(KEY_LOGIN_RESULT)) {
                AccessToken accessToken = savedInstanceState.getParcelable(KEY_LOGIN_RESULT);
                if (accessToken != null) {
                    loginResult = new LoginResult(accessToken, null, null);
                }
            }
        }

        applicationContext = (MyApplicationContext) getApplicationContext();
        userInteraction = applicationContext.getUserInteraction();

        tvNoPosting = (TextView) findViewById(R.id.tvNoPosting);
        tvShowLogin = (TextView) findViewById(R.id.tvShowLogin);
        etLoginEmail = (AutoCompleteTextView) findViewById(R.id.etLoginEmail);
        tvEmailSignup = (TextView) findViewById(R.id.tvEmailSignup);
        emailLoginParent = findViewById(R.id.emailLoginParent);
        btBackToFacebookLogin = findViewById(R.id.btBackToFacebookLogin);
        videoView = (PwalVideoView) findViewById(R.id.pwalVideoView);
        login_button = findViewById(R.id.login_button);
        ivPwalSplashLogo = findViewById(R.id.ivPwalSplashLogo);
        pagerLandingInfo = (ViewPager) findViewById(R.id.pagerLandingInfo);
        landingPagerIndicator = (CirclePageIndicator) findViewById(R.id.landingPagerIndicator);

        logoMarginTop = getResources().getDimensionPixelSize(R.dimen.splash_logo_margin_top);
        logoMarginTopExpanded = getResources().getDimensionPixelSize(R.dimen.splash_logo_margin_top_with_back_button);

        ivPwalSplashLogoParams = (RelativeLayout.LayoutParams) ivPwalSplashLogo.getLayoutParams();

        // Any failure while building the autocomplete adapter is caught, so the screen still opens
        // and the email field simply offers no suggestions.
        try {
            etLoginEmail.setAdapter(UserEmailFetcher.getUserEmailsAutoCompleteAdapter(LoginScreen.this, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        tvShowLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmailLoginMode();
            }
        });

        tvEmailSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openEmailSignUp(null);
            }
        });


        btBackToFacebookLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideEmailLoginMode();
            }
        });

        tvNoPosting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWhyFaceBookStuff();
            }
        });


        // Acts only on the Done action. A valid email is submitted and false is returned, which
        // leaves default Done handling in place. An invalid one returns true, consuming the action
        // so the field stays with its error.
        etLoginEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateEmail()) {
                        checkAndSubmitLogin();
                    } else {
                        handled = true;
                    }
                }
                return handled;
            }
        });

        findViewById(R.id.tvLoginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSubmitLogin();
            }
        });

        // Checks the address as soon as the field loses focus, not only on submit.
        etLoginEmail.setOnFocusChangeListener(ofcl);

        // Builds an android.resource URI from the package name and raw resource id, which points
        // the video view at the bundled intro clip.
        video_uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pwal_intro);
        videoView.setVideoURI(video_uri);


        // The strings contain HTML markup, so fromHtml is needed for them to render styled instead
        // of as literal tags.
        tvShowLogin.setText(Html.fromHtml(getString(R.string.dont_have_facebook_email_login)));
        tvEmailSignup.setText(Html.fromHtml(getString(R.string.email_sign_up)));


        FontLoader.set(this, tvNoPosting, 0);
        FontLoader.set(this, tvShowLogin, 0);
        FontLoader.set(this, R.id.tvLoginHeader, 0);
        FontLoader.set(this, tvEmailSignup, 0);
        FontLoader.set(this, etLoginEmail, 0);
        FontLoader.set(this, R.id.tvLoginButton, 0);

        // Assigns the inherited callbackManager; onActivityResult must forward results to it, or
        // the Facebook SDK's login result never reaches the registered callback.
        callbackManager = setupFacebookStuff(this, login_button, userInteraction);

        // Needed before any RequestLoginJob can finish, or its EmailLoginSentEvent would be
        // missed; onDestroy removes this registration.
        MyApplicationContext.eventBus.register(LoginScreen.this);

        // A tap on a landing page moves one page forward and wraps at the end: with 4 pages, a tap
        // on index 3 goes to 0 and a tap on index 1 goes to 2.
        landingPageInfoAdapter = new LandingPageInfoAdapter(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pagerLandingInfo.getCurrentItem() == landingPageInfoAdapter.getCount() - 1) {
                    pagerLandingInfo.setCurrentItem(0, true);
                } else {
                    pagerLandingInfo.setCurrentItem(pagerLandingInfo.getCurrentItem() + 1, true);
                }
            }
        });

        pagerLandingInfo.setAdapter(landingPageInfoAdapter);
        landingPagerIndicator.setViewPager(pagerLandingInfo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Written before super saves view state; a null cityIDToSend is stored as null and read
        // back as null in onCreate.
        outState.putString(KEY_CITY_ID_TO_SEND, cityIDToSend);
        if (loginResult != null && loginResult.getAccessToken() != null) {
            outState.putParcelable(KEY_LOGIN_RESULT, loginResult.getAccessToken());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        getWindow().getDecorView().setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Validates only the email field, and only when focus leaves it, so the error shows when the
     * user moves on.
     */
    View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && v == etLoginEmail) {
                validateEmail();
            }
        }
    };

    /**
     * True only when SignUpScreen.isEmailValid accepts the trimmed text. The error is set only for
     * non-empty invalid input: "abc" returns false and shows the error, while "" returns false
     * silently.
     */
    private boolean validateEmail() {
        String enteredEmail = etLoginEmail.getText().toString().trim();
        boolean isEmailValid = false;
        if (!SignUpScreen.isEmailValid(enteredEmail)) {
            if (!TextUtils.isEmpty(enteredEmail)) {
                etLoginEmail.setError(getString(R.string.please_enter_valid_last_email));
            }
        } else {
            isEmailValid = true;
        }
        return isEmailValid;
    }

    /**
     * Static so other activities can reuse it, with the given button and UserInteraction. The
     * caller must keep the returned CallbackManager and pass activity results to it. Only a
     * LoginScreen host stores the LoginResult for a later location pick.
     */
    public static CallbackManager setupFacebookStuff(final Activity activity, View login_button, final UserInteraction userInteraction) {

        //Make sure the user isn't already logged in.
        LoginManager.getInstance().logOut();

        login_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                LogicUtil.sendMixpanelEvent(activity, "Facebook Log In Tapped");
                loginFacebookCall(activity);
            }
        });

        CallbackManager callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // Other host activities get no stored result; they continue only through
                        // the Graph callback below.
                        if (activity instanceof LoginScreen) {
                            ((LoginScreen) activity).loginResult = loginResult;
                        }

                        Log.i("onSuccess", "onSuccess LOGGING IN ");

                        GraphRequest request = GraphRequest.newMeRequest(
                                loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(
                                            JSONObject jsonObj,
                                            GraphResponse response) {
                                        // Under 18 stops here with a dialog. A missing age_range,
                                        // a parse error or a null response object is caught, and
                                        // login goes ahead. For example, min 13 shows the dialog
                                        // and min 21 calls logIn.
                                        try {
                                            JSONObject ageRange = jsonObj.getJSONObject("age_range");
                                            int age = ageRange.getInt("min");
                                            Log.i("age_range", "age_range min is " + age);
                                            if (age < 18) {
                                                showUnderAgeDialog(activity);
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        logIn(loginResult, activity, userInteraction);
                                    }
                                });
                        // Asks the Graph "me" request for age_range alone, the only field the
                        // callback reads.
                        Bundle parameters = new Bundle();
                        parameters.putString("fields", "age_range");
                        request.setParameters(parameters);
                        request.executeAsync();

                    }

                    @Override
                    public void onCancel() {
                        Log.i("onCancel", "onCancel login");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        e.printStackTrace();
                    }
                }
        );
        return callbackManager;
    }

    /**
     * The outcome comes back through onActivityResult into the CallbackManager, which invokes the
     * callback registered in setupFacebookStuff.
     */
    private static void loginFacebookCall(Activity activity) {
        LoginManager.getInstance().logInWithReadPermissions(activity,
                Arrays.asList("public_profile", "user_birthday", "user_location", "email", "user_friends",
                        "user_hometown", "user_likes", "user_friends"));
    }

    /**
     * Looping is set in the prepared listener because the MediaPlayer instance is only handed out
     * once the video is prepared.
     */
    private void playAndLoopVideo() {
        videoView.start();
        videoView.resume();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.setLooping(true);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        playAndLoopVideo();
        updateUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook SDK gets first claim on every result. A location pick that comes back OK
        // with a non-empty loc_id completes the login with it. A cancel or empty id drops the
        // pending result and logs out, so the next attempt starts fresh.
        if (!callbackManager.onActivityResult(requestCode, resultCode, data)) {
            if (requestCode == OPEN_LOCATION_SELECT) {
                if (resultCode == Activity.RESULT_OK) {
                    String locID = data.getStringExtra("loc_id");
                    if (!TextUtils.isEmpty(locID)) {
                        logIn(loginResult, this, userInteraction, locID);
                    } else {
                        loginResult = null;
                        LoginManager.getInstance().logOut();
                    }
                } else {
                    loginResult = null;
                    LoginManager.getInstance().logOut();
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

    @Override
    public void onPause() {
        // Playback stops whenever the screen goes to the background; onResume calls
        // playAndLoopVideo again.
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        if(closeOnPause) {
            finish();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stops playback and unregisters from the bus so no EmailLoginSentEvent reaches a
        // destroyed activity.
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }

        MyApplicationContext.eventBus.unregister(LoginScreen.this);

        super.onDestroy();
    }

    private void updateUI() {
        if (videoView != null && videoView.isPlaying()) {
            videoView.stopPlayback();
        }
    }

    /**
     * Overload used from the Graph callback, where no location has been chosen yet, so the
     * location id is null.
     */
    private static void logIn(LoginResult loginResult, Activity act, UserInteraction userInteraction) {
        logIn(loginResult, act, userInteraction, null);
    }

    /**
     * LoginTask receives the location id as its city id and runs on its own through execute(), so
     * this returns at once.
     */
    private static void logIn(LoginResult loginResult, Activity act, UserInteraction userInteraction, String cityIDToSend) {
        LoginTask loginTask = new LoginTask(act, userInteraction, loginResult, cityIDToSend);
        loginTask.execute();
    }

    private static void showUnderAgeDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(R.string.user_is_under_age_error)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Swaps the Facebook controls for the email form using INVISIBLE, which keeps their layout
     * space. It then moves the logo down with the expanded margin and opens the keyboard.
     */
    private void showEmailLoginMode() {
        inLoginMode = true;
        emailLoginParent.setVisibility(View.VISIBLE);
        btBackToFacebookLogin.setVisibility(View.VISIBLE);
        tvNoPosting.setVisibility(View.INVISIBLE);
        tvShowLogin.setVisibility(View.INVISIBLE);
        login_button.setVisibility(View.INVISIBLE);
        ivPwalSplashLogoParams.topMargin = logoMarginTopExpanded;
        ivPwalSplashLogo.requestLayout();
        showKeyboard();
    }

    /**
     * Reverses showEmailLoginMode and also clears the typed text and any error, so reopening the
     * form starts empty.
     */
    private void hideEmailLoginMode() {
        inLoginMode = false;
        etLoginEmail.setText("");
        etLoginEmail.setError(null);
        emailLoginParent.setVisibility(View.INVISIBLE);
        btBackToFacebookLogin.setVisibility(View.INVISIBLE);
        tvNoPosting.setVisibility(View.VISIBLE);
        tvShowLogin.setVisibility(View.VISIBLE);
        login_button.setVisibility(View.VISIBLE);
        ivPwalSplashLogoParams.topMargin = logoMarginTop;
        ivPwalSplashLogo.requestLayout();
        hideKeyboard();

    }

    /**
     * The email extra is added only when non-empty, so a plain sign-up tap opens the screen with
     * no prefill.
     */
    private void openEmailSignUp(String email) {
        Intent signupLoginIntent = new Intent(this, EmailLoginSignupAct.class);
        if (!TextUtils.isEmpty(email)) {
            signupLoginIntent.putExtra("email", email);
        }
        startActivityForResult(signupLoginIntent, OPEN_SIGNUP_LOGIN);
    }

    /**
     * In email mode, back only collapses the form. Otherwise it calls sendAppBackground before the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (inLoginMode) {
            hideEmailLoginMode();
        } else {
            sendAppBackground();
            super.onBackPressed();
        }
    }

    private void openWhyFaceBookStuff() {
        Intent webItn = new Intent(this, PwalWebScreen.class);
        webItn.putExtra("web_url", "http://static.app-content.example/content/why-facebook");
        startActivity(webItn);
    }

    /**
     * Validates again, so both the button and the Done action take the same path. The progress
     * dialog stays up until onEvent hides it, and the job runs off the UI thread.
     */
    private void checkAndSubmitLogin() {
        if (validateEmail()) {
            showProgressDialog(R.string.login);
            emailSent = etLoginEmail.getText().toString().trim();
            MyApplicationContext.jobManager.addJobInBackground(new RequestLoginJob(emailSent));
        }
    }

    /**
     * No thread mode is given, so EventBus delivers on the posting thread, which may be a
     * background thread. All dialog work is therefore moved to the UI thread.
     */
    @Subscribe
    public void onEvent(EmailLoginSentEvent loginEvent) {
        Log.i("onEvent", "EmailLoginEvent isSuccess -> " + loginEvent.isSuccess);
        final boolean isSuccess = loginEvent.isSuccess;
        if (isSuccess) {
            sendMixPanelEmailRequest();
        }

       runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressDialog();
                if (isSuccess) {
                    cleanUpLoginScreen();
                    showSuccessDialog();
                } else {
                    showFailureDialog(emailSent);
                }
            }
        });

    }

    private void sendMixPanelEmailRequest() {

    }

    private void cleanUpLoginScreen() {
        hideEmailLoginMode();
    }

    /**
     * The dialog can be dismissed freely; setting closeOnPause means the next onPause finishes
     * this activity.
     */
    private void showSuccessDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.login_successfully_sent)
                .content(R.string.check_email_for_link)
                .cancelable(true)
                .positiveText(R.string.okay)
                .show();

        closeOnPause = true;
    }


    /**
     * Cannot be dismissed by tapping outside. The positive button opens sign-up with the address
     * that failed, while negative only closes the dialog.
     */
    private void showFailureDialog(final String email) {
        new MaterialDialog.Builder(this)
                .title(R.string.email_not_found)
                .content(R.string.email_not_found_maybe_sign_up)
                .cancelable(false)
                .positiveText(R.string.sign_up)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        openEmailSignUp(email);
                    }
                }).show();
    }


    /**
     * Indeterminate and not cancellable; it replaces the dialog field, so hideProgressDialog acts
     * only on the most recent one.
     */
    public void showProgressDialog(int message) {
        dialog = new MaterialDialog.Builder(this)
                .content(message)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    public void hideProgressDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Static so any activity can show it. Positive asks for the same permissions again through
     * loginFacebookCall, and negative logs out of the SDK session.
     */
    public static void openFacebookDeniedPermissionsDialog(final Activity context, String permissionsDeniedMessage) {
        new MaterialDialog.Builder(context)
                .title(R.string.facebook_permissions_denied)
                .content(permissionsDeniedMessage)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        loginFacebookCall(context);
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        LoginManager.getInstance().logOut();
                    }
                })
                .cancelable(false)
                .show();
    }

    /**
     * Hides the keyboard only when some view has focus, then clears focus from the email field in
     * any case.
     */
    private void hideKeyboard() {
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        etLoginEmail.clearFocus();
    }

    /**
     * Shows the keyboard through a toggle and then moves focus to the email field.
     */
    private void showKeyboard() {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        etLoginEmail.requestFocus();
    }

    /**
     * Starts EmailLoginSignupAct with loc_only set. The result goes to the caller's
     * onActivityResult under OPEN_LOCATION_SELECT, which this class handles using its stored
     * loginResult.
     */
    public static void openSelectLocationForFBUser(Activity mContext) {
        Intent i = new Intent(mContext, EmailLoginSignupAct.class);
        i.putExtra("loc_only", true);
        mContext.startActivityForResult(i, OPEN_LOCATION_SELECT);
    }

    /**
     * Does nothing for a null activity. Otherwise, on the UI thread, it picks SplashScreen or
     * DashboardScreen from LogicUtil.isMarsh(). It then starts the screen in a cleared task so
     * back cannot return to the login flow, and finishes the caller.
     */
    public static void openDashboard(final Activity mContext) {
        if (mContext != null) {
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i;
                    if (LogicUtil.isMarsh()) {
                        i = new Intent(mContext, SplashScreen.class);
                    } else {
                        i = new Intent(mContext, DashboardScreen.class);
                    }
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    mContext.startActivity(i);
                    mContext.finish();
                }
            });
        }
    }
}
