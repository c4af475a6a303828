package nl.brabetor.app.dataModel;

import unnamed.SelectedType;

/** The user's place as the older screens edit it. */
public class ModelLocationSettings {
    public SelectedType selectType = SelectedType.SELECTED_TYPE_DEFAULT;
    public String cityName;
    public String slug;
    /** The place's country; the app's region follows it. */
    public String countryCode;
    public LocationPointModel latLon;
}
