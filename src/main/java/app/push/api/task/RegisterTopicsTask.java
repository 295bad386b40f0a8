/*
 * Posts a device id and a topic list to the register endpoint off the main thread, then reports
 * the outcome on it. doInBackground calls postTopics, which stores the raw response map in a
 * field, and then turns that map into a result code and an error text. onPostExecute reads those
 * fields afterwards, so this order matters. The outcome goes to the listener if one was given,
 * otherwise to a local broadcast carrying the action string.
 */
package app.push.api.task;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import app.push.api.listener.RegisterTopicsListener;
import app.push.errors.ErrorMessages;
import app.push.broadcast.ApiClient;
import app.push.broadcast.BroadcastHelper;
import app.push.broadcast.ResponseChecker;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONArray;

public class RegisterTopicsTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> contextRef;
    private String error;
    private RegisterTopicsListener listener;
    private Map<String, Object> response;
    // params
    private String deviceId;
    private JSONArray topics;

    private String action = "mumble.mburger.ACTION_REGISTER_TOPICS";
    /**
     * Stays -1003 unless the response says otherwise; with no "result" key that value also reaches
     * ErrorMessages, which returns the generic text.
     */
    private int resultCode = -1003;

    public RegisterTopicsTask(Context context, RegisterTopicsListener listener, String deviceId, JSONArray topics) {
        this.contextRef = new WeakReference<>(context);
        this.listener = listener;
        this.deviceId = deviceId;
        this.topics = topics;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        postTopics();

        if (ResponseChecker.isResponseOk(response, false)) {
            resultCode = 200;
        } else {
            // A failed response keeps its own code and message when present; a non-null error is
            // what selects onError later.
            if (response.containsKey("result")) {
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


    public void postTopics() {
        ContentValues contentValues = new ContentValues();
        // Topics go as the JSON array's string form in a single form field.
        contentValues.put("topics", topics.toString());
        contentValues.put("device_id", deviceId);

        response = ApiClient.callApi(contextRef.get(), "/api/register", contentValues, -1, false);
    }
}
