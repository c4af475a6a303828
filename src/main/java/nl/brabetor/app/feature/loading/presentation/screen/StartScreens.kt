package nl.brabetor.app.feature.loading.presentation.screen

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import nl.brabetor.app.R
import nl.brabetor.app.feature.loading.presentation.viewmodel.LoadingScreenViewModel
import unnamed.DialogState
import unnamed.LoadingScreenEvent
import unnamed.LoadingScreenNavigation
import unnamed.LoadingStage
import unnamed.Promotion
import unnamed.PromotionWebContent

fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/** A plain scrolling column for the screens of this area. */
@Composable
fun PlainColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

@Composable
fun PlainDialog(dialog: DialogState?) {
    dialog ?: return
    AlertDialog(
        onDismissRequest = dialog.onDismiss,
        title = dialog.title?.let { { Text(it.asString()) } },
        text = dialog.message?.let { { Text(it.asString()) } },
        confirmButton = {
            TextButton(onClick = { dialog.onPositive(); dialog.onConfirm() }) {
                Text((dialog.positiveButton ?: dialog.confirmText)?.asString() ?: "OK")
            }
        },
        dismissButton = (dialog.negativeButton ?: dialog.dismissText)?.let { label ->
            { TextButton(onClick = dialog.onNegative) { Text(label.asString()) } }
        },
    )
}

@Composable
fun LoadingScreen(viewModel: LoadingScreenViewModel, onNavigate: (LoadingScreenNavigation) -> Unit, onPromotionClicked: (Promotion) -> Unit) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { viewModel.handleEvent(LoadingScreenEvent.ScreenShown) }
    LaunchedEffect(Unit) { viewModel.events.collect(onNavigate) }
    LaunchedEffect(state.stage) { if (state.stage == LoadingStage.FINISH) viewModel.handleEvent(LoadingScreenEvent.Continue) }
    PlainColumn(Modifier.onSizeChanged { viewModel.handleEvent(LoadingScreenEvent.AdContainerMeasured(it.width, it.height)) }) {
        Text(stringResource(R.string.app_name))
        if (state.lastUpdatedText.isNotBlank()) Text(state.lastUpdatedText)
        if (state.stage == LoadingStage.STOP || state.forceLoading) {
            Text("The app could not be loaded. Check your connection.")
            Button(onClick = { viewModel.handleEvent(LoadingScreenEvent.Retry) }) { Text("Retry") }
        } else if (state.stage == LoadingStage.START) {
            Text("Loading…")
        }
        state.promotion?.let { promotion ->
            Button(onClick = {
                viewModel.handleEvent(LoadingScreenEvent.PromotionClicked(promotion))
                onPromotionClicked(promotion)
            }) { Text(promotion.title) }
            PromotionPage(promotion.url) { viewModel.handleEvent(LoadingScreenEvent.PromotionLoadStateChanged(it)) }
        }
        state.adView?.let { Text("Advertisement") }
    }
}

@Composable
private fun PromotionPage(url: String, onState: (PromotionWebContent.LoadState) -> Unit) {
    if (url.isBlank()) return
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) = onState(PromotionWebContent.LoadState.Loaded)
                    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                        if (request.isForMainFrame) onState(PromotionWebContent.LoadState.Error(error.description?.toString()))
                    }
                }
                onState(PromotionWebContent.LoadState.Loading)
                loadUrl(url)
            }
        },
        modifier = Modifier.fillMaxWidth().height(240.dp),
    )
}
