// Stand-in for the ad SDK (not served here): a banner size.
package c.b.b.a.a;

import android.content.Context;

public final class f {
    /** The banner size for a width in dp; the stand-in banner's slot sets its height. */
    public static f a(Context context, int width) {
        return new f();
    }
}
