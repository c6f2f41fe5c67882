// Stands in for the Android support library (support-v4), which no reachable registry serves.
package android.support.v4.content;

import android.content.Context;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        // This needs API 23, while support-v4 also works on older releases.
        return context.checkSelfPermission(permission);
    }
}
