/*
 * Passes a push request to the app's shared request client, with the path appended to
 * Config.serverUrl, and returns a mutable copy of its response map. When "result" holds an
 * Integer, the client's timeout code becomes -1001, and its no-connection and unknown-host codes
 * both become -1004. Any other result, including one that is not an Integer, is left as it is.
 */
package app.push.broadcast;

import android.content.ContentValues;
import android.content.Context;

import app.push.config.Config;
import gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the push requests through the app's own client, to the server set by PushSetup.
 */
public class ApiClient {

    /**
     * @param api - path from the server root, e.g. "/api/tokens"
     * @return - the map of the app's client ("result", "error", "payload"), with a timeout as
     * -1001 and no connection as -1004, the codes ErrorMessages knows
     */
    public static Map<String, Object> callApi(Context context, String api, ContentValues values, int mode, boolean needPayload) {
        // Copying into a new HashMap lets the result be overwritten without changing the map the
        // client returned.
        Map<String, Object> response = new HashMap<>(gov.va.mobilehealth.ncptsd.couplescoach.CC.store.ApiClient.sendRequest(
                context, Config.serverUrl + api, values, mode, needPayload, false, false));
        Object code = response.get("result");
        if (code instanceof Integer) {
            int c = (Integer) code;
            if (c == ApiConstants.Companion.getCodeTimeout()) {
                response.put("result", -1001);
            } else if (c == ApiConstants.Companion.getCodeNoConnection() || c == ApiConstants.Companion.getCodeUnknownHost()) {
                response.put("result", -1004);
            }
        }
        return response;
    }
}
