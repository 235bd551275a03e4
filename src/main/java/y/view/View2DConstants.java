package y.view;

/**
 * Marker for the two-dimensional view components of this package,
 * implemented by {@link Graph2DCanvas}.
 */
public interface View2DConstants
{
}
