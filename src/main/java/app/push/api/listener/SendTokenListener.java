/*
 * Reports the request's result: onSuccess, or onError with text.
 */
package app.push.api.listener;

/**
 * Outcome of the request: success, or the error text.
 */
public interface SendTokenListener {

    void onSuccess();

    void onError(String error);
}
