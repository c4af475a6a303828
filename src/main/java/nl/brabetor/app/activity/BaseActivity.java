/*
 * Base for activities that follow network connectivity. On creation it takes the shared
 * ConnectionManager from the application container and writes "no_network" under "network_state"
 * right away if there is no connection. It then collects connection changes, writing the same
 * value on each loss and calling connectedToNetwork on each return.
 */
package nl.brabetor.app.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.LifecycleOwnerKt;

import kotlin.Unit;
import kotlinx.coroutines.flow.FlowKt;
import nl.brabetor.app.core.network.ConnectionManager;
import nl.brabetor.app.helper.SharedPreferencesHelper;
import unnamed.BaseApplication;

/**
 * The older screens' base: follows the app's ConnectionManager, notes a lost connection in
 * "network_state" and calls connectedToNetwork when it comes back.
 */
public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectionManager connection = BaseApplication.Companion.getContainer().getConnectionManager();
        if (!connection.isConnected()) markOffline();
        // The collection runs in the activity's lifecycle scope, so it stops when the activity is
        // destroyed and needs no separate unregister.
        FlowKt.launchIn(FlowKt.onEach(connection.connectionChanges(), (online, continuation) -> {
            if (online) connectedToNetwork();
            else markOffline();
            return Unit.INSTANCE;
        }), LifecycleOwnerKt.getLifecycleScope(this));
    }

    private void markOffline() {
        SharedPreferencesHelper.putString(this, "network_state", "no_network");
    }

    protected void connectedToNetwork() {
    }
}
