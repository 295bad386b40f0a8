/*
 * String resource ids for the error texts that PushApi and ErrorMessages resolve through a
 * Context.
 */
package app.push;

import gov.va.mobilehealth.ncptsd.couplescoach.R;

public final class ResourceIds {

    public static final int
            errorNotInitialized = R.string.mb_sdk_error_not_initialized,
            errorGeneric = R.string.mb_sdk_error_generic,
            errorConnection = R.string.mb_sdk_connection_error,
            errorTimeout = R.string.mb_sdk_timeout;

}
