/*
 * Reports the device's display density scale factor from the system-wide resources.
 */
package com.ralvitix.ballsort;

import android.content.res.Resources;

public class ScreenDensityHelper {

    public static float GetScreenDensity() {
        // System resources need no Context; density is 1.0 at the 160 dpi baseline.
        return Resources.getSystem().getDisplayMetrics().density;
    }
}
