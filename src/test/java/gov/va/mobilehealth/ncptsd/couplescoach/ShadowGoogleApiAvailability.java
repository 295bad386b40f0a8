/*
 * Robolectric shadow that answers GoogleApiAvailability's Play-services check from a stored value.
 * The value is SUCCESS until a test calls the setter, and each later check returns whatever was
 * set last.
 */
package gov.va.mobilehealth.ncptsd.couplescoach;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's part: Play services present, as on a phone (tests may set another answer). */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    private int availability = ConnectionResult.SUCCESS;

    /**
     * The context argument is ignored, so the answer never depends on the caller.
     */
    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return availability;
    }

    public void setIsGooglePlayServicesAvailable(int availability) {
        this.availability = availability;
    }
}
