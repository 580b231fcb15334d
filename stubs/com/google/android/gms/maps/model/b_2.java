/* Stand-in for the Google Maps SDK (a renderer, not served here): only the members this app calls, under the names it calls. */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes marker images. */
public final class b_2 {
    private b_2() { }

    /** Takes a copy of the bitmap, so later drawing on the caller's bitmap does not change it. */
    public static a_2 a(Bitmap image) {
        return new a_2(image.copy(image.getConfig(), false));
    }
}
