// Stand-in for the ad SDK (not served here): the listener of an interstitial ad.
package c.b.b.a.a;

public abstract class c_2 {
    /** Called when the ad is closed. */
    public void a() {
    }
}
