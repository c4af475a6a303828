package nl.brabetor.app.tabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.util.Log;

import nl.brabetor.app.application.App;

public final class AppUtils {
    private AppUtils() {}

    /** Opens the URL in the device's browser; nothing happens when no app can show it. */
    public static void openWebPage(String url) {
        try {
            App.getAppContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Log.w("AppUtils", "No app opens " + url);
        }
    }

    /** Starts the speech recognizer; the spoken texts come back in EXTRA_RESULTS under requestCode. */
    public static void displaySpeechRecognizer(Activity activity, int requestCode) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.w("AppUtils", "No speech recognizer");
        }
    }
}
