package nl.brabetor.app.tabs;

import nl.brabetor.app.service.BaseCallback;

/** A callback that only cares about success; an invalid response is ignored. */
public abstract class SimpleNetCallback<T> implements BaseCallback<T> {
    @Override
    public void onInvalidResponse() {
    }
}
