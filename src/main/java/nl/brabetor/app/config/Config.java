package nl.brabetor.app.config;

public final class Config {
    /** Items per discover feed page. */
    public static final int DISCOVER_LIMIT = 20;

    private Config() {}
}
