package nl.brabetor.app.application;

import android.content.Context;

import java.util.Map;

import nl.brabetor.app.BrabetorApplication;
import nl.brabetor.app.core.data.network.BrabetorApi;
import nl.brabetor.app.helper.SharedPreferencesHelper;
import nl.brabetor.app.webservice.translationService.model.TranslationMap;
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel;
import unnamed.BaseApplication;
import unnamed.Translator;

/** The older screens' view of the running BrabetorApplication: its context, texts and backend client. */
public final class App {
    private static final App INSTANCE = new App();

    private App() {}

    public static App getInstance() {
        return INSTANCE;
    }

    public static Context getAppContext() {
        return BrabetorApplication.Companion.getInstance();
    }

    /** The texts the app has loaded, or null while it has none. */
    public TranslationResponseModel getTranslationModel() {
        Map<String, String> texts = Translator.INSTANCE.getTexts();
        if (texts.isEmpty()) return null;
        return new TranslationResponseModel(SharedPreferencesHelper.getString(getAppContext(), "hash"), new TranslationMap(texts));
    }

    public BrabetorApi getNetworkService() {
        return BaseApplication.Companion.getContainer().getApi();
    }
}
