/*
 * Fetches the FAQ content with an authenticated GET and passes it to the caller's BaseCallback,
 * parsed as ModelFaq. getInstance creates one shared object on first use. getFAQContent fills a
 * NetworkModel, starts NetworkManager with a fixed path and converts the response through a Gson
 * JSON round trip.
 */
package nl.brabetor.app.network.manager.request;

import androidx.appcompat.app.AppCompatActivity;

import nl.brabetor.app.dataModel.modelFaq.ModelFaq;
import nl.brabetor.app.network.constants.RequestNameEnum;
import nl.brabetor.app.network.listener.NetworkCallBack;
import nl.brabetor.app.network.manager.NetworkManager;
import nl.brabetor.app.network.model.NetworkModel;
import nl.brabetor.app.service.BaseCallback;

public class FAQRequestManager {
    public static FAQRequestManager instance;

    /**
     * Creates the shared object on its first call and returns that same object on every later
     * call.
     */
    public static FAQRequestManager getInstance(){
        if(instance == null){
            instance = new FAQRequestManager();
        }
        return instance;
    }

    public void getFAQContent(AppCompatActivity activityContext, BaseCallback<ModelFaq> baseCallback){
        NetworkModel networkModel = new NetworkModel();
        networkModel.setHaveParam(false);
        networkModel.setHasAuthToken(true);
        networkModel.setRequestName(RequestNameEnum.CONTENT_REQUEST_MANAGER_F_A_Q);
        networkModel.setMethodType("getNonBody");

        // The locale is fixed in the path, so the FAQ is always requested as pt_PT, whatever the
        // caller or activity.
        NetworkManager networkManager = new NetworkManager("content/faq?locale=pt_PT", false, networkModel, activityContext);
        networkManager.initService(new NetworkCallBack() {
            @Override
            public void onResponse(int responseCode, String message, Object responseObj) {
                String responseValue = NetworkManager.gson.toJson(responseObj);
                // The JSON round trip maps responseObj onto ModelFaq. Nothing catches a Gson
                // exception here, so a body that does not fit ModelFaq propagates out of
                // onResponse.
                ModelFaq response = NetworkManager.gson.fromJson(responseValue, ModelFaq.class);
                baseCallback.onSuccess(response, responseCode);
            }

            @Override
            public void onFailure(String responseValue) {

            }
        });
    }
}
