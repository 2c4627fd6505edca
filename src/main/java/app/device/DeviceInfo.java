/*
 * Reads the IMEI through the telephony service. A missing service, a null value, or a runtime
 * failure such as a denied permission all come back as an empty string.
 */
package app.device;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /** The phone's IMEI, or "" where there is none or it may not be read. */
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (RuntimeException e) {
            return "";
        }
    }
}
