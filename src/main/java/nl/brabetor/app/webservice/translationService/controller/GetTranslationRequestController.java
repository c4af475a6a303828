/*
 * Requests translations for the "mobile-app" client in the pt_PT locale, sending the last saved
 * hash. Any non-empty hash in the response body is saved for the next call. The outcome goes to
 * the callback as an error flag plus a body.
 */
package nl.brabetor.app.webservice.translationService.controller;

import android.content.Context;

import nl.brabetor.app.application.App;
import nl.brabetor.app.helper.SharedPreferencesHelper;
import nl.brabetor.app.webservice.translationService.listener.GetTranslationCallback;
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GetTranslationRequestController {

    private Context context;

    public GetTranslationRequestController(Context context) {
        this.context = context;
    }

    public void initRequest(final GetTranslationCallback callback) {

        String hash = SharedPreferencesHelper.getString(context, "hash");

        // A missing hash is sent as an empty string, as on a first run or after prepareForUpdate
        // removes it.
        final Call<TranslationResponseModel> call = App.getInstance().getNetworkService().translation("mobile-app", "pt_PT", hash == null ? "" : hash);

        call.enqueue(new Callback<TranslationResponseModel>() {
            @Override
            public void onResponse(Call<TranslationResponseModel> call, Response<TranslationResponseModel> response) {
                // The hash is saved before the callback runs, for any response that has a body.
                if (response.body() != null && !response.body().getHash().isEmpty()) {
                    SharedPreferencesHelper.putString(context, "hash", response.body().getHash());
                }
                // Any non-304 response with a body counts as success (flag false). Retrofit leaves
                // body null for non-2xx codes, so those report true with null.
                if (response.code() != 304) {
                    if (response.body() != null) {
                        callback.onResult(false, response.body());
                    } else {
                        callback.onResult(true, null);
                    }
                } else {
                    // A 304 passes the flag true, the same as a failure, along with whatever body
                    // there is.
                    callback.onResult(true, response.body());
                }
            }

            @Override
            public void onFailure(Call<TranslationResponseModel> call, Throwable t) {
                // Network or conversion failures report an error with no body.
                callback.onResult(true, null);
            }
        });

    }

}
