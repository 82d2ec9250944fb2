/*
 * Drives six profile stat rows (drinks, smoking, marital status, bars, live music and clubs), each
 * a header, label and icon addressed by index 0 to 5 across parallel arrays. The constructor loads
 * each row's entries twice, localized for display and English for storage, plus the icon arrays.
 * passUser then shows a user's stored values, and in edit mode each row button cycles to the next
 * entry and writes its English value into the user's Detail. The English value sits in the label's
 * tag, so cycling never depends on the display language. onDestroy releases the icon arrays and
 * must come last.
 */
package com.evrario.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.model.Detail;
import com.evrario.model.User;

import java.util.Locale;

/**
 * Manages Profile Stats Typing, Graphics, Views
 */
public class ProfileStatsManager implements View.OnClickListener {


    /**
     * Row order here fixes the index used by every view array, by onClick and by setButtonText's
     * detail switch. Entry i of a text array is shown with drawable i of the image array at the
     * same position.
     */
    private int[] textArrayIDs = new int[]{R.array.drinks_entries,
            R.array.smoking_entries, R.array.marital_status_entries,
            R.array.bars_entries,
            R.array.live_music_entries,
            R.array.clubs_entries};
    private int[] imageArrayIDs = new int[]{R.array.drinks_images,
            R.array.smoking_images, R.array.marital_status_images,
            R.array.bars_images,
            R.array.live_music_images,
            R.array.clubs_images};

    private TypedArray[] drawableIDArrays;
    /**
     * Holds one faded icon per row, indexed by row rather than by entry, shown when a row has no
     * value.
     */
    private TypedArray fadedIDArray;

    /**
     * statusArrays holds the English entries and statusArraysDisplay the localized ones,
     * index-aligned per row.
     */
    private String[][] statusArrays;
    private String[][] statusArraysDisplay;

    private static final int PWAL_ENG_TEXT = 1;

    private Detail detail;
    /**
     * Set by any button click, even if cycling lands back on the original value.
     */
    private boolean didEditDetails = false;

    private TextView tvStatsDrinksHeader;
    private TextView tvStatsSmokesHeader;
    private TextView tvStatsStatusHeader;
    private TextView tvStatsBarsHeader;
    private TextView tvStatsLiveMusicHeader;
    private TextView tvStatsClubsHeader;

    private TextView tvStatsDrinks;
    private TextView tvStatsSmokes;
    private TextView tvStatsStatus;
    private TextView tvStatsBars;

    private TextView tvStatsLiveMusic;
    private TextView tvStatsClubs;

    private ImageView ivStatsDrinks;
    private ImageView ivStatsSmokes;
    private ImageView ivStatsStatus;
    private ImageView ivStatsBars;
    private ImageView ivStatsLiveMusic;
    private ImageView ivStatsClubs;

    private TextView[] headerViews;
    private ImageView[] imageViews;
    private TextView[] textViews;


    private boolean editMode;


    /**
     * act is the root view holding the stats layout. Its row buttons get click listeners only in
     * edit mode, so in view mode the values can't be changed by clicks.
     */
    public ProfileStatsManager(View act, boolean editMode) {
        this.editMode = editMode;
        tvStatsDrinksHeader = (TextView) act.findViewById(R.id.tvStatsDrinksHeader);
        tvStatsSmokesHeader = (TextView) act.findViewById(R.id.tvStatsSmokesHeader);
        tvStatsStatusHeader = (TextView) act.findViewById(R.id.tvStatsStatusHeader);
        tvStatsBarsHeader = (TextView) act.findViewById(R.id.tvStatsBarsHeader);
        tvStatsLiveMusicHeader = (TextView) act.findViewById(R.id.tvStatsLiveMusicHeader);
        tvStatsClubsHeader = (TextView) act.findViewById(R.id.tvStatsClubsHeader);


        tvStatsDrinks = (TextView) act.findViewById(R.id.tvStatsDrinks);
        tvStatsSmokes = (TextView) act.findViewById(R.id.tvStatsSmokes);
        tvStatsStatus = (TextView) act.findViewById(R.id.tvStatsStatus);
        tvStatsBars = (TextView) act.findViewById(R.id.tvStatsBars);
        tvStatsLiveMusic = (TextView) act.findViewById(R.id.tvStatsLiveMusic);
        tvStatsClubs = (TextView) act.findViewById(R.id.tvStatsClubs);

        ivStatsDrinks = (ImageView) act.findViewById(R.id.ivStatsDrinks);
        ivStatsSmokes = (ImageView) act.findViewById(R.id.ivStatsSmokes);
        ivStatsStatus = (ImageView) act.findViewById(R.id.ivStatsStatus);
        ivStatsBars = (ImageView) act.findViewById(R.id.ivStatsBars);
        ivStatsLiveMusic = (ImageView) act.findViewById(R.id.ivStatsLiveMusic);
        ivStatsClubs = (ImageView) act.findViewById(R.id.ivStatsClubs);

        headerViews = new TextView[]{tvStatsDrinksHeader, tvStatsSmokesHeader, tvStatsStatusHeader
                , tvStatsBarsHeader, tvStatsLiveMusicHeader, tvStatsClubsHeader};

        imageViews = new ImageView[]{ivStatsDrinks, ivStatsSmokes, ivStatsStatus, ivStatsBars, ivStatsLiveMusic, ivStatsClubs};

        textViews = new TextView[]{tvStatsDrinks, tvStatsSmokes, tvStatsStatus, tvStatsBars, tvStatsLiveMusic, tvStatsClubs};


        if (editMode) {
            act.findViewById(R.id.btStatsDrinks).setOnClickListener(this);
            act.findViewById(R.id.btStatsSmokes).setOnClickListener(this);
            act.findViewById(R.id.btStatsStatus).setOnClickListener(this);
            act.findViewById(R.id.btStatsBars).setOnClickListener(this);
            act.findViewById(R.id.btStatsLiveMusic).setOnClickListener(this);
            act.findViewById(R.id.btStatsClubs).setOnClickListener(this);
        }

        Context context = act.getContext();


        FontLoader.set(context, tvStatsDrinksHeader, PWAL_ENG_TEXT);
        FontLoader.set(context, tvStatsSmokesHeader, PWAL_ENG_TEXT);
        FontLoader.set(context, tvStatsStatusHeader, PWAL_ENG_TEXT);
        FontLoader.set(context, tvStatsBarsHeader, PWAL_ENG_TEXT);
        FontLoader.set(context, tvStatsLiveMusicHeader, PWAL_ENG_TEXT);
        FontLoader.set(context, tvStatsClubsHeader, PWAL_ENG_TEXT);


        statusArrays = new String[textArrayIDs.length][];
        statusArraysDisplay = new String[textArrayIDs.length][];


        // Display strings are read first, under the current locale, before it is switched below.
        for (int i = 0; i < textArrayIDs.length; i++) {
            statusArraysDisplay[i] = act.getResources().getStringArray(textArrayIDs[i]);

        }

        // load the English entries so stored values stay language independent
        Configuration oldConf = act.getResources().getConfiguration();
        Locale oldLocale = oldConf.locale;
        Configuration tempConf = new Configuration();
        tempConf.locale = new Locale("en");
        // Switching the resources to English makes getStringArray return the English entries. The
        // original locale is restored right after, so later lookups stay localized.
        act.getResources().updateConfiguration(tempConf, null);


        for (int i = 0; i < textArrayIDs.length; i++) {
            statusArrays[i] = act.getResources().getStringArray(textArrayIDs[i]);

        }

        oldConf.locale = oldLocale;
        act.getResources().updateConfiguration(oldConf, null);

        drawableIDArrays = new TypedArray[imageArrayIDs.length];

        for (int i = 0; i < imageArrayIDs.length; i++) {
            drawableIDArrays[i] = act.getResources().obtainTypedArray(imageArrayIDs[i]);

        }

        fadedIDArray = act.getResources().obtainTypedArray(R.array.status_images_faded);


    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btStatsDrinks:
                cycleButton(0);
                break;
            case R.id.btStatsSmokes:
                cycleButton(1);
                break;
            case R.id.btStatsStatus:
                cycleButton(2);
                break;
            case R.id.btStatsBars:
                cycleButton(3);
                break;
            case R.id.btStatsLiveMusic:
                cycleButton(4);
                break;
            case R.id.btStatsClubs:
                cycleButton(5);
                break;
        }
    }

    /**
     * Must run before any click, since cycling writes into detail. A user without details gets a
     * new empty Detail attached, so getDetails is not null afterwards. Marital status passes an
     * empty string rather than null, so that row never takes the faded no-value branch.
     */
    public void passUser(final User user) {
        detail = user.getDetails();

        if (detail == null) {
            detail = new Detail();
            user.setDetails(detail);

        }

        setButtonText(0, detail.getDrinks(), null);
        setButtonText(1, detail.getSmokes(), null);
        setButtonText(2, detail.getMarital_status() != null ? detail.getMarital_status() : "", null);
        setButtonText(3, detail.getBars(), null);
        setButtonText(4, detail.getLive_music(), null);
        setButtonText(5, detail.getClubs(), null);
    }

    /**
     * Finds the label's current English value among the row's entries and steps to the next one,
     * wrapping to 0 after the last. An unknown or missing value gives -1, so it also starts at 0.
     * With three entries, index 2 goes to 0 and index 0 goes to 1. Passing the position makes
     * setButtonText store the value in edit mode.
     */
    private void cycleButton(int buttonPos) {
        didEditDetails = true;


        String text = getEngTextFromTag(textViews[buttonPos]);
        int previousPos = -1;

        for (int i = 0; i < statusArrays[buttonPos].length; i++) {
            if (statusArrays[buttonPos][i].equalsIgnoreCase(text)) {
                previousPos = i;
                break;
            }

        }

        int newPos;

        if (previousPos == statusArrays[buttonPos].length - 1) {
            newPos = 0;
        } else {
            newPos = previousPos + 1;
        }


        setButtonText(buttonPos, statusArraysDisplay[buttonPos][newPos], newPos, statusArrays[buttonPos][newPos]);
    }

    /**
     * Used for initial display. It passes no display text and no position, so the four-argument
     * method looks both up from the English value and doesn't write to detail.
     */
    private void setButtonText(int buttonPos, String engText, Integer posInArray) {
        setButtonText(buttonPos, null, posInArray, engText);
    }

    private void setButtonText(int buttonPos, String displayText, Integer posInArray, String engText) {

        TextView labelToUpdate = textViews[buttonPos];
        ImageView imageViewToUpdate = imageViews[buttonPos];
        TextView headerToUpdate = headerViews[buttonPos];

        // No value: disables the header, hides the label and shows the row's faded icon.
        if (engText == null) {
            headerToUpdate.setEnabled(false);
            labelToUpdate.setVisibility(View.INVISIBLE);

            if (fadedIDArray != null) {
                imageViewToUpdate.setImageDrawable(fadedIDArray.getDrawable(buttonPos));
            }

        } else {
            labelToUpdate.setVisibility(View.VISIBLE);
            // A value of no, in any case, disables the header and label while still showing them.
            headerToUpdate.setEnabled(!engText.equalsIgnoreCase("no"));
            labelToUpdate.setEnabled(!engText.equalsIgnoreCase("no"));


            // Looks up the position and the localized text from the English value. If nothing
            // matches, position 0's icon is shown and the label gets a null display text.
            if (posInArray == null) {
                Log.i("text", "text is " + engText);

                for (int i = 0; i < statusArrays[buttonPos].length; i++) {
                    if (statusArrays[buttonPos][i].equalsIgnoreCase(engText)) {
                        if (TextUtils.isEmpty(displayText)) {
                            displayText = statusArraysDisplay[buttonPos][i];
                        }
                        posInArray = i;
                        break;
                    }

                }
                if (posInArray == null) {
                    posInArray = 0;
                }
            } else {


                // A known position means a user change. Only in edit mode is the English value
                // written back into the matching Detail field for this row.
                if (editMode) {
                    switch (buttonPos) {
                        case 0:
                            detail.setDrinks(engText);
                            break;
                        case 1:
                            detail.setSmokes(engText);
                            break;
                        case 2:
                            detail.setMarital_status(engText);
                            break;
                        case 3:
                            detail.setBars(engText);
                            break;
                        case 4:
                            detail.setLive_music(engText);
                            break;
                        case 5:
                            detail.setClubs(engText);
                            break;
                    }
                }
            }


            labelToUpdate.setText(displayText);
            // The tag keeps the English value so the next cycleButton can find its position.
            setEngTextAsTag(labelToUpdate, engText);

            Log.i("posInArray", "posInArray is " + posInArray);

            if (drawableIDArrays[buttonPos] != null) {
                imageViewToUpdate.setImageDrawable(drawableIDArrays[buttonPos].getDrawable(posInArray));
            }
        }
    }


    private void setEngTextAsTag(TextView tv, String engText) {
        tv.setTag(R.id.eng_party_stat, engText);

    }

    private String getEngTextFromTag(TextView tv) {
        return (String) tv.getTag(R.id.eng_party_stat);
    }


    /**
     * Recycles and nulls the typed arrays. Later setButtonText calls then leave icons unchanged.
     */
    public void onDestroy() {

        for (int i = 0; i < drawableIDArrays.length; i++) {
            if (drawableIDArrays[i] != null) {
                drawableIDArrays[i].recycle();
                drawableIDArrays[i] = null;
            }
        }

        if (fadedIDArray != null) {
            fadedIDArray.recycle();
            fadedIDArray = null;
        }


    }

    public Detail getDetails() {

        return detail;
    }


    /**
     * True once any row has been clicked since construction; nothing resets it.
     */
    public boolean getDidEditDetails() {
        return didEditDetails;
    }
}
