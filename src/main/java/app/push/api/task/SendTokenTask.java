/*
 * Sends a push token with its device id to the tokens endpoint on a background thread and reports
 * the outcome on the main thread. postToken fills the response field, doInBackground then derives
 * resultCode and error from it, and onPostExecute reads both. error stays null on success, which
 * is how the listener branch picks onSuccess. Without a listener the result goes out as a local
 * broadcast.
 */
package app.push.api.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.push.api.listener.SendTokenListener;
import app.push.errors.ErrorMessages;
import app.push.broadcast.ApiClient;
import app.push.broadcast.BroadcastHelper;
import app.push.broadcast.ResponseChecker;

import java.lang.ref.WeakReference;
import java.util.Map;

public class SendTokenTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private String error;
    private SendTokenListener listener;
    private Map<String, Object> response;
    // params
    private String deviceId;
    private String token;

    private String action = "mumble.mburger.ACTION_SEND_TOKEN";
    /**
     * Default code; a response lacking a "result" key keeps it, and ErrorMessages maps it to the
     * generic message.
     */
    private int resultCode = -1003;

    public SendTokenTask(Context context, SendTokenListener listener, String deviceId, String token) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.deviceId = deviceId;
        this.token = token;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        postToken();

        if (ResponseChecker.isResponseOk(response, false)) {
            resultCode = 200;
        } else {
            if (response.containsKey("result")) {
                // The cast needs the response to store the code as an Integer; any other type
                // throws ClassCastException on the background thread.
                resultCode = (int) response.get("result");
            } else {
                resultCode = -1003;
            }

            if (response.containsKey("error")) {
                error = (String) response.get("error");
            } else {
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
                // The broadcast extras carry result and error under the same keys the response map
                // uses.
                BroadcastHelper.sendBroadcast(contextRef.get(), intent);
            } else {
                if (error != null) {
                    listener.onError(error);
                } else {
                    listener.onSuccess();
                }
            }
        }
    }

    public void postToken() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("token", token);
        contentValues.put("device_id", deviceId);
        // Sent as a fixed value on every token request.
        contentValues.put("platform", "and");

        response = ApiClient.callApi(contextRef.get(), "/api/tokens", contentValues, -1, false);
    }
}
