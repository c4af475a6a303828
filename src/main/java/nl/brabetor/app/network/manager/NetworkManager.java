package nl.brabetor.app.network.manager;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import java.io.IOException;

import nl.brabetor.app.core.di.AppContainer;
import nl.brabetor.app.network.listener.NetworkCallBack;
import nl.brabetor.app.network.model.NetworkModel;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import unnamed.BaseApplication;

/**
 * The older network layer: a GET of a path under the backend's base URL through the app's HTTP
 * client (which sends the session token while a user is signed in). Answers arrive on the main
 * thread while the activity lives.
 */
public class NetworkManager {
    public static Gson gson = BaseApplication.Companion.getContainer().getGson();

    private final String url;
    private final NetworkModel networkModel;
    private final AppCompatActivity activity;

    /** absoluteUrl: url is a whole address rather than a path under the base URL. */
    public NetworkManager(String url, boolean absoluteUrl, NetworkModel networkModel, AppCompatActivity activity) {
        AppContainer container = BaseApplication.Companion.getContainer();
        this.url = absoluteUrl ? url : container.getBaseUrl() + url;
        this.networkModel = networkModel;
        this.activity = activity;
    }

    public void initService(NetworkCallBack callBack) {
        Request request = new Request.Builder().url(url).get().build();
        BaseApplication.Companion.getContainer().getHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                Log.w("NetworkManager", networkModel.getRequestName() + " failed", e);
                deliver(() -> callBack.onFailure(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                if (!response.isSuccessful()) {
                    deliver(() -> callBack.onFailure(body));
                    return;
                }
                Object value = gson.fromJson(body, Object.class);
                deliver(() -> callBack.onResponse(response.code(), response.message(), value));
            }
        });
    }

    private void deliver(Runnable answer) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) answer.run();
        });
    }
}
