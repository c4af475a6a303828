/*
 * A HashMap of app texts by translation key, with one getter for each text that the onboarding
 * location screens and the store page read. Each getter looks up a fixed key, so a text the server
 * did not send comes back as null.
 */
package nl.brabetor.app.webservice.translationService.model;

import java.util.HashMap;
import java.util.Map;

/** App texts by translation key; a missing key gives null. */
public class TranslationMap extends HashMap<String, String> {
    public TranslationMap() {}

    /**
     * Copies the given entries through HashMap's copy constructor; a null map throws
     * NullPointerException.
     */
    public TranslationMap(Map<String, String> texts) {
        super(texts);
    }

    public String getSTOREPAGEWEBSITEOPENINBROWSER() { return get("STORE_PAGE_WEBSITE_OPEN_IN_BROWSER"); }
    public String getoNBOARDINGLOCATIONSKIPBUTTON() { return get("ONBOARDING_LOCATION_SKIP_BUTTON"); }
    public String getoNBOARDINGLOCATIONTITLE() { return get("ONBOARDING_LOCATION_TITLE"); }
    public String getoNBOARDINGLOCATIONMASSAGE() { return get("ONBOARDING_LOCATION_MASSAGE"); }
    public String getoNBOARDINGLOCATIONOKBUTTON() { return get("ONBOARDING_LOCATION_OK_BUTTON"); }
    public String getoNBOARDINGLOCATIONCANCELBUTTON() { return get("ONBOARDING_LOCATION_CANCEL_BUTTON"); }
    public String onBoardingLocationTitle() { return get("ONBOARDING_LOCATION_CHOOSE_TITLE"); }
    public String onBoardingLocationMsg() { return get("ONBOARDING_LOCATION_CHOOSE_MESSAGE"); }
    public String onBoardingManualButton() { return get("ONBOARDING_LOCATION_MANUAL_BUTTON"); }
    public String onBoardingAutoButton() { return get("ONBOARDING_LOCATION_AUTO_BUTTON"); }
    public String onBoardingCancelButton() { return get("ONBOARDING_LOCATION_BACK_BUTTON"); }
    public String onBoardingSearchHint() { return get("ONBOARDING_LOCATION_SEARCH_HINT"); }
    public String onBoardingPopularLocations() { return get("ONBOARDING_LOCATION_POPULAR"); }
    /**
     * Only the exact text "true" enables it; "TRUE", any other value or a missing key gives false.
     */
    public boolean shouldShowCancelInOnBoarding() { return "true".equals(get("ONBOARDING_LOCATION_SHOW_CANCEL")); }
}
