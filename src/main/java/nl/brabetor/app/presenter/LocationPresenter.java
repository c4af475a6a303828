package nl.brabetor.app.presenter;

import android.content.Context;

import nl.brabetor.app.dataModel.ModelLocationSettings;
import nl.brabetor.app.settings.SettingsLocation;

public class LocationPresenter {
    private final SettingsLocation settingsLocation;

    public LocationPresenter(Context context) {
        settingsLocation = SettingsLocation.getInstance(context);
    }

    /** A copy of the stored location, for the caller to change and hand back. */
    public ModelLocationSettings getLocationSettings() {
        return settingsLocation.getLocationSettings();
    }

    /** Stores the location found on the first launch. */
    public void setupLocationDataForFirstLaunched(ModelLocationSettings model) {
        settingsLocation.saveLocationSettings(model);
    }
}
