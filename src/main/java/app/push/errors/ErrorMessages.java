/*
 * Maps a request result code to a localized message: -1001 to the timeout text, -1004 to the
 * connection-error text, and any other code to the generic error text.
 */
package app.push.errors;

import android.content.Context;

import app.push.ResourceIds;

public class ErrorMessages {

    /**
     * @param code - result code of a request
     * @return - error friendly message to display
     */
    public static String getErrorMessage(Context context, int code) {
        String message;
        switch (code) {
            case -1001:
                message = context.getString(ResourceIds.errorTimeout);
                break;
            case -1004:
                message = context.getString(ResourceIds.errorConnection);
                break;
            // This branch includes -1003, the code the tasks fall back to.
            default:
                message = context.getString(ResourceIds.errorGeneric);
                break;
        }
        return message;
    }
}
