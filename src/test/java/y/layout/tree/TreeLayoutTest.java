/*
 * Checks GenericTreeLayouter with each node placer, together with HVTreeLayouter and
 * BalloonLayouter, on one small tree of 30 by 20 nodes. layout runs the generic layouter with a
 * default placer and always checks that no boxes overlap. The tests then compare the corners of
 * the boxes through x, y, right and bottom, and assertOrthogonal checks that consecutive path
 * points share x or y exactly. Per-node placers, child comparators, port constraints and subtree
 * orientations are passed as data providers on the graph.
 */
package y.layout.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.base.WrongGraphStructure;
import y.base.YList;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.layout.DefaultLayoutGraph;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.tree.AbstractRotatableNodePlacer.Matrix;

public class TreeLayoutTest
{
    DefaultLayoutGraph g = new DefaultLayoutGraph();
    // root r with children a, b, c; a with children a1, a2
    Node r = node(), a = node(), b = node(), c = node(), a1 = node(), a2 = node();
    Edge ra = g.createEdge(r, a), rb = g.createEdge(r, b), rc = g.createEdge(r, c);
    Edge aa1 = g.createEdge(a, a1), aa2 = g.createEdge(a, a2);

    /**
     * Nodes get only a size; every position comes from the layout.
     */
    private Node node()
    {
        Node v = g.createNode();
        g.setSize(v, 30, 20);
        return v;
    }

    private void layout(NodePlacer placer)
    {
        GenericTreeLayouter gtl = new GenericTreeLayouter();
        gtl.setDefaultNodePlacer(placer);
        gtl.doLayout(g);
        assertNoOverlap();
    }

    private void assertNoOverlap()
    {
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            for (NodeCursor nc2 = g.nodes(); nc2.ok(); nc2.next()) {
                YRectangle p = g.getRectangle(nc.node()), q = g.getRectangle(nc2.node());
                // Boxes may touch but not overlap; each node is skipped against itself.
                assertTrue(nc.node() == nc2.node() || p.x + p.width <= q.x || q.x + q.width <= p.x
                        || p.y + p.height <= q.y || q.y + q.height <= p.y);
            }
        }
    }

    private void assertOrthogonal()
    {
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            YList path = g.getPathList(ec.edge());
            for (int i = 0; i + 1 < path.size(); i++) {
                YPoint p = (YPoint) path.get(i), q = (YPoint) path.get(i + 1);
                // Exact equality is used, so even a rounding drift fails the check.
                assertTrue(p.getX() == q.getX() || p.getY() == q.getY());
            }
        }
    }

    private double x(Node v)
    {
        return g.getX(v);
    }

    private double y(Node v)
    {
        return g.getY(v);
    }

    private double right(Node v)
    {
        return g.getX(v) + g.getWidth(v);
    }

    private double bottom(Node v)
    {
        return g.getY(v) + g.getHeight(v);
    }

    @Test
    public void simplePlacerPutsChildrenInARowBelowOrRightOfParent()
    {
        layout(new SimpleNodePlacer());
        assertTrue(y(a) > bottom(r) && y(a1) > bottom(a));
        assertEquals(y(a), y(b), 1e-9);
        assertEquals(y(a), y(c), 1e-9);
        // Children keep their creation order left to right, and a's subtree sits left of b.
        assertTrue(right(a1) <= x(a2) && right(a) <= x(b) && right(b) <= x(c));
        assertOrthogonal();

        // This second run on the same graph turns the placement, putting children to the right and
        // ordering them upward, c above b above a.
        layout(new SimpleNodePlacer(Matrix.ROT270));
        assertTrue(x(a) > right(r) && x(a1) > right(a));
        assertEquals(x(a), x(b), 1e-9);
        assertTrue(bottom(c) <= y(b) && bottom(b) <= y(a));
        assertOrthogonal();
    }

    @Test
    public void doubleLinePlacerUsesTwoRows()
    {
        layout(new DoubleLinePlacer());
        assertEquals(y(a), y(c), 1e-9);
        assertTrue(y(a) > bottom(r));
        // b moves to a second row below a's subtree, between a and c horizontally.
        assertTrue(y(b) > bottom(a2));
        assertTrue(right(a) <= g.getCenterX(b) && g.getCenterX(b) <= x(c));
        assertOrthogonal();
    }

    @Test
    public void leftRightPlacerPlacesChildrenBesideAVerticalBus()
    {
        layout(new LeftRightPlacer());
        double bus = g.getCenterX(r);
        assertTrue(right(a) < bus && x(b) > bus);
        assertTrue(y(a) > bottom(r) && y(b) > bottom(r));
        // the last child ends the bus, under the root and both sides
        assertEquals(bus, g.getCenterX(c), 1e-9);
        assertTrue(y(c) > bottom(a2) && y(c) > bottom(b));
        // side children hang at the bus: their edges leave it horizontally
        YPoint bend = g.getLayout(rb).getPoint(0);
        assertEquals(bus, bend.getX(), 1e-9);
        assertEquals(g.getCenterY(b), bend.getY(), 1e-9);
        assertOrthogonal();
    }

    @Test
    public void leftRightPlacerAppliesTheTargetPortConstraintOfALeaf()
    {
        EdgeMap pcs = g.createEdgeMap();
        pcs.set(rb, PortConstraint.create(PortConstraint.EAST));
        g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, pcs);
        layout(new LeftRightPlacer());
        // The EAST constraint puts the edge's end at b's right border, level with b's center.
        assertEquals(right(b), g.getTargetPointAbs(rb).getX(), 1e-9);
        assertEquals(g.getCenterY(b), g.getTargetPointAbs(rb).getY(), 1e-9);
        assertOrthogonal();
    }

    @Test
    public void dendrogramPlacerPutsAllLeavesOnOneLevel()
    {
        layout(new DendrogramPlacer());
        // a1, a2, b and c are all leaves, so all four share one y.
        assertEquals(y(a1), y(b), 1e-9);
        assertEquals(y(a1), y(c), 1e-9);
        assertEquals(y(a1), y(a2), 1e-9);
        assertTrue(bottom(a) < y(a1) && bottom(r) < y(a));
    }

    @Test
    public void leafPlacerAppliesTheTargetPortConstraint()
    {
        EdgeMap pcs = g.createEdgeMap();
        pcs.set(rb, PortConstraint.create(PortConstraint.EAST));
        g.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, pcs);
        NodeMap placers = g.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // The leaves a1, a2, b and c get LeafPlacer; r and a get SimpleNodePlacer.
            placers.set(nc.node(), nc.node().outDegree() == 0 ? (Object) new LeafPlacer() : new SimpleNodePlacer());
        }
        g.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, placers);
        // Every node has a placer in the map, so null is passed as the default.
        layout(null);
        assertEquals(right(b), g.getTargetPointAbs(rb).getX(), 1e-9);
        assertEquals(g.getCenterY(b), g.getTargetPointAbs(rb).getY(), 1e-9);
        // c has no constraint, so its edge ends at c's center x.
        assertEquals(g.getCenterX(c), g.getTargetPointAbs(rc).getX(), 1e-9);
        assertTrue(y(b) > bottom(r));
    }

    @Test
    public void freePlacerKeepsPositions()
    {
        double[][] pos = {{100, 0}, {0, 100}, {100, 100}, {200, 100}, {-50, 200}, {50, 200}};
        Node[] nodes = {r, a, b, c, a1, a2};
        for (int i = 0; i < nodes.length; i++) {
            // setLocation sets the upper-left corner, which is what x and y read back below.
            g.setLocation(nodes[i], pos[i][0], pos[i][1]);
        }
        GenericTreeLayouter gtl = new GenericTreeLayouter();
        gtl.setDefaultNodePlacer(new FreePlacer());
        // doLayoutCore runs the layouter without its surrounding stages.
        gtl.doLayoutCore(g);
        for (int i = 0; i < nodes.length; i++) {
            assertEquals(pos[i][0], x(nodes[i]), 1e-9);
            assertEquals(pos[i][1], y(nodes[i]), 1e-9);
        }
    }

    @Test
    public void delegatingPlacerSplitsChildrenBetweenTwoPlacers()
    {
        NodeMap placers = g.createNodeMap();
        // The root splits its children between a placer turned one way and a placer turned the
        // other; here a lands left of r, and b and c land right of it.
        placers.set(r, new DelegatingNodePlacer(Matrix.DEFAULT, new SimpleNodePlacer(Matrix.ROT90), new SimpleNodePlacer(Matrix.ROT270)));
        g.addDataProvider(GenericTreeLayouter.NODE_PLACER_DPKEY, placers);
        layout(new SimpleNodePlacer());
        assertTrue(right(a) < x(r) && right(a1) < x(r));
        assertTrue(x(b) > right(r) && x(c) > right(r));
        assertTrue(y(a1) > bottom(a));
        // The split leaves nodes, edge directions and the root's three children as they were.
        assertEquals(6, g.nodeCount());
        assertSame(r, ra.source());
        assertEquals(3, r.outDegree());
    }

    @Test
    public void nodeOrderComparatorOrdersChildrenByKey()
    {
        NodeMap order = g.createNodeMap();
        order.set(a, new Integer(2));
        order.set(b, new Integer(1));
        // The keys 2, 1 and 0 put c leftmost, then b, then a.
        order.set(c, new Integer(0));
        g.addDataProvider(NodeOrderComparator.NODE_ORDER_DPKEY, order);
        NodeMap comparators = g.createNodeMap();
        comparators.set(r, new NodeOrderComparator());
        g.addDataProvider(GenericTreeLayouter.CHILD_COMPARATOR_DPKEY, comparators);
        layout(new SimpleNodePlacer());
        assertTrue(right(c) <= x(b) && right(b) <= x(a));
        // a comparable key sorts after a missing one
        order.set(b, null);
        // compare takes the edges to the children: ra leads to a with key 2, rb to b, which now
        // has none, so ra sorts after rb.
        assertEquals(1, new NodeOrderComparator().compare(ra, rb));
    }

    @Test
    public void hvTreeLayouterPlacesSubtreesByOrientation()
    {
        g.reverseEdge(rc); // now c is the root; edges keep their direction
        NodeMap orientation = g.createNodeMap();
        for (NodeCursor nc = g.nodes(); nc.ok(); nc.next()) {
            // Only a's subtree is vertical; all other nodes lay out their children horizontally.
            orientation.set(nc.node(), nc.node() == a ? HVTreeLayouter.VERTICAL_SUBTREE : HVTreeLayouter.HORIZONTAL_SUBTREE);
        }
        g.addDataProvider(HVTreeLayouter.SUBTREE_ORIENTATION, orientation);
        new HVTreeLayouter().doLayout(g);
        assertNoOverlap();
        assertSame(c, rc.source());
        // horizontal: children in a row to the right, one level below
        assertTrue(x(r) >= right(c) && x(a) >= right(r) && y(a) >= bottom(r));
        assertEquals(y(a), y(b), 1e-9);
        assertTrue(x(b) >= right(a1));
        // vertical: children stacked below, right of the node
        assertTrue(x(a1) >= right(a) && y(a2) >= bottom(a1));
        assertEquals(x(a1), x(a2), 1e-9);

        // The edge b→c closes the cycle c, r, b, so the graph is no longer a tree.
        g.createEdge(b, c);
        try {
            new HVTreeLayouter().doLayout(g);
            fail();
        } catch (WrongGraphStructure expected) {
        }
    }

    @Test
    public void balloonLayouterPlacesChildrenAroundParentInWedges()
    {
        new BalloonLayouter().doLayout(g);
        assertNoOverlap();
        // the root's children lie around it, each in its own wedge
        double[] angles = {angle(r, a), angle(r, b), angle(r, c)};
        for (int i = 0; i < 3; i++) {
            // The difference is wrapped around 360, e.g. 170 and -170 give 340, and then 20.
            double d = Math.abs(angles[i] - angles[(i + 1) % 3]);
            // Each of the three neighbouring pairs must lie more than 60 degrees apart.
            assertTrue(Math.min(d, 360 - d) > 60);
        }
        // a's children lie away from the root, on either side of the root's direction
        for (int i = 0; i < 2; i++) {
            Node v = i == 0 ? a1 : a2;
            double d = Math.abs(angle(a, v) - angle(r, a));
            assertTrue(Math.min(d, 360 - d) < 90);
            assertTrue(g.getCenter(v).distanceTo(g.getCenter(a)) >= 40 - 1e-9);
        }
        assertFalse(angle(a, a1) == angle(a, a2));
    }

    @Test
    public void balloonLayouterKeepsPathsAndCaterpillarsShort()
    {
        g.clear();
        Node[] v = new Node[10];
        for (int i = 0; i < v.length; i++) {
            v[i] = g.createNode();
            g.setSize(v[i], 30, 30);
            if (i > 0) {
                g.createEdge(v[i - 1], v[i]);
            }
        }
        new BalloonLayouter().doLayout(g);
        // each child as close as the two nodes allow, at every depth
        for (int i = 1; i < v.length; i++) {
            // A 30 by 30 box fits in a circle of radius 15√2 ≈ 21.21, and two such circles
            // touching puts the centers 30√2 ≈ 42.43 apart.
            assertEquals(30 * Math.sqrt(2), g.getCenter(v[i]).distanceTo(g.getCenter(v[i - 1])), 1e-6);
        }
        // a caterpillar: a leaf at each node of the path
        for (int i = 0; i < v.length; i++) {
            // node() makes 30 by 20 leaves, so every path node gains one leaf.
            g.createEdge(v[i], node());
        }
        new BalloonLayouter().doLayout(g);
        assertNoOverlap();
        // no edge longer than five node widths, at any depth
        for (EdgeCursor ec = g.edges(); ec.ok(); ec.next()) {
            assertTrue(g.getCenter(ec.edge().source()).distanceTo(g.getCenter(ec.edge().target())) < 5 * 30);
        }
    }

    private double angle(Node from, Node to)
    {
        // atan2 gives the direction from one center to the other in degrees, from -180 to 180.
        return Math.toDegrees(Math.atan2(g.getCenterY(to) - g.getCenterY(from), g.getCenterX(to) - g.getCenterX(from)));
    }
}
