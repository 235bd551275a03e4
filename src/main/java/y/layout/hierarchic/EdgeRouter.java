/*
 * Assigns edge ports on the nodes of a layered drawing and builds the orthogonal paths that cross
 * the gaps between layers. The constructor replaces the graph's port-constraint providers with
 * edge maps it owns and creates the helper routers, and configure and the setters forward shared
 * settings to them. routeEdges sorts each node's edges, puts every edge end into one of twelve
 * port groups of a NodePorts, spaces the groups along each side and moves side-attached edges onto
 * small phantom nodes beside the node. finishRouting then shifts the layers apart channel by
 * channel, collects bend points in edgePaths, reattaches the phantom edges to their real nodes and
 * writes the bends into the edge layouts. It reads the maps and border providers that routeEdges
 * creates, so it must come after it, and dispose puts the original constraint providers back.
 */
package y.layout.hierarchic;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLayout;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.layout.router.ChannelRouter;

/**
 * Assigns the ports of the nodes and routes the edges between the layers of a hierarchic layout.
 */
public class EdgeRouter {

    /**
     * Port set of zero size, used in assignPorts for a node whose side or layer helper supplies
     * none; its groups hold no edges, so every edge count read from it adds zero to the per-side
     * sums.
     */
    private static NodePorts emptyPorts = new NodePorts(0.0, 0.0, 0.0, 0.0);

    private LayoutGraph graph;
    /**
     * Layer index of every node, read with getInt when nodes are bucketed into layers; each
     * phantom node receives the same value as the node whose edge it carries.
     */
    private NodeMap nodeLayer;
    /**
     * A non-null value marks a node as a bend node of a longer edge, and that value is the Edge it
     * belongs to; propagateConstraints copies constraints from that edge and assignPorts gives
     * such nodes no port groups.
     */
    private NodeMap edgeOwners;
    /**
     * True for edges whose direction was reversed for the layering; buildLayers swaps their source
     * and target group ids so the ids stay with the matching edge ends.
     */
    private EdgeMap reversedEdges;
    /**
     * Stored by configure and handed unchanged to groupRouter and layerRouter; this class does not
     * read it itself.
     */
    private NodeMap nodeData;
    private DataProvider nodeDataProvider;
    private EdgeMap edgeData;
    private DataProvider edgeDataProvider;

    /** Whether the edges fanning out of a grouped node are routed as one group. */
    private boolean groupingEnabled = true;

    /**
     * Set once in the constructor from whether either port-constraint provider is registered; when
     * false, resetPorts, restoreReversedEdges and propagateConstraints skip their constraint work.
     */
    private boolean hasPortConstraints;
    /**
     * Set once from the group-id providers; when true, the constraint maps are installed even
     * without constraint providers, and groupRouter is created.
     */
    private boolean hasGroupIds;
    /**
     * One LayerInfo per layer, filled in assignPorts in layer order; routeChannels removes the
     * entries of layers it folds into a channel, so afterwards the list holds only the layers that
     * bound channels.
     */
    private YList rankInfos;
    /**
     * When true, routeChannels assigns plain inter-layer edges to sub-channels with a
     * ChannelRouter; when false, the channel only grows in height and no bends are added for those
     * edges there.
     */
    private boolean channelRouting = false;
    /**
     * Distance between parallel segments, also the row step between port rows and between
     * sub-channels; setEdgeSpacing forwards it to both helpers.
     */
    private double edgeSpacing = 20.0;
    /**
     * Share of one port step left free at each end of a side by distributeSpace; 0.5 leaves half a
     * step at each corner.
     */
    private double spacingRatio = 0.5;
    private SameLayerEdgeRouter layerRouter;
    private SelfLoopRouter portSideRouter;
    /**
     * Created only when group-id providers exist; every use is guarded by a null check or reached
     * only through a branch that requires one.
     */
    private PortGroupRouter groupRouter;

    /**
     * borderLeft and borderRight are published under the Drawer keys; leftGap and rightGap hold
     * each node's north and south row reach, which routeChannels uses to widen a layer's vertical
     * extent; originNodes maps each phantom node to the real node whose edge it carries.
     */
    private NodeMap borderLeft, borderRight, leftGap, rightGap, originNodes;
    /**
     * The providers registered before installPortConstraints replaced them; restoreDataProviders
     * puts them back and restoreReversedEdges reads constraints from them.
     */
    private DataProvider savedSourceConstraints, savedTargetConstraints;
    /**
     * Copies of the constraints, registered under the constraint keys while this router exists;
     * writing an entry here leaves the caller's provider untouched. Both are null when neither
     * constraint nor group-id providers exist.
     */
    private EdgeMap sourceConstraints, targetConstraints;
    /**
     * Bend points per edge, gathered by getBends during routeChannels and written into the edge
     * layouts only at its end; null outside that method.
     */
    private Map edgePaths;
    private DataProvider unusedProvider, pendingProvider;
    /**
     * Group ids oriented along the layering: for a reversed edge the source map holds the original
     * target id and the target map the original source id; filled in buildLayers and handed to
     * groupRouter.
     */
    private EdgeMap sourceGroupIds, targetGroupIds;
    /**
     * Taken from HierarchicLayouter.createNodeKinds in the constructor; phantom nodes are tagged with
     * HierarchicLayouter.PHANTOM_KIND in it, and routeChannels passes it to HierarchicLayouter.getLayerKind for each
     * layer.
     */
    private NodeMap nodeTypes;
    /**
     * NodePorts per real node that is not a bend node, created in assignPorts and disposed at the
     * end of routeChannels; a missing entry tells routeChannels that the node has no port groups.
     */
    private NodeMap nodePorts;
    /**
     * Relative port offsets saved when an edge end is moved from its node to a phantom; the attach
     * methods restore them for strongly constrained ends once the edge is moved back.
     */
    private EdgeMap savedSourcePoints, savedTargetPoints;
    private YList layers;

    /**
     * When true, edges with no constraint or an any-side constraint get a side chosen from their
     * neighbours in the sorted edge list.
     */
    private boolean assignSides = false;
    /**
     * Passed to layerRouter in the constructor and again by setBalanced.
     */
    private boolean balanced = true;

    /**
     * Returned by getSourceConstraint and getTargetConstraint when no constraint maps exist, so
     * without constraints every out-edge reports south and every in-edge north.
     */
    private static final PortConstraint defaultSourceConstraint = PortConstraint.create(PortConstraint.SOUTH);
    private static final PortConstraint defaultTargetConstraint = PortConstraint.create(PortConstraint.NORTH);

    /**
     * Minimum clearance next to nodes: it sets the first row distance of port groups and the
     * channel clearance beside layers whose HierarchicLayouter.getLayerKind value is NODE_KIND.
     */
    private double minNodeGap;
    /**
     * Used only in routeChannels to size channels: half of it per NODE_KIND layer, all of it when both
     * bounding layers are NODE_KIND, and all of it when an edge leaves the vertical while channel routing
     * is off.
     */
    private double extraGap;

    /**
     * Creates a new edge router.
     */
    public EdgeRouter(final LayoutGraph graph, final NodeMap nodeLayers, final NodeMap edgeOwners, final EdgeMap reversed, final YList layers) {
        this.graph = graph;
        this.layers = layers;
        this.nodeLayer = nodeLayers;
        this.edgeOwners = edgeOwners;
        this.reversedEdges = reversed;

        nodeTypes = HierarchicLayouter.createNodeKinds(graph);

        // Only the presence of the providers is tested here; their values are copied later by
        // installPortConstraints.
        hasPortConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY) != null ||
                graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY) != null;
        hasGroupIds = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY) != null ||
                graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY) != null;

        // Group ids alone also install the maps, so getSourceConstraint then reads the copied maps
        // instead of returning the defaults.
        if (hasPortConstraints || hasGroupIds) {
            installPortConstraints();
        }

        // The group id maps must exist before groupRouter is built, since it receives them;
        // buildLayers fills them later.
        if (hasGroupIds) {
            sourceGroupIds = graph.createEdgeMap();
            targetGroupIds = graph.createEdgeMap();

            groupRouter = new PortGroupRouter(graph, nodeLayers, layers,
                    edgeOwners, sourceGroupIds, targetGroupIds, sourceConstraints, targetConstraints);
        }

        // layerRouter receives the constraint maps, which are null when neither constraint nor
        // group-id providers exist.
        layerRouter = new SameLayerEdgeRouter(graph, nodeTypes, nodeLayers, layers,
                edgeOwners, reversed, sourceConstraints, targetConstraints);
        layerRouter.setBalanced(balanced);

        portSideRouter = new SelfLoopRouter(graph, this);
    }

    /**
     * Sets whether edges without a fixed side are assigned to a node side.
     */
    public void setAssignSides(boolean assignSides) {
        // Read only by assignPorts, so the setting takes effect on the next routeEdges call.
        this.assignSides = assignSides;
    }

    /**
     * Stored and forwarded at once to layerRouter, which the constructor had called with the
     * default true.
     */
    public void setBalanced(boolean balanced) {
        this.balanced = balanced;
        layerRouter.setBalanced(balanced);
    }

    /**
     * Stores the data and hands it to the helpers; groupRouter exists only when group ids were
     * found and layerRouter is null after dispose, hence the checks.
     */
    public void configure(NodeMap nodeData, DataProvider nodeDataProvider,
            EdgeMap edgeData, DataProvider edgeDataProvider) {
        this.nodeData = nodeData;
        this.edgeData = edgeData;
        this.nodeDataProvider = nodeDataProvider;
        this.edgeDataProvider = edgeDataProvider;

        if (groupRouter != null) {
            groupRouter.configure(nodeData, nodeDataProvider, edgeData, edgeDataProvider);
        }

        if (layerRouter != null) {
            layerRouter.configure(nodeData, nodeDataProvider, edgeData, edgeDataProvider);
        }
    }

    /**
     * Sets the ratio of distributed spacing. Default is 0.5
     */
    public void setSpacingRatio(final double spacingRatio) {
        // Read by distributeSpace whenever a side is laid out, so a change affects the next
        // routeEdges call.
        this.spacingRatio = spacingRatio;
    }

    /**
     * Sets the spacing between edges.
     */
    public void setEdgeSpacing(final double spacing) {
        // Forwards the value to both helpers, so it must not be called after dispose, which clears
        // them.
        edgeSpacing = spacing;
        layerRouter.setSpacing(spacing);
        portSideRouter.setSpacing(spacing);
    }

    public double getEdgeSpacing() {
        return edgeSpacing;
    }

    /**
     * Specifies whether a channel router computes the edge paths between the layers.
     */
    public void setChannelRouting(boolean routing) {
        // Read in routeChannels; it also decides whether straight edges get extra end bends at the
        // layer bounds.
        channelRouting = routing;
    }

    /**
     * Queries the channel routing style.
     *
     * @see #setChannelRouting(boolean)
     */
    public boolean isChannelRouting() {
        return channelRouting;
    }

    /**
     * With constraints, only ends whose constraint is missing or weak are moved back to the node
     * center (relative point ORIGIN), so strongly fixed ports keep their offsets; without
     * constraints LayoutTool resets every port. portSideRouter is told afterwards in either case.
     */
    public void resetPorts() {
        if (hasPortConstraints) {
            EdgeCursor ec = graph.edges();
            for (; ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                PortConstraint portConstraint = getSourceConstraint(edge);
                if ((portConstraint == null) || !portConstraint.isStrong()) {
                    graph.setSourcePointRel(edge, YPoint.ORIGIN);
                }
                portConstraint = getTargetConstraint(edge);
                if ((portConstraint == null) || !portConstraint.isStrong()) {
                    graph.setTargetPointRel(edge, YPoint.ORIGIN);
                }
            }
        } else {
            LayoutTool.resetPorts(graph);
        }

        portSideRouter.clear();
    }

    /**
     * For each reversed edge the relative source and target points are exchanged, and the
     * constraint copies are refilled from the saved providers with source and target crossed, so
     * each constraint follows its flipped end.
     */
    public int restoreReversedEdges(int start, EdgeList reversedEdges) {
        if (hasPortConstraints) {
            for (ListCell cell = reversedEdges.firstCell(); cell != null; cell = cell.succ()) {
                Edge edge = (Edge) cell.getInfo();
                YPoint sp = graph.getSourcePointRel(edge);
                graph.setSourcePointRel(edge, graph.getTargetPointRel(edge));
                graph.setTargetPointRel(edge, sp);

                // Constraints are read from the saved originals, not from the copies, so repeating
                // the call yields the same assignment, while the point exchange above is repeated
                // on every call.
                if (sourceConstraints != null && targetConstraints != null) {
                    sourceConstraints.set(edge, savedTargetConstraints != null ? savedTargetConstraints.get(edge) : null);
                    targetConstraints.set(edge, savedSourceConstraints != null ? savedSourceConstraints.get(edge) : null);
                }
            }
        }

        layerRouter.clear();
        // The counter passes through unchanged.
        return start;
    }

    /**
     * Layers are rebuilt only when group ids exist, since only groupRouter may change the layer
     * count; otherwise count is returned as given.
     */
    public int adjustLayerCount(int count) {
        if (groupRouter != null) {
            count = buildLayers(count);
        }
        return count;
    }

    /**
     * Pushes constraints onto the edges of bend nodes; the counter passes through unchanged.
     */
    public int syncPortConstraints(int count) {
        propagateConstraints();
        return count;
    }

    public int routeLayer(int layer) {
        return layerRouter.routeLayer(layer);
    }

    /**
     * The array is wrapped in a YList so the helpers can add or remove layers; the returned array
     * has the list's new length, which may differ from the input.
     */
    public NodeList[] prepareLayers(NodeList[] layers) {
        YList list = new YList(layers);

        layerRouter.prepareLayers(list);
        portSideRouter.spacePorts();
        portSideRouter.assignSelfLoops();
        portSideRouter.clear();

        return (NodeList[]) list.toArray(new NodeList[list.size()]);
    }

    /**
     * Constraint propagation must run before the helpers and assignPorts sort edges by constraint,
     * and the border providers must exist before assignPorts, whose setNodeBorders writes into
     * them.
     */
    public NodeList[] routeEdges(NodeList[] layers) {
        YList lr = new YList(layers);

        propagateConstraints();
        layerRouter.collectEdges(lr);

        if (groupRouter != null) {
            groupRouter.findGroups(lr);
        }

        installBorderProviders();
        assignPorts(lr);

        return (NodeList[]) lr.toArray(new NodeList[lr.size()]);
    }

    public NodeList[] unchangedLayers(NodeList[] l) {
        return l;
    }

    /**
     * routeChannels reads leftGap and rightGap, so the border maps are removed only after it.
     */
    public void finishRouting(NodeList[] finalLayers) {
        routeChannels();
        removeBorderProviders();
    }

    /**
     * Nothing is cached by this class, so there is nothing to clear.
     */
    public void clearCache() {
    }

    /**
     * groupRouter.joinGroups() runs only when group ids exist and groupRouter.isGrouped() returns true.
     */
    public void finishGroups() {
        if (groupRouter != null && groupRouter.isGrouped()) {
            groupRouter.joinGroups();
        }
    }

    /**
     * The helpers are released first; the group id maps are disposed after groupRouter.dispose(), and
     * restoreDataProviders needs graph, so it runs before graph is cleared. Setters that forward
     * to the helpers must not be called afterwards.
     */
    public void dispose() {
        if (layerRouter != null) {
            layerRouter.dispose();
            layerRouter = null;
        }
        if (portSideRouter != null) {
            portSideRouter.dispose();
            portSideRouter = null;
        }

        if (groupRouter != null) {
            groupRouter.dispose();
            graph.disposeEdgeMap(sourceGroupIds);
            graph.disposeEdgeMap(targetGroupIds);
            targetGroupIds = null;
            sourceGroupIds = null;
            groupRouter = null;
        }

        if (originNodes != null) {
            graph.disposeNodeMap(originNodes);
            originNodes = null;
        }

        restoreDataProviders();

        nodeLayer = null;
        layers = null;
        nodePorts = null;
        originNodes = null;
        savedSourcePoints = null;
        savedTargetPoints = null;
        rankInfos = null;
        graph = null;
        nodeTypes = null;
        edgeData = null;
        edgeDataProvider = null;
        nodeData = null;
        nodeDataProvider = null;
    }

    /**
     * Copies group ids into the oriented maps, crossing them for reversed edges, then buckets
     * nodes by layer and lets groupRouter rework the layers. A missing source or target provider
     * leaves that map unset for every edge.
     */
    private int buildLayers(int numLayers) {
        DataProvider sourceGroups = graph.getDataProvider(PortConstraintKeys.SOURCE_GROUPID_KEY);
        DataProvider targetGroups = graph.getDataProvider(PortConstraintKeys.TARGET_GROUPID_KEY);

        EdgeCursor edgeCursor = graph.edges();
        for (; edgeCursor.ok(); edgeCursor.next()) {
            Edge edge = edgeCursor.edge();
            if (reversedEdges.getBool(edge)) {
                if (sourceGroups != null) {
                    targetGroupIds.set(edge, sourceGroups.get(edge));
                }
                if (targetGroups != null) {
                    sourceGroupIds.set(edge, targetGroups.get(edge));
                }
            } else {
                if (sourceGroups != null) {
                    sourceGroupIds.set(edge, sourceGroups.get(edge));
                }
                if (targetGroups != null) {
                    targetGroupIds.set(edge, targetGroups.get(edge));
                }
            }
        }

        // Every index in nodeLayer must lie in 0 to numLayers - 1, or the bucketing below throws
        // ArrayIndexOutOfBoundsException; inside a layer, nodes keep the order of graph.nodes().
        NodeList[] layers = new NodeList[numLayers];
        for (int i = layers.length - 1; i >= 0; --i) {
            layers[i] = new NodeList();
        }

        Node node;
        NodeCursor nodeCursor = graph.nodes();
        for (; nodeCursor.ok(); nodeCursor.next()) {
            node = nodeCursor.node();
            layers[nodeLayer.getInt(node)].add(node);
        }

        // Always true when reached from adjustLayerCount; groupRouter may add layers to the list,
        // so its size is returned rather than numLayers.
        if (groupRouter != null) {
            YList lr = new YList(layers);
            groupRouter.insertLayers(lr);
            return lr.size();
        }

        return layers.length;
    }

    /**
     * Wraps the port constraint store.
     */
    private void installPortConstraints() {
        // The maps are created only once, so a repeated call reuses them.
        if (sourceConstraints == null) {
            sourceConstraints = graph.createEdgeMap();
        }
        if (targetConstraints == null) {
            targetConstraints = graph.createEdgeMap();
        }

        // The caller's providers are remembered before the copies take their keys, so
        // restoreDataProviders can put them back while every reader of the keys meanwhile sees the
        // copies.
        savedSourceConstraints = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        savedTargetConstraints = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, sourceConstraints);
        graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, targetConstraints);

        // Values are copied edge by edge, so later writes to the copies never reach the caller's
        // providers.
        if (savedSourceConstraints != null || savedTargetConstraints != null) {
            for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
                Edge edge = ec.edge();
                if (savedSourceConstraints != null) {
                    sourceConstraints.set(edge, savedSourceConstraints.get(edge));
                }
                if (savedTargetConstraints != null) {
                    targetConstraints.set(edge, savedTargetConstraints.get(edge));
                }
            }
        }
    }

    /**
     * Returns the wrapped source port constraints.
     */
    EdgeMap getSourceConstraints() {
        return sourceConstraints;
    }

    /**
     * Returns the wrapped target port constraints.
     */
    EdgeMap getTargetConstraints() {
        return targetConstraints;
    }

    /**
     * Restores the original port constraint data providers and disposes the wrapping maps.
     */
    private void restoreDataProviders() {
        // Each key is removed even when nothing was saved for it, so a key that had no provider
        // before ends up without one again.
        graph.removeDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        if (savedSourceConstraints != null) {
            graph.addDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY, savedSourceConstraints);
            savedSourceConstraints = null;
        }
        graph.removeDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        if (savedTargetConstraints != null) {
            graph.addDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY, savedTargetConstraints);
            savedTargetConstraints = null;
        }
        if (sourceConstraints != null) {
            graph.disposeEdgeMap(sourceConstraints);
            sourceConstraints = null;
        }
        if (targetConstraints != null) {
            graph.disposeEdgeMap(targetConstraints);
            targetConstraints = null;
        }
    }

    /**
     * Copies the constraints of the original edges to the edge parts that start or end at a bend node.
     */
    private void propagateConstraints() {
        // Returns early when no constraint provider was found, even when the maps exist because of
        // group ids.
        if (!hasPortConstraints) {
            return;
        }
        Edge edge;
        EdgeCursor ec = graph.edges();
        Edge oppositeEdge;
        for (; ec.ok(); ec.next()) {
            edge = ec.edge();
            // An end counts as a bend node when edgeOwners has a value for it.
            boolean source = edgeOwners.get(edge.source()) != null;
            boolean target = edgeOwners.get(edge.target()) != null;

            // An edge from a bend node into a real node takes the target constraint of the edge
            // owning the bend, and an edge from a real node into a bend takes the owner's source
            // constraint; edges between two bends or two real nodes are left alone. A value
            // already present is never overwritten, so repeated calls change nothing. Example: A
            // to B split into A→b1, b1→b2, b2→B gives A→b1 the source constraint and b2→B the
            // target constraint of the owning edge.
            if (source && !target) {
                oppositeEdge = (Edge) edgeOwners.get(edge.source());
                if (targetConstraints.get(edge) == null) {
                    targetConstraints.set(edge, targetConstraints.get(oppositeEdge));
                }
            } else if (!source && target) {
                oppositeEdge = (Edge) edgeOwners.get(edge.target());
                if (sourceConstraints.get(edge) == null) {
                    sourceConstraints.set(edge, sourceConstraints.get(oppositeEdge));
                }
            }
        }
    }

    /**
     * Runs once per routeEdges call over all layers in order. For each real node it sorts the
     * edges by constraint and layer position, fits loose edges between strongly fixed ones,
     * optionally chooses sides, files every edge end into a port group, spaces all groups per side
     * and ranks them outward, records the node's borders, and moves side-attached edges onto
     * phantom nodes inserted in the layer beside the node.
     */
    private void assignPorts(YList layerList) {
        // originNodes lives until dispose, while nodePorts and the two saved point maps are
        // disposed at the end of routeChannels, which reads all four.
        originNodes = graph.createNodeMap();
        nodePorts = graph.createNodeMap();
        savedSourcePoints = graph.createEdgeMap();
        savedTargetPoints = graph.createEdgeMap();

        // Per node, left and right gather the edge ends attached to a side port group; each of
        // them is moved onto its own phantom node at the end of the node's turn.
        EdgeList left = new EdgeList();
        EdgeList right = new EdgeList();

        rankInfos = new YList();
        // x holds each node's index within its layer, starting at 0; the EdgePositionComparators are built
        // on it, and phantoms later receive fractional values in it.
        NodeMap x = graph.createNodeMap();
        for (ListCell c = layerList.firstCell(); c != null; c = c.succ()) {
            NodeList layer = (NodeList) c.getInfo();
            int rank = 0;
            for (ListCell cell = layer.firstCell(); cell != null; cell = cell.succ(), rank++) {
                x.setDouble(cell.getInfo(), rank);
            }
        }

        // sourceComp and targetComp are also used below to decide where a loose edge is reinserted
        // among strongly fixed ones.
        Comparator sourceComp = new EdgePositionComparator(x, (byte) 0);
        Comparator targetComp = new EdgePositionComparator(x, (byte) 1);
        // The wrappers put strongly constrained edges ahead of all others, ordering the strong
        // ones by the secondary comparator and the rest by the primary one.
        OutEdgeComparator sourceEdgeComp = new OutEdgeComparator(sourceComp, new EdgePositionComparator(x, (byte) 3));
        InEdgeComparator targetEdgeComp = new InEdgeComparator(targetComp, new EdgePositionComparator(x, (byte) 4));

        int layerCount = 0;
        for (ListCell cell = layerList.firstCell(); cell != null; cell = cell.succ(), layerCount++) {
            NodeList layer = (NodeList) cell.getInfo();

            // maxHeight starts at 0 and grows over the layer's nodes, bend nodes included.
            LayerInfo info = new LayerInfo(layer);
            rankInfos.add(info);
            for (ListCell cell2 = layer.firstCell(); cell2 != null; cell2 = cell2.succ()) {
                Node node = (Node) cell2.getInfo();
                // Right-hand phantoms are also stepped over because cell2 is moved onto the last
                // inserted phantom at the end of a node's turn.
                if (this.originNodes.get(node) != null) { // Only iterate over real nodes
                    continue;
                }
                NodeLayout nl = graph.getNodeLayout(node);
                info.maxHeight = Math.max(info.maxHeight, nl.getHeight());

                // A bend node still counted toward maxHeight above but is left without a NodePorts
                // entry, which routeChannels tests for.
                if (edgeOwners.get(node) != null) {
                    continue; // Bend nodes get no ports
                }

                NodePorts nodePorts = new NodePorts(nl);
                this.nodePorts.set(node, nodePorts);

                // After these sorts the strong ends lead both lists, so the blocks below only
                // handle a loose tail behind a strong head.
                node.sortOutEdges(sourceEdgeComp);
                node.sortInEdges(targetEdgeComp);

                // The trailing run of loose in-edges is found by walking back from the last one to
                // the nearest strong edge. Each loose edge is then compared with every edge before
                // it and moved in front of the point where the running count of edges before it
                // minus edges after it is lowest. Example: S1 and S2 strong, W loose, with W after
                // S1 but before S2 by targetComp: comparing with S1 gives -1 and sets next to S2,
                // comparing with S2 brings it back to 0, so W moves in front of S2, between the
                // two.
                if (node.inDegree() > 1) { // Move the trailing unconstrained edges between the strongly constrained ones
                    Edge lastIn = node.lastInEdge();
                    PortConstraint lastConstraint = getTargetConstraint(lastIn);
                    Edge firstIn = node.firstInEdge();
                    PortConstraint firstConstraint = getTargetConstraint(firstIn);
                    if ((lastConstraint == null || !lastConstraint.isStrong()) && firstConstraint != null
                            && firstConstraint.isStrong()) {
                        for (Edge prev = lastIn.prevInEdge(); prev != null; prev = prev.prevInEdge()) {
                            PortConstraint pc = getTargetConstraint(prev);
                            if (pc != null && pc.isStrong()) {
                                break;
                            }
                            lastIn = prev;
                        }
                        // lastIn is advanced before pre is moved, so the walk continues over the
                        // original tail even though pre changes place.
                        while (lastIn != null) {
                            int balance = 0;
                            Edge next = firstIn;
                            int low = 0;
                            for (Edge current = firstIn; current != lastIn; current = current.nextInEdge()) {
                                int cmp = targetComp.compare(current, lastIn);
                                if (cmp < 0) {
                                    if (--balance < low) {
                                        low = balance;
                                        next = current.nextInEdge();
                                    }
                                } else if (cmp > 0) {
                                    ++balance;
                                }
                            }
                            Edge pre = lastIn;
                            lastIn = lastIn.nextInEdge();
                            // next equal to pre means no earlier spot scored lower, so the edge
                            // stays; changeEdge keeps its place at the source and moves it in
                            // front of next in node's in-edge list.
                            if (next != pre) {
                                graph.changeEdge(pre, pre.source(), pre.prevOutEdge(), 0, node, next, 1);
                            }
                        }
                    }
                }
                // Mirrors the in-edge block with sourceComp; here changeEdge keeps the edge's
                // place at its target and moves it within node's out-edge list.
                if (node.outDegree() > 1) { // Move the trailing unconstrained edges between the strongly constrained ones
                    Edge lastOut = node.lastOutEdge();
                    PortConstraint lastConstraint = getSourceConstraint(lastOut);
                    Edge firstOut = node.firstOutEdge();
                    PortConstraint firstConstraint = getSourceConstraint(firstOut);
                    if ((lastConstraint == null || !lastConstraint.isStrong()) && firstConstraint != null
                            && firstConstraint.isStrong()) {
                        for (Edge prev = lastOut.prevOutEdge(); prev != null; prev = prev.prevOutEdge()) {
                            PortConstraint pc = getSourceConstraint(prev);
                            if (pc != null && pc.isStrong()) {
                                break;
                            }
                            lastOut = prev;
                        }
                        while (lastOut != null) {
                            int balance = 0;
                            Edge next = firstOut;
                            int low = 0;
                            for (Edge current = firstOut; current != lastOut; current = current.nextOutEdge()) {
                                int cmp = sourceComp.compare(current, lastOut);
                                if (cmp < 0) {
                                    if (--balance < low) {
                                        low = balance;
                                        next = current.nextOutEdge();
                                    }
                                } else if (cmp > 0) {
                                    ++balance;
                                }
                            }

                            Edge pre = lastOut;
                            lastOut = lastOut.nextOutEdge();
                            if (next != pre) {
                                graph.changeEdge(pre, node, next, 1, pre.target(), pre.prevInEdge(), 0);
                            }
                        }
                    }
                }

                left.clear();
                right.clear();

                // The node's own index, around which its phantoms receive fractional indexes.
                double nodeRank = x.getDouble(node);

                // Assign the outgoing edges
                PortConstraint pc = null;
                // With assignSides set, an out-edge without a fixed side gets one from the
                // previous edge's side (pc) and the first later edge that has any constraint. Both
                // are turned into indexes by sideIndex and rotated by (i + 3) % 4, so north 0
                // becomes 3, east 1 becomes 0, south 2 becomes 1 and west 3 becomes 2; the chosen
                // value picks EAST, SOUTH, NORTH or WEST for 0, 1, 3 or any other value.
                for (Edge outEdge = node.firstOutEdge(); outEdge != null; outEdge = outEdge.nextOutEdge()) {
                    PortConstraint sc = getSourceConstraint(outEdge);
                    if (assignSides && (sc == null || sc.isAtAnySide())) {
                        // use the sides of the neighboring constraints for the node total order
                        int deg = 2;
                        if (pc != null) {
                            deg = sideIndex(pc.getSide(), deg);
                        }
                        // Example: with no previous edge and no later constraint, deg 2 becomes 1
                        // and nbrDeg 1 becomes 0, the first rule yields 1 and the edge goes south;
                        // a previous north and a next west give 3 and 2, both above 1, so the
                        // minimum 2 selects WEST.
                        deg = (deg + 3) % 4;
                        // look for next neighbor constraint
                        PortConstraint tc = null;
                        Edge e;
                        // The scan stops at the first later edge whose constraint is non-null,
                        // weak or strong; without constraint maps that is the very next edge,
                        // which reports the default south.
                        for (e = outEdge.nextOutEdge(); (e != null) && (tc == null); e = e.nextOutEdge()) {
                            tc = getSourceConstraint(e);
                        }
                        int nbrDeg = 1;
                        if (tc != null) {
                            nbrDeg = sideIndex(tc.getSide(), nbrDeg);
                        }
                        nbrDeg = (nbrDeg + 3) % 4;
                        int delta;
                        if (deg >= 1 && nbrDeg <= 1) {
                            delta = 1;
                        } else if ((deg > 1) && (nbrDeg > 1)) {
                            delta = Math.min(deg, nbrDeg);
                        } else {
                            delta = Math.max(deg, nbrDeg);
                        }
                        switch (delta) {
                            case 0:
                                sc = PortConstraint.create(PortConstraint.EAST);
                                break;
                            case 1:
                                sc = PortConstraint.create(PortConstraint.SOUTH);
                                break;
                            case 3:
                                sc = PortConstraint.create(PortConstraint.NORTH);
                                break;
                            default:
                                sc = PortConstraint.create(PortConstraint.WEST);
                                break;
                        }
                    }
                    // pc keeps the side just chosen, so an assigned side steers the edge that
                    // follows.
                    pc = sc;
                    // Out-edges with no, any-side or south constraint go to the south center
                    // group, each in front of the last, so that group holds them in reverse order.
                    // East ones go to the east second group and the front of right; west ones go
                    // to the west first group and north ones to the north first group, both
                    // appended to left.
                    if ((sc == null) || sc.isAtAnySide() || sc.isAtSouth()) {
                        nodePorts.getCenterPorts(2).edges.addFirst(outEdge);
                    } else {
                        if (sc.isAtEast()) {
                            nodePorts.getSecondPorts(1).edges.add(outEdge);
                            right.addFirst(outEdge);
                        } else if (sc.isAtWest()) {
                            nodePorts.getFirstPorts(3).edges.addFirst(outEdge);
                            left.add(outEdge);
                        } else if (sc.isAtNorth()) {
                            nodePorts.getFirstPorts(0).edges.addFirst(outEdge);
                            left.add(outEdge);
                        }
                    }
                }

                // Assign the incoming edges
                pc = null;
                // In-edges repeat the scheme with rotation (i + 2) % 4, so north 0 becomes 2, east
                // 3, south 0 and west 1; the value picks SOUTH, WEST, EAST or NORTH for 0, 1, 3 or
                // any other value. Example: with no neighbours, deg 2 becomes 0 and nbrDeg 1
                // becomes 3, the first rule gives 2, and the edge stays north.
                for (Edge inEdge = node.firstInEdge(); inEdge != null; inEdge = inEdge.nextInEdge()) {
                    PortConstraint tc = getTargetConstraint(inEdge);
                    if (assignSides && (tc == null || tc.isAtAnySide())) {
                        // use the sides of the neighboring constraints for the node total order
                        int deg = 2;
                        if (pc != null) {
                            deg = sideIndex(pc.getSide(), deg);
                        }
                        deg = (deg + 2) % 4;
                        // look for next neighbor constraint
                        PortConstraint nc = null;
                        Edge e;
                        for (e = inEdge.nextInEdge(); (e != null) && (nc == null); e = e.nextInEdge()) {
                            nc = getTargetConstraint(e);
                        }
                        int nbrDeg = 1;
                        if (nc != null) {
                            nbrDeg = sideIndex(nc.getSide(), nbrDeg);
                        }
                        nbrDeg = (nbrDeg + 2) % 4;
                        int delta;
                        if (deg <= 2 && nbrDeg >= 2) {
                            delta = 2;
                        } else if ((deg > 2) && (nbrDeg > 2)) {
                            delta = Math.min(deg, nbrDeg);
                        } else {
                            delta = Math.max(deg, nbrDeg);
                        }
                        switch (delta) {
                            case 0:
                                tc = PortConstraint.create(PortConstraint.SOUTH);
                                break;
                            case 1:
                                tc = PortConstraint.create(PortConstraint.WEST);
                                break;
                            case 3:
                                tc = PortConstraint.create(PortConstraint.EAST);
                                break;
                            default:
                                tc = PortConstraint.create(PortConstraint.NORTH);
                                break;
                        }
                    }
                    pc = tc;
                    // North, any-side and unconstrained in-edges are appended to the north center
                    // group in list order; east ones go to the east first group and the front of
                    // right, while west ones go to the west second group and south ones to the
                    // south second group, both appended to left.
                    if ((tc == null) || tc.isAtNorth() || tc.isAtAnySide()) {
                        nodePorts.getCenterPorts(0).edges.add(inEdge);
                    } else {
                        if (tc.isAtEast()) {
                            nodePorts.getFirstPorts(1).edges.add(inEdge);
                            right.addFirst(inEdge);
                        } else if (tc.isAtWest()) {
                            nodePorts.getSecondPorts(3).edges.addFirst(inEdge);
                            left.add(inEdge);
                        } else if (tc.isAtSouth()) {
                            nodePorts.getSecondPorts(2).edges.addFirst(inEdge);
                            left.add(inEdge);
                        }
                    }
                }

                // The helpers' port sets are used only when portSideRouter.hasSelfLoops(node) or
                // layerRouter.hasSameLayerEdges(node) is true; otherwise the shared empty set keeps the loops
                // below uniform.
                NodePorts layerDeltas = emptyPorts;
                NodePorts sideDeltas = emptyPorts;
                boolean hasSides;
                if (portSideRouter.hasSelfLoops(node)) {
                    sideDeltas = portSideRouter.getPorts(node);
                    hasSides = true;
                } else {
                    hasSides = false;
                }

                boolean hasLayers;
                if (layerRouter.hasSameLayerEdges(node)) {
                    layerDeltas = layerRouter.getPorts(node);
                    layerRouter.spacePorts(node, (SameLayerEdgeRouter.SameLayerPorts) layerDeltas);
                    hasLayers = true;
                } else {
                    hasLayers = false;
                }

                double spacing = getEdgeSpacing();
                // For each side the nine groups, the node's own three plus the three of each
                // helper, share one spacing: all their edges are counted and the side length is
                // divided among them by distributeSpace.
                for (int side = 3; side >= 0; --side) {
                    PortsInfo sideFirst = sideDeltas.getFirstPorts(side);
                    PortsInfo sideCenter = sideDeltas.getCenterPorts(side);
                    PortsInfo layerFirst = layerDeltas.getFirstPorts(side);
                    PortsInfo first = nodePorts.getFirstPorts(side);
                    PortsInfo center = nodePorts.getCenterPorts(side);
                    PortsInfo layerCenter = layerDeltas.getCenterPorts(side);
                    PortsInfo layerSecond = layerDeltas.getSecondPorts(side);
                    PortsInfo second = nodePorts.getSecondPorts(side);
                    PortsInfo sideSecond = sideDeltas.getSecondPorts(side);
                    int numEdges = sideFirst.edges.size() + sideCenter.edges.size() + first.edges.size()
                            + layerFirst.edges.size() + center.edges.size() + layerCenter.edges.size()
                            + layerSecond.edges.size() + second.edges.size() + sideSecond.edges.size();

                    // Example: a north side 100 wide with 3 ports and ratio 0.5 gives delta 100 /
                    // (2 + 1) = 33.3 and pos (100 - 66.7) / 2 = 16.7, so ports fall at 16.7, 50
                    // and 83.3.
                    double length = nodePorts.length(side);
                    double delta = distributeSpace(length, numEdges);
                    double pos = distributeSpaceWithOffset(length, numEdges, delta);

                    second.deltaPosition = delta;
                    center.deltaPosition = delta;
                    first.deltaPosition = delta;
                    if (hasSides) {
                        sideSecond.deltaPosition = delta;
                        sideCenter.deltaPosition = delta;
                        sideFirst.deltaPosition = delta;
                    }
                    if (hasLayers) {
                        layerSecond.deltaPosition = delta;
                        layerCenter.deltaPosition = delta;
                        layerFirst.deltaPosition = delta;
                    }

                    // Set delta ranks
                    if ((side & 1) == 1) { // EAST or WEST
                        // On east and west the first row of the node's first and second groups is
                        // pulled in by one spacing but never below 0: minNodeGap 30 and spacing 20
                        // give 10, minNodeGap 10 gives 0.
                        first.setDeltaRankings(Math.max(minNodeGap - spacing, 0.0), spacing);
                        center.setDeltaRankings(0.0, 0.0);
                        second.setDeltaRankings(Math.max(minNodeGap - spacing, 0.0), spacing);
                    } else { // NORTH or SOUTH
                        first.setDeltaRankings(minNodeGap, spacing);
                        center.setDeltaRankings(0.0, 0.0);
                        second.setDeltaRankings(minNodeGap, spacing);
                    }
                    // The helper groups always start their first row at minNodeGap; the center
                    // groups start at rank 0 and the layer center group steps by 0.
                    sideFirst.setDeltaRankings(minNodeGap, spacing);
                    sideCenter.setDeltaRankings(minNodeGap, 0.0);
                    sideSecond.setDeltaRankings(minNodeGap, spacing);
                    layerFirst.setDeltaRankings(minNodeGap, spacing);
                    if ((side & 1) == 1) { // EAST or WEST
                        layerCenter.setDeltaRankings(Math.max(minNodeGap - spacing, 0.0), 0.0);
                    } else {
                        layerCenter.setDeltaRankings(minNodeGap, 0.0);
                    }
                    layerSecond.setDeltaRankings(minNodeGap, spacing);

                    // Positions are chained from pos: each group starts where the previous one
                    // ends (start + delta × size), in the order side-first, then first and
                    // layer-first (layer-first ahead on east and west, after first on north and
                    // south), side-center, center and layer-center.
                    double currentPos = pos;
                    if (hasSides) {
                        sideFirst.reset(currentPos, 0.0);
                        currentPos = sideFirst.nextFirstPosition();
                    }

                    if ((side & 1) == 1) { // EAST or WEST
                        if (hasLayers) {
                            layerFirst.reset(currentPos, 0.0);
                            currentPos = layerFirst.nextFirstPosition();
                        }
                        // On east and west the first group's row step is set to 0 here, replacing
                        // the spacing set above.
                        first.setDeltaRankings(Math.max(minNodeGap - spacing, 0.0), 0.0);
                        first.reset(currentPos, 0.0);
                        currentPos = first.nextFirstPosition();
                    } else { // NORTH or SOUTH
                        first.reset(currentPos, 0.0);
                        currentPos = first.nextFirstPosition();
                        if (hasLayers) {
                            layerFirst.reset(currentPos, 0.0);
                            currentPos = layerFirst.nextFirstPosition();
                        }
                    }

                    if (hasSides) {
                        sideCenter.reset(currentPos, 0.0);
                        currentPos = sideCenter.nextFirstPosition();
                    }
                    center.reset(currentPos, 0.0);
                    currentPos = center.nextFirstPosition();
                    if (hasLayers) {
                        layerCenter.reset(currentPos, 0.0);
                    }

                    // The second groups chain again from pos, but their PortsInfo objects are
                    // mirrored with origins at the other corner of the side, so they fill the side
                    // from the opposite end toward the middle.
                    currentPos = pos;
                    if (hasSides) {
                        sideSecond.reset(currentPos, 0.0);
                        currentPos = sideSecond.nextFirstPosition();
                    }

                    if ((side & 1) == 1) { // EAST or WEST
                        if (hasLayers) {
                            layerSecond.reset(currentPos, 0.0);
                            currentPos = layerSecond.nextFirstPosition();
                        }
                        second.setDeltaRankings(Math.max(minNodeGap - spacing, 0.0), 0.0);
                        second.reset(currentPos, 0.0);
                        second.nextFirstPosition();
                    } else { // NORTH or SOUTH
                        second.reset(currentPos, 0.0);
                        currentPos = second.nextFirstPosition();
                        if (hasLayers) {
                            layerSecond.reset(currentPos, 0.0);
                            layerSecond.nextFirstPosition();
                        }
                    }

                    // The layer groups and the node's center group get their ports placed now; the
                    // node's first and second groups receive positions only when routeChannels
                    // attaches them.
                    if (hasLayers) {
                        positionPorts(layerFirst, node);
                        positionPorts(layerCenter, node);
                        positionPorts(layerSecond, node);
                    }
                    spreadPorts(center, node);
                }

                // ranks[side] becomes the outward distance from each side at which the node's
                // center groups start, beyond every row of the side and layer groups.
                double[] ranks = new double[4];
                if (hasSides || hasLayers) {
                    if (hasSides) {
                        portSideRouter.updatePorts(node);
                    }

                    for (int side = 3; side >= 0; --side) {
                        PortsInfo sideFirst = sideDeltas.getFirstPorts(side);
                        PortsInfo first = nodePorts.getFirstPorts(side);
                        PortsInfo layerFirst = layerDeltas.getFirstPorts(side);
                        PortsInfo center = nodePorts.getCenterPorts(side);
                        PortsInfo sideCenter = sideDeltas.getCenterPorts(side);
                        PortsInfo layerCenter = layerDeltas.getCenterPorts(side);
                        PortsInfo layerSecond = layerDeltas.getSecondPorts(side);
                        PortsInfo second = nodePorts.getSecondPorts(side);
                        PortsInfo sideSecond = sideDeltas.getSecondPorts(side);

                        // On east and west the rows stack outward: side groups, then layer groups,
                        // then the node's first and second groups; the side's rank is the farther
                        // of the two stacks.
                        if ((side & 1) == 1) {
                            if (hasLayers) {
                                layerFirst.resetFirstRank(sideFirst.rank);
                                layerSecond.resetFirstRank(sideSecond.rank);
                                first.resetFirstRank(layerFirst.nextFirstRank());
                                second.resetFirstRank(layerSecond.nextFirstRank());
                            } else {
                                first.resetFirstRank(sideFirst.rank);
                                second.resetFirstRank(sideSecond.rank);
                            }
                            ranks[side] = Math.max(first.nextFirstRank(), second.nextFirstRank());
                        } else {
                            // On north and south the node's first and second groups stack on the
                            // side groups, and the layer groups stack on top of them.
                            first.resetFirstRank(sideFirst.rank);
                            second.resetFirstRank(sideSecond.rank);
                            if (hasLayers) {
                                layerFirst.resetFirstRank(first.nextFirstRank());
                                layerSecond.resetFirstRank(second.nextFirstRank());
                                SameLayerEdgeRouter.SameLayerPorts layerStates = (SameLayerEdgeRouter.SameLayerPorts) layerDeltas;
                                if (side == 0) { // NORTH
                                    ranks[side] = Math.max(layerFirst.nextFirstRank(layerStates.rowCounts[0]),
                                            layerSecond.nextFirstRank(layerStates.rowCounts[1]));
                                    if (layerFirst.edges.size() > 0 || layerSecond.edges.size() > 0) { // There will be layer edges
                                        // A side with layer edges reaches at least minNodeGap -
                                        // spacing, for example 10 with gap 30 and spacing 20.
                                        ranks[side] = Math.max(minNodeGap - getEdgeSpacing(), ranks[side]);
                                    }
                                } else { // SOUTH
                                    ranks[side] = Math.max(layerFirst.nextFirstRank(layerStates.rowCounts[2]),
                                            layerSecond.nextFirstRank(layerStates.rowCounts[3]));
                                    if (layerFirst.edges.size() > 0 || layerSecond.edges.size() > 0) { // There will be layer edges
                                        ranks[side] = Math.max(minNodeGap - getEdgeSpacing(), ranks[side]);
                                    }
                                }
                            } else {
                                // Without layer groups the rank is the farther of the node's first
                                // and second stacks, and with side groups never less than the side
                                // center's starting rank.
                                ranks[side] = Math.max(first.nextFirstRank(), second.nextFirstRank());
                                if (hasSides) {
                                    ranks[side] = Math.max(ranks[side], sideCenter.rank);
                                }
                            }
                        }
                        // Side center ports push the start of the node's center groups one spacing
                        // beyond their last row.
                        if (sideCenter.edges.size() > 0) {
                            ranks[side] = Math.max(ranks[side], sideCenter.nextFirstRank() + getEdgeSpacing());
                        }
                        // The center groups start at that rank, so straight center edges leave
                        // beyond every side row.
                        center.resetFirstRank(ranks[side]);
                        if (hasLayers) {
                            layerCenter.resetFirstRank(ranks[side]);
                        }
                    }
                }

                // Set max ranks for drawer
                if (hasLayers) {
                    // With layer groups, north and south borders come from ranks, and west and
                    // east from the helper's next free rank on sides 3 and 1 plus lState.edgeCounts[1] or
                    // lState.edgeCounts[0] times the spacing.
                    SameLayerEdgeRouter.SameLayerPorts lState = (SameLayerEdgeRouter.SameLayerPorts) layerDeltas;
                    double edgeRanks = lState.edgeCounts[1] * getEdgeSpacing();
                    double siblingEdgeRanks = lState.edgeCounts[0] * getEdgeSpacing();
                    setNodeBorders(node, ranks[0], ranks[2],
                            layerDeltas.nextFirstRank(3) + edgeRanks, layerDeltas.nextFirstRank(1) + siblingEdgeRanks);
                } else {
                    // Without layer groups, north and south use the full reach of all rows and
                    // west and east the next free rank.
                    setNodeBorders(node, nodePorts.maxRank(0), nodePorts.maxRank(2),
                            nodePorts.nextFirstRank(3), nodePorts.nextFirstRank(1));
                }

                info.maxHeight = Math.max(info.maxHeight, nl.getHeight());
                Object layerID = nodeLayer.get(node);

                // Add phantom nodes for the edges at the left and right of the node
                if (!left.isEmpty()) {
                    // Left phantoms get fractional indexes from nodeRank - 0.4 upward in steps of
                    // 0.1 / count: index 2 with two edges gives 1.6 and 1.65, both between the
                    // previous node and this one, and they are inserted before the node in list
                    // order.
                    double deltaRank = 0.1 / left.size();
                    double actRank = nodeRank - 0.4;
                    for (ListCell cell3 = left.firstCell(); cell3 != null; cell3 = cell3.succ()) {
                        Edge edge = (Edge) cell3.getInfo();
                        // Each phantom is tagged HierarchicLayouter.PHANTOM_KIND, sized 1 by 0.5 and placed
                        // in the node's layer, and originNodes records the node.
                        Node phantom = graph.createNode();
                        nodeTypes.set(phantom, HierarchicLayouter.PHANTOM_KIND);
                        graph.setSize(phantom, 1.0, 0.5);
                        nodeLayer.set(phantom, layerID);
                        // An out-edge has its source moved to the phantom, an in-edge its target;
                        // the relative point is saved first and reset to the center, because the
                        // attach methods restore it from savedSourcePoints or savedTargetPoints
                        // when the edge comes back.
                        if (edge.source() == node) {
                            originNodes.set(phantom, edge.source());
                            savedSourcePoints.set(edge, graph.getSourcePointRel(edge));
                            graph.setSourcePointRel(edge, YPoint.ORIGIN);
                            graph.changeEdge(edge, phantom, edge.target());
                        } else {
                            originNodes.set(phantom, edge.target());
                            savedTargetPoints.set(edge, graph.getTargetPointRel(edge));
                            graph.setTargetPointRel(edge, YPoint.ORIGIN);
                            graph.changeEdge(edge, edge.source(), phantom);
                        }
                        x.setDouble(phantom, actRank);
                        layer.insertBefore(phantom, cell2);
                        actRank += deltaRank;
                    }
                }

                if (!right.isEmpty()) {
                    // Right phantoms start at nodeRank + 0.1; the list is walked from its end and
                    // each phantom is inserted after the previous one, so the last entry of right
                    // lies next to the node: three edges at index 2 give 2.1, 2.13 and 2.17.
                    double deltaRank = 0.1 / right.size();
                    double actRank = nodeRank + 0.1;
                    for (ListCell cell3 = right.lastCell(); cell3 != null; cell3 = cell3.pred()) {
                        Edge edge = (Edge) cell3.getInfo();
                        Node phantom = graph.createNode();
                        nodeTypes.set(phantom, HierarchicLayouter.PHANTOM_KIND);
                        graph.setSize(phantom, 1.0, 0.5);
                        nodeLayer.set(phantom, layerID);
                        if (edge.source() == node) {
                            originNodes.set(phantom, edge.source());
                            savedSourcePoints.set(edge, graph.getSourcePointRel(edge));
                            graph.setSourcePointRel(edge, YPoint.ORIGIN);
                            graph.changeEdge(edge, phantom, edge.target());
                        } else {
                            originNodes.set(phantom, edge.target());
                            savedTargetPoints.set(edge, graph.getTargetPointRel(edge));
                            graph.setTargetPointRel(edge, YPoint.ORIGIN);
                            graph.changeEdge(edge, edge.source(), phantom);
                        }
                        x.setDouble(phantom, actRank);
                        // cell2 follows the inserted phantoms, so the outer loop resumes after
                        // them.
                        cell2 = layer.insertAfter(phantom, cell2);
                        actRank += deltaRank;
                    }
                }
            }
        }

        graph.disposeNodeMap(x);
    }

    /**
     * North and south reaches go to leftGap and rightGap, which routeChannels subtracts from node
     * tops and adds to node bottoms; west and east go to the drawer's border maps. A map that is
     * not installed is skipped.
     */
    private void setNodeBorders(Node node, double north, double south, double west, double east) {
        if (leftGap != null) {
            leftGap.setDouble(node, north);
        }
        if (rightGap != null) {
            rightGap.setDouble(node, south);
        }
        if (borderLeft != null) {
            borderLeft.setDouble(node, west);
        }
        if (borderLeft != null) {
            borderLeft.setDouble(node, west);
        }
        if (borderRight != null) {
            borderRight.setDouble(node, east);
        }
    }

    /**
     * Only the two border maps are published under the Drawer keys; the gap maps stay private.
     * Must run before assignPorts and routeChannels, which read the gap maps without null checks.
     */
    private void installBorderProviders() {
        this.borderLeft = graph.createNodeMap();
        this.borderRight = graph.createNodeMap();
        graph.addDataProvider(Drawer.NODE_BORDER_LEFT, borderLeft);
        graph.addDataProvider(Drawer.NODE_BORDER_RIGHT, borderRight);

        this.leftGap = graph.createNodeMap();
        this.rightGap = graph.createNodeMap();
    }

    /**
     * Each map is unbound and disposed only if present, so a second call does nothing.
     */
    private void removeBorderProviders() {
        if (borderLeft != null) {
            graph.removeDataProvider(Drawer.NODE_BORDER_LEFT);
            graph.disposeNodeMap(borderLeft);
            borderLeft = null;
        }
        if (borderRight != null) {
            graph.removeDataProvider(Drawer.NODE_BORDER_RIGHT);
            graph.disposeNodeMap(borderRight);
            borderRight = null;
        }
        if (leftGap != null) {
            graph.disposeNodeMap(leftGap);
            leftGap = null;
        }
        if (rightGap != null) {
            graph.disposeNodeMap(rightGap);
            rightGap = null;
        }
    }

    /**
     * Splits a side among count ports with spacingRatio of a step left free at each end: length /
     * (count - 1 + 2 × ratio); zero or one port gives 0. Example: length 90, four ports and ratio
     * 0.5 give 90 / 4 = 22.5.
     */
    public double distributeSpace(final double length, final int count) {
        if (count <= 1) {
            return 0.0;
        } else {
            return (length) / (count - 1 + 2.0 * spacingRatio);
        }
    }

    /**
     * Returns where the first port sits so the row is centered: (length - delta × (count - 1)) /
     * 2, and the middle for zero or one port. Continuing the example: (90 - 67.5) / 2 = 11.25, so
     * ports at 11.25, 33.75, 56.25 and 78.75.
     */
    public double distributeSpaceWithOffset(final double length, final int count, final double delta) {
        if (count <= 1) {
            return length * 0.5;
        }
        return (length - (delta * (count - 1))) * 0.5;
    }

    /**
     * Walks the layers top to bottom, shifting each one down by the accumulated yPos, and sizes
     * the channel below it up to the next kept layer. Layers named by groupRouter's collections
     * are folded into that channel: their nodes are placed inside it and their LayerInfo entries
     * removed. Afterwards every real node's port groups are reattached and the collected bends are
     * written into the edge layouts.
     */
    private void routeChannels() {
        // Bends are gathered per edge and written only at the end, after the attach methods have
        // added their end pieces with addFirst and addLast.
        edgePaths = new HashMap();
        layerRouter.beginChannelRouting(rankInfos);
        // Downward shift applied to each layer as it is visited; it grows by each channel's
        // height.
        double yPos = 0.0;
        // One router serves all channels; setChannel is called before each one.
        ChannelRouter router = new ChannelRouter(-1000.0, 1000.0);
        int i = 0;
        double segPos = 0.0;
        double spacing = getEdgeSpacing();

        // Route the edges between the layers
        ListCell c = rankInfos.firstCell();
        while (c != null) {
            LayerInfo info = (LayerInfo) c.getInfo();
            NodeList nl = info.nodes;
            double minY = Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double lastMaxY = -Double.MAX_VALUE;
            // lastMaxY is taken before the shift, while minY and maxY include it and the gap maps;
            // these shifted bounds are kept in the LayerInfo for the port pass.
            for (ListCell cell = nl.firstCell(); cell != null; cell = cell.succ()) {
                Node n = (Node) cell.getInfo();
                NodeLayout nl1 = graph.getNodeLayout(n);
                lastMaxY = Math.max(lastMaxY, nl1.getY() + nl1.getHeight());
                nl1.setLocation(nl1.getX(), nl1.getY() + yPos);
                minY = Math.min(minY, nl1.getY() - leftGap.getDouble(n));
                maxY = Math.max(maxY, nl1.getY() + nl1.getHeight() + rightGap.getDouble(n));
            }
            Object currentInfoType = HierarchicLayouter.getLayerKind(nl, nodeTypes);
            // channelGap is how far the south rows reach below the lowest node bottom, plus
            // bottomMargin. Example with yPos 0: bottoms 100 and 120 with reaches 50 and 0 give
            // maxY 150 and channelGap 30.
            double channelGap = maxY - (lastMaxY + yPos) + info.bottomMargin;
            double keepFree = channelGap;
            info.minY = minY;
            info.maxY = maxY;
            // The last layer has no channel below it and takes the branch at the end of the loop.
            if (c.succ() != null) {
                LayerInfo nextInfo = (LayerInfo) c.succ().getInfo();
                LayerInfo nextNextInfo;
                if (c.succ().succ() != null) {
                    nextNextInfo = (LayerInfo) c.succ().succ().getInfo();
                } else {
                    nextNextInfo = null;
                }
                // i is the current layer's index in the original order, so i + 1 and i + 2 name
                // the following layers in the collections returned by groupRouter.getLayersFoldedUp() and getLayersFoldedDown().
                // Depending on which holds them, zero, one or two layers after this one are folded
                // into the channel and targetInfo is the layer after them; i is advanced past the
                // folded layers.
                Integer groupRank = new Integer(i + 1);
                boolean doubleLayer;
                boolean nextDoubleLayer;
                if (groupRouter != null && groupRouter.getLayersFoldedUp().contains(groupRank)) {
                    doubleLayer = true;
                    nextDoubleLayer = nextNextInfo != null && groupRouter.getLayersFoldedDown().contains(new Integer(i + 2));
                } else if (groupRouter != null && groupRouter.getLayersFoldedDown().contains(groupRank)) {
                    doubleLayer = false;
                    nextDoubleLayer = true;
                } else {
                    nextDoubleLayer = false;
                    doubleLayer = false;
                }
                LayerInfo targetInfo;
                if (doubleLayer && nextDoubleLayer) {
                    targetInfo = (LayerInfo) c.succ().succ().succ().getInfo();
                    i += 2;
                } else if (!doubleLayer && !nextDoubleLayer) {
                    targetInfo = nextInfo;
                } else {
                    targetInfo = (LayerInfo) c.succ().succ().getInfo();
                    i++;
                }

                // How much space is necessary
                Object nextInfoType = HierarchicLayouter.getLayerKind(targetInfo.nodes, nodeTypes);
                // chWidth is a minimum channel height when neither layer's value is LABEL_KIND: each NODE_KIND
                // layer adds max(minNodeGap, extraGap / 2), and two NODE_KIND layers get one
                // max(minNodeGap, extraGap) instead. Example: minNodeGap 10 and extraGap 40 give
                // 20 for one NODE_KIND layer and 40 for two.
                double chWidth = 0.0;
                double nextSvSpace = 0.0;
                double currentSvSpace = 0.0;
                boolean useDoubleChannel = true;
                if (currentInfoType != HierarchicLayouter.LABEL_KIND && nextInfoType != HierarchicLayouter.LABEL_KIND) {
                    if (currentInfoType == HierarchicLayouter.NODE_KIND) {
                        chWidth = Math.max(minNodeGap, 0.5 * extraGap);
                    }
                    if (nextInfoType == HierarchicLayouter.NODE_KIND) {
                        chWidth += Math.max(minNodeGap, 0.5 * extraGap);
                        if (currentInfoType == nextInfoType) {
                            chWidth = Math.max(minNodeGap, extraGap);
                            useDoubleChannel = false;
                        }
                    }
                }
                // A NODE_KIND layer needs minNodeGap of clearance on its side; dh1 and dh2 below are the
                // shortfall of the existing gap.
                boolean currentSv;
                if (currentInfoType == HierarchicLayouter.NODE_KIND) {
                    currentSvSpace = minNodeGap;
                    currentSv = true;
                } else {
                    currentSv = false;
                }
                boolean nextSv;
                if (nextInfoType == HierarchicLayouter.NODE_KIND) {
                    nextSvSpace = minNodeGap;
                    nextSv = true;
                } else {
                    nextSv = false;
                }

                // Successor rank
                double actMinY = Double.MAX_VALUE;
                double nextMinY = Double.MAX_VALUE;
                // actMinY is the target layer's highest node top before any shift, and nextMinY
                // that top extended by the north row reaches.
                for (ListCell cell = targetInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                    Node n = (Node) cell.getInfo();
                    NodeLayout nl1 = graph.getNodeLayout(cell.getInfo());
                    actMinY = Math.min(actMinY, nl1.getY());
                    nextMinY = Math.min(nextMinY, nl1.getY() - leftGap.getDouble(n));
                }
                // nextGap is the reach of the target's north rows plus topMargin, so channelHeight
                // starts out holding both layers' rows.
                double nextGap = actMinY - nextMinY + targetInfo.topMargin;
                double channelHeight = keepFree + nextGap;
                double dh1 = channelGap < currentSvSpace ? currentSvSpace - channelGap : 0.0;
                double dh2 = nextGap < nextSvSpace ? nextSvSpace - nextGap : 0.0;
                double unusedShift = 0.0;
                // The channel is reset for every layer pair, so no segment carries over.
                router.setChannel(-1000.0, 1000.0, (byte) 1);
                if (!doubleLayer && !nextDoubleLayer) {
                    // Only out-edges whose ends differ in x need a horizontal segment; vertical
                    // ones are not added.
                    if (channelRouting) {
                        for (ListCell cell = nl.firstCell(); cell != null; cell = cell.succ()) {
                            for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                YPoint sp = graph.getSourcePointAbs(e);
                                YPoint tp = graph.getTargetPointAbs(e);
                                if (sp.x != tp.x) {
                                    router.addSegment(e, new YPoint(sp.x, -2000.0), new YPoint(tp.x, 2000.0));
                                }
                            }
                        }
                        router.route();
                        // With scnt sub-channels the height grows by the spacing between them plus
                        // a clearance at top and bottom, each at least spacing, minNodeGap beside
                        // NODE_KIND layers, or the shortfall dh1 or dh2. Example: 3 sub-channels, spacing
                        // 20, no NODE_KIND layers: 40 + 20 + 20 = 80.
                        int scnt = router.getSubChannelCount();
                        double shift;
                        if (scnt > 0) {
                            shift = Math.max(dh1, currentSv ? Math.max(minNodeGap, spacing) : spacing);
                            channelHeight += (scnt - 1) * spacing + shift
                                    + Math.max(dh2, nextSv ? Math.max(minNodeGap, spacing) : spacing);
                        } else {
                            shift = 0.0;
                            double unusedY = 0.0;
                            // With no horizontal segment, one spacing is still added when either
                            // layer has rows reaching into the channel.
                            if (nextGap > 0.0 || channelGap > 0.0) {
                                channelHeight += spacing;
                            }
                        }
                        double newY;
                        // A channel shorter than chWidth is padded: the difference goes into yPos
                        // and the segments move down by half of it. Example: height 30 and chWidth
                        // 50 add 20 to yPos and 10 to newY.
                        if (channelHeight < chWidth) {
                            newY = actMinY + yPos + channelGap + shift + (chWidth - channelHeight) * 0.5;
                            yPos += chWidth - channelHeight;
                        } else {
                            newY = actMinY + yPos + channelGap + shift;
                        }
                        // Each routed edge gets two bends at newY plus its sub-channel index times
                        // spacing, one at its source x and one at its target x.
                        Iterator it = router.segmentKeys();
                        while (it.hasNext()) {
                            Edge e = (Edge) it.next();
                            YPoint sp = graph.getSourcePointAbs(e);
                            YPoint tp = graph.getTargetPointAbs(e);
                            double y = newY + router.getSubChannelRank(e) * spacing;
                            YList bl = getBends(e);
                            bl.add(new YPoint(sp.x, y));
                            bl.add(new YPoint(tp.x, y));
                        }
                    } else {
                        // Without channel routing no bends are made here; the channel grows by
                        // extraGap if some out-edge is more than 2 units off vertical, otherwise
                        // by chWidth as computed above, or by max(minNodeGap, extraGap) when both
                        // layers are NODE_KIND.
                        boolean straight = true;
                        if (useDoubleChannel) {
                            for (ListCell cell = nl.firstCell(); cell != null && straight; cell = cell.succ()) {
                                for (Edge e = ((Node) cell.getInfo()).firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                    YPoint sp = graph.getSourcePointAbs(e);
                                    YPoint tp = graph.getTargetPointAbs(e);
                                    if (Math.abs(sp.x - tp.x) > 2.0) {
                                        straight = false;
                                        break;
                                    }
                                }
                            }
                            if (!straight) {
                                chWidth = extraGap;
                            }
                        } else {
                            chWidth = Math.max(minNodeGap, extraGap);
                        }
                        channelHeight += chWidth;
                    }
                } else if (doubleLayer && nextDoubleLayer) {
                    // Both folded layers leave rankInfos, so c.succ() becomes the target layer and
                    // the port pass never visits them; their nodes are placed inside this channel
                    // below.
                    rankInfos.removeCell(c.succ().succ());
                    rankInfos.removeCell(c.succ());
                    // A node of degree 2 never gets a group key; others take theirs from
                    // groupRouter.getGroupId. A keyless node followed by a keyless node passes an edge
                    // through both layers, which gets one segment from its incoming x to its
                    // outgoing x, registered under the first edge.
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            Node groupNode = n.firstOutEdge().target();
                            if ((groupNode.degree() == 2 ? null : groupRouter.getGroupId(groupNode)) == null) {
                                YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
                                YPoint tp = graph.getTargetPointAbs(groupNode.firstOutEdge());
                                if (sp.x != tp.x) {
                                    YPoint prevSp = new YPoint(sp.x, -2000.0);
                                    YPoint prevTp = new YPoint(tp.x, 2000.0);
                                    router.addSegment(n.firstInEdge(), prevSp, prevTp);
                                }
                            }
                        } else {
                            // Edges entering a keyed node converge on its center x under its key;
                            // its out-edges leave from the center under one fresh key per node
                            // when grouping is on, or each alone otherwise, and edges to a node
                            // with the same key get no segment.
                            double centerX = graph.getCenterX(n);
                            YPoint groupPoint = new YPoint(centerX, -2000.0);
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                YPoint sp = graph.getSourcePointAbs(e);
                                if (sp.x != groupPoint.x) {
                                    router.addGroupSegment(e, groupKey, new YPoint(sp.x, -2000.0), groupPoint);
                                }
                            }
                            Object outGroupKey = null;
                            if (groupingEnabled) {
                                outGroupKey = new Object();
                            }
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                Node target = e.target();
                                YPoint start = new YPoint(centerX, -2000.0);
                                Object targetKey = target.degree() == 2 ? null : groupRouter.getGroupId(target);
                                if (targetKey == null) {
                                    YPoint tp = graph.getTargetPointAbs(target.firstOutEdge());
                                    if (tp.x != start.x) {
                                        YPoint end = new YPoint(tp.x, 2000.0);
                                        if (groupingEnabled) {
                                            router.addGroupSegment(e, outGroupKey, start, end);
                                        } else {
                                            router.addSegment(e, start, end);
                                        }
                                    }
                                } else if (!targetKey.equals(groupKey)) {
                                    YPoint end = new YPoint(graph.getCenterX(target), 2000.0);
                                    if (start.x != end.x) {
                                        router.addSegment(e, start, end);
                                    }
                                }
                            }
                        }
                    }
                    // In the second folded layer, keyed nodes spread their out-edges from the
                    // center under their key, and edges arriving from keyless nodes converge on
                    // the center under a fresh key per node, registered under the keyless node's
                    // incoming edge.
                    for (ListCell cell = nextNextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey != null) {
                            double centerX = graph.getCenterX(n);
                            YPoint groupPoint = new YPoint(centerX, 2000.0);
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                YPoint tp = graph.getTargetPointAbs(e);
                                if (groupPoint.x != tp.x) {
                                    router.addGroupSegment(e, groupKey, groupPoint, new YPoint(tp.x, 2000.0));
                                }
                            }
                            YPoint end = new YPoint(centerX, 2000.0);
                            Object inGroupKey = null;
                            if (groupingEnabled) {
                                inGroupKey = new Object();
                            }
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                Node source = e.source();
                                if ((source.degree() == 2 ? null : groupRouter.getGroupId(source)) == null) {
                                    Edge sourceEdge = source.firstInEdge();
                                    YPoint sp = graph.getSourcePointAbs(sourceEdge);
                                    if (sp.x != end.x) {
                                        YPoint start = new YPoint(sp.x, -2000.0);
                                        if (groupingEnabled) {
                                            router.addGroupSegment(sourceEdge, inGroupKey, start, end);
                                        } else {
                                            router.addSegment(sourceEdge, start, end);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    router.route();
                    int scnt = router.getSubChannelCount();
                    double shift;
                    if (scnt > 0) {
                        // Height grows as in the plain case, but every clearance is at least
                        // spacing, without the NODE_KIND distinction.
                        shift = Math.max(dh1, spacing);
                        channelHeight += (scnt - 1) * spacing + shift + Math.max(dh2, spacing);
                    } else {
                        shift = 0.0;
                        double unusedY = 0.0;
                        if (nextGap > 0.0 || channelGap > 0.0) {
                            channelHeight += spacing;
                        }
                    }
                    double newY;
                    if (channelHeight < chWidth) {
                        newY = actMinY + yPos + channelGap + shift + (chWidth - channelHeight) * 0.5;
                        yPos += chWidth - channelHeight;
                    } else {
                        newY = actMinY + yPos + channelGap + shift;
                    }

                    // Set the bend and node coordinates in the first group layer
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        double centerX = graph.getCenterX(n);
                        graph.setCenter(n, centerX, newY);
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            Node groupNode = n.firstOutEdge().target();
                            if ((groupNode.degree() == 2 ? null : groupRouter.getGroupId(groupNode)) == null) {
                                Edge e = n.firstInEdge();
                                YPoint sp = graph.getSourcePointAbs(e);
                                YPoint tp = graph.getTargetPointAbs(groupNode.firstOutEdge());
                                graph.setCenter(n, sp.x, newY);
                                graph.setCenter(groupNode, tp.x, newY);
                                if (sp.x != tp.x) {
                                    double y = newY + router.getSubChannelRank(e) * spacing;
                                    graph.setTargetPointAbs(e, new YPoint(sp.x, y));
                                    graph.setSourcePointAbs(groupNode.firstOutEdge(), new YPoint(tp.x, y));
                                }
                                graph.setSourcePointAbs(n.firstOutEdge(), graph.getTargetPointAbs(e));
                                graph.setTargetPointAbs(n.firstOutEdge(), graph.getSourcePointAbs(groupNode.firstOutEdge()));
                            }
                        } else {
                            // A keyed node whose key was routed moves to its group's sub-channel
                            // y; its in-edges end at their own sub-channel y, or at the group y
                            // when they arrive vertically.
                            if (router.containsGroupKey(groupKey)) {
                                double groupY = newY + router.getGroupSubChannelRank(groupKey) * spacing;
                                graph.setCenter(n, centerX, groupY);
                                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                    YPoint sp = graph.getSourcePointAbs(e);
                                    if (sp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        graph.setTargetPointAbs(e, new YPoint(sp.x, y));
                                    } else {
                                        graph.setTargetPointAbs(e, new YPoint(sp.x, groupY));
                                    }
                                }
                            }
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                Node target = e.target();
                                Object targetKey = target.degree() == 2 ? null : groupRouter.getGroupId(target);
                                // A keyless target is centered under this node with its continuing
                                // edge bent at the sub-channel y; a target in another group gets
                                // two bends in edgePaths at the edge's sub-channel y.
                                if (targetKey == null) {
                                    YPoint tp = graph.getTargetPointAbs(target.firstOutEdge());
                                    graph.setCenter(target, centerX, newY);
                                    if (tp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        graph.setTargetPointAbs(e, new YPoint(centerX, y));
                                        graph.setSourcePointAbs(target.firstOutEdge(), new YPoint(tp.x, y));
                                    }
                                } else {
                                    double targetX = graph.getCenterX(target);
                                    graph.setCenter(target, targetX, newY);
                                    if (!targetKey.equals(groupKey) && centerX != targetX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        YList bl = getBends(e);
                                        bl.add(new YPoint(centerX, y));
                                        bl.add(new YPoint(targetX, y));
                                    }
                                }
                            }
                        }
                    }

                    // Adjust the nodes in the second group layer
                    for (ListCell cell = nextNextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey != null) {
                            double centerX = graph.getCenterX(n);
                            if (router.containsGroupKey(groupKey)) {
                                double groupY = newY + router.getGroupSubChannelRank(groupKey) * spacing;
                                graph.setCenter(n, centerX, groupY);
                                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                    YPoint tp = graph.getTargetPointAbs(e);
                                    if (tp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        graph.setSourcePointAbs(e, new YPoint(tp.x, y));
                                    } else {
                                        graph.setSourcePointAbs(e, new YPoint(tp.x, groupY));
                                    }
                                }
                            } else {
                                graph.setCenter(n, centerX, newY);
                            }
                            new YPoint(centerX, 2000.0);
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                Node source = e.source();
                                if ((source.degree() == 2 ? null : groupRouter.getGroupId(source)) == null) {
                                    Edge sourceEdge = source.firstInEdge();
                                    YPoint sp = graph.getSourcePointAbs(sourceEdge);
                                    if (sp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(sourceEdge) * spacing;
                                        graph.setTargetPointAbs(sourceEdge, new YPoint(sp.x, y));
                                        graph.setSourcePointAbs(e, new YPoint(centerX, y));
                                    }
                                }
                            }
                        }
                    }
                } else if (doubleLayer) {
                    // Only the next layer is folded: a keyless node carries one edge through,
                    // registered under its in-edge, and keyed nodes gather their in-edges and fan
                    // out their out-edges as above.
                    rankInfos.removeCell(c.succ());
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
                            YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
                            if (sp.x != tp.x) {
                                YPoint prevSp = new YPoint(sp.x, -2000.0);
                                YPoint prevTp = new YPoint(tp.x, 2000.0);
                                router.addSegment(n.firstInEdge(), prevSp, prevTp);
                            }
                        } else {
                            double centerX = graph.getCenterX(n);
                            YPoint groupPoint = new YPoint(centerX, -2000.0);
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                YPoint sp = graph.getSourcePointAbs(e);
                                if (sp.x != groupPoint.x) {
                                    router.addGroupSegment(e, groupKey, new YPoint(sp.x, -2000.0), groupPoint);
                                }
                            }
                            Object outGroupKey = null;
                            if (groupingEnabled) {
                                outGroupKey = new Object();
                            }
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                e.target();
                                YPoint start = new YPoint(centerX, -2000.0);
                                YPoint tp = graph.getTargetPointAbs(e);
                                if (tp.x != start.x) {
                                    YPoint end = new YPoint(tp.x, 2000.0);
                                    if (groupingEnabled) {
                                        router.addGroupSegment(e, outGroupKey, start, end);
                                    } else {
                                        router.addSegment(e, start, end);
                                    }
                                }
                            }
                        }
                    }
                    router.route();
                    int scnt = router.getSubChannelCount();
                    double shift;
                    if (scnt > 0) {
                        shift = Math.max(dh1, spacing);
                        channelHeight += (scnt - 1) * spacing + shift + Math.max(dh2, spacing);
                    } else {
                        shift = 0.0;
                        double unusedY = 0.0;
                        if (nextGap > 0.0 || channelGap > 0.0) {
                            channelHeight += spacing;
                        }
                    }
                    double newY;
                    if (channelHeight < chWidth) {
                        newY = actMinY + yPos + channelGap + shift + (chWidth - channelHeight) * 0.5;
                        yPos += chWidth - channelHeight;
                    } else {
                        newY = actMinY + yPos + channelGap + shift;
                    }

                    // Set the bend and node coordinates
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            Edge e = n.firstInEdge();
                            YPoint sp = graph.getSourcePointAbs(e);
                            YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
                            graph.setCenter(n, sp.x, newY);
                            if (sp.x != tp.x) {
                                double y = newY + router.getSubChannelRank(e) * spacing;
                                graph.setTargetPointAbs(e, new YPoint(sp.x, y));
                                graph.setSourcePointAbs(n.firstOutEdge(), new YPoint(tp.x, y));
                            }
                        } else {
                            double centerX = graph.getCenterX(n);
                            if (router.containsGroupKey(groupKey)) {
                                double groupY = newY + router.getGroupSubChannelRank(groupKey) * spacing;
                                graph.setCenter(n, centerX, groupY);
                                for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                    YPoint sp = graph.getSourcePointAbs(e);
                                    if (sp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        graph.setTargetPointAbs(e, new YPoint(sp.x, y));
                                    } else {
                                        graph.setTargetPointAbs(e, new YPoint(sp.x, groupY));
                                    }
                                }
                            } else {
                                graph.setCenter(n, centerX, newY);
                            }
                            // Out-edges of keyed nodes stay on their targets; each one off
                            // vertical gets two bends in edgePaths.
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                e.target();
                                YPoint tp = graph.getTargetPointAbs(e);
                                if (tp.x != centerX) {
                                    double y = newY + router.getSubChannelRank(e) * spacing;
                                    YList bl = getBends(e);
                                    bl.add(new YPoint(centerX, y));
                                    bl.add(new YPoint(tp.x, y));
                                }
                            }
                        }
                    }
                } else {
                    // Here too only the next layer is folded, with the roles reversed: keyed nodes
                    // fan their out-edges from the center under their key and gather their
                    // in-edges under a fresh key per node, and a keyless node registers its
                    // segment under its out-edge.
                    rankInfos.removeCell(c.succ());
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
                            YPoint tp = graph.getTargetPointAbs(n.firstOutEdge());
                            if (sp.x != tp.x) {
                                YPoint prevSp = new YPoint(sp.x, -2000.0);
                                YPoint prevTp = new YPoint(tp.x, 2000.0);
                                router.addSegment(n.firstOutEdge(), prevSp, prevTp);
                            }
                        } else {
                            double centerX = graph.getCenterX(n);
                            YPoint groupPoint = new YPoint(centerX, 2000.0);
                            for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                YPoint tp = graph.getTargetPointAbs(e);
                                if (groupPoint.x != tp.x) {
                                    router.addGroupSegment(e, groupKey, groupPoint, new YPoint(tp.x, 2000.0));
                                }
                            }
                            Object inGroupKey = null;
                            if (groupingEnabled) {
                                inGroupKey = new Object();
                            }
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                e.source();
                                YPoint end = new YPoint(centerX, 2000.0);
                                YPoint sp = graph.getSourcePointAbs(e);
                                if (sp.x != end.x) {
                                    YPoint start = new YPoint(sp.x, -2000.0);
                                    if (groupingEnabled) {
                                        router.addGroupSegment(e, inGroupKey, start, end);
                                    } else {
                                        router.addSegment(e, start, end);
                                    }
                                }
                            }
                        }
                    }
                    router.route();
                    int scnt = router.getSubChannelCount();
                    double shift;
                    if (scnt > 0) {
                        shift = Math.max(dh1, spacing);
                        channelHeight += (scnt - 1) * spacing + shift + Math.max(dh2, spacing);
                    } else {
                        shift = 0.0;
                        double unusedY = 0.0;
                        if (nextGap > 0.0 || channelGap > 0.0) {
                            channelHeight += spacing;
                        }
                    }
                    double newY;
                    if (channelHeight < chWidth) {
                        newY = actMinY + yPos + channelGap + shift + (chWidth - channelHeight) * 0.5;
                        yPos += chWidth - channelHeight;
                    } else {
                        newY = actMinY + yPos + channelGap + shift;
                    }

                    // Set the bend and node coordinates
                    for (ListCell cell = nextInfo.nodes.firstCell(); cell != null; cell = cell.succ()) {
                        Node n = (Node) cell.getInfo();
                        Object groupKey = n.degree() == 2 ? null : groupRouter.getGroupId(n);
                        if (groupKey == null) {
                            Edge e = n.firstOutEdge();
                            YPoint tp = graph.getTargetPointAbs(e);
                            YPoint sp = graph.getSourcePointAbs(n.firstInEdge());
                            graph.setCenter(n, sp.x, newY);
                            if (sp.x != tp.x) {
                                double y = newY + router.getSubChannelRank(e) * spacing;
                                graph.setTargetPointAbs(n.firstInEdge(), new YPoint(sp.x, y));
                                graph.setSourcePointAbs(e, new YPoint(tp.x, y));
                            }
                        } else {
                            double centerX = graph.getCenterX(n);
                            if (router.containsGroupKey(groupKey)) {
                                double groupY = newY + router.getGroupSubChannelRank(groupKey) * spacing;
                                graph.setCenter(n, centerX, groupY);
                                for (Edge e = n.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                                    YPoint tp = graph.getTargetPointAbs(e);
                                    if (tp.x != centerX) {
                                        double y = newY + router.getSubChannelRank(e) * spacing;
                                        graph.setSourcePointAbs(e, new YPoint(tp.x, y));
                                    } else {
                                        graph.setSourcePointAbs(e, new YPoint(tp.x, groupY));
                                    }
                                }
                            } else {
                                graph.setCenter(n, centerX, newY);
                            }
                            for (Edge e = n.firstInEdge(); e != null; e = e.nextInEdge()) {
                                e.source();
                                YPoint sp = graph.getSourcePointAbs(e);
                                if (sp.x != centerX) {
                                    double y = newY + router.getSubChannelRank(e) * spacing;
                                    YList bl = getBends(e);
                                    bl.add(new YPoint(sp.x, y));
                                    bl.add(new YPoint(centerX, y));
                                }
                            }
                        }
                    }
                }
                // The shift grows by the channel height and by actMinY - lastMaxY, both from
                // unshifted coordinates.
                yPos += channelHeight + (actMinY - lastMaxY);
            } else {
                // After the last layer only the south reach is extended so it keeps minNodeGap
                // below the lowest node: channelGap 4 and minNodeGap 10 add 6 to maxY.
                double extra = channelGap < minNodeGap ? minNodeGap - channelGap : 0.0;
                info.maxY += extra;
            }
            c = c.succ();
            i++;
        }

        portSideRouter.spacePorts();
        portSideRouter.routeSelfLoops();

        // Route the ports
        for (ListCell cell = rankInfos.firstCell(); cell != null; cell = cell.succ()) {
            LayerInfo info = (LayerInfo) cell.getInfo();
            NodeList nl = info.nodes;

            // For the layers left in rankInfos, maxY and minY widened by the margins are the lines
            // where side-attached edges turn to or from the vertical.
            double maxY = info.maxY + info.bottomMargin;
            double minY = info.minY - info.topMargin;

            for (ListCell cell2 = nl.firstCell(); cell2 != null; cell2 = cell2.succ()) {
                Node n = (Node) cell2.getInfo();

                if (this.originNodes.get(n) != null) { // Only iterate over real nodes
                    continue;
                }
                NodePorts nodePorts = (NodePorts) this.nodePorts.get(n);
                // Nodes without port groups, such as bend nodes, only get end bends when channel
                // routing is off: an in-edge ending more than 12 below minY gets a last bend at
                // (x, minY), and an out-edge starting more than 12 above maxY a first bend at (x,
                // maxY).
                if (nodePorts == null) {
                    if (!channelRouting) {
                        // Add start and end points for straight edges
                        for (Edge edge = n.firstInEdge(); edge != null; edge = edge.nextInEdge()) {
                            YPoint tp = graph.getTargetPointAbs(edge);
                            if (minY + 12.0 < tp.y) {
                                getBends(edge).addLast(new YPoint(tp.x, minY));
                            }
                        }
                        for (Edge edge = n.firstOutEdge(); edge != null; edge = edge.nextOutEdge()) {
                            YPoint sp = graph.getSourcePointAbs(edge);
                            if (maxY - 12.0 > sp.y) {
                                getBends(edge).addFirst(new YPoint(sp.x, maxY));
                            }
                        }
                    }
                    continue;
                }

                // The nodes were shifted after their NodePorts were built, so the group origins
                // are moved to the node's current box before any port point is computed.
                nodePorts.update(graph.getNodeLayout(n));

                // The same end bends are added for the straight edges in the north and south
                // center groups.
                if (!channelRouting) {
                    // Add start and end points for straight edges
                    for (ListCell cell3 = nodePorts.getCenterPorts(0).edges.firstCell(); cell3 != null; cell3 = cell3.succ()) {
                        Edge edge = (Edge) cell3.getInfo();
                        YPoint tp = graph.getTargetPointAbs(edge);
                        if (minY + 12.0 < tp.y) {
                            getBends(edge).addLast(new YPoint(tp.x, minY));
                        }
                    }
                    for (ListCell cell3 = nodePorts.getCenterPorts(2).edges.firstCell(); cell3 != null; cell3 = cell3.succ()) {
                        Edge edge = (Edge) cell3.getInfo();
                        YPoint sp = graph.getSourcePointAbs(edge);
                        if (maxY - 12.0 > sp.y) {
                            getBends(edge).addFirst(new YPoint(sp.x, maxY));
                        }
                    }
                }

                // Each attach call moves a group's edges from their phantoms back to n.
                // attachTopPorts and attachSourcePorts treat the edge source as the phantom,
                // matching assignPorts, which put only out-edges in the north groups, the east
                // second group and the west first group; the others hold in-edges only.
                attachTopPorts(n, nodePorts.getFirstPorts(0), maxY);
                attachTopPorts(n, nodePorts.getSecondPorts(0), maxY);
                attachBottomPorts(n, nodePorts.getFirstPorts(2), minY);
                attachBottomPorts(n, nodePorts.getSecondPorts(2), minY);
                attachSourcePorts(n, nodePorts.getSecondPorts(1), maxY);
                attachTargetPorts(n, nodePorts.getFirstPorts(1), minY);
                attachSourcePorts(n, nodePorts.getFirstPorts(3), maxY);
                attachTargetPorts(n, nodePorts.getSecondPorts(3), minY);
            }
        }

        layerRouter.endChannelRouting();
        layerRouter.routeEdges(rankInfos);

        // Each edge's collected points are appended to its layout in list order, which the attach
        // methods built with addFirst and addLast to run from source to target.
        for (Map.Entry entry : (Set<Map.Entry>) edgePaths.entrySet()) {
            Edge e = (Edge) entry.getKey();
            YList el = (YList) entry.getValue();
            EdgeLayout edgeLayout = graph.getEdgeLayout(e);
            for (ListCell cell2 = el.firstCell(); cell2 != null; cell2 = cell2.succ()) {
                YPoint p = (YPoint) cell2.getInfo();
                edgeLayout.addPoint(p.x, p.y);
            }
        }

        edgePaths = null;

        // originNodes stays until dispose.
        graph.disposeNodeMap(this.nodePorts);
        graph.disposeEdgeMap(this.savedSourcePoints);
        graph.disposeEdgeMap(this.savedTargetPoints);
    }

    /**
     * Moves each out-edge from its phantom back to node and builds its first bends: from the port,
     * a horizontal run at the port's y to the phantom's x, then down to segPos. A strong end gets
     * its saved relative point back; any other end takes the group's next position. The phantom
     * has no edges left and is removed.
     */
    private void attachSourcePorts(Node node, PortsInfo info, double segPos) {
        for (ListCell cell = info.edges.firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            YList bl = getBends(edge);
            Node phantom = edge.source();
            double start = graph.getSourcePointAbs(edge).x;
            graph.changeEdge(edge, node, edge.target());
            double anotherY;
            if (isStrongSource(edge)) {
                graph.setSourcePointRel(edge, (YPoint) this.savedSourcePoints.get(edge));
                anotherY = graph.getSourcePointAbs(edge).y;
            } else {
                YPoint storedY = info.calcPoint(info.nextPosition(), 0.0);
                graph.setSourcePointAbs(edge, storedY);
                anotherY = storedY.y;
            }
            bl.addFirst(new YPoint(start, segPos));
            bl.addFirst(new YPoint(start, anotherY));
            graph.removeNode(phantom);
        }
    }

    /**
     * Mirror of attachSourcePorts for in-edges: the points are appended, so the path comes to
     * segPos at the phantom's x and then runs horizontally at the port's y into node.
     */
    private void attachTargetPorts(Node node, PortsInfo info, double segPos) {
        for (ListCell cell = info.edges.firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            YList bl = getBends(edge);
            Node phantom = edge.target();
            double start = graph.getTargetPointAbs(edge).x;
            graph.changeEdge(edge, edge.source(), node);
            double anotherY;
            if (isStrongTarget(edge)) {
                graph.setTargetPointRel(edge, (YPoint) this.savedTargetPoints.get(edge));
                anotherY = graph.getTargetPointAbs(edge).y;
            } else {
                YPoint storedY = info.calcPoint(info.nextPosition(), 0.0);
                graph.setTargetPointAbs(edge, storedY);
                anotherY = storedY.y;
            }
            bl.addLast(new YPoint(start, segPos));
            bl.addLast(new YPoint(start, anotherY));
            graph.removeNode(phantom);
        }
    }

    /**
     * For out-edges on the north side: anotherY is the group's next row above the node, so the
     * path leaves the port upward to that row, runs across to the phantom's x and drops to segPos.
     * Each edge takes a new row, so later edges in the group turn farther out; the three bends are
     * prepended in reverse to read from the source onward.
     */
    private void attachTopPorts(Node node, PortsInfo info, double segPos) {
        for (ListCell cell = info.edges.firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            YList bl = getBends(edge);
            final double anotherY = info.calcY(0.0, info.nextRank());
            Node phantom = edge.source();
            double start = graph.getSourcePointAbs(edge).x;
            graph.changeEdge(edge, node, edge.target());
            double anotherX;
            if (isStrongSource(edge)) {
                graph.setSourcePointRel(edge, (YPoint) this.savedSourcePoints.get(edge));
                anotherX = graph.getSourcePointAbs(edge).x;
            } else {
                YPoint storedX = info.calcPoint(info.nextPosition(), 0.0);
                graph.setSourcePointAbs(edge, storedX);
                anotherX = storedX.x;
            }
            bl.addFirst(new YPoint(start, segPos));
            bl.addFirst(new YPoint(start, anotherY));
            bl.addFirst(new YPoint(anotherX, anotherY));
            graph.removeNode(phantom);
        }
    }

    /**
     * Mirror for in-edges on the south side: the appended bends bring the path down at the
     * phantom's x from segPos to a row below the node, across to the port's x, and up into the
     * port.
     */
    private void attachBottomPorts(Node node, PortsInfo info, double segPos) {
        for (ListCell cell = info.edges.firstCell(); cell != null; cell = cell.succ()) {
            Edge edge = (Edge) cell.getInfo();
            YList bl = getBends(edge);
            final double anotherY = info.calcY(0.0, info.nextRank());
            Node phantom = edge.target();
            double start = graph.getTargetPointAbs(edge).x;
            graph.changeEdge(edge, edge.source(), node);
            double anotherX;
            if (isStrongTarget(edge)) {
                graph.setTargetPointRel(edge, (YPoint) this.savedTargetPoints.get(edge));
                anotherX = graph.getTargetPointAbs(edge).x;
            } else {
                YPoint storedX = info.calcPoint(info.nextPosition(), 0.0);
                graph.setTargetPointAbs(edge, storedX);
                anotherX = storedX.x;
            }
            bl.addLast(new YPoint(start, segPos));
            bl.addLast(new YPoint(start, anotherY));
            bl.addLast(new YPoint(anotherX, anotherY));
            graph.removeNode(phantom);
        }
    }

    /**
     * Returns the edge's bend list, creating an empty one on first use; only valid during
     * routeChannels, since edgePaths is null otherwise.
     */
    private YList getBends(final Edge edge) {
        YList bendList = (YList) edgePaths.get(edge);
        if (bendList == null) {
            bendList = new YList();
            edgePaths.put(edge, bendList);
        }
        return bendList;
    }

    /**
     * Places each edge end of the group at successive positions, in list order. Strongly
     * constrained ends keep their point and take no slot. Edges not in the graph are unhidden for
     * the update and hidden again afterwards.
     */
    private void positionPorts(PortsInfo info, Node node) {
        boolean hidden = false;
        for (ListCell cell3 = info.edges.firstCell(); cell3 != null; cell3 = cell3.succ()) {
            Edge edge = (Edge) cell3.getInfo();
            if (!graph.contains(edge)) {
                graph.unhide(edge);
                hidden = true;
            }
            if (edge.source() == node) {
                if (!isStrongSource(edge)) {
                    graph.setSourcePointAbs(edge, info.calcPoint(info.nextPosition(), 0.0));
                }
            } else if (!isStrongTarget(edge)) {
                graph.setTargetPointAbs(edge, info.calcPoint(info.nextPosition(), 0.0));
            }
            if (hidden) {
                hidden = false;
                graph.hide(edge);
            }
        }
    }

    /**
     * Strongly fixed ends keep their points and split the group into runs; the loose ends of each
     * run are spread evenly between the fixed ends around them, or the group's start or last
     * position at the ends. Example: W1, S, W2, W3 with S at 40, start 0 and last position 90: W1
     * gets 0 with step 40, then after S the step becomes (90 - 40) / 2 = 25, so W2 lands at 65 and
     * W3 at 90.
     */
    private void spreadPorts(PortsInfo info, Node node) {
        if (info.edges.size() < 1) {
            return;
        }
        ListCell cellS, cellN, cell;
        Edge targetEdge;
        boolean hidden = false;

        int[] nStrongLoose = new int[1];
        double max, start;
        double[] mm = new double[2];
        int rnk;

        start = info.startPosition;
        max = info.maxPosition();

        cellN = null;
        cellS = findPortCell(info.edges.firstCell(), node, nStrongLoose);
        // rnk counts the steps before the first fixed end: the loose ends before it, or all ends
        // minus one when none is fixed, in which case the range stays start to max.
        rnk = nStrongLoose[0] - ((cellS != null) ? 0 : 1);

        // Distribute the unconstrained ports between the strongly constrained ones
        mm[0] = start;
        mm[1] = max;
        computePortRange(cellN, cellS, info, node, mm);
        if (rnk > 0) {
            info.deltaPosition = (mm[1] - mm[0]) / rnk;
        }
        info.resetFirstPosition(mm[0]);

        for (cell = info.edges.firstCell(); cell != null; cell = cell.succ()) {
            targetEdge = (Edge) cell.getInfo();
            if (!graph.contains(targetEdge)) {
                graph.unhide(targetEdge);
                hidden = true;
            }
            if (targetEdge.source() == node) {
                if (isStrongSource(targetEdge)) {
                    cellS = cell;
                    cellN = findPortCell(cell.succ(), node, nStrongLoose);
                    // After a fixed end the range runs from it to the next fixed end or to max,
                    // and the loose ends that follow start one step past it.
                    rnk = nStrongLoose[0] + ((cellS != null) ? 1 : 0) + ((cellN != null) ? 1 : 0) - 1;

                    mm[0] = start;
                    mm[1] = max;
                    computePortRange(cellS, cellN, info, node, mm);
                    if (rnk > 0) {
                        info.deltaPosition = (mm[1] - mm[0]) / rnk;
                        info.resetFirstPosition(mm[0] + info.deltaPosition);
                    }
                } else {
                    graph.setSourcePointAbs(targetEdge, info.calcPoint(info.nextPosition(), 0.0));
                }
            } else {
                if (isStrongTarget(targetEdge)) {
                    cellS = cell;
                    cellN = findPortCell(cell.succ(), node, nStrongLoose);
                    rnk = nStrongLoose[0] + ((cellS != null) ? 1 : 0) + ((cellN != null) ? 1 : 0) - 1;

                    mm[0] = start;
                    mm[1] = max;
                    computePortRange(cellS, cellN, info, node, mm);
                    if (rnk > 0) {
                        info.deltaPosition = (mm[1] - mm[0]) / rnk;
                        info.resetFirstPosition(mm[0] + info.deltaPosition);
                    }
                } else {
                    graph.setTargetPointAbs(targetEdge, info.calcPoint(info.nextPosition(), 0.0));
                }
            }
            if (hidden) {
                hidden = false;
                graph.hide(targetEdge);
            }
        }
    }

    /**
     * Narrows mm to the positions of the bounding fixed ends: upper sets mm[0] and lower sets
     * mm[1], each from the edge's end at node converted by calcPosition; a null cell leaves that
     * bound as given.
     */
    private void computePortRange(ListCell upper, ListCell lower, final PortsInfo info, final Node node, final double[] mm) {
        Edge edge;
        YPoint p;

        if (lower != null) {
            edge = (Edge) lower.getInfo();
            p = (node == edge.source()) ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge);
            mm[1] = info.calcPosition(p.x, p.y);
        }
        if (upper != null) {
            edge = (Edge) upper.getInfo();
            p = (node == edge.source()) ? graph.getSourcePointAbs(edge) : graph.getTargetPointAbs(edge);
            mm[0] = info.calcPosition(p.x, p.y);
        }
    }

    /**
     * Returns the next cell from <code>begin</code> on whose edge has a strong port constraint at
     * <code>node</code> and stores the number of skipped cells in <code>rank[0]</code>.
     */
    private ListCell findPortCell(ListCell begin, final Node node, int[] rank) {
        // When no strong edge follows, null is returned and rank[0] is the number of cells from
        // begin to the end; a null begin gives 0.
        if (begin == null) {
            rank[0] = 0;
            return null;
        }
        ListCell cell = begin;
        Edge targetEdge = (Edge) cell.getInfo();
        boolean candidate = (targetEdge.source() == node) ? isStrongSource(targetEdge) : isStrongTarget(targetEdge);
        if (candidate) {
            rank[0] = 0;
            return cell;
        }
        int i = 0;
        while (!candidate) {
            cell = cell.succ();
            ++i;
            if (cell == null) {
                rank[0] = i;
                return null;
            }
            targetEdge = (Edge) cell.getInfo();
            candidate = (targetEdge.source() == node) ? isStrongSource(targetEdge) : isStrongTarget(targetEdge);
            if (candidate) {
                rank[0] = i;
                return cell;
            }
        }
        return null;
    }

    public EdgeList getEdgeList() {
        return layerRouter.getEdgeList();
    }

    /**
     * A node with exactly one out-edge reports that edge's source constraint; any other node
     * reports its first in-edge's target constraint.
     */
    private PortConstraint getNodeConstraint(Node n) {
        if (hasOneOutEdge(n)) {
            return getSourceConstraint(n.firstOutEdge());
        }
        return getTargetConstraint(n.firstInEdge());
    }

    /**
     * Without constraint maps every edge reports the shared south default, so callers then never
     * see null here.
     */
    PortConstraint getSourceConstraint(Edge e) {
        if (sourceConstraints == null) {
            return defaultSourceConstraint;
        }
        return (PortConstraint) sourceConstraints.get(e);
    }

    PortConstraint getTargetConstraint(Edge e) {
        if (targetConstraints == null) {
            return defaultTargetConstraint;
        }
        return (PortConstraint) targetConstraints.get(e);
    }

    /**
     * A null edge or a missing constraint counts as not strong.
     */
    private boolean isStrongSource(final Edge edge) {
        if (edge == null) {
            return false;
        } else {
            final PortConstraint pc = getSourceConstraint(edge);
            return ((pc != null) && pc.isStrong());
        }
    }

    private boolean isStrongTarget(final Edge edge) {
        if (edge == null) {
            return false;
        } else {
            final PortConstraint pc = getTargetConstraint(edge);
            return ((pc != null) && pc.isStrong());
        }
    }

    private boolean hasOneOutEdge(final Node node) {
        return (node.outDegree() == 1);
    }

    private boolean hasOneInEdge(final Node node) {
        return (node.inDegree() == 1);
    }

    private int countOneInNodes(final NodeList nodes) {
        int result = 0;
        for (ListCell cell = nodes.firstCell(); cell != null; cell = cell.succ()) {
            if (hasOneInEdge((Node) cell.getInfo())) {
                ++result;
            }
        }
        return result;
    }

    /**
     * Maps a port constraint side to the side index used by {@link NodePorts}.
     */
    static final int sideIndex(final byte side, final int d) {
        // Indexes run clockwise from north: north 0, east 1, south 2, west 3; any other side
        // value, such as any side, returns the fallback d.
        switch (side) {
            case PortConstraint.NORTH:
                return 0;
            case PortConstraint.SOUTH:
                return 2;
            case PortConstraint.EAST:
                return 1;
            case PortConstraint.WEST:
                return 3;
            default:
                return d;
        }
    }

    /**
     * Returns the minimum gap <em>between</em> two adjacent nodes that
     * are connected to each other.
     */
    public double getMinNodeGap() {
        return minNodeGap;
    }

    /**
     * Specifies the minimum gap <em>between</em> two adjacent nodes that
     * are connected to each other.
     */
    public void setMinNodeGap(final double minNodeGap) {
        // Forwarded to both helpers at once; assignPorts and routeChannels read it on their next
        // run.
        this.minNodeGap = minNodeGap;
        layerRouter.setMinNodeGap(minNodeGap);
        portSideRouter.setMinNodeGap(minNodeGap);
    }

    /**
     * Specifies the extra gap <em>between</em> two adjacent layers.
     */
    public void setExtraGap(final double extraGap) {
        // Read only by routeChannels when sizing channels.
        this.extraGap = extraGap;
    }

    public boolean isGroupingEnabled() {
        return groupingEnabled;
    }

    /**
     * Read by routeChannels: when true, the fan-out or fan-in edges of one keyed node are added
     * under one fresh key per node; when false they are added singly.
     */
    public void setGroupingEnabled(boolean groupingEnabled) {
        this.groupingEnabled = groupingEnabled;
    }

    /**
     * Orders in-edges with strongly constrained ones first; two strong edges are ordered by
     * secondary and two others by primary. It reads getTargetConstraint of the enclosing router,
     * so the result follows that router's current constraint maps.
     */
    class InEdgeComparator implements Comparator {
        Comparator primary;
        Comparator secondary;

        InEdgeComparator(final Comparator primary, final Comparator secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public int compare(final Object o1, final Object o2) {
            final PortConstraint c1 = EdgeRouter.this.getTargetConstraint((Edge) o1);
            final PortConstraint c2 = EdgeRouter.this.getTargetConstraint((Edge) o2);

            if ((c1 != null) && c1.isStrong()) {
                if ((c2 != null) && c2.isStrong()) {
                    return secondary.compare(o1, o2);
                }
                return -1;
            }
            if ((c2 != null) && c2.isStrong()) {
                return 1;
            }
            return primary.compare(o1, o2);
        }
    }

    /**
     * Same rule for out-edges, using source constraints.
     */
    class OutEdgeComparator implements Comparator {
        Comparator primary;
        Comparator secondary;

        OutEdgeComparator(final Comparator primary, final Comparator secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public int compare(final Object o1, final Object o2) {
            final PortConstraint c1 = EdgeRouter.this.getSourceConstraint((Edge) o1);
            final PortConstraint c2 = EdgeRouter.this.getSourceConstraint((Edge) o2);

            if ((c1 != null) && c1.isStrong()) {
                if ((c2 != null) && c2.isStrong()) {
                    return secondary.compare(o1, o2);
                }
                return -1;
            }
            if ((c2 != null) && c2.isStrong()) {
                return 1;
            }
            return primary.compare(o1, o2);
        }
    }

    // Properties for calculating the node borders
    static final class LayerInfo {
        /**
         * Nodes of one layer in list order, phantoms included once assignPorts has inserted them.
         */
        public NodeList nodes;
        /**
         * minY and maxY are the shifted vertical extent including the gap maps, set in
         * routeChannels; maxHeight is the tallest node, set in assignPorts.
         */
        public double minY, maxY, topMargin, bottomMargin, maxHeight;

        public LayerInfo(final NodeList nodes) {
            this.nodes = nodes;
        }
    }

    // Positions and ranks of one group of ports on a node side
    public static class PortsInfo {
        /**
         * Side index 0 to 3, clockwise from north.
         */
        int side;
        /**
         * When set, positions run from the other corner of the side, opposite to the unmirrored
         * groups, which run clockwise around the node.
         */
        boolean mirrored;
        double originY;
        double originX;

        /**
         * position is the last slot handed out along the side and rank the current distance out
         * from the side.
         */
        public double position;
        public double rank;

        double startPosition = 0.0;
        double firstSegmentLength = 20.0;
        double firstRank = 0.0;
        double deltaPosition = 20.0;
        double deltaRank = 20.0;

        public EdgeList edges = new EdgeList();

        PortsInfo(final double originX, final double originY, final int side, final boolean mirrored) {
            this.side = side;
            this.mirrored = mirrored;
            this.originX = originX;
            this.originY = originY;
        }

        public void setPosition(final double position) {
            this.position = position;
        }

        public void setFirstSegmentLength(final double firstSegmentLength) {
            this.firstSegmentLength = firstSegmentLength;
        }

        public void setDeltaPosition(final double deltaPosition) {
            this.deltaPosition = deltaPosition;
        }

        public void setDeltaRanking(final double deltaRank) {
            this.setDeltaRankings(deltaRank, deltaRank);
        }

        /**
         * firstSegmentLength is the least distance of the first row from the side, deltaRank the
         * step between rows.
         */
        public void setDeltaRankings(final double firstSegmentLength, final double deltaRank) {
            this.deltaRank = deltaRank;
            setFirstSegmentLength(firstSegmentLength);
        }

        /**
         * Positions advance by deltaPosition; resetFirstPosition leaves position one step before
         * the start, so the first call returns the start itself.
         */
        public double nextPosition() {
            position += deltaPosition;
            return position;
        }

        /**
         * The first row jumps to at least firstSegmentLength and later rows step by deltaRank.
         * Example: rank 0, first length 30 and step 20 give 30, 50, 70.
         */
        public double nextRank() {
            if (rank < firstSegmentLength) {
                rank = Math.max(rank + deltaRank, firstSegmentLength);
            } else {
                rank += deltaRank;
            }
            return rank;
        }

        public void setRank(final double rank) {
            this.rank = rank;
        }

        public void reset(final double position, final double rank) {
            resetFirstPosition(position);
            resetFirstRank(rank);
        }

        public void resetFirstRank(final double rank) {
            this.firstRank = rank;
            this.rank = rank;
        }

        public void resetFirstPosition(final double position) {
            this.startPosition = position;
            this.position = position - deltaPosition;
        }

        /**
         * Restores both counters to their last reset values.
         */
        public void reset() {
            resetFirstRank(this.firstRank);
            resetFirstPosition(startPosition);
        }

        /**
         * Rank reached after one row per edge: max(firstRank + step × n, first length + step × (n
         * - 1)); with the numbers above and three edges, max(60, 70) = 70, the same as three
         * nextRank calls.
         */
        public double maxRank() {
            if (edges.size() < 1) {
                return firstRank;
            }
            return Math.max(firstRank + (deltaRank * edges.size()), firstSegmentLength + (deltaRank * (edges.size() - 1)));
        }

        /**
         * Same formula for startOffset rows instead of all edges; 0 rows gives firstRank.
         */
        public double nextFirstRank(final int startOffset) {
            if (startOffset == 0) {
                return firstRank;
            }
            return Math.max(firstRank + (deltaRank * startOffset), firstSegmentLength + (deltaRank * (startOffset - 1)));
        }

        /**
         * Same value as maxRank; assignPorts uses it to start the next stack of rows.
         */
        public double nextFirstRank() {
            if (edges.size() == 0) {
                return firstRank;
            }
            return Math.max(firstRank + (deltaRank * edges.size()), firstSegmentLength + (deltaRank * (edges.size() - 1)));
        }

        /**
         * Position of the last edge's slot; nextFirstPosition is one step past it, where the next
         * group in a chain starts. Example: start 10, step 20 and three edges give 50 and 70.
         */
        public double maxPosition() {
            if (edges.size() < 1) {
                return startPosition;
            }
            return startPosition + (deltaPosition * (edges.size() - 1));
        }

        public double nextFirstPosition() {
            if (edges.size() < 1) {
                return startPosition;
            }
            return startPosition + (deltaPosition * edges.size());
        }

        /**
         * Converts a position along the side (x1) and a distance outward (x2) into absolute
         * coordinates from the origin corner. Unmirrored, positions run right on north, down on
         * east, left on south and up on west; mirrored reverses that. Outward is up, right, down
         * and left for sides 0 to 3, and any other side throws.
         */
        public YPoint calcPoint(final double x1, final double x2) {
            if (mirrored) {
                switch (side) {
                    case 0:
                        return new YPoint(originX - x1, originY - x2);
                    case 1:
                        return new YPoint(originX + x2, originY - x1);
                    case 2:
                        return new YPoint(originX + x1, originY + x2);
                    case 3:
                        return new YPoint(originX - x2, originY + x1);
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            } else {
                switch (side) {
                    case 0:
                        return new YPoint(originX + x1, originY - x2);
                    case 1:
                        return new YPoint(originX + x2, originY + x1);
                    case 2:
                        return new YPoint(originX - x1, originY + x2);
                    case 3:
                        return new YPoint(originX - x2, originY - x1);
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            }
        }

        /**
         * Inverse of calcPoint for the along-side coordinate only: where the point lies along the
         * side, measured from the origin in the group's direction.
         */
        public double calcPosition(final double x1, final double x2) {
            if (mirrored) {
                switch (side) {
                    case 0:
                        return originX - x1;
                    case 1:
                        return originY - x2;
                    case 2:
                        return x1 - originX;
                    case 3:
                        return x2 - originY;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            } else {
                switch (side) {
                    case 0:
                        return x1 - originX;
                    case 1:
                        return x2 - originY;
                    case 2:
                        return originX - x1;
                    case 3:
                        return originY - x2;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            }
        }

        /**
         * Distance of a point outward from the side, whatever mirrored is: above the origin for 0,
         * right of it for 1, below for 2, left for 3.
         */
        public double calcRank(final double x1, final double x2) {
            switch (side) {
                case 0:
                    return originY - x2;
                case 1:
                    return x1 - originX;
                case 2:
                    return x2 - originY;
                case 3:
                    return originX - x1;
                default:
                    throw new RuntimeException("Cannot be!");
            }
        }

        /**
         * The y part of calcPoint with deltaPos along the side and deltaY outward; the attach
         * methods pass 0 along to get the y of a row.
         */
        public double calcY(final double deltaPos, final double deltaY) {
            if (mirrored) {
                switch (side) {
                    case 0:
                        return originY - deltaY;
                    case 1:
                        return originY - deltaPos;
                    case 2:
                        return originY + deltaY;
                    case 3:
                        return originY + deltaPos;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            } else {
                switch (side) {
                    case 0:
                        return originY - deltaY;
                    case 1:
                        return originY + deltaPos;
                    case 2:
                        return originY + deltaY;
                    case 3:
                        return originY - deltaPos;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            }
        }

        /**
         * The x part of calcPoint with deltaPos along the side and deltaX outward.
         */
        public double calcX(final double deltaPos, final double deltaX) {
            if (mirrored) {
                switch (side) {
                    case 0:
                        return originX - deltaPos;
                    case 1:
                        return originX + deltaX;
                    case 2:
                        return originX + deltaPos;
                    case 3:
                        return originX - deltaX;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            } else {
                switch (side) {
                    case 0:
                        return originX + deltaPos;
                    case 1:
                        return originX + deltaX;
                    case 2:
                        return originX - deltaPos;
                    case 3:
                        return originX - deltaX;
                    default:
                        throw new RuntimeException("Cannot be!");
                }
            }
        }
    }

    // Port groups on the four sides of a node (0 = north, 1 = east, 2 = south, 3 = west)
    public static class NodePorts {
        /**
         * Three groups per side at index side × 3: first at +0, center at +1, second at +2.
         */
        public PortsInfo[] ports = new PortsInfo[12];
        public YList edges = new YList();

        private double height;
        private double width;

        public NodePorts(final NodeLayout nl) {
            this(nl.getX(), nl.getY(), nl.getWidth(), nl.getHeight());
        }

        /**
         * The first and center groups of a side start at the corner where that side begins going
         * clockwise, and the mirrored second group at the corner where it ends, so each side fills
         * from both ends; width and height feed length.
         */
        public NodePorts(final double xPos, final double yPos, final double width, final double height) {
            ports[0] = new PortsInfo(xPos, yPos, 0, false);
            ports[1] = new PortsInfo(xPos, yPos, 0, false);
            ports[2] = new PortsInfo(xPos + width, yPos, 0, true);
            ports[3] = new PortsInfo(xPos + width, yPos, 1, false);
            ports[4] = new PortsInfo(xPos + width, yPos, 1, false);
            ports[5] = new PortsInfo(xPos + width, yPos + height, 1, true);
            ports[6] = new PortsInfo(xPos + width, yPos + height, 2, false);
            ports[7] = new PortsInfo(xPos + width, yPos + height, 2, false);
            ports[8] = new PortsInfo(xPos, yPos + height, 2, true);
            ports[9] = new PortsInfo(xPos, yPos + height, 3, false);
            ports[10] = new PortsInfo(xPos, yPos + height, 3, false);
            ports[11] = new PortsInfo(xPos, yPos, 3, true);
            this.width = width;
            this.height = height;
        }

        /**
         * Restores every group's counters to their last reset values.
         */
        public void reset() {
            for (int i = 11; i >= 0; --i) {
                ports[i].reset();
            }
        }

        /**
         * Moves every origin to the node's current corners, keeping counters and edges; must run
         * after a node moves and before further port points are computed.
         */
        public void update(final NodeLayout nl) {
            final double xPos = nl.getX();
            final double yPos = nl.getY();
            final double right = xPos + nl.getWidth();
            final double bottom = yPos + nl.getHeight();

            ports[0].originX = xPos;
            ports[0].originY = yPos;
            ports[1].originX = xPos;
            ports[1].originY = yPos;
            ports[2].originX = right;
            ports[2].originY = yPos;
            ports[3].originX = right;
            ports[3].originY = yPos;
            ports[4].originX = right;
            ports[4].originY = yPos;
            ports[5].originX = right;
            ports[5].originY = bottom;
            ports[6].originX = right;
            ports[6].originY = bottom;
            ports[7].originX = right;
            ports[7].originY = bottom;
            ports[8].originX = xPos;
            ports[8].originY = bottom;
            ports[9].originX = xPos;
            ports[9].originY = bottom;
            ports[10].originX = xPos;
            ports[10].originY = bottom;
            ports[11].originX = xPos;
            ports[11].originY = yPos;
        }

        /**
         * The side is wrapped into 0 to 3 by (4 + dir) & 3, so -1 means west: index 9 for first,
         * 10 for center, 11 for second.
         */
        public PortsInfo getFirstPorts(final int dir) {
            return ports[((4 + dir) & 3) * 3];
        }

        public PortsInfo getSecondPorts(final int dir) {
            return ports[2 + ((4 + dir) & 3) * 3];
        }

        public PortsInfo getCenterPorts(final int dir) {
            return ports[1 + ((4 + dir) & 3) * 3];
        }

        /**
         * East and west, the odd indexes, run along the height; north and south along the width.
         */
        public double length(final int dir) {
            return ((((4 + dir) & 3) & 1) == 1) ? height : width;
        }

        /**
         * Farthest current rank among the side's three groups.
         */
        public double currentMaxRank(final int dir) {
            int i = (((4 + dir) & 3) * 3);
            return Math.max(ports[i++].rank, Math.max(ports[i++].rank, ports[i++].rank));
        }

        /**
         * Farthest reach of the side's three groups after all their rows.
         */
        public double maxRank(final int dir) {
            int i = (((4 + dir) & 3) * 3);
            return Math.max(ports[i++].maxRank(),
                    Math.max(ports[i++].maxRank(), ports[i++].maxRank()));
        }

        /**
         * Farthest next free rank among the side's three groups.
         */
        public double nextFirstRank(final int dir) {
            int i = (((4 + dir) & 3) * 3);
            return Math.max(ports[i++].nextFirstRank(),
                    Math.max(ports[i++].nextFirstRank(), ports[i++].nextFirstRank()));
        }

        /**
         * Moves all three groups of a side to one shared row one step past the farthest: ranks 10,
         * 30 and 20 with step 20 give 50 for each.
         */
        public double nextSideRank(final int dir) {
            int i = (((4 + dir) & 3) * 3);
            final double delta = Math.max(ports[i].deltaRank, Math.max(ports[i + 1].deltaRank, ports[i + 2].deltaRank));
            final double temp = Math.max((ports[i].rank + delta),
                    Math.max((ports[i + 1].rank + delta), (ports[i + 2].rank + delta)));
            ports[i++].setRank(temp);
            ports[i++].setRank(temp);
            ports[i++].setRank(temp);
            return temp;
        }

        public int edgeCount(final int dir) {
            int i = (((4 + dir) & 3) * 3);
            return (ports[i++].edges.size()
                    + ports[i++].edges.size()
                    + ports[i++].edges.size());
        }
    }
}
