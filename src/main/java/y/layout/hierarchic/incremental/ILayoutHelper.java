package y.layout.hierarchic.incremental;

/**
 * Layout helper kept for subclasses of {@link HierarchicLayouter}; the layout itself does not use it.
 */
class ILayoutHelper {
}
