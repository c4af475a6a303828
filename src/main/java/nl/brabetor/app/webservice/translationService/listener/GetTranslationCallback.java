package nl.brabetor.app.webservice.translationService.listener;

import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel;

public interface GetTranslationCallback {
    /** keepCurrent: no new texts came (not modified, empty answer or failure); model may be null. */
    void onResult(boolean keepCurrent, TranslationResponseModel model);
}
