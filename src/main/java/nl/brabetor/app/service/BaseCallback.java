/*
 * Reports a network result: the body with its HTTP code, or an invalid response.
 */
package nl.brabetor.app.service;

public interface BaseCallback<T> {
    void onSuccess(T response, int responseCode);

    void onInvalidResponse();
}
