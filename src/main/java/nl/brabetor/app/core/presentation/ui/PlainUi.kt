/*
 * Provides small Compose building blocks for plain screens: a titled scrolling column, a button, a
 * text field and a two-button dialog. It also has a notice line bound to the shared Messages, a
 * collector for one-off ViewModel events, and a lookup that walks a Context to its Activity.
 */
package nl.brabetor.app.core.presentation.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.Flow
import unnamed.Messages
import unnamed.UiText

/** A plain screen: a scrolling column with a title. */
@Composable
fun PlainColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Scrolling comes before padding, so the padding lies inside the scrolled area and scrolls
    // with the content.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Text(title)
        content()
    }
}

@Composable
fun PlainButton(text: String, enabled: Boolean = true, onClick: () -> Unit) = Button(onClick, enabled = enabled) { Text(text) }

/**
 * The field is single line. A password field masks what is typed, while onChange still receives
 * the plain text.
 */
@Composable
fun PlainField(label: String, value: String, password: Boolean = false, onChange: (String) -> Unit) = OutlinedTextField(
    value, onChange, label = { Text(label) }, singleLine = true,
    visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
)

/** A dialog with a confirm and an optional dismiss button. */
@Composable
fun PlainDialog(title: UiText?, message: UiText?, confirm: Pair<String, () -> Unit>, dismiss: Pair<String, () -> Unit>?, onDismiss: () -> Unit) =
    AlertDialog(
        onDismissRequest = onDismiss,
        title = title?.let { { Text(it.asString()) } },
        text = message?.let { { Text(it.asString()) } },
        confirmButton = { TextButton(confirm.second) { Text(confirm.first) } },
        dismissButton = dismiss?.let { { TextButton(it.second) { Text(it.first) } } },
    )

/** The current notice of [Messages], if any; it goes when the screen showing it is left. */
@Composable
fun MessageLine() {
    // Messages is shared across screens, so any screen that shows this line sees the latest
    // notice.
    val message by Messages.current.collectAsState()
    // The notice is cleared when this line leaves composition, so it does not reappear on the next
    // screen.
    DisposableEffect(Unit) { onDispose { Messages.clear() } }
    message?.let { Text((if (it.isError) "Error: " else "") + it.text.asString()) }
}

/** Runs [handle] for each one-off event of a ViewModel while the screen is shown. */
@Composable
fun <T> Events(flow: Flow<T>, handle: suspend (T) -> Unit) = LaunchedEffect(flow) { flow.collect { handle(it) } }

/**
 * This unwraps ContextWrapper layers recursively until it reaches an Activity. It returns null
 * when the chain ends at a context that is neither, such as an application context.
 */
fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()
