package nl.brabetor.app.config;

public final class Tag {
    public static final String FLYER_ID = "flyer_id";
    public static final String FLYER_PAGE_ID = "flyer_page_id";

    private Tag() {}
}
