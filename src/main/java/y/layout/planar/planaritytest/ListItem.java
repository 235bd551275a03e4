package y.layout.planar.planaritytest;

/**
 * An element that a {@link CircularList} can hold.
 */
interface ListItem {
}
