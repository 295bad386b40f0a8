/*
 * Accepts a push response map only when it is non-null, its result is the Integer 200, it has no
 * "error" key, and it has a "payload" key whenever one is needed.
 */
package app.push.broadcast;

import java.util.Map;

public class ResponseChecker {

    /**
     * True for a 200 result without an error, carrying a payload when one is needed.
     */
    public static boolean isResponseOk(Map<String, Object> response, boolean needPayload) {
        return response != null && Integer.valueOf(200).equals(response.get("result"))
                && !response.containsKey("error")
                && (!needPayload || response.containsKey("payload"));
    }
}
