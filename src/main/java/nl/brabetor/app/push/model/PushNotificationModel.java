package nl.brabetor.app.push.model;

/** A push registration: platform, token, push provider and the device's own id. */
public class PushNotificationModel {
    public final String platform;
    public final String token;
    public final String provider;
    public final String deviceId;

    public PushNotificationModel(String platform, String token, String provider, String deviceId) {
        this.platform = platform;
        this.token = token;
        this.provider = provider;
        this.deviceId = deviceId;
    }
}
