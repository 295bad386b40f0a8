/*
 * Asks the server to drop every topic registration for one device, running the request on a
 * background thread. postUnregisterAll stores the response, doInBackground turns it into
 * resultCode and error, and onPostExecute reports them. No constructor sets the listener, so the
 * outcome goes out as a local broadcast with result and error extras; error is null on success.
 */
package app.push.api.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.push.api.listener.UnregisterAllListener;
import app.push.errors.ErrorMessages;
import app.push.broadcast.ApiClient;
import app.push.broadcast.BroadcastHelper;
import app.push.broadcast.ResponseChecker;

import java.lang.ref.WeakReference;
import java.util.Map;

public class UnregisterAllTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private String error;
    private UnregisterAllListener listener;
    private Map<String, Object> response;
    // params
    private String deviceId;

    private String action = "mumble.mburger.ACTION_UNREGISTER_ALL_TOPICS";
    /**
     * Kept when the response has no "result" key; ErrorMessages then falls back to its generic
     * text for it.
     */
    private int resultCode = -1003;

    public UnregisterAllTask(Context context, String deviceId) {
        this.contextRef = new WeakReference<>(context);
        this.deviceId = deviceId;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        postUnregisterAll();

        if (ResponseChecker.isResponseOk(response, false)) {
            resultCode = 200;
        } else {
            if (response.containsKey("result")) {
                resultCode = (int) response.get("result");
            } else {
                resultCode = -1003;
            }

            if (response.containsKey("error")) {
                error = (String) response.get("error");
            } else {
                // The message is resolved here, before onPostExecute runs, so the text is ready
                // when the broadcast is built.
                error = ErrorMessages.getErrorMessage(contextRef.get(), resultCode);
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (contextRef != null) {
            if (listener == null) {
                Intent intent = new Intent(action);
                intent.putExtra("result", resultCode);
                intent.putExtra("error", error);
                // The context is only weakly held and may be gone by now; in that case the
                // broadcast is skipped rather than sent with a null context.
                Context context = contextRef.get();
                if (context != null) {
                    BroadcastHelper.sendBroadcast(context, intent);
                }
            } else {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onSuccess();
                }
            }
        }
    }

    public void postUnregisterAll() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("device_id", deviceId);

        response = ApiClient.callApi(contextRef.get(), "/api/unregister-all", contentValues, -1, false);
    }
}
