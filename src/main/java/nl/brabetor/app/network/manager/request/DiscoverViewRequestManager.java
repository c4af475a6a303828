/*
 * Builds authenticated GET requests for the discover screen, its feeds and its expanded
 * categories, and hands each one to NetworkManager through a NetworkModel. Each method builds a
 * relative URL with Config.DISCOVER_LIMIT and marks the request as carrying an auth token and no
 * params. It then registers a NetworkCallBack that turns the response object back into JSON with
 * the shared NetworkManager.gson. That JSON is parsed into the target model before
 * baseCallback.onSuccess is called with the response code. Callers reach the one shared object
 * through getInstance.
 */
package nl.brabetor.app.network.manager.request;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonSyntaxException;

import nl.brabetor.app.application.App;
import nl.brabetor.app.config.Config;
import nl.brabetor.app.core.data.network.model.response.FeedDto;
import nl.brabetor.app.dataModel.ModelDiscoverView;
import nl.brabetor.app.network.constants.RequestNameEnum;
import nl.brabetor.app.network.listener.NetworkCallBack;
import nl.brabetor.app.network.manager.NetworkManager;
import nl.brabetor.app.network.model.NetworkModel;
import nl.brabetor.app.service.BaseCallback;
import nl.brabetor.app.settings.SettingsLocation;

public class DiscoverViewRequestManager {
    /**
     * Created by getInstance on its first call and reused afterwards, so every caller shares one
     * object; the class keeps no other state.
     */
    public static DiscoverViewRequestManager instance;

    /**
     * Private so that getInstance is the only way to obtain an instance.
     */
    private DiscoverViewRequestManager(){}

    public static DiscoverViewRequestManager getInstance(){
        if(instance == null){
            instance = new DiscoverViewRequestManager();
        }
        return instance;
    }

    public void getViewData(AppCompatActivity activityContext, String otherCategories, BaseCallback<ModelDiscoverView> baseCallback){
        // otherCategories is appended as is, so it must be empty or start with "&" to form its own
        // parameters. For example, "&category=5" gives "views/discover?limit=" + DISCOVER_LIMIT +
        // "&category=5", and an empty string leaves only the limit.
        String url = "views/discover?" + "limit=" + Config.DISCOVER_LIMIT + otherCategories;
        NetworkModel networkModel = new NetworkModel();
        networkModel.setHaveParam(false);
        networkModel.setHasAuthToken(true);
        networkModel.setRequestName(RequestNameEnum.DISCOVER_VIEW_REQUEST_MANAGER__GET_VIEW_DATA);
        networkModel.setMethodType("getNonBody");

        NetworkManager networkManager = new NetworkManager(url, false, networkModel, activityContext);
        networkManager.initService(new NetworkCallBack() {
            @Override
            public void onResponse(int responseCode, String message, Object responseObj) {
                // Serializing responseObj to JSON and parsing it again maps the object, whatever
                // its runtime type, onto ModelDiscoverView.
                String responseValue = NetworkManager.gson.toJson(responseObj);
                // A body whose shape Gson cannot map onto ModelDiscoverView throws here, and the
                // caller then gets onInvalidResponse instead of onSuccess.
                try{
                    ModelDiscoverView response = NetworkManager.gson.fromJson(responseValue, ModelDiscoverView.class);
                    baseCallback.onSuccess(response, responseCode);
                }catch (IllegalStateException | JsonSyntaxException exception) {
                    baseCallback.onInvalidResponse();
                }
            }
            @Override
            public void onFailure(String responseValue) {
                // Transport failures reach the caller the same way as unparsable bodies, so
                // baseCallback needs only one error path.
                baseCallback.onInvalidResponse();
            }
        });
    }

    public void getFeedData(AppCompatActivity activityContext, String feedId, int offset, String sortStrategy, BaseCallback<FeedDto> baseCallback){
        // The location filter is read from settings on each call and appended right after the
        // limit, so it must be empty or start with "&".
        String locationFilter = SettingsLocation.getInstance(App.getAppContext()).getLocationFilter();
        String url;
        // An empty sortStrategy leaves out sort_strategy, and a null one throws
        // NullPointerException here. For example, feedId "12", offset 20 and sort "new" give
        // "views/discover/feeds/12?offset=20&limit=" + DISCOVER_LIMIT + locationFilter +
        // "&sort_strategy=new".
        if(sortStrategy.length() > 0){
            url = "views/discover/feeds/" + feedId + "?offset=" + offset + "&limit=" + Config.DISCOVER_LIMIT + locationFilter +
                    "&sort_strategy=" + sortStrategy;
        }else{
            url = "views/discover/feeds/" + feedId + "?offset=" + offset + "&limit=" + Config.DISCOVER_LIMIT + locationFilter ;
        }
        NetworkModel networkModel = new NetworkModel();
        networkModel.setHaveParam(false);
        networkModel.setHasAuthToken(true);
        networkModel.setRequestName(RequestNameEnum.DISCOVER_VIEW_REQUEST_MANAGER__GET_FEED_DATA);
        networkModel.setMethodType("getNonBody");

        NetworkManager networkManager = new NetworkManager(url, false, networkModel, activityContext);
        networkManager.initService(new NetworkCallBack() {
            @Override
            public void onResponse(int responseCode, String message, Object responseObj) {
                String responseValue = NetworkManager.gson.toJson(responseObj);
                // Unlike getViewData, nothing catches a Gson exception here, so a body that does
                // not fit FeedDto makes it propagate out of onResponse.
                FeedDto response = NetworkManager.gson.fromJson(responseValue, FeedDto.class);
                baseCallback.onSuccess(response, responseCode);
            }
            @Override
            public void onFailure(String responseValue) {
            }
        });
    }

    public void getExpandedCategories(AppCompatActivity activityContext, BaseCallback<ModelDiscoverView> baseCallback){
        String locationFilter = SettingsLocation.getInstance(App.getAppContext()).getLocationFilter();
        // Same query shape as getViewData, but with the location filter in place of
        // caller-supplied categories; the result parses into the same ModelDiscoverView.
        String url = "views/discover/categories?" + "limit=" + Config.DISCOVER_LIMIT + locationFilter;
        NetworkModel networkModel = new NetworkModel();
        networkModel.setHaveParam(false);
        networkModel.setHasAuthToken(true);
        networkModel.setRequestName(RequestNameEnum.DISCOVER_VIEW_REQUEST_MANAGER__GET_EXPANDED_CATEGORIES);
        networkModel.setMethodType("getNonBody");

        NetworkManager networkManager = new NetworkManager(url, false, networkModel, activityContext);
        networkManager.initService(new NetworkCallBack() {
            @Override
            public void onResponse(int responseCode, String message, Object responseObj) {
                String responseValue = NetworkManager.gson.toJson(responseObj);
                ModelDiscoverView response = NetworkManager.gson.fromJson(responseValue, ModelDiscoverView.class);
                baseCallback.onSuccess(response, responseCode);
            }
            @Override
            public void onFailure(String responseValue) {
            }
        });
    }
}
