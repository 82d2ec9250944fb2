/*
 * Lets the user pick which people to see (travelers, locals or both), an age range, a distance and
 * an optional city, then stores them and refreshes dependent data. onCreate loads the stored
 * values from LogicUtil into the seek bars, the type buttons and the location row. Seek bar
 * listeners and button clicks update minAge, maxAge, minDistance, maxDistance and typeChoice,
 * which reach storage only when Save calls saveAndFinish. A city chosen in SearchOtherCityActivity
 * comes back through onActivityResult and is held in locationSuggestion until saved. Clearing the
 * city is written at once.
 */
package com.evrario.screen;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrario.R;
import com.evrario.jobs.UpdateProfileJob;
import com.evrario.jobs.events.GetEventsJob;
import com.evrario.model.LocationSuggestion;
import com.evrario.util.AppBarManager;
import com.evrario.util.CommonConstants;
import com.evrario.util.FontLoader;
import com.evrario.util.LogicUtil;
import com.evrario.util.MyApplicationContext;
import com.evrario.util.UserInteraction;

import java.text.DecimalFormat;

import org.florescu.android.rangeseekbar.RangeSeekBar;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterScreen extends TrackingActivity implements View.OnClickListener{
	private static final String TAG = "FilterScreen";
	/**
	 * Values of typeChoice; onClick moves between them so that at least one type always stays
	 * selected.
	 */
	public static final int TYPE_BOTH = 0;
	public static final int TYPE_TRAVELERS = 1;
	public static final int TYPE_LOCALS = 2;
	public static final double MIN_DISTANCE = 1;
	public static final double MAX_DISTANCE = 50;
	public static final int MIN_AGE = 18;
	public static final int MAX_AGE = 100;
	public static final String KEY_RANK = "rank";
	public static final String KEY_GENDER = "gender";
	public static final String KEY_MIN_AGE = "min_age";
	public static final String KEY_MAX_AGE = "max_age";
	public static final String KEY_DISTANCE = "distance";
	public static final int GENDER_BOTH = 0;
	public static final String KEY_OPEN_SEARCH_CITY = "search_city_open";
	
	/**
	 * Matched in onActivityResult to recognise the city search result.
	 */
	private static final int REQ_CODE_SEARCH_CITY = 6012;
	
	private AppBarManager mAppBarManager;
	
	/**
	 * Current selections, set by onAgeValues and onDistanceValues as the bars move and persisted
	 * only in saveAndFinish.
	 */
	private int minAge, maxAge;
	private double minDistance, maxDistance;
	
	/**
	 * One of the TYPE_ constants, loaded in setUpButtons and toggled by onClick.
	 */
	private int typeChoice;
	
	private Button btFilterLocals, btFilterTravelers;
	
	private RangeSeekBar<Integer> seekBarAge;
	private RangeSeekBar<Double> seekBarDistance;
	
	private TextView tvFilterAgeDisplay, tvFilterDistanceDisplay;
	private String ageText, distanceText;
	/**
	 * Pattern "0" prints the distance with no decimals, so 12.6 shows as "13".
	 */
	private DecimalFormat distanceDecimalFormat = new DecimalFormat("0");;
	
	private TextView tvSelectedLocation;
	private View ivClearLocationFilter;
	private Button btShowOtherCities;
	/**
	 * City currently chosen, replaced by onActivityResult or clearLocationSelected;
	 * fillOutLocationDisplay reads its name, so it is assigned before that call in onCreate.
	 */
	private LocationSuggestion locationSuggestion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_activity);
		
		// The back button finishes without saving the sliders or type, while Save persists
		// everything through saveAndFinish.
		View appBar = findViewById (R.id.appBar);
		mAppBarManager = new AppBarManager(appBar);
		
		mAppBarManager.setTitle(R.string.filter);
		mAppBarManager.showBackButton(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mAppBarManager.setTextButton(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				saveAndFinish();
			}
		});
		
		tvFilterAgeDisplay = (TextView) findViewById(R.id.tvFilterAgeDisplay);
		tvFilterDistanceDisplay = (TextView) findViewById(R.id.tvFilterDistanceDisplay);
		seekBarAge = (RangeSeekBar<Integer>) findViewById(R.id.seekBarAge);
		seekBarDistance = (RangeSeekBar<Double>) findViewById(R.id.seekBarDistance);
		
		
		tvSelectedLocation = (TextView) findViewById(R.id.tvSelectedLocation);
		ivClearLocationFilter = findViewById(R.id.ivClearLocationFilter);
		btFilterTravelers = (Button) findViewById(R.id.btFilterTravelers);
		btFilterLocals = (Button) findViewById(R.id.btFilterLocals);
		btShowOtherCities = (Button) findViewById(R.id.btShowOtherCities);
		btShowOtherCities.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				openSelectCityScreen();
			}
		});
		
		
		// These run after every findViewById above because each of them uses the view fields.
		setUpFonts();
		setUpSeekBars();
		setUpButtons();
		
		btFilterTravelers.setOnClickListener(this);
		btFilterLocals.setOnClickListener(this);
		
		
		
		locationSuggestion = LogicUtil.getFilterCity(FilterScreen.this);
		fillOutLocationDisplay();

		// Callers can pass this extra to open city search right away, once: not again when the
		// screen is recreated.
		if(savedInstanceState == null && getIntent() != null && getIntent().getBooleanExtra(KEY_OPEN_SEARCH_CITY , false) == true)
		{
			openSelectCityScreen ();
		}
    }
	
	private void setUpFonts () {
		FontLoader.set(this, R.id.tvIWantToSee, 1);
		FontLoader.set(this, R.id.tvFilterAgeLabel, 1);
		FontLoader.set(this, R.id.tvFilterDistanceLabel, 1);
		FontLoader.set(this, tvFilterAgeDisplay, 1);
		FontLoader.set(this, tvFilterDistanceDisplay, 1);
		
		FontLoader.set(this, btFilterTravelers, 0);
		FontLoader.set(this, btFilterLocals, 0);
		FontLoader.set(this, btShowOtherCities, 2);
		
		FontLoader.set(this, tvSelectedLocation, 0);
	}
	
	private void setUpButtons () {
		// The stored choice is read back, and setButtonDisplay paints it.
		typeChoice = LogicUtil.getFilterTypeChoice(this);
		setButtonDisplay();
	}
	
	private void setButtonDisplay () {
		// With TYPE_TRAVELERS, for example, only the travelers button gets the selected background
		// and white text.
		if(typeChoice == TYPE_BOTH){
			setButtonSelected(btFilterTravelers, true, true);
			setButtonSelected(btFilterLocals, true, true);
		}
		else if(typeChoice == TYPE_TRAVELERS){
			setButtonSelected(btFilterTravelers, true, false);
			setButtonSelected(btFilterLocals, false, true);
		}
		else if(typeChoice == TYPE_LOCALS){
			setButtonSelected(btFilterTravelers, false, true);
			setButtonSelected(btFilterLocals, true, false);
		}
	}
	
	/**
	 * Only the background and text colour change; the button stays clickable, so onClick alone
	 * decides what a tap means.
	 */
	private void setButtonSelected (Button target, boolean selected, boolean isClickable) {
		target.setBackgroundResource(selected? 
				R.drawable.sign_up_button_selected : R.drawable.sign_up_button_unselected);
		
		target.setTextColor(getResources().getColor(selected? 
				R.color.white : R.color.middle_grey));
	}

	private void setUpSeekBars () {
		// Read before onAgeValues and onDistanceValues run below, because both format these
		// strings.
		ageText = getString(R.string.filter_age_text);
		distanceText = getString(R.string.filter_distance_text);
		
		seekBarAge.setRangeValues(MIN_AGE, MAX_AGE);
		// Listeners fire during dragging, so the text follows the thumbs live rather than only on
		// release.
		seekBarAge.setNotifyWhileDragging(true);
		seekBarDistance.setRangeValues(MIN_DISTANCE, MAX_DISTANCE);
		seekBarDistance.setNotifyWhileDragging(true);
		
		seekBarAge.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
					Integer minValue, Integer maxValue) {
				onAgeValues(minValue, maxValue);
			}
		});
		
		seekBarDistance.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Double>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar bar,
					Double minValue, Double maxValue) {
				onDistanceValues(minValue, maxValue);
			}
		});
		
			// Stored values go through the same handlers the listeners use, so the fields and text
			// are set before the bars are positioned from those fields.
			onAgeValues(LogicUtil.getFilterMinAge(this), LogicUtil.getFilterMaxAge(this));
			onDistanceValues(LogicUtil.getFilterMinDistance(this), LogicUtil.getFilterMaxDistance(this));
		
		seekBarAge.setSelectedMinValue(minAge);
		seekBarAge.setSelectedMaxValue(maxAge);
		seekBarDistance.setSelectedMinValue(minDistance);
		seekBarDistance.setSelectedMaxValue(maxDistance);
	}
	
	private void onAgeValues (int min, int max) {
		this.minAge = min;
		this.maxAge = max;
		
		setAgeDisplay(min, max);
	}
	
	private void onDistanceValues (double min, double max) {
		this.minDistance = min;
		this.maxDistance = max;
		
		setDistanceDisplay(min, max);
	}
	
	private void setAgeDisplay (int min, int max) {
		// ageText is a format string taking the two ints, for example min 18 and max 35.
		tvFilterAgeDisplay.setText(String.format(ageText, min, max));
	}
	
	private void setDistanceDisplay (double min, double max) {
		
		// Only the upper bound appears in the text: max 23.4 shows as "23" followed by
		// distanceText.
		double endingDistance = max;
		// Values larger than 50 are displayed as 50
		if(max > MAX_DISTANCE){
			endingDistance = MAX_DISTANCE;
		}

		String endingDistance2 = distanceDecimalFormat.format(endingDistance);
		tvFilterDistanceDisplay.setText(String.format("%s%s", 
				endingDistance2, distanceText));
		
	}
	
	private void saveAndFinish () {
		// The five filter values are persisted before the cached events are dropped below.
		LogicUtil.setFilterParams(FilterScreen.this, typeChoice, 
				minAge, maxAge, minDistance, maxDistance);
		
		// Label for the analytics event; it stays null if typeChoice matches none of the three
		// constants.
		String mxpTypeChoice = null;
		if(typeChoice == TYPE_BOTH){
			mxpTypeChoice = "Both";
		}
		else if(typeChoice == TYPE_LOCALS){
			mxpTypeChoice = "Local";
		}
		else if(typeChoice == TYPE_TRAVELERS){
			mxpTypeChoice = "Traveler";
		}

		// Do Mixpanel event too
		try {
			JSONObject props = new JSONObject();
			props.put("User type", mxpTypeChoice);
			props.put("Min age", minAge);
			props.put("Max age", maxAge);
			// Only the upper distance is reported as "Distance".
			props.put("Distance", maxDistance);

			try{
				if (null != locationSuggestion && !TextUtils.isEmpty(locationSuggestion.getName())) {
					// A name without a comma, such as "Paris", puts the city and then throws on
					// nameParts[1]; the inner catch absorbs it, so the event is still sent without
					// a country.
					String[] nameParts = locationSuggestion.getName().split(","); // {City,Country}
						props.put(CommonConstants.MXP_FILTER_CITY, nameParts[0]);
						props.put(CommonConstants.MXP_FILTER_COUNTRY, nameParts[1]);
					}
            } catch(Exception e){
            	e.printStackTrace();
            }

			
			LogicUtil.sendMixpanelEvent(FilterScreen.this, "DidApplyFilter", props);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Save if selected location as well
		saveLocationSelected(locationSuggestion.getId(), locationSuggestion.getName());
		
		// Clear cached events and update the profile
		GetEventsJob.splashResp = null;
		// Both static cached responses on GetEventsJob are nulled, then UpdateProfileJob is queued
		// for the current user; finish runs without waiting for the job.
		GetEventsJob.splashRespFeatured = null;
		MyApplicationContext con = (MyApplicationContext) getApplication();
	    UserInteraction userInteraction = con.getUserInteraction ();
	    
		MyApplicationContext.jobManager.addJobInBackground(
				new UpdateProfileJob(userInteraction.getCurUser(), false, true));
		
		finish();
	}

	@Override
	public void onClick(View target) {
		// Tapping travelers when both are on leaves locals, when travelers is the only one on
		// switches to locals, and otherwise selects both.
		if(target == btFilterTravelers){
			if(typeChoice == TYPE_BOTH){
				// Deselect travelers
				typeChoice = TYPE_LOCALS;
			}
			else if(typeChoice == TYPE_TRAVELERS){
				typeChoice = TYPE_LOCALS;
			}
			else {
				// typeChoice == LOCALs
				typeChoice = TYPE_BOTH;
			}
		}
		else if(target == btFilterLocals){
			// Mirror of the travelers branch: both becomes travelers, locals-only becomes
			// travelers, and otherwise both.
			if(typeChoice == TYPE_BOTH){
				// Deselect locals
				typeChoice = TYPE_TRAVELERS;
			}
			else if(typeChoice == TYPE_LOCALS){
				typeChoice = TYPE_TRAVELERS;
			}
			else {
				typeChoice = TYPE_BOTH;
			}
		}
		
		setButtonDisplay();
	}
	
	private void openSelectCityScreen ()
	{
		Intent i = new Intent(FilterScreen.this, SearchOtherCityActivity.class);
		// The chosen city comes back to onActivityResult under REQ_CODE_SEARCH_CITY.
		startActivityForResult(i, REQ_CODE_SEARCH_CITY);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, 
			Intent data) {
		if(requestCode == REQ_CODE_SEARCH_CITY 
				&& resultCode == RESULT_OK){
			// The "loc_id" and "loc_name" extras hold the chosen city; here it is only displayed,
			// and Save stores it later.
			String newLocationID = data.getStringExtra("loc_id");
			String newLocationName = data.getStringExtra("loc_name");
			
			locationSuggestion = new LocationSuggestion(newLocationID, newLocationName);
			fillOutLocationDisplay();
			
			// Send mixpanel event
			LogicUtil.sendMixpanelEvent(FilterScreen.this, 
					CommonConstants.MXP_DID_SEARCH_CITY);
		}
		else {
			// Results for other request codes go to the parent's handler.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected boolean needsFacebookSetUp() {
		return false;
	}
	
	/**
	 * Unlike a city picked through search, clearing is written to storage immediately.
	 */
	private void clearLocationSelected () {
		String name = null;
		String id = null;
		
		saveLocationSelected(id, name);
		
		fillOutLocationDisplay();
	}
	
	private void saveLocationSelected (String newLocationID, 
    		String newLocationName) {
		// A null name forces the id to null, so an id is never stored without a name.
		if(newLocationName == null)
			newLocationID = null;
		
		this.locationSuggestion = new LocationSuggestion(newLocationID, 
				newLocationName);
		LogicUtil.setFilterCity(FilterScreen.this, newLocationID, newLocationName);
	}
	
	private void fillOutLocationDisplay () {
		// An empty or null name hides the label and the clear icon; otherwise both are shown and
		// the icon is wired to clearLocationSelected.
		if(!TextUtils.isEmpty(locationSuggestion.getName())){
			tvSelectedLocation.setText(locationSuggestion.getName());
			tvSelectedLocation.setVisibility(View.VISIBLE);
			ivClearLocationFilter.setVisibility(View.VISIBLE);
			
			ivClearLocationFilter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					clearLocationSelected();
				}
			});
		}
		else {
			tvSelectedLocation.setVisibility(View.GONE);
			ivClearLocationFilter.setVisibility(View.GONE);
		}
	}
}
