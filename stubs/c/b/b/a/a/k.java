// Stand-in for the ad SDK (not served here): an interstitial ad. There is no ad network: loading
// marks it loaded, and showing it closes it at once.
package c.b.b.a.a;

import android.content.Context;

public final class k {
    /** The ad in the form its callers load and show it; the stand-in has no other form. */
    public final k a = this;
    private c_2 listener;
    private boolean loaded;

    public k(Context context) {
    }

    /** Sets the ad unit id. */
    public void a(String adUnitId) {
    }

    /** Sets the listener. */
    public void a(c_2 listener) {
        this.listener = listener;
    }

    /** Loads an ad. */
    public void a(e request) {
        loaded = true;
    }

    /** Whether an ad is loaded. */
    public boolean b() {
        return loaded;
    }

    /** Whether an ad is loading. */
    public boolean c() {
        return false;
    }

    /** Shows the loaded ad. */
    public void d() {
        loaded = false;
        listener.a();
    }
}
