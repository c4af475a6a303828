/*
 * Shows the page named by the "url" extra in a WebView that keeps every link inside itself. Back
 * walks the page history, and an optional translated button opens the current URL in a browser. A
 * new intent swaps in a new URL, and a reconnect after a recorded offline state rebuilds the
 * screen. Finishing as the task's root activity starts MainActivity in a new task.
 */
package nl.brabetor.app.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import nl.brabetor.app.R;
import nl.brabetor.app.core.presentation.MainActivity;
import nl.brabetor.app.application.App;
import nl.brabetor.app.helper.SharedPreferencesHelper;
import nl.brabetor.app.tabs.AppUtils;
import nl.brabetor.app.webservice.translationService.model.TranslationResponseModel;

public class WebActivity extends BaseActivity {
    @Override
    public AssetManager getAssets() {
        // On API level 22 only, assets come from the Resources object instead of the base
        // implementation.
        if (Build.VERSION.SDK_INT == 22) {
            return getResources().getAssets();
        }
        return super.getAssets();
    }

    private WebView webView;

    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_web);
        super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // A missing or empty URL closes the screen at once. The finish override may still start
        // MainActivity.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        TranslationResponseModel translationModel = App.getInstance().getTranslationModel();
        findViewById(R.id.back).setOnClickListener(v -> finish());
        TextView openInBrowser = findViewById(R.id.openInBrowser);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this WebView, and returning true keeps the default
                // handler from taking it.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);

        if (translationModel != null) {
            openInBrowser.setText(translationModel.getMap().getSTOREPAGEWEBSITEOPENINBROWSER());
            // The lambda reads the field, so after onNewIntent it opens the newest URL.
            openInBrowser.setOnClickListener(v -> {
                AppUtils.openWebPage(url);
            });
        }
        else {
            openInBrowser.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String url = intent.getStringExtra("url");
        if (!TextUtils.isEmpty(url)) {
            this.url = url;
            webView.loadUrl(url);
        }
    }

    @Override
    protected void connectedToNetwork() {
        // The flag is removed before recreate, so one recorded offline state leads to only one
        // rebuild.
        String status = SharedPreferencesHelper.getString(this, "network_state");
        if (status != null && status.equals("no_network")) {
            SharedPreferencesHelper.removeData(this, "network_state");
            recreate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
                finish();
            }
            return true;
        }
        else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Starting MainActivity here keeps the user from landing outside the app when this page
        // was the task's only activity.
        if (isTaskRoot()) {
            startActivity(new Intent(App.getAppContext(), MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
