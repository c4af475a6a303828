package nl.brabetor.app.push.model;

/** A push registration: platform, token, push provider and the provider's registration id. */
public class PushNotificationModel {
    public final String platform;
    public final String token;
    public final String provider;
    public final String registrationId;

    public PushNotificationModel(String platform, String token, String provider, String registrationId) {
        this.platform = platform;
        this.token = token;
        this.provider = provider;
        this.registrationId = registrationId;
    }
}
