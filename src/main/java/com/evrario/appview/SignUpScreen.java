/*
 * Collects first name, last name, email, gender, birthday and a profile photo for email sign-up.
 * Each field is checked when focus leaves it or its keyboard action fires, and the app bar's Next
 * button gates progress on all of them. Email availability is checked by EmailAvailCheckerJob jobs
 * on the shared job manager. Answers arrive as EmailConfirmedEvent on the application event bus
 * and are cached in checkedEmail and isEmailAvailable. On a valid Next, a cached answer for the
 * same email is used at once; otherwise the screen waits behind a progress dialog for that answer,
 * then hands an EmailRegistrationUser to the host activity for the location screen.
 */
package com.evrario.appview;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.birbit.android.jobqueue.CancelResult;
import com.birbit.android.jobqueue.TagConstraint;
import com.evrario.R;
import com.evrario.adapters.EditProfileImagesAdapter;
import com.evrario.events.EmailConfirmedEvent;
import com.evrario.jobs.EmailAvailCheckerJob;
import com.evrario.model.EmailRegistrationUser;
import com.evrario.screen.AppViewActivity;
import com.evrario.screen.EmailLoginSignupAct;
import com.evrario.util.AppBarManager;
import com.evrario.util.Log;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.PhotoHelper;
import com.evrario.util.UserEmailFetcher;
import com.squareup.picasso.Picasso;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.util.Calendar;

import org.greenrobot.eventbus.Subscribe;

public class SignUpScreen extends AppScreen implements DatePickerDialog.OnDateSetListener  {

    private PhotoHelper photoHelper;
    private ScrollView svParent;
    private EditText etFirstName;
    private EditText etLastName;
    private AutoCompleteTextView etEmail;
    private View chooseBirthday;
    private TextView tvBirthdayDate;
    private Button btGenderFemale;
    private Button btGenderMale;
    private Button btGenderOther;
    private TextView tvBirthday;
    private View uploadMorePhotos;
    private TextView tvUploadMorePhotos;
    private TextView tvDragInstructions;
    private ImageView ivMyProfileAvatar;
    private ImageView myProfileAvatar;
    /**
     * Validity flags written by the validate methods and read by the Next handler and
     * allDataEnteredAndValid. lastNameSet starts true and validateLastName only ever sets it true,
     * so the last name never blocks Next.
     */
    private boolean firstNameSet = false;
    private boolean lastNameSet = true;
    private boolean emailSet = false;
    private boolean genderSet = false;
    private boolean birthdaySet = false;
    private boolean avatarSet = false;

    /**
     * Resource id of the chosen gender button, or -1 while none is chosen; openLocationInput maps
     * it to "f", "m" or "?".
     */
    private int genderButtonIDSelected = -1;
    private boolean openingNewScreen = false;
    /**
     * Last email for which an availability answer arrived, with that answer in isEmailAvailable.
     * Both are written together, only in onEvent, and let checkIfEmailIsTaken and
     * launchEmailCheckingJob skip a repeat check.
     */
    private String checkedEmail = null;
    private Boolean isEmailAvailable = null;
    /**
     * Email that Next is waiting on behind the progress dialog, or null when nothing waits.
     * onEvent acts on an answer only when it matches this value, ignoring case.
     */
    private String emailSentToConfirmBlocking = null;
    private final int middleGrayColor;

    /**
     * Chosen birthday in epoch milliseconds, null until a date at least 18 years back is picked;
     * it also seeds the date picker when the picker is reopened.
     */
    private Long birthdayTime;

    private MaterialDialog dialog;

    public SignUpScreen(AppViewActivity act, AppBarManager mAppBarManager, ViewGroup parent, Bundle savedInstanceState,
    String preFilledEmail) {
        super(act, mAppBarManager, parent, savedInstanceState);
        setView(R.layout.sign_up_appscreen);

        // The photo helper restores its state from savedInstanceState here, before permission and
        // activity results are forwarded to it.
        photoHelper = new PhotoHelper(act, false);
        photoHelper.onCreate(savedInstanceState);

        mAppBarManager.setTitle(R.string.sign_up);
        svParent = (ScrollView)view.findViewById(R.id.svParent);
        etFirstName = (EditText)view.findViewById(R.id.etFirstName);
        etLastName = (EditText)view.findViewById(R.id.etLastName);
        etEmail = (AutoCompleteTextView)view.findViewById(R.id.etEmail);
        // Email starts with Next so its keyboard action can open the date picker; onDateSet
        // switches it to Done once a birthday exists.
        etEmail.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        chooseBirthday = view.findViewById(R.id.chooseBirthday);
        tvBirthdayDate = (TextView)view.findViewById(R.id.tvBirthdayDate);
        tvBirthday = (TextView)view.findViewById(R.id.tvBirthday);
        chooseBirthday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
        btGenderFemale = (Button)view.findViewById(R.id.btGenderFemale);
        btGenderMale = (Button)view.findViewById(R.id.btGenderMale);
        btGenderOther = (Button)view.findViewById(R.id.btGenderOther);
        uploadMorePhotos = view.findViewById(R.id.uploadMorePhotos);
        tvUploadMorePhotos = (TextView)view.findViewById(R.id.tvUploadMorePhotos);
        tvDragInstructions = (TextView)view.findViewById(R.id.tvDragInstructions);
        ivMyProfileAvatar = (ImageView)view.findViewById(R.id.ivMyProfileAvatar);
        myProfileAvatar = (ImageView)view.findViewById(R.id.myProfileAvatar);
        setUpPhotoStuff();
        // Checks a field when it loses focus. A well-formed email also starts a background
        // availability check, so the answer may already be cached by the time Next is pressed.
        View.OnFocusChangeListener ofcl = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(!hasFocus) {
                    if(view == etFirstName) {
                        validateFirstName();
                    } else if(view == etLastName) {
                        validateLastName();
                    } else if(view == etEmail) {
                        if(localValidateEmail()) {
                            launchEmailCheckingJob();
                        }
                    }
                }
            }
        };
        // Returning true consumes the keyboard action and keeps focus on the invalid field, while
        // false lets the default action move focus. A valid email with Next opens the date picker
        // instead.
        TextView.OnEditorActionListener tvoeal = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if(textView == etEmail) {
                    if(actionId == EditorInfo.IME_ACTION_NEXT) {
                        if(localValidateEmail()) {
                            showDatePicker();
                            return false;
                        }
                        return true;
                    } else if(actionId == EditorInfo.IME_ACTION_DONE) {
                        return !(localValidateEmail());
                    }
                } else {
                    if(actionId == EditorInfo.IME_ACTION_NEXT) {
                        if(textView == etFirstName) {
                            return !(validateFirstName());
                        } else if(textView == etLastName) {
                            return !(validateLastName());
                        }
                    }
                }
                return false;
            }
        };


        etFirstName.setOnFocusChangeListener(ofcl);
        etLastName.setOnFocusChangeListener(ofcl);
        etEmail.setOnFocusChangeListener(ofcl);
        etFirstName.setOnEditorActionListener(tvoeal);
        etLastName.setOnEditorActionListener(tvoeal);
        etEmail.setOnEditorActionListener(tvoeal);
        // Autocomplete suggestions are optional; any failure building the adapter is printed, and
        // the field then works as plain text.
        try {
            etEmail.setAdapter(UserEmailFetcher.getUserEmailsAutoCompleteAdapter(act, null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clicking the already chosen button does nothing. A new choice restyles all three buttons
        // so only the one with the matching id looks selected.
        View.OnClickListener genderOCL = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getId() != genderButtonIDSelected) {
                    genderSet = true;
                    genderButtonIDSelected = view.getId();
                    setGenderButtonSelected(btGenderFemale);
                    setGenderButtonSelected(btGenderMale);
                    setGenderButtonSelected(btGenderOther);
                    showNextIfNeeded();
                }

            }
        };

        btGenderFemale.setOnClickListener(genderOCL);
        btGenderMale.setOnClickListener(genderOCL);
        btGenderOther.setOnClickListener(genderOCL);
        middleGrayColor = act.getResources().getColor(R.color.middle_grey);

        mAppBarManager.showBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                act.finish();
            }
        });

        showNext();

        // Registration lets onEvent receive availability answers; onDestroy undoes it.
        MyApplicationContext.eventBus.register(this);

        // Setting the text runs no validation; the email is checked when focus leaves the field or
        // when Next is pressed.
        if(!TextUtils.isEmpty(preFilledEmail)) {
            etEmail.setText(preFilledEmail);
        }

    }

    /**
     * Permission and activity results go straight to the photo helper, which reports whether it
     * handled them.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        return photoHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        MyApplicationContext.eventBus.unregister(this);
        hideProgressDialog();
        // Cancels queued availability checks with the EmailAvailCheckerJob tag, since the screen
        // no longer listens for their answers.
        MyApplicationContext.jobManager.cancelJobsInBackground(null, TagConstraint.ALL, "EmailAvailCheckerJob");
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return photoHelper.onActivityResult(requestCode, resultCode, data, 1);
    }

    /**
     * With the default subscribe mode this runs on the posting thread, so it caches the answer
     * directly but switches to the UI thread before touching views. Answers for focus-triggered
     * checks are only cached; only an answer for the email Next waits on moves on or shows the
     * error.
     */
    @Subscribe
    public void onEvent(final EmailConfirmedEvent emailConfirmedEvent) {
        checkedEmail = emailConfirmedEvent.email;
        isEmailAvailable = emailConfirmedEvent.isAvailable;
        if(emailSentToConfirmBlocking != null && emailSentToConfirmBlocking.equalsIgnoreCase(emailConfirmedEvent.email)) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (emailConfirmedEvent.isAvailable) {
                        openLocationInput();
                    } else {
                        showEmailNotAvailError();
                    }
                }
            });
        }
    }

    /**
     * Clears the wait so a later answer for the same email is only cached, closes the dialog and
     * marks the email field.
     */
    private void showEmailNotAvailError() {
        emailSentToConfirmBlocking = null;
        hideProgressDialog();
        etEmail.setError(act.getString(R.string.email_is_not_available));
    }

    /**
     * Hides the drag instructions and makes the avatar open a camera-or-gallery chooser through
     * the photo helper.
     */
    private void setUpPhotoStuff() {
        tvDragInstructions.setVisibility(View.GONE);
        uploadMorePhotos.setVisibility(View.VISIBLE);
        tvUploadMorePhotos.setText(R.string.choose_a_profile_picture);
        myProfileAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditProfileImagesAdapter.showCameraGalleryDialog(photoHelper, v.getContext(), R.string.select_a_profile_photo);
            }
        });
    }

    /**
     * Checks only the format of the trimmed text with Patterns.EMAIL_ADDRESS; availability is
     * checked separately by the job.
     */
    private boolean localValidateEmail() {
        if (!isEmailValid(etEmail.getText().toString().trim())) {
            etEmail.setError(act.getString(R.string.please_enter_valid_last_email));
            emailSet = false;
        } else {
            emailSet = true;
        }
        showNextIfNeeded();
        return emailSet;
    }

    private boolean validateLastName() {
        showNextIfNeeded();
        lastNameSet = true;
        return true;
    }

    /**
     * The chosen photo is read back through LogicUtil rather than held in this screen; avatarSet
     * is refreshed only here, on Next.
     */
    private boolean validateAvatarChosen() {
        if(LogicUtil.getRegistrationPhotoURI(act) == null) {
            avatarSet = false;
        } else {
            avatarSet = true;
        }
        return avatarSet;
    }

    /**
     * A trimmed first name needs at least two characters, so " Al " passes and "A " fails.
     */
    private boolean validateFirstName() {
        if (etFirstName.getText().toString().trim().length() < 2) {
            etFirstName.setError(act.getString(R.string.please_enter_valid_first_name));
            firstNameSet = false;
        } else {
            firstNameSet = true;
        }
        showNextIfNeeded();
        return firstNameSet;
    }

    private boolean validateBirthday() {
        if (etFirstName.getText().toString().trim().length() < 2) {
            etFirstName.setError(act.getString(R.string.please_enter_valid_first_name));
            firstNameSet = false;
        } else {
            firstNameSet = true;
        }
        showNextIfNeeded();
        return firstNameSet;
    }

    /**
     * Next first re-runs the field checks so the flags match the current text. If names and email
     * are valid, it shows a gender dialog when none is chosen and scrolls the form fully down when
     * the birthday is missing. A missing birthday is always flagged on its label. Only when all
     * five flags hold does it test the avatar and then email availability.
     */
    private void showNext() {
        mAppBarManager.setTextButton(R.string.next, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateFirstName();
                validateLastName();
                localValidateEmail();
                validateAvatarChosen();
                if(firstNameSet && lastNameSet && emailSet) {
                    if(!genderSet) {
                        showGenderError();
                    }
                    if(!birthdaySet) {
                        // The scroll is posted so it runs after pending layout passes.
                        svParent.post(new Runnable() {
                            @Override
                            public void run() {
                                svParent.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }

                }
                if(!birthdaySet) {
                    tvBirthday.setError(act.getString(R.string.no_birthday_set));
                    tvBirthday.setTextColor(Color.RED);
                }
                if(allDataEnteredAndValid()) {
                    if(avatarSet) {
                        checkIfEmailIsTaken();
                    } else {
                        showAvatarError();
                    }
                }

            }
        });
    }

    private void showGenderError() {
        new MaterialDialog.Builder(act)
                .content(R.string.please_select_a_gender)
                .cancelable(true)
                .positiveText(R.string.ok)
                .show();
    }

    private void showAvatarError() {
        new MaterialDialog.Builder(act)
                .content(R.string.please_select_an_avatar)
                .cancelable(true)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Uses the cached answer when it belongs to the trimmed email, ignoring case. Otherwise it
     * records the email as awaited and starts a blocking check.
     */
    private void checkIfEmailIsTaken() {
        String email = etEmail.getText().toString().trim();
        if(checkedEmail != null && email.equalsIgnoreCase(checkedEmail)) {
            if(isEmailAvailable) {
                openLocationInput();
            } else {
                showEmailNotAvailError();
            }
        } else {
            emailSentToConfirmBlocking = email;
            confirmEmailAvailable();
        }
    }

    // Blocks behind a progress dialog; the next screen opens only once the check for this email has answered
    private void confirmEmailAvailable() {
        showProgressDialog(R.string.working);
        // Pending checks are cancelled first. The new job starts only in the callback, once
        // cancellation has finished, for the email waited on now.
        final String email = emailSentToConfirmBlocking;
        MyApplicationContext.jobManager.cancelJobsInBackground(new CancelResult.AsyncCancelCallback() {
            @Override
            public void onCancelled(CancelResult cancelResult) {
                launchEmailCheckingJob(email);
            }
        }, TagConstraint.ALL, "EmailAvailCheckerJob");

    }

    /**
     * Checks the trimmed text of the email field.
     */
    public void launchEmailCheckingJob() {
        String email = etEmail.getText().toString().trim();
        launchEmailCheckingJob(email);
    }

    /**
     * Queues a job unless an answer for exactly this email, compared case-sensitively, is cached.
     * When called from confirmEmailAvailable, the email never matches checkedEmail, because
     * checkIfEmailIsTaken has already handled a case-insensitive match, so a job is always queued
     * there.
     */
    public void launchEmailCheckingJob(String email) {
        if(checkedEmail == null || !checkedEmail.equals(email)) {
            MyApplicationContext.jobManager.addJobInBackground(new EmailAvailCheckerJob(email));
        }
    }

    private void showNextIfNeeded() {
        if(openingNewScreen) {
        }
    }

    /**
     * Clears the wait, sets openingNewScreen and packs the trimmed fields into an
     * EmailRegistrationUser with a null password and the gender code. The host must be an
     * EmailLoginSignupAct, or the casts throw ClassCastException.
     */
    private void openLocationInput() {
        emailSentToConfirmBlocking = null;
        Log.i("openLocationInput", "ALL DATA VALID OPENING LOCATION CHOOSER");
        openingNewScreen = true;
        String firstName = etFirstName.getText().toString().trim();
        String lastName = etLastName.getText().toString().trim();
        String email = etEmail.getText().toString().trim();
        String password = null;
        String gender = null;
        if(genderButtonIDSelected == btGenderFemale.getId()) {
            gender = "f";
        } else if(genderButtonIDSelected == btGenderMale.getId()) {
            gender = "m";
        } else if(genderButtonIDSelected == btGenderOther.getId()) {
            gender = "?";
        }
        EmailRegistrationUser emailRegistrationUser = new EmailRegistrationUser(firstName, lastName, email, password, gender, birthdayTime);
        ((EmailLoginSignupAct)act).setEmailRegistrationUser(emailRegistrationUser);
        ((EmailLoginSignupAct)act).navigateToAppScreen(EmailLoginSignupAct.SCREEN_SELECT_LOCATION);

    }

    /**
     * The avatar is left out here; Next tests it separately, so its error shows only once
     * everything else is valid.
     */
    private boolean allDataEnteredAndValid() {
        return (firstNameSet && lastNameSet && emailSet && genderSet && birthdaySet);
    }

    /**
     * Called for each of the three buttons after a choice changes.
     */
    private void setGenderButtonSelected(Button genderButton) {
        if(genderButton.getId() == genderButtonIDSelected) {
            genderButton.setBackgroundResource(R.drawable.sign_up_button_selected);
            genderButton.setTextColor(Color.WHITE);
        } else {
            genderButton.setBackgroundResource(R.drawable.sign_up_button_unselected);
            genderButton.setTextColor(middleGrayColor);
        }
    }

    private void validateData() {
        if(!birthdaySet) {
            tvBirthday.setError("Test error");
        } else {
            String email = etEmail.getText().toString();
            String firstName = etFirstName.getText().toString();
            String lastName = etLastName.getText().toString();
            if(!isEmailValid(email)) {
            }
        }
    }

    private void showEmailError() {
        etEmail.setError("Email error");
    }

    private void showToast(int textRes, int length) {
        Toast.makeText(act, textRes, length).show();
    }

    /**
     * With no birthday yet, the picker opens 25 years and one day before today; otherwise it opens
     * at the stored birthday. The year view is shown first.
     */
    private void showDatePicker() {
        Calendar now= Calendar.getInstance();
        if(birthdayTime == null) {
            now.add(Calendar.YEAR, -25);
            now.add(Calendar.DAY_OF_YEAR, -1);
        } else {
            now.setTimeInMillis(birthdayTime);
        }

        DatePickerDialog dpd = DatePickerDialog.newInstance(SignUpScreen.this, now.get(Calendar.YEAR) , now.get(Calendar.MONTH) , now.get(Calendar.DAY_OF_MONTH));
        dpd.showYearPickerFirst(true);
        dpd.show(act.getFragmentManager(), "Datepickerdialog");
    }

    /**
     * Builds the picked date on top of the current time of day, adds 18 years and compares the
     * result with the captured current time. A birthday exactly 18 years before today lands on
     * nowTime and is accepted, while one day later is rejected as under 18.
     */
    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
        Calendar now= Calendar.getInstance();
        long nowTime = now.getTimeInMillis();
        now.set(Calendar.YEAR, year);
        now.set(Calendar.MONTH, monthOfYear);
        now.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        long birthdayTime = now.getTimeInMillis();
        now.add(Calendar.YEAR, 18);
        if(now.getTimeInMillis() > nowTime) {
            Toast.makeText(act, R.string.under_18_alert, Toast.LENGTH_SHORT).show();
            // A rejected date leaves an earlier accepted birthday in place and does not turn the
            // label red in that case.
            if(!birthdaySet) {
                tvBirthday.setError(act.getString(R.string.under_18_alert));
                tvBirthday.setTextColor(Color.RED);
            }
        } else {
            tvBirthday.setError(null);
            birthdaySet = true;
            this.birthdayTime = birthdayTime;
            // The picker's month is zero-based, hence the +1; the date is shown as day/month/year.
            tvBirthdayDate.setText(dayOfMonth + "/" + (monthOfYear+1) + "/" + year);
            // Once a birthday exists, the email keyboard offers Done, which the editor listener
            // only validates.
            etEmail.setImeOptions(EditorInfo.IME_ACTION_DONE);
            tvBirthday.setTextColor(act.getResources().getColor(R.color.dark_gray));
            showNextIfNeeded();
        }

    }

    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Reloads the avatar from the stored registration photo URI; an empty or null value leaves the
     * image unchanged.
     */
    public void onPhotoSelected() {
        String uriString = LogicUtil.getRegistrationPhotoURI(act);
        if(!TextUtils.isEmpty(uriString)) {
            loadAvatarPhoto(uriString);
        }
    }

    /**
     * Picasso loads the image asynchronously and scales it to fill the view, cropping the
     * overflow.
     */
    private void loadAvatarPhoto(String uriString) {
        Picasso.with(act)
                .load(Uri.parse(uriString))
                .fit().centerCrop()
                .into(ivMyProfileAvatar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        photoHelper.onSaveInstanceState(outState);
    }

    /**
     * The dialog cannot be cancelled, so the user waits until showEmailNotAvailError or onDestroy
     * dismisses it; the reference is kept for hideProgressDialog.
     */
    public void showProgressDialog(int textRes) {
        dialog = new MaterialDialog.Builder(act)
                .content(textRes)
                .progress(true, 0)
                .cancelable(false)
                .show();
    }

    /**
     * Does nothing when no dialog exists or it is already closed.
     */
    public void hideProgressDialog() {
        if(dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
