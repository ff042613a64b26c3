/* Stand-in for AndroidX's Fragment, served here only as AARs whose class chain would outgrow its one caller. */
package androidx.fragment.app;

/**
 * Empty here, unlike AndroidX's Fragment with its lifecycle methods.
 */
public class Fragment {
}
