// Stand-in for the ad SDK (not served here): its entry point. Initialization has nothing to do.
package c.b.b.a.e.a;

import android.content.Context;

import c.b.b.a.a.w.b_2;
import c.b.b.a.a.w.c_2;

public final class vm2 {
    private static final vm2 instance = new vm2();

    public static vm2 c() {
        return instance;
    }

    /** Initializes the SDK and tells the listener at once. */
    public void a(Context context, String applicationId, c_2 listener) {
        listener.a(new b_2() {
        });
    }
}
