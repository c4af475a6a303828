package nl.brabetor.app.constants.enums;

/** Texts of the onboarding location screen; each value is its translation key. */
public enum OnboardingEnam {
    SKIP("ONBOARDING_LOCATION_SKIP_BUTTON"),
    TITLE("ONBOARDING_LOCATION_TITLE"),
    ONBOARDING_MASSAGE("ONBOARDING_LOCATION_MASSAGE"),
    OK("ONBOARDING_LOCATION_OK_BUTTON"),
    CANCEL("ONBOARDING_LOCATION_CANCEL_BUTTON");

    private final String value;

    OnboardingEnam(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
