// Stand-in for the ad SDK (not served here): told when initialization is done.
package c.b.b.a.a.w;

public interface c_2 {
    void a(b_2 status);
}
