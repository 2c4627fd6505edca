/*
 * Appends a resource label to the caller's StringBuilder and returns that same builder, so calls
 * can be chained with further appends.
 */
package app.device;

import android.content.Context;

public class SimCardTextHelper {

    /** Appends the text of resId and then separator, e.g. "SIM state : ". */
    public static StringBuilder appendLabel(Context context, int resId, StringBuilder sb, String separator) {
        return sb.append(context.getResources().getText(resId)).append(separator);
    }
}
