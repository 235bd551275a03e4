package y.layout.hierarchic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/**
 * The self loops of the classic layered layout for {@link EdgeRouter}: both ends of a loop get slots on the
 * right side of its node, the source in the upper and the target in the lower group, and the loop runs
 * around that side.
 */
final class SelfLoopRouter {
    private final LayoutGraph graph;
    private final Map ports = new HashMap();
    private double spacing = 20;
    private double minNodeGap;

    SelfLoopRouter(LayoutGraph graph, EdgeRouter router) {
        this.graph = graph;
    }

    /** Sets the distance between two slots. */
    void setSpacing(double spacing) {
        this.spacing = spacing;
    }

    /** Sets the least distance of the loops from their node. */
    void setMinNodeGap(double minNodeGap) {
        this.minNodeGap = minNodeGap;
    }

    /** Forgets the slots, which are built anew. */
    void clear() {
        ports.clear();
    }

    /** Puts the ends of every self loop into the slots of its node. */
    void assignSelfLoops() {
        for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            Edge e = ec.edge();
            if (e.isSelfLoop()) {
                EdgeRouter.NodePorts p = getPorts(e.source());
                if (p == null) {
                    ports.put(e.source(), p = new EdgeRouter.NodePorts(graph.getNodeLayout(e.source())));
                }
                p.getFirstPorts(1).edges.add(e);
                p.getSecondPorts(1).edges.addFirst(e);
            }
        }
    }

    /** Spaces the slots of every node along its right side. */
    void spacePorts() {
        for (Iterator it = ports.values().iterator(); it.hasNext();) {
            EdgeRouter.NodePorts p = (EdgeRouter.NodePorts) it.next();
            p.getFirstPorts(1).setDeltaPosition(spacing);
            p.getFirstPorts(1).resetFirstPosition(0.5 * spacing);
            p.getSecondPorts(1).setDeltaPosition(spacing);
            p.getSecondPorts(1).resetFirstPosition(0.5 * spacing);
        }
    }

    /** Returns whether the node has self loops. */
    boolean hasSelfLoops(Node v) {
        return ports.containsKey(v);
    }

    /** Returns the slots of the node or <code>null</code>. */
    EdgeRouter.NodePorts getPorts(Node v) {
        return (EdgeRouter.NodePorts) ports.get(v);
    }

    /** Moves the slots of the node with it. */
    void updatePorts(Node v) {
        getPorts(v).update(graph.getNodeLayout(v));
    }

    /** Routes every self loop from its upper slot around the right side of its node to its lower slot. */
    void routeSelfLoops() {
        for (Iterator it = ports.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            Node v = (Node) entry.getKey();
            EdgeRouter.NodePorts p = (EdgeRouter.NodePorts) entry.getValue();
            p.update(graph.getNodeLayout(v));
            NodeLayout nl = graph.getNodeLayout(v);
            double x = nl.getX() + nl.getWidth() + Math.max(minNodeGap, spacing);
            for (EdgeCursor ec = p.getFirstPorts(1).edges.edges(); ec.ok(); ec.next(), x += spacing) {
                Edge e = ec.edge();
                YPoint source = p.getFirstPorts(1).calcPoint(p.getFirstPorts(1).nextPosition(), 0);
                YPoint target = p.getSecondPorts(1).calcPoint(p.getSecondPorts(1).nextPosition(), 0);
                graph.setSourcePointAbs(e, source);
                graph.setTargetPointAbs(e, target);
                EdgeLayout el = graph.getEdgeLayout(e);
                el.clearPoints();
                el.addPoint(x, source.y);
                el.addPoint(x, target.y);
            }
        }
    }

    /** Frees the slots. */
    void dispose() {
        ports.clear();
    }
}
