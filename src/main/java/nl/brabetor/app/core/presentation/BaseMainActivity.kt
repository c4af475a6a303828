package nl.brabetor.app.core.presentation

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.CreationExtras
import unnamed.BaseApplication

/** The part of Hilt's generated activity base: every ViewModel comes from the app container. */
open class BaseMainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        BaseApplication.container.inject(this)
        super.onCreate(savedInstanceState)
    }

    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = containerViewModelFactory
}

/** Builds any ViewModel through the app container, with its SavedStateHandle. */
val containerViewModelFactory: ViewModelProvider.Factory = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
        BaseApplication.container.createViewModel(modelClass, extras.createSavedStateHandle()) as T
}
