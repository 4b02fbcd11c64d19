// Stand-in for the ad SDK (not served here): a banner view. There is no ad network: loading shows
// a plain grey slot.
package c.b.b.a.a;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class g extends View {
    public g(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(f adSize) {
    }

    /** Loads a banner. */
    public void a(e request) {
        setBackgroundColor(Color.LTGRAY);
    }

    /** Destroys the banner. */
    public void a() {
    }

    /** Pauses the banner. */
    public void b() {
    }

    /** Resumes the banner. */
    public void c() {
    }
}
