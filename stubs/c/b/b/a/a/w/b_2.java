// Stand-in for the ad SDK (not served here): the state after initialization.
package c.b.b.a.a.w;

public interface b_2 {
}
