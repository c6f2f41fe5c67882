// Stands in for the Android support library (support-v4), which no reachable registry serves:
// the framework Fragment already has every member the app calls.
package android.support.v4.app;

/**
 * Unlike support-v4, this is a subclass of the framework Fragment.
 */
public class Fragment extends android.app.Fragment {
}
