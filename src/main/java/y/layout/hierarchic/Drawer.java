package y.layout.hierarchic;

/**
 * Data provider keys that {@link EdgeRouter} publishes for the node placement of the classic layered layout.
 */
interface Drawer {
    /** Key of the node data provider that gives the room the edges need left of each node. */
    Object NODE_BORDER_LEFT = "y.layout.hierarchic.Drawer.NODE_BORDER_LEFT";
    /** Key of the node data provider that gives the room the edges need right of each node. */
    Object NODE_BORDER_RIGHT = "y.layout.hierarchic.Drawer.NODE_BORDER_RIGHT";
}
