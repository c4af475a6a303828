package nl.brabetor.app.network.listener;

public interface NetworkCallBack {
    /** responseObj is the JSON answer as plain maps and lists. */
    void onResponse(int responseCode, String message, Object responseObj);

    void onFailure(String responseValue);
}
