package nl.brabetor.app.webservice.translationService.model;

/** The app texts from the server: their version hash and the texts by key. */
public class TranslationResponseModel {
    private String hash = "";
    private TranslationMap map = new TranslationMap();

    public TranslationResponseModel() {}

    public TranslationResponseModel(String hash, TranslationMap map) {
        this.hash = hash;
        this.map = map;
    }

    public String getHash() {
        return hash == null ? "" : hash;
    }

    public TranslationMap getMap() {
        return map;
    }
}
