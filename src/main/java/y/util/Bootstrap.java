package y.util;

/**
 * Made once when the list classes are loaded; holds no state.
 */
public class Bootstrap {
}
