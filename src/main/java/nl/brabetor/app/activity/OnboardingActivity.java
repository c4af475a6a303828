/*
 * Runs the first-launch location step: a translated intro screen offers skip, reject or OK, and OK
 * opens a dialog that chooses between automatic detection and a manual city search. The automatic
 * path asks for location permission, has Play services check location settings (showing the system
 * dialog or the settings screen when needed), then reads the last fused location or one GPS fix,
 * reverse-geocodes it and hands the result to the presenter. The manual path searches cities over
 * the network and saves the picked city itself. Request codes route the permission, settings and
 * speech results back into the flow, and the finished flows end in goToNextActivity.
 */
package nl.brabetor.app.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bolts.Capture;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.brabetor.app.R;
import nl.brabetor.app.adapter.CityAdapter;
import nl.brabetor.app.application.App;
import nl.brabetor.app.core.presentation.MainActivity;
import nl.brabetor.app.constants.enums.OnboardingEnam;
import nl.brabetor.app.dataModel.LocationPointModel;
import nl.brabetor.app.dataModel.ModelLocationSettings;
import nl.brabetor.app.dataModel.modelCityes.Response;
import nl.brabetor.app.network.manager.Api;
import nl.brabetor.app.network.manager.request.CitiesRequestManager;
import nl.brabetor.app.presenter.LocationPresenter;
import nl.brabetor.app.settings.SettingsLocation;
import nl.brabetor.app.tabs.AppUtils;
import nl.brabetor.app.tabs.SimpleNetCallback;
import nl.brabetor.app.utils.Utility;
import nl.brabetor.app.utils.ViewUtil;
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel;
import unnamed.SelectedType;

public class OnboardingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    public final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    /**
     * The next three codes tell apart the settings screen, the Play services resolution dialog and
     * the speech recognizer when their results reach onActivityResult.
     */
    public final int LOCATION_SCREEN_CODE = 0;
    public final int AUTO_LOCATION_DIALOG_CODE = 1;
    public final int SPEACH_RECOGNIZEER_CODE = 2;
    /**
     * Platform location service, used to test whether GPS is on and to request the single-fix
     * fallback.
     */
    private LocationManager manager;
    /**
     * Gets that single GPS fix and passes it to setLocation.
     */
    private LocationListener listener;
    private FusedLocationProviderClient mFusedLocationClient;
    private static Task<LocationSettingsResponse> task;
    private Button access;
    private Button skip;
    private TextView reject;
    private TextView title;
    private TextView massage;
    private LocationPresenter presenter;
    /**
     * Taken from the presenter in initLocation and filled in by setLocation. The manual city path
     * builds its own instance and leaves this one untouched.
     */
    private ModelLocationSettings modelLocationSettings;
    /**
     * Non-null only while the manual search dialog is showing, so a speech result can find its
     * search field.
     */
    private AlertDialog m_manualCityChooserDialog;
    /**
     * While this is null, both chooser dialogs refuse to open and the OK button does nothing.
     */
    private TranslationResponseModel m_translation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        if (ViewUtil.isPortraitOnly(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Views must exist before setScreenText writes into them. initLocation creates the manager
        // and presenter that later callbacks use.
        initViews();
        initLocation();
        m_translation = App.getInstance().getTranslationModel();
        setScreenText(m_translation);
    }


    /**
     * Each label goes through getTextByKey, so a missing translation shows the raw key string
     * rather than blank text.
     */
    private void setScreenText(TranslationResponseModel translationResponseModel) {
        skip.setText(getTextByKey(OnboardingEnam.SKIP.getValue(), translationResponseModel));
        title.setText(getTextByKey(OnboardingEnam.TITLE.getValue(), translationResponseModel));
        massage.setText(getTextByKey(OnboardingEnam.ONBOARDING_MASSAGE.getValue(), translationResponseModel));
        access.setText(getTextByKey(OnboardingEnam.OK.getValue(), translationResponseModel));
        reject.setText(getTextByKey(OnboardingEnam.CANCEL.getValue(), translationResponseModel));
    }

    /**
     * All three clickable views share this activity as listener and are told apart in onClick.
     */
    private void initViews() {
        access = findViewById(R.id.okButton);
        skip = findViewById(R.id.skipButton);
        reject = findViewById(R.id.rejectTextView);
        title = findViewById(R.id.titleTextView);
        massage = findViewById(R.id.contentTextView);

        access.setOnClickListener(this);
        skip.setOnClickListener(this);
        reject.setOnClickListener(this);
    }

    private void initLocation() {
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(
                App.getAppContext());
        manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        presenter = new LocationPresenter(this);
        // Only the instance is kept here; its fields are overwritten in setLocation before the
        // presenter gets it back.
        modelLocationSettings = presenter.getLocationSettings();
        listener = new MyLocationListener();
        LocationRequest locationRequest = new LocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        LocationSettingsRequest settingsRequest = builder.build();

        SettingsClient client = LocationServices.getSettingsClient(this);
        task = client.checkLocationSettings(settingsRequest);
    }

    /**
     * Finishing removes onboarding from the back stack, so Back in MainActivity does not come back
     * here.
     */
    private void goToNextActivity() {
        startActivity(new Intent(this, MainActivity.class));

        finish();
    }

    /**
     * Checks fine location only, although checkLocationPermission requests both fine and coarse.
     */
    private boolean hasLocationPermission() {
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Returns true only when fine location is already held. Otherwise it requests fine and coarse
     * location under code 99 and returns false, and the flow goes on in onRequestPermissionsResult
     * once the user answers.
     */
    public boolean checkLocationPermission() {
        if (!hasLocationPermission()) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(OnboardingActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            } else {
                ActivityCompat.requestPermissions(OnboardingActivity.this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION);
            }
            return false;
        }
        return true;
    }

    /**
     * Reverse-geocodes with an English locale and takes the locality of the first address. It
     * returns null when there is no address, when the locality is missing or when the lookup
     * throws IOException.
     */
    public String getCityName(double lat, double lon) {
        Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
        String city = null;
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(lat, lon, 1);

            if (addresses != null && !addresses.isEmpty()) {
                city = addresses.get(0).getLocality();
            }
        } catch (IOException e) {
        }
        return city;
    }

    /**
     * Same lookup as getCityName but returns the ISO country code. setLocation calls both, so one
     * fix costs two geocoder requests, each blocking the thread that delivers the location
     * callback.
     */
    public String getCountryCode(double lat, double lon) {
        Geocoder gcd = new Geocoder(this, Locale.ENGLISH);
        String country = null;
        List<Address> addresses = null;
        try {
            addresses = gcd.getFromLocation(lat, lon, 1);

            if (addresses != null && !addresses.isEmpty()) {
                country = addresses.get(0).getCountryCode();
            }
        } catch (IOException e) {
        }
        return country;
    }

    /**
     * Only a fix inside "PT" keeps the real position, the geocoded city (which may be null) and an
     * empty slug. Any other country, including a null code from a failed lookup, is replaced by
     * the default city, slug and coordinates from Api.appProps and marked
     * SELECTED_TYPE_DEFAULT. Both paths hand the result to the presenter.
     */
    private void setLocation(Location location){
        String countryCode = getCountryCode(location.getLatitude(), location
                        .
                                getLongitude());
        String cityName = getCityName(location.getLatitude(), location.getLongitude());
        //check if portugal (countryCode = "PT")
        if (!"PT".equals(countryCode)) {
            modelLocationSettings.selectType = SelectedType
                    .SELECTED_TYPE_DEFAULT;
            modelLocationSettings.cityName = Api.appProps.getCity();
            modelLocationSettings.slug = Api.appProps.getSlug();
            modelLocationSettings.countryCode = Api.appProps.getCountryCode();
            modelLocationSettings.latLon = new LocationPointModel(
                    Api.appProps.getDefaultLatitude(),
                    Api.appProps.getDefaultLongitude());
            setChangesAndFinish();
        }
        else {
            modelLocationSettings.cityName = cityName;
            modelLocationSettings.slug = "";
            modelLocationSettings.countryCode = countryCode;
            modelLocationSettings.selectType = SelectedType.SELECTED_TYPE_AUTOMATIC;
            modelLocationSettings.latLon = new LocationPointModel(location
                    .getLatitude(), location
                    .getLongitude());
            setChangesAndFinish();
        }
    }

    /**
     * The fused provider answers from its cached last location. A non-null fix is stored through
     * setLocation. A null fix or a failure falls back to one GPS update when possible, and
     * otherwise leaves onboarding without storing anything.
     */
    private void getCurrentLocation() {
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        // Got last known location. In some rare situations this can be null.
                        if (location != null) {
                            // Logic to handle location object
                            setLocation(location);
                        } else {
                            // A null last location (like a failed lookup below) falls back to
                            // one GPS fix, delivered to MyLocationListener. This happens only when
                            // permission is held and GPS is on. Otherwise no location is stored
                            // and onboarding goes on.
                            if (hasLocationPermission() && manager.isProviderEnabled
                                    (LocationManager.GPS_PROVIDER)) {
                                manager.requestSingleUpdate
                                        (LocationManager.GPS_PROVIDER, listener, null);
                            } else {
                                goToNextActivity();
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Failure takes the same fallback as a null location on success.
                Log.d("MapDemoActivity", "Error trying to get last GPS location");
                e.printStackTrace();
                if (hasLocationPermission() && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
                } else {
                    goToNextActivity();
                }
            }
        });

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    /**
     * Hands the settings to the presenter, then leaves onboarding.
     */
    private void setChangesAndFinish() {
        presenter.setupLocationDataForFirstLaunched(modelLocationSettings);
        goToNextActivity();
    }

    @Override
    public void onClick(View view) {
        // Skip and reject leave at once with no location stored. OK starts the location choice.
        switch (view.getId()) {
            case R.id.skipButton:
            case R.id.rejectTextView: {
                goToNextActivity();
                break;
            }
            case R.id.okButton: {
                showLocationChooserStep();
                break;
            }
        }

    }

    /**
     * Maps each known onboarding key to its translated getter. The key itself is returned when the
     * model is null, the key is unknown or the translated value is null. For example, with no
     * translation model the skip button shows the string OnboardingEnam.SKIP.getValue().
     */
    private String getTextByKey(String key, TranslationResponseModel translationResponseModel) {
        String text = null;
        if (translationResponseModel != null) {
            if (OnboardingEnam.SKIP.getValue().equals(key)) {
                text = translationResponseModel.getMap().getoNBOARDINGLOCATIONSKIPBUTTON();
            } else if (OnboardingEnam.TITLE.getValue().equals(key)) {
                text = translationResponseModel.getMap().getoNBOARDINGLOCATIONTITLE();
            } else if (OnboardingEnam.ONBOARDING_MASSAGE.getValue().equals(key)) {
                text = translationResponseModel.getMap().getoNBOARDINGLOCATIONMASSAGE();
            } else if (OnboardingEnam.OK.getValue().equals(key)) {
                text = translationResponseModel.getMap().getoNBOARDINGLOCATIONOKBUTTON();
            } else if (OnboardingEnam.CANCEL.getValue().equals(key)) {
                text = translationResponseModel.getMap().getoNBOARDINGLOCATIONCANCELBUTTON();
            }
        }
        if (text != null)
            return text;
        else
            return key;
    }

    /**
     * Used only with requestSingleUpdate, so onLocationChanged runs at most once for each request.
     * The status and provider callbacks do nothing.
     */
    class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);
        }

        /**
         * Called when the provider status changes. This method is called when
         * a provider is unable to fetch a location or if the provider has recently
         * become available after a period of unavailability.
         *
         * @param provider the name of the location provider associated with this
         *                 update.
         * @param status   {@link LocationProvider#OUT_OF_SERVICE} if the
         *                 provider is out of service, and this is not expected to change in the
         *                 near future; {@link LocationProvider#TEMPORARILY_UNAVAILABLE} if
         *                 the provider is temporarily unavailable but is expected to be available
         *                 shortly; and {@link LocationProvider#AVAILABLE} if the
         *                 provider is currently available.
         * @param extras   an optional Bundle which will contain provider specific
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // grantResults[0] belongs to fine location, the first permission in the request. The
            // coarse result is not consulted.
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, make sure GPS is on before reading the location
                    if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        maybeShowAutoGPSEnableDialog();
                    } else {
                        obtainLocationAndProceed();
                    }
                } else {

                    // permission denied, let the user pick a city manually
                    showManualLocationChooser();
                }
                break;
            }
        }
    }

    /**
     * The settings screen's own result code is ignored. onActivityResult reads the GPS state
     * afresh under LOCATION_SCREEN_CODE.
     */
    private void openLocationManualEnableActivity()
    {
        Intent viewIntent = new
                Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);// Open location settings
        startActivityForResult(viewIntent, LOCATION_SCREEN_CODE);
    }

    /**
     * Asks Play services whether settings allow a high-accuracy request and handles the answer
     * asynchronously in onLocationsSettingsChecked. This is reached after a fresh permission grant
     * with GPS off, or from locationEnableFlow when permission was already held.
     */
    private void maybeShowAutoGPSEnableDialog()
    {
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);
        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build
                ());

        task.addOnCompleteListener(this::onLocationsSettingsChecked);
    }

    /**
     * Success proceeds at once. RESOLUTION_REQUIRED shows the system dialog, whose answer returns
     * under AUTO_LOCATION_DIALOG_CODE. SETTINGS_CHANGE_UNAVAILABLE opens the settings screen,
     * which returns under LOCATION_SCREEN_CODE. When Play services cannot check at all, the
     * platform's GPS state decides. A failed or swallowed resolution leaves the user here.
     */
    private void onLocationsSettingsChecked(Task<LocationSettingsResponse> task)
    {
        try {
            LocationSettingsResponse response = task.getResult(ApiException.class);
            // All location settings are satisfied. The client can initialize location
            // request here
            obtainLocationAndProceed();

        } catch (ApiException exception)
        {
            // Status codes not listed below fall through with no action, so the user stays on this
            // screen.
            switch (exception.getStatusCode()) {
                case LocationSettingsStatusCodes
                        .RESOLUTION_REQUIRED:
                    // Location settings are not satisfied. But could be fixed by showing the user
                    // a dialog
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable =
                                (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult(),
                        // and check the
                        // result in onActivityResult().
                        resolvable.startResolutionForResult(
                                OnboardingActivity.this,
                                AUTO_LOCATION_DIALOG_CODE);
                    } catch
                            (IntentSender
                                            .SendIntentException
                                    | ClassCastException e) {
                        // Ignore the error.
                    }

                    break;
                case LocationSettingsStatusCodes
                        .SETTINGS_CHANGE_UNAVAILABLE:
                    openLocationManualEnableActivity();
                    break;
                case LocationSettingsStatusCodes.API_NOT_CONNECTED:
                case LocationSettingsStatusCodes.SERVICE_VERSION_UPDATE_REQUIRED:
                case LocationSettingsStatusCodes.SERVICE_DISABLED:
                    // When Play services cannot run the check, the platform GPS flag alone decides
                    // whether to read the location or send the user to settings.
                    if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                        obtainLocationAndProceed();
                    } else {
                        openLocationManualEnableActivity();
                    }
                    break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            // The settings screen returns no answer of its own, so GPS is re-queried. Both
            // branches still try to read a location.
            case LOCATION_SCREEN_CODE:
                if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    obtainLocationAndProceed();
                }
                else {
                    onGpsCantBeEnabled();
                }
                break;
            // Result codes other than OK and CANCELED do nothing here.
            case AUTO_LOCATION_DIALOG_CODE:
                if(resultCode == Activity.RESULT_OK)
                {
                    obtainLocationAndProceed();
                }
                else if(resultCode == Activity.RESULT_CANCELED)
                {
                    onGpsCantBeEnabled();
                }
                break;
            // Speech results are used only while the manual dialog is still open. The top
            // candidate is written into the search field, and that text change fires its
            // TextWatcher and starts a city search.
            case SPEACH_RECOGNIZEER_CODE:
                if (m_manualCityChooserDialog != null && m_manualCityChooserDialog.isShowing() &&
                        resultCode == RESULT_OK && data != null) {
                    ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent
                            .EXTRA_RESULTS);
                    if (!Utility.isEmpty(results)) {
                        EditText searchInput = m_manualCityChooserDialog.findViewById
                                (R.id
                                        .loc_search);
                        searchInput.setText(results.get(0));
                    }
                }
                break;
        }
    }

    /**
     * Starts the asynchronous lookup; the lookup's callbacks leave once the location is stored,
     * or once no location can be had.
     */
    private void obtainLocationAndProceed()
    {
        getCurrentLocation();
    }

    /**
     * Still tries the fused last location, which may exist with GPS off. If none exists and GPS
     * stays off, getCurrentLocation falls through to goToNextActivity.
     */
    private void onGpsCantBeEnabled()
    {
        obtainLocationAndProceed();
    }

    /**
     * When permission is missing, nothing more happens here. The request's answer resumes the flow
     * in onRequestPermissionsResult.
     */
    private void locationEnableFlow()
    {
        if (checkLocationPermission()) {
                maybeShowAutoGPSEnableDialog();
        }
    }

    /**
     * Returns silently while translations are not loaded, so every label below can rely on
     * m_translation being set.
     */
    private void showLocationChooserStep()
    {
        if (m_translation == null) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.onboard_location_choose,
                null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .create();
        Button manualChooseButton = contentView.findViewById(R.id.loc_manual);
        Button autoChooseButton = contentView.findViewById(R.id.loc_auto);
        Button cancelButton = contentView.findViewById(R.id.action_cancel);

        ((TextView)contentView.findViewById(R.id.loc_choose_title)).setText(m_translation.getMap
                ().onBoardingLocationTitle());
        ((TextView)contentView.findViewById(R.id.loc_choose_msg)).setText(m_translation.getMap
                ().onBoardingLocationMsg());

        manualChooseButton.setText(m_translation.getMap().onBoardingManualButton());
        autoChooseButton.setText(m_translation.getMap().onBoardingAutoButton());

        // One listener serves all three buttons and tells them apart by identity. The dialog is
        // dismissed first, so the next step always opens over the plain screen. Any view other
        // than the manual and auto buttons (that is, cancel) leaves onboarding.
        View.OnClickListener onClickListener = view ->  {
            alertDialog.dismiss();
            if (view == manualChooseButton) {
                showManualLocationChooser();
            }
            else if (view == autoChooseButton) {
                locationEnableFlow();
            }
            else {
                goToNextActivity();
            }

        };

        manualChooseButton.setOnClickListener(onClickListener);
        autoChooseButton.setOnClickListener(onClickListener);
        cancelButton.setOnClickListener(onClickListener);

        // Cancel is visible only when the translation map asks for it. When hidden it cannot be
        // tapped even though its listener is set.
        if (m_translation.getMap().shouldShowCancelInOnBoarding()) {
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setText(m_translation.getMap().onBoardingCancelButton());
            cancelButton.setOnClickListener(onClickListener);
        }
        else {
            cancelButton.setVisibility(View.GONE);
        }
        alertDialog.show();
    }

    /**
     * Opens a search dialog that first lists popular cities and switches to search results while
     * the user types. Picking a city saves it and leaves, and back returns to the chooser step.
     */
    private void showManualLocationChooser()
    {
        if (m_translation == null) {
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.onboard_manual_search,
                null);
        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .create();
        EditText cityInput = contentView.findViewById(R.id.loc_search);
        RecyclerView cityList = contentView.findViewById(R.id.locations_list);
        Button backButton = contentView.findViewById(R.id.action_cancel);
        TextView popularTitleLabel = contentView.findViewById(R.id
                .onboard_popular_title);

        cityInput.setHint(m_translation.getMap().onBoardingSearchHint());
        popularTitleLabel.setText(m_translation.getMap().onBoardingPopularLocations());

        cityList.setLayoutManager(new LinearLayoutManager(this));

        // Initialize city list UI
        final CityAdapter cityAdapter = new CityAdapter(this, cityItem -> {
            // A picked city gets a fresh settings model marked SELECTED_TYPE_FROM_LIST. A city
            // without GPS data gets the default coordinates from Api.appProps. It is saved
            // straight through SettingsLocation rather than the presenter.
            ModelLocationSettings modelLocationSettings = new ModelLocationSettings();
            modelLocationSettings.cityName = cityItem.getName();
            modelLocationSettings.slug = cityItem.getSlug();
            modelLocationSettings.countryCode = cityItem.getCountryCode();
            modelLocationSettings.selectType = SelectedType.SELECTED_TYPE_FROM_LIST;
            if (cityItem.getGps() != null) {
                modelLocationSettings.latLon = new LocationPointModel(cityItem.getGps().getLat(),
                        cityItem.getGps().getLon());
            }
            else {
                modelLocationSettings.latLon = new LocationPointModel(Api.appProps
                        .getDefaultLatitude(), Api.appProps.getDefaultLongitude());
            }

            SettingsLocation.getInstance(App.getAppContext()).saveLocationSettings
                    (modelLocationSettings);
            alertDialog.dismiss();
            goToNextActivity();
        });
        cityList.setAdapter(cityAdapter);

        // popular cities are cached after the first successful request
        final Capture<Response> cityData = new Capture<>();
        // A cached response is reused without a request. Only a non-null successful response fills
        // the cache, so until then every empty query sends the request again.
        final Runnable fetchPopularCities = () -> {
            if (cityData.get() != null) {
                popularTitleLabel.setVisibility(View.VISIBLE);
                cityAdapter.update(cityData.get(), null);
            }
            else {
                CitiesRequestManager.getInstance().getPopularLocations(this, new SimpleNetCallback<Response>() {
                    @Override
                    public void onSuccess(Response response, int i) {
                        if (response != null) {
                            cityData.set(response);
                            popularTitleLabel.setVisibility(View.VISIBLE);
                            cityAdapter.update(cityData.get(), null);
                        }
                    }
                });
            }
        };
        fetchPopularCities.run();

        cityInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String query = s.toString();
                // Input made only of whitespace counts as empty and brings back the popular list.
                if (query.trim().length() == 0) {
                    fetchPopularCities.run();
                }
                else {
                    CitiesRequestManager.getInstance().getCitySearchResults(OnboardingActivity
                            .this, query, 0, new SimpleNetCallback<Response>() {
                        @Override
                        public void onSuccess(Response response, int i) {
                            // Responses for text the user has since changed are dropped. For
                            // example, if the reply for "Li" arrives after the input reads "Lis",
                            // or after it was cleared, the list is not replaced.
                            if (query.equals(cityInput.getText().toString())) {
                                popularTitleLabel.setVisibility(View.GONE);
                                cityAdapter.update(response, null);
                            }
                        }
                    });
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backButton.setText(m_translation.getMap().onBoardingCancelButton());
        // Going back reopens the chooser step, which builds a new dialog.
        backButton.setOnClickListener(v ->  {
            alertDialog.dismiss();
            showLocationChooserStep();

        });

        View speechButton = contentView.findViewById(R.id.action_mic);
        // The recognizer's answer comes back under SPEACH_RECOGNIZEER_CODE in onActivityResult.
        speechButton.setOnClickListener((view -> AppUtils.displaySpeechRecognizer(this,
                SPEACH_RECOGNIZEER_CODE)));
        // Cleared again on dismiss, so a speech result that arrives after the dialog closes is
        // ignored.
        m_manualCityChooserDialog = alertDialog;
        alertDialog.setOnDismissListener(dialogInterface -> {
            m_manualCityChooserDialog = null;
        });
        alertDialog.show();
    }
}
