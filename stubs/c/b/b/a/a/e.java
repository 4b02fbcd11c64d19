// Stand-in for the ad SDK (not served here): an ad request.
package c.b.b.a.a;

public final class e {
    /** The request in the form the ads load it; the stand-in has no other form. */
    public final e a = this;

    /** Builds a request. */
    public static final class a_2 {
        public e a() {
            return new e();
        }
    }
}
