package y.layout.router;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import y.algo.NodeOrders;
import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YList;
import y.geom.BorderLine;
import y.geom.LineSegment;
import y.geom.YLineSegmentCursor;
import y.geom.YPoint;
import y.layout.AbstractLayoutStage;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.OrientationLayouter;
import y.layout.PortCandidate;
import y.layout.PortConstraint;
import y.layout.PortConstraintKeys;
import y.util.DataProviderAdapter;
import y.util.pq.BHeapIntNodePQ;
import y.util.pq.IntNodePQ;

/**
 * This stage refines a layout of an orthogonal layouter in order to avoid
 * segment overlaps. The stage will detect segments that overlap and move them
 * apart.
 * <p>
 * Setting the affected edges DP key allows to define a subset of edges to be processed.
 * </p>
 */
public class OrthogonalSegmentDistributionStage extends AbstractLayoutStage {
    /**
     * A data provider key that can be used to determine the subset of edges
     * that may be changed by this stage. The segments of all other edges are
     * kept at their position.
     * <p>
     * The provider is queried with <code>getBool</code> for each edge.
     * </p>
     * <p>
     * All edges are affected if no data provider is registered for the key.
     * </p>
     *
     * @see #setAffectedEdgesDPKey(Object)
     * @see #getAffectedEdgesDPKey()
     */
    public static final Object AFFECTED_EDGES = "y.layout.router.OrthogonalSegmentDistributionStage.AFFECTED_EDGES";
    
    private final static double tolerance = 0.001;
    private final static double edgeSeparation = 5;
    private final static double portMargin = 2;
    
    private LayoutGraph graph;
    
    //general members
    private double preferredDistance = 10.0;
    private Object affectedEdgesKey = AFFECTED_EDGES;
    
    private boolean gridEnabled;
    private double gridWidth = 10;
    private double gridOffsetX;
    private double gridOffsetY;
    
    private boolean finalPass;
    
    private boolean lockFirstAndLastSegment;
    
    private boolean gridWidthAdjustable = true;
    private boolean preferredDistanceAdjustable = true;
    
    private byte orientation;
    
    //members for routing and ordering
    private int[] upperOrder;
    private int[] lowerOrder;
    private Comparator segmentOrder = new Comparator() {
        public int compare(Object o1, Object o2) {
            EdgeSegment seg1 = (EdgeSegment) o1;
            LineSegment line1 = seg1.getLine();
            boolean upper1 = line1.getFirstEndPoint().getY() >= line1.getSecondEndPoint().getY();
            EdgeSegment seg2 = (EdgeSegment) o2;
            LineSegment line2 = seg2.getLine();
            boolean upper2 = line2.getFirstEndPoint().getY() >= line2.getSecondEndPoint().getY();
            
            int ret1 = upper1? upperOrder[seg1.edge.index()] : lowerOrder[seg1.edge.index()];
            int ret2 = upper2? upperOrder[seg2.edge.index()] : lowerOrder[seg2.edge.index()];
            return ret1 - ret2;
        }
    };
    
    /**
     * Creates a new instance.
     */
    public OrthogonalSegmentDistributionStage() {
    }
    
    public boolean canLayout(LayoutGraph graph) {
        Layouter coreLayouter = getCoreLayouter();
        return coreLayouter == null || coreLayouter.canLayout(graph);
    }
    
    public void doLayout(final LayoutGraph graph) {
        this.graph = graph;
        doLayoutCore(graph);
        
        if(graph.edgeCount() == 0) return;
        
        final int M = 2 * graph.E();
        final byte[] adjacencyMatrix = new byte[M * (M - 1) / 2];
        
        //first pass: compute segment ordering
        orientation = 0;
        assignOrder(graph, adjacencyMatrix);
        
        //process the horizontal segments in the rotated layout
        OrientationLayouter ol = new OrientationLayouter((byte) 3);
        ol.setCoreLayouter(new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }
            public void doLayout(LayoutGraph graph) {
                orientation = 3;
                assignOrder(graph, adjacencyMatrix);
            }
        });
        ol.doLayout(graph);
        
        //evaluate assigned order
        computeOrders(adjacencyMatrix);
        
        //second pass: distribute segments
        finalPass = true;
        orientation = 0;
        distributeSegments(graph);
        
        ol = new OrientationLayouter((byte) 3);
        finalPass = false;
        ol.setCoreLayouter(new Layouter() {
            public boolean canLayout(LayoutGraph graph) {
                return true;
            }
            public void doLayout(LayoutGraph graph) {
                orientation = 3;
                distributeSegments(graph);
            }
        });
        ol.doLayout(graph);
    }
    
    private void assignOrder(LayoutGraph graph, final byte[] tournamentPairs) {
        final List events = collectSegments(graph);
        events.addAll(createNodeEvents(graph));
        Collections.sort(events);
        
        computeGroupOrders(events, tournamentPairs);
    }

    private void distributeSegments(final LayoutGraph graph) {
        final List events = collectSegments(graph);
        events.addAll(createNodeEvents(graph));
        Collections.sort(events);
        
        distributeGroups(events);
    }
    
    private void distributeGroups(final List events) {
        //current group
        final List group = new ArrayList();
        //x coordinate of the first segment of the current group
        double x = -Double.MAX_VALUE;
    
        //current channel limits
        final BorderLine limits = new BorderLine(-Double.MAX_VALUE);
        //flush group, compute rank for each segment
        final int size = events.size();
        for (int i = 0; i < size; ++i) {
            final SweepEvent e = (SweepEvent) events.get(i);
            final byte type = e.getEventType();
            if(type == SweepEvent.SEGMENT) {
                if (Math.abs(e.getPosition() - x) < edgeSeparation) {
                    //part of group
                    group.add(e);
                } else {
                    if (group.size() > 0) {
                        routeGroup(group, limits, i, events);
                    }
                    group.add(e);
                    x = e.getPosition();
                }
            } else if (type == SweepEvent.WEST_SIDE) {
                //west side of a node, flush group
                if (group.size() > 0) {
                    routeGroup(group, limits, i, events);
                }
                final NodeSideEvent nse = (NodeSideEvent)e;
                limits.setValue(nse.getLine().getFirstEndPoint().getY() - portMargin, nse.getLine().getSecondEndPoint().getY() + portMargin, e.getPosition());
            } else if (type == SweepEvent.EAST_SIDE) {
                //east side of a node, flush group
                if (group.size() > 0) {
                    routeGroup(group, limits, i, events);
                }
                final NodeSideEvent nse = (NodeSideEvent)e;
                limits.setValue(nse.getLine().getFirstEndPoint().getY(), nse.getLine().getSecondEndPoint().getY(), e.getPosition());
            } 
        }
        //flush last group
        routeGroup(group, limits, size, events);
    }
    
    private void computeGroupOrders(final List events, final byte[] tournamentPairs) {
        //current group
        final List group = new ArrayList();
        //x coordinate of the first segment of the current group
        double x = -Double.MAX_VALUE;
    
        //flush group, compute rank for each segment
        final int size = events.size();
        for (int i = 0; i < size; ++i) {
            final SweepEvent e = (SweepEvent) events.get(i);
            final byte type = e.getEventType();
            if(type == SweepEvent.SEGMENT) {
                if (Math.abs(e.getPosition() - x) < edgeSeparation) {
                    //part of group
                    group.add(e);
                } else {
                    if (group.size() > 1) {
                        orderSegments(group, tournamentPairs);
                    }
                    group.clear();
                    group.add(e);
                    x = e.getPosition();
                }
            } else if (type == SweepEvent.WEST_SIDE) {
                //west side of a node, flush group
                if (group.size() > 1) {
                    orderSegments(group, tournamentPairs);
                }
                group.clear();
            } else if (type == SweepEvent.EAST_SIDE) {
                //east side of a node, flush group
                if (group.size() > 1) {
                    orderSegments(group, tournamentPairs);
                }
                group.clear();
            } 
        }
        //flush last group
        if (group.size() > 1) {
            orderSegments(group, tournamentPairs);
        }
        group.clear();
    }
    
    private void computeOrders(final byte[] cond) {
        final Graph tmp = new Graph();
        final Node[] nodes = new Node[2*graph.E()];
        for(int v = 0; v < 2 * graph.E(); ++v) nodes[v] = tmp.createNode();
        for(int i = 1; i < 2 * graph.E(); ++i) {
            for(int j = 0; j < i; ++j) {
                final byte val = cond[(i * (i - 1) / 2) + j];
                if(val > 0) {
                    tmp.createEdge(nodes[i], nodes[j]);
                } else if(val < 0) {
                    tmp.createEdge(nodes[j], nodes[i]);
                }
            }
        }
        
        final int[] poVals = new int[tmp.N()];
        final int mDelta = tmp.N() / 2;
        //remove back edges together with their mirrored edges until the graph is acyclic
        boolean doublesExist = true;
        while(doublesExist) {
            doublesExist = false;
            
            //compute depth-first-search completion numbers
            NodeOrders.dfsCompletion(tmp, poVals);
            
            EdgeCursor ec = tmp.edges();
            for(; ec.ok(); ec.next()) {
                final Edge f = ec.edge();
                final int s = f.source().index();
                final int t = f.target().index();
                if(poVals[s] < poVals[t]) {
                    final int sm;
                    if(s >= mDelta) {
                        sm = s - mDelta;
                    } else {
                        sm = s + mDelta;
                    }
                    final int tm;
                    if(t >= mDelta) {
                        tm = t - mDelta;
                    } else {
                        tm = t + mDelta;
                    }
                    //destroy both the given and the mirror edge
                    tmp.removeEdge(f);
                    tmp.removeEdge(nodes[sm].getEdgeFrom(nodes[tm]));
                    //restart the procedure
                    doublesExist = true;
                    break;
                }
            }
        }
        //graph is acyclic now, use topological ordering to obtain final order
        final IntNodePQ pq = new BHeapIntNodePQ(tmp);
        int q = 1;
        final int[] inDegree = new int[tmp.N()];
        for(int i = 0; i < poVals.length; ++i) {
            poVals[i] = 0;
        }
        for(int i = 0; i < nodes.length; ++i) {
            final Node v = nodes[i];
            if(v.inDegree() == 0) {
                final int idx;
                if(i < mDelta) {
                    idx = i + mDelta;
                } else {
                    idx = i - mDelta;
                }
                if(poVals[idx] != 0) {
                    poVals[i] = -poVals[idx];
                } else {
                    poVals[i] = q;
                    q++;
                }
                pq.add(v, poVals[i]);
            } else {
                inDegree[i] = v.inDegree();
            }
        }
        int rank = 1;
        while(!pq.isEmpty()) {
            final Node v = pq.removeMin();
            poVals[v.index()] = rank;
            rank++;
            for(Edge e = v.firstOutEdge(); e != null; e = e.nextOutEdge()) {
                final Node w = e.target();
                final int inDeg = inDegree[w.index()];
                inDegree[w.index()]--;
                if(inDeg == 1) {
                    final Node m;
                    if(w.index() < mDelta) {
                        m = nodes[w.index() + mDelta];
                    } else {
                        m = nodes[w.index() - mDelta];
                    }
                    if(poVals[m.index()] != 0) {
                        pq.add(w, -poVals[m.index()]);
                    } else {
                        poVals[w.index()] = q;
                        q++;
                        pq.add(w, poVals[w.index()]);
                    }
                }
            }
        }
        for(int i = 0; i < poVals.length; ++i) {
            poVals[i] = -poVals[i];
        }
        //copy results
        upperOrder = new int[graph.E()];
        lowerOrder = new int[graph.E()];
        System.arraycopy(poVals, 0, upperOrder, 0, upperOrder.length);
        System.arraycopy(poVals, upperOrder.length, lowerOrder, 0, lowerOrder.length);
    }
    
    private DataProvider getAffectedEdges(final LayoutGraph graph) {
        DataProvider affectedEdges = graph.getDataProvider(affectedEdgesKey);
        if(affectedEdges == null) {
            affectedEdges = new DataProviderAdapter() {
                public boolean getBool(Object dataHolder) {
                    if (dataHolder instanceof Edge) {
                        return true;
                    }
                    return false;
                }
            };
        }
        return affectedEdges;
    }
    
    private void routeGroup(final List group, final BorderLine limits, final int pos, final List events) {

        if(group.size() < 2) {
            //a single segment keeps its position and limits the following channels
            if(group.size() > 0) {
                setLineRange(limits, (EdgeSegment) group.get(0));
            }
            //remove all segments from the group
            group.clear();
            return;
        }
        final List rangeEvents = new ArrayList(group.size() * 2);
        //lower and upper bound for lowest/highest border computation
        final Iterator segmentsIt = ((List) group).iterator();
        while(segmentsIt.hasNext()) {
            final EdgeSegment seg = (EdgeSegment) segmentsIt.next();
            if(seg.isLocked()) {
                //locked segments keep their position and limit the channels
                setLineRange(limits, seg);
                continue;
            }
            final double min = seg.getLine().getFirstEndPoint().getY();
            final double max = seg.getLine().getSecondEndPoint().getY();
            if(min <= max) {
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_START, min, seg));
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_END, max, seg));
            } else {
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_START, max, seg));
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_END, min, seg));
            }
        }
        Collections.sort(rangeEvents);

        int counter = 0;
        double lowerBound = 0;
        double upperBound = 0;
        final List l = new ArrayList();
        //compute channels for whole group
        for (Iterator i = rangeEvents.iterator(); i.hasNext(); ) {
            final SegmentEndpointEvent sEvent = (SegmentEndpointEvent) i.next();
            if(sEvent.getEventType() == SweepEvent.RANGE_START) {
                if(counter == 0)
                    lowerBound = sEvent.getPosition();
                else 
                    lowerBound = Math.min(sEvent.getPosition(), lowerBound);
                l.add(sEvent.getSegment());
                counter++;
            } else {
                counter--;
                upperBound = Math.max(sEvent.getPosition(), upperBound);
                if(counter == 0) {
                    if(l.size() > 1) {
                        final BorderLine range = computeBorderLine(pos, events, l, lowerBound - 10, upperBound + 10);
                        routeChannels(l, limits, range);
                    }
                    l.clear();
                }
            }
        }
        //we already processed every segment
        group.clear();
    }

    private void setLineRange(final BorderLine limits, final EdgeSegment seg) {
        final double min1 = seg.getLine().getFirstEndPoint().getY();
        final double max1 = seg.getLine().getSecondEndPoint().getY();
        limits.setValue(Math.min(min1, max1), Math.max(min1, max1), seg.getLine().getFirstEndPoint().getX());
    }

    private void orderSegments(final List group, final byte[] tournamentPairs) {
        //lower and upper bound for lowest/highest border computation
        final List rangeEvents = new ArrayList(group.size() * 2);
        for(Iterator i = group.iterator(); i.hasNext(); ) {
            final EdgeSegment seg = (EdgeSegment) i.next();
            if(seg.isLocked()) continue;
            final double min = seg.getLine().getFirstEndPoint().getY();
            final double max = seg.getLine().getSecondEndPoint().getY();
            if(min <= max) {
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_START, min, seg));
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_END, max, seg));
            } else {
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_START, max, seg));
                rangeEvents.add(new SegmentEndpointEvent(SweepEvent.RANGE_END, min, seg));
            }
        }
        Collections.sort(rangeEvents);

        int counter = 0;
        double lowerBound = 0;
        double upperBound = 0;
        final List l = new ArrayList();
        //compute channels for whole group
        for(Iterator i = rangeEvents.iterator(); i.hasNext(); ) {
            final SegmentEndpointEvent sEvent = (SegmentEndpointEvent) i.next();
            if (sEvent.getEventType() == SweepEvent.RANGE_START) {
                if(counter == 0)
                    lowerBound = sEvent.getPosition();
                else 
                    lowerBound = Math.min(sEvent.getPosition(), lowerBound);
                l.add(sEvent.getSegment());
                counter++;
            } else {
                counter--;
                upperBound = Math.max(sEvent.getPosition(), upperBound);
                if(counter == 0) {
                    if(l.size() > 1)
                        computeChannelOrders(l, tournamentPairs);
                    l.clear();
                }
            }
        }
    }
    
    private BorderLine computeBorderLine(final int pos, final List events, final List segs, final double lower, final double upper) {
        final int ranks = segs.size();
        //evaluate corresponding border-events to create a feasible border
        double edgeLimit = -Double.MAX_VALUE;
        for(final Iterator it = segs.iterator(); it.hasNext(); ) {
            final EdgeSegment eseg = (EdgeSegment) it.next();
            final Edge e = eseg.getEdge();
            if(eseg.isFirst()) {
                final NodeLayout nl = ((LayoutGraph) e.getGraph()).getNodeLayout(e.source());
                edgeLimit = Math.max(edgeLimit, nl.getX() + nl.getWidth() + 1);
            }
            if(eseg.isLast()) {
                final NodeLayout nl = ((LayoutGraph) e.getGraph()).getNodeLayout(e.target());
                edgeLimit = Math.max(edgeLimit, nl.getX() + nl.getWidth() + 1);
            }
        }
        final BorderLine map = new BorderLine(Double.MAX_VALUE);
        final double minxPos = ((SweepEvent) events.get(pos - 1)).getPosition() + getPreferredDistance() * (ranks + 1);
        double x = minxPos;
        for(int i = pos; i < events.size(); ++i) {
            final SweepEvent e = (SweepEvent) events.get(i);
            x = e.getPosition();
            
            if(edgeLimit > -Double.MAX_VALUE) {
                //first and last segments are limited by their source and target nodes
                if(x > edgeLimit) {
                    break;
                }
            } else {
                if(x > minxPos) {
                    //consider only obstacles in the neighborhood
                    break;
                }
            }
            
            final byte type = e.getEventType();
            if(type == SweepEvent.WEST_SIDE) {
                final NodeSideEvent nlne = (NodeSideEvent) e;
                final double min = nlne.getLine().getFirstEndPoint().getY();
                final double max = nlne.getLine().getSecondEndPoint().getY();
                if(max > lower && min < upper) {
                    map.setMinValue(Math.max(lower, min), Math.min(max, upper), e.getPosition());
                }
            } else if(type == SweepEvent.EAST_SIDE) {
                final NodeSideEvent nlne = (NodeSideEvent) e;
                final double min = nlne.getLine().getFirstEndPoint().getY() - portMargin;
                final double max = nlne.getLine().getSecondEndPoint().getY() + portMargin;
                if(max > lower && min < upper) {
                    map.setMinValue(Math.max(min, lower), Math.min(max, upper), e.getPosition());
                }
            }
        }
        map.setMinValue(lower - 20, upper + 20, x);
        return map;
    }

    private void routeChannels(final List segments, final BorderLine originalUpperLimit, final BorderLine originalLowerLimit) {
        final NewChannelRouter cr = new NewChannelRouter();
        cr.setDefaultRank(Double.NaN);
        cr.setInfoOrder(segmentOrder);
        if(gridEnabled) {
            cr.setGridStep(gridWidth);
            cr.setGridOrigin(finalPass? gridOffsetX : gridOffsetY);
        }

        int i = 0;
        double currGridWidth = gridWidth;
        double currDistance;
        int j = 0;
        do {
            currDistance = getPreferredDistance();
            do {
                cr.clear();
                for(final Iterator it = segments.iterator(); it.hasNext(); ) {
                    final EdgeSegment es = (EdgeSegment) it.next();
                    final LineSegment line = es.getLine();
                    cr.addSegmentBarycentric(es, 0.0, currDistance, line.getFirstEndPoint().getY(),
                            es.isStartUp(), line.getSecondEndPoint().getY(), es.isEndUp(), es.isBarycentric());
                }
                cr.setUpperBorder(originalLowerLimit);
                cr.setLowerBorder(originalUpperLimit);
                cr.routeBarycentric();
                final double totalOverlap = cr.getMaxOverlap();
                currDistance -= totalOverlap / (segments.size() + 1);
                i++;
            } while(preferredDistanceAdjustable && cr.getMaxOverlap() > tolerance && currDistance  > 0.1 && i <= 20);
            //if we currently route on a grid, then we allow adjustment of this grid.
            currGridWidth /= 2;
            cr.setGridStep(currGridWidth);
        } while(gridEnabled && gridWidthAdjustable && cr.getMaxOverlap() > 0 && currGridWidth >= 1 && j <= 20);

        if(cr.getMaxOverlap() > tolerance) {
            //no feasible route, do not set anything..
            return;
        }
        
        //update edges with routes from cr
        for(final Iterator it = segments.iterator(); it.hasNext(); ) {
            final EdgeSegment es = (EdgeSegment) it.next();
            final double x = cr.getRank(es);
            final Edge e = es.getEdge();
            if(!es.isLocked()) {
                if(!Double.isNaN(x)) {
                    final YList l = ((LayoutGraph) e.getGraph()).getPathList(e);
                    final ListCell cell1 = l.getCell(es.getIndex());
                    final YPoint p1 = (YPoint) cell1.getInfo();
                    final ListCell cell2 = l.getCell(es.getIndex() + 1);
                    final YPoint p2 = (YPoint) cell2.getInfo();
                    final YPoint p3 = new YPoint(x, p1.y);
                    final YPoint p4 = new YPoint(x, p2.y);
                    double min = Math.min(p3.y, p4.y);
                    double max = Math.max(p3.y, p4.y);
                    if(min + portMargin < max - portMargin) {
                        min++;
                        max--;
                    }
                    originalUpperLimit.setMaxValue(min, max, x);
                    cell1.setInfo(p3);
                    cell2.setInfo(p4);
                    graph.setPath(e, l);
                }
            }
        }
        cr.clear();
    }

    private void computeChannelOrders(final List segments, final byte[] tournamentPairs) {
        final NewChannelRouter cr = new NewChannelRouter();
        final NewChannelRouter.Info[] infos = new NewChannelRouter.Info[segments.size()];
        int i = 0;
        for (Iterator it = segments.iterator(); it.hasNext(); ) {
            final EdgeSegment es = (EdgeSegment) it.next();
            final LineSegment line = es.getLine();
            infos[i] = cr.addSegment(es, 0, 10, line.getFirstEndPoint().getY(),
                    es.isStartUp(), line.getSecondEndPoint().getY(), es.isEndUp());
            i++;
        }
        final Comparator srinfo = new NewChannelRouter.InfoComparator(null);
        final int M = graph.E();
        for(int s = 0; s < infos.length; ++s) {
            final NewChannelRouter.Info segi = infos[s];
            for(int t = s + 1; t < infos.length; ++t) {
                final NewChannelRouter.Info segj = infos[t];
                final int si = ((EdgeSegment) segi.getKey()).edge.index();
                final int ti = ((EdgeSegment) segj.getKey()).edge.index();
                if(si != ti) {
                    int preference = srinfo.compare(segi, segj);
                    boolean si1 = ((EdgeSegment) segi.getKey()).getLine().getFirstEndPoint().getY() >= ((EdgeSegment) segi.getKey()).getLine().getSecondEndPoint().getY();
                    boolean si2 = ((EdgeSegment) segj.getKey()).getLine().getFirstEndPoint().getY() >= ((EdgeSegment) segj.getKey()).getLine().getSecondEndPoint().getY();
                    if(segi.type == NewChannelRouter.Info.DOWN_DOWN && segj.type == NewChannelRouter.Info.DOWN_DOWN) {
                        preference = -preference;
                    }
                    addOrderConstraint(si, ti, si1, si2, M, preference, tournamentPairs);
                    addOrderConstraint(si, ti, !si1, !si2, M, -preference, tournamentPairs);
                }
            }
        }
    }

    private void addOrderConstraint(int i1, int i2, final boolean upper1, final boolean upper2, final int offset, final int preference, final byte[] cond) {
        int idx = 0;
        if(!upper1) i1 = i1 + offset;
        if(!upper2) i2 = i2 + offset;
        if(i1 < i2) {
            final int tmp = i2;
            i2 = i1;
            i1 = tmp;
            idx = -1;
        } else {
            idx = 1;
        }

        if(preference != 0) {
            final int condIdx = ((i1 * (i1 - 1)) / 2) + i2;
            if(preference * idx > 0) {
                if(cond[condIdx] < 127) cond[condIdx] = (byte)(cond[condIdx] + 1);
            } else {
                if(cond[condIdx] > -128) cond[condIdx] = (byte)(cond[condIdx] - 1);
            }
        }
    }

    private List createNodeEvents(final LayoutGraph graph) {
        // total number of events is two times number of nodes
        final List events = new ArrayList(graph.N() * 2);
        final NodeCursor nc = graph.nodes();
        for (; nc.ok(); nc.next()) {
            final Node n = nc.node();
            events.add(new NodeSideEvent(n, NodeSideEvent.SIDE_WEST));
            events.add(new NodeSideEvent(n, NodeSideEvent.SIDE_EAST));
        }
        return events;
    }

    /**
     * Returns the vertical segments of all edges.
     * 
     * @param graph the graph to query edges from.
     * @return a list containing the segments of the edges for this stage.
     */
    private List collectSegments(final LayoutGraph graph) {
        final DataProvider affectedEdges = getAffectedEdges(graph);
        
        final List segments = new ArrayList();

        final DataProvider sourcePC = graph.getDataProvider(PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY);
        final DataProvider targetPC = graph.getDataProvider(PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY);
        final DataProvider sourceCX = graph.getDataProvider(PortCandidate.SOURCE_PCLIST_DPKEY);
        final DataProvider targetCX = graph.getDataProvider(PortCandidate.TARGET_PCLIST_DPKEY);
        
        //iterate throug all segments of all edges
        final NodeCursor nc = graph.nodes();
        for (; nc.ok(); nc.next()) {
            final EdgeCursor ec = nc.node().outEdges();
            for (; ec.ok(); ec.next()) {
                final Edge e = ec.edge();
                
                //is this edge locked for this layout?
                //the stage always locks edges which were not added to the affected edges
                //end segments are locked if their port is fixed
                
                int currSegIdx = 0;
                final int lastSegIdx = graph.getPath(e).length() - 2;
                final YLineSegmentCursor yl = graph.getPath(e).lineSegments();
                while (yl.ok()) {
                    final LineSegment line = yl.lineSegment();
                    
                    boolean locked;
                    if(!affectedEdges.getBool(e)) {
                        //this edge is not affected by this layout -> lock segment
                        locked = true;
                    } else if(lockFirstAndLastSegment && (currSegIdx == 0 || currSegIdx+1 == yl.size())) {
                        //the segment is incident to an endpoint but
                        //we are configured to lock endpoint segments
                        locked = true;
                    } else {
                        //end segments with a strong port constraint or a fixed port candidate are locked
                        if (currSegIdx == 0) {
                            locked = hasStrongConstraint(e, sourcePC) || hasFixedPort(graph, e, sourceCX, true);
                            if (!locked && currSegIdx == lastSegIdx) {
                                locked = hasStrongConstraint(e, targetPC) || hasFixedPort(graph, e, targetCX, false);
                            }
                        } else if (currSegIdx == lastSegIdx) {
                            locked = hasStrongConstraint(e, targetPC) || hasFixedPort(graph, e, targetCX, false);
                        } else {
                            locked = false;
                        }
                    }
                    if(Math.abs(line.getFirstEndPoint().getX() - line.getSecondEndPoint().getX()) < tolerance) {
                        segments.add(new EdgeSegment(SweepEvent.SEGMENT, line, e, locked, currSegIdx, currSegIdx == 0, currSegIdx == lastSegIdx));
                    }
                    yl.next();
                    ++currSegIdx;
                }
            }
        }
        return segments;
    }

    private boolean hasFixedPort(final LayoutGraph graph, final Edge e, final DataProvider cxDp, final boolean source) {
        if(cxDp != null) {
            final List cx = (List) cxDp.get(e);
            if(cx == null) {
                return false;
            }
            for (Iterator it = cx.iterator(); it.hasNext();) {
                final PortCandidate portCandidate = (PortCandidate) it.next();
                if(portCandidate.isFixed()) {
                    final NodeLayout nl;
                    final YPoint portCoords;
                    if(source) {
                        nl = graph.getNodeLayout(e.source());
                        portCoords = graph.getPath(e).getFirst();
                    } else {
                        nl = graph.getNodeLayout(e.target());
                        portCoords = graph.getPath(e).getLast();
                    }
                    final double posX = nl.getX() + 0.5 * nl.getWidth() + portCandidate.getXOffsetForLayoutOrientation(orientation);
                    final double posY = nl.getY() + 0.5 * nl.getHeight() + portCandidate.getYOffsetForLayoutOrientation(orientation);
                    final double x = portCoords.getX();
                    final double y = portCoords.getY();
                    if(Math.abs(posX - x) < tolerance &&
                            Math.abs(posY - y) < tolerance) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private boolean hasStrongConstraint(final Edge e, final DataProvider pcDp) {
        if(pcDp != null) {
            final PortConstraint pc = (PortConstraint) pcDp.get(e);
            if(pc != null && pc.isStrong()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the data provider key that is asked for the edges
     * affected by this stage.
     * @param key the data provider key to query for affected edges.
     * 
     * @see #getAffectedEdgesDPKey()
     */
    public void setAffectedEdgesDPKey(final Object key) {
        affectedEdgesKey = key;
    }
    
    /**
     * Returns the data provider key to query for affected edges. Affected edges will be
     * treated as moveable, all other edges will kept at their initial position.
     * 
     * @return the data provider key to query for affected edges.
     * 
     * @see #setAffectedEdgesDPKey(Object)
     */
    public Object getAffectedEdgesDPKey() {
        return affectedEdgesKey;
    }
    
    /**
     * Returns whether the preferred distance between edges is only an upper bound or not.
     * @return whether the preferred distance between edges is only an upper bound or not.
     * @see #setPreferredDistanceAdjustable(boolean)
     */
    public boolean isPreferredDistanceAdjustable() {
        return preferredDistanceAdjustable;
    }
    
    /**
     * Specifies whether the preferred distance between edges is only an upper bound or not.
     * Setting this to <code>true</code> (the default) will cause the algorithm to reduce the preferred distance between
     * edges if such a reduction helps to resolve overlaps.
     * <br/>
     * Setting this to <code>false</code> will preserve the already existing preferred distance between
     * edges.
     * @param preferredDistanceAdjustable whether the preferred distance between edges is only an upper bound or not.
     * @see #isPreferredDistanceAdjustable()
     */
    public void setPreferredDistanceAdjustable(final boolean preferredDistanceAdjustable) {
        this.preferredDistanceAdjustable = preferredDistanceAdjustable;
    }
    
    /**
     * Returns whether the grid width is only an upper bound or not.
     * @return whether the grid width is only an upper bound or not.
     * @see #setGridWidthAdjustable(boolean)
     */
    public boolean isGridWidthAdjustable() {
        return gridWidthAdjustable;
    }
    
    /**
     * Specifies whether the grid width is only an upper bound or not.
     * Setting this to <code>true</code> (the default) will cause the algorithm to reduce the grid width
     * if such a reduction helps to resolve overlaps.
     * <br/>
     * Setting this to <code>false</code> will leave the grid width unchanged.
     * @param gridWidthAdjustable whether the grid width is only an upper bound or not.
     * @see #isGridWidthAdjustable()
     */
    public void setGridWidthAdjustable(final boolean gridWidthAdjustable) {
        this.gridWidthAdjustable = gridWidthAdjustable;
    }
    
    /**
     * Enables or disables grid embedding of routes.
     * <b>Note:</b> For grid embedding both grid width and grid offset should also be specified.
     * @param gridEnabled <code>true</code> to enable grid embedding, <code>false</code> to disable it.
     * @see #setGridWidth(double)
     * @see #setGridOffset(double, double)
     * @see #setGridWidthAdjustable(boolean)
     */
    public void setGridEnabled(final boolean gridEnabled) {
        this.gridEnabled = gridEnabled;
    }
    
    /**
     * Returns whether or not grid embedding should be performed.
     * @return whether to perform grid embedding during channel routing.
     * @see #setGridEnabled(boolean)
     */
    public boolean isGridEnabled() {
        return gridEnabled;
    }
    
    /**
     * Returns the grid width to be used in grid embedding of channel routes.
     * @return the grid width.
     * @see #setGridWidth(double)
     */
    public double getGridWidth() {
        return gridWidth;
    }
    
    /**
     * Sets the grid width to be used in grid embedding of channel routes.
     * @param gridWidth the grid width.
     * @see #getGridWidth()
     */
    public void setGridWidth(final double gridWidth) {
        this.gridWidth = gridWidth;
    }
    
    /**
     * Sets the grid offset to be used in grid embedding of channel routes.
     * @param gridOffsetX the x offset of the grid.
     * @param gridOffsetY the y offset of the grid.
     * @see #getGridOffsetX()
     * @see #getGridOffsetY()
     */
    public void setGridOffset(final double gridOffsetX, final double gridOffsetY) {
        this.gridOffsetX = gridOffsetX;
        this.gridOffsetY = gridOffsetY;
    }
    
    /**
     * Returns the grid offset in x direction to be used in grid embedding of channel routes.
     * @return the x offset of the grid.
     * @see #setGridOffset(double, double)
     */
    public double getGridOffsetX() {
        return gridOffsetX;
    }
    
    /**
     * Returns the grid offset in y direction to be used in grid embedding of channel routes.
     * @return the y offset of the grid.
     * @see #setGridOffset(double, double)
     */
    public double getGridOffsetY() {
        return gridOffsetY;
    }
    
    /**
     * Returns whether the first and last segment of each edge should be
     * excluded from distribution.
     * 
     * @return whether first and last segment should be excluded from
     *         distribution.
     */
    public boolean isLockFirstAndLastSegment() {
        return lockFirstAndLastSegment;
    }
    
    /**
     * Specifies whether the first and last segment of each edge should be
     * excluded from distribution.
     * 
     * @param lockFirstAndLastSegment
     *            <code>true</code> if first and last segment should be
     *            excluded from distribution, <code>false</code> otherwise.
     */
    public void setLockFirstAndLastSegment(final boolean lockFirstAndLastSegment) {
        this.lockFirstAndLastSegment = lockFirstAndLastSegment;
    }
    
    /**
     * Returns the preferred distance that will be used between two overlapping segments.
     * @return the preferred distance that will be used between two overlapping segments.
     * @see #setPreferredDistance(double)
     */
    public double getPreferredDistance() {
        return preferredDistance;
    }
    
    /**
     * Specifies the preferred distance between a group of overlapping segments.
     * @param preferredDistance the new default preferred distance.
     * @see #getPreferredDistance()
     */
    public void setPreferredDistance(final double preferredDistance) {
        this.preferredDistance = preferredDistance;
    }
    
    /**
    * Assigns ranks (coordinates) to the intervals of a routing channel such that
    * the intervals do not overlap.
    */
    static class NewChannelRouter {
       private Map infoByKey;
       private List startInfos;
       private List endInfos;
       private double maxRank;

       private double lowerBound = -Double.MAX_VALUE;
       private double upperBound = Double.MAX_VALUE;

       private double defaultDistance = 10;

       private Map listByKey = new HashMap();
       private List channelLists = new ArrayList();
       private Map listOfKey = new HashMap();
       private Set keys = new HashSet();

       private BorderLine upperBorder;
       private BorderLine lowerBorder;

       private double defaultRank;
       
        private double minSpacing = 10.0;
       
        private boolean skipShortSegments = true;

        //tolerance used when neighbouring intervals are tested for overlaps
        private double gap = 1.0;

       private double shortSegmentThreshold = 0.5;

       private double maxOverlap;
       private double baseOffset;
       private Comparator infoOrder;

       public double getGridStep() {
           return gridStep;
       }

       public void setGridStep(final double gridStep) {
           this.gridStep = gridStep;
       }

       private double gridStep;

       public double getGridOrigin() {
           return gridOrigin;
       }

       public void setGridOrigin(final double gridOrigin) {
           this.gridOrigin = gridOrigin;
       }

       private double gridOrigin;

       public NewChannelRouter() {
           infoByKey = new HashMap(11);
           startInfos = new ArrayList(62);
           endInfos = new ArrayList(62);
       }

       public Comparator getInfoOrder() {
           return infoOrder;
       }

       public void setInfoOrder(final Comparator c) {
           infoOrder = c;
       }

       /**
        * Specifies the lower bound of the channel router.
        *
        * @param y the lower bound of the channel router.
        */
       void setLowerBound(final double y) {
           lowerBound = y;
       }

       /**
        * Deletes all values of a previously routed channel.
        */
       public void clear() {                      
           maxOverlap = 0;
           keys.clear();
           listOfKey.clear();
           channelLists.clear();
           listByKey.clear();
           infoByKey.clear();
           startInfos.clear();
           endInfos.clear();
           baseOffset = 0;
           maxRank = -1;
       }

       /**
        * Specifies the rank that is returned for elements that were not placed.
        *
        * @param rank the default rank to be assigned.
        * @see #getRank(Object)
        */
       public void setDefaultRank(final double rank) {
           defaultRank = rank;
       }

       /**
        * Returns the default rank of the channel router.
        *
        * @return the default rank assigned to the channel.
        */
       public double getDefaultRank() {
           return defaultRank;
       }

       public void setBaseOffset(final double offset) {
           baseOffset = offset;
       }

       public double getBaseOffset() {
           return baseOffset;
       }

       /**
        * Sets the upper limit for the routing procedure.
        *
        * @param l the upper limits as a border line.
        * @see #getUpperBorder() upper limits
        */
       public void setUpperBorder(final BorderLine l) {
           upperBorder = l;
       }

       /**
        * Sets the lower limit for the routing procedure.
        *
        * @param l the lower limits as a border line.
        * @see #getLowerBorder() lower limits
        */
       public void setLowerBorder(final BorderLine l) {
           lowerBorder = l;
       }

       /**
        * Returns the upper limit of the channel router.
        *
        * @return the upper border line.
        */
       public BorderLine getUpperBorder() { return upperBorder; }

       /**
        * Returns the lower limit of the channel router.
        *
        * @return the lower border line.
        */
       public BorderLine getLowerBorder() { return lowerBorder; }

       /**
        * Registers a new key with the default distance.
        * This key will be used to associate a channel segment with a coordinate.
        *
        * @param key the key that will be used as a reference to the interval.
        * @param start one end of the interval.
        * @param startUp the direction flag of that end.
        * @param end the other end of the interval.
        * @param endUp the direction flag of the other end.
        */
       public void addSegmentWithDefaults(final Object key, final double start, final boolean startUp, final double end, final boolean endUp) {
           addSegment(key, 0.0, defaultDistance, start, startUp, end, endUp);
       }

       /**
        * Registers a new key and specifies whether its interval is routed barycentrically.
        *
        * @param key  the key that will be used as a reference to the interval.
        * @param min  the width of the interval.
        * @param max  the minimum distance to other intervals.
        * @param b    one end of the interval.
        * @param d    the direction flag of that end.
        * @param e    the other end of the interval.
        * @param f    the direction flag of the other end.
        * @param g    whether the interval is routed barycentrically.
        */
       public Info addSegmentBarycentric(final Object key, final double min, final double max, final double b, final boolean d, final double e, final boolean f, final boolean g) {
           final Info ni = addSegment(key, min, max, b, d, e, f);
           ni.setBarycentricRouting(g);
           return ni;
       }

       public Info addSegment(final Object key, final double min, final double max, final double b, final boolean d, final double e, final boolean f) {
           Info ni;
           if(b > e) {
               ni = Info.create(key, min, max, e, f, b, d);
           } else {
               ni = Info.create(key, min, max, b, d, e, f);
           }
           infoByKey.put(key, ni);
           if (ni.type == Info.DOWN_DOWN) {
               startInfos.add(ni);
           } else {
               endInfos.add(ni);
           }
           keys.add(key);
           return ni;
       }

       /**
        * Registers a new key as part of a group with the default distance.
        * All intervals of a group are placed as one interval.
        *
        * @param key the key that will be used as a reference to the interval.
        * @param group the key of the group.
        * @param b one end of the interval.
        * @param d the direction flag of that end.
        * @param e the other end of the interval.
        * @param f the direction flag of the other end.
        */
       public Info addGroupSegmentWithDefaults(final Object key, final Object group, final double b, final boolean d, final double e, final boolean f) {
           return addGroupSegment(key, group, 0.0, defaultDistance, b, d, e, f);
       }

       /**
        * Registers a new key as part of a group.
        * All intervals of a group are placed as one interval.
        *
        * @param key the key that will be used as a reference to the interval.
        * @param group the key of the group.
        * @param b one end of the interval.
        * @param d the direction flag of that end.
        * @param e the other end of the interval.
        * @param f the direction flag of the other end.
        */
       public Info addGroupSegment(final Object key, final Object group, final double min, final double max, final double b, final boolean d, final double e, final boolean f) {
           YList l = (YList) listByKey.get(group);
           if(l == null) {
               l = new YList();
               listByKey.put(group, l);
               channelLists.add(l);
           }
           final Info ni = Info.create(key, min, max, b, d, e, f);
           l.add(ni);
           listOfKey.put(key, l);
           return ni;
       }

       /**
        * Returns an iterator that enumerates the registered keys.
        *
        * @return an iterator of registered keys.
        */
       public Iterator keys() {
           return keys.iterator();
       }

       /**
        * Returns <code>true</code> if the given key was registered.
        *
        * @return whether the given key is routable by a call to {@link #getRank(Object)}.
        */
       public boolean isRegistered(final Object key) {
           return keys.contains(key);
       }

       /**
        * Returns <code>true</code> if an interval was created for the given group key.
        *
        * @return whether an interval was created for the given group key.
        */
       public boolean isGroupRegistered(final Object key) {
           final Object list = listByKey.get(key);
           return list != null && infoByKey.containsKey(list);
       }
       
       /**
        * Finalizes the input of interval data.
        */
       public void finishInput() {
           if(listByKey.size() > 0) {
               //replace all groups by single channel elements
               createGroupInfos();
           }
           
           //sort all channel intervals in the list
           startInfoArray = new Info[startInfos.size()];
           endInfoArray = new Info[endInfos.size()];

           minBound = Double.MAX_VALUE;
           maxBound = -Double.MAX_VALUE;
           for(int i = startInfos.size() - 1; i >= 0; --i) {
               final Info s = (Info) startInfos.get(i);
               maxBound = Math.max(maxBound, s.end);
               minBound = Math.min(minBound, s.start);
               startInfoArray[i] = s;
           }
           for(int i = endInfos.size() - 1; i >= 0; --i) {
               final Info s = (Info) endInfos.get(i);
               maxBound = Math.max(maxBound, s.end);
               minBound = Math.min(minBound, s.start);
               endInfoArray[i] = s;
           }

           infoComparator = new InfoComparator(infoOrder);
           Arrays.sort(startInfoArray, infoComparator);
           Arrays.sort(endInfoArray, infoComparator);

           initBorderLists();
       }

       /**
        * Checks whether the given array is sorted according to the specified order.
        *
        * @param objs  the array of objects.
        * @param order the comparator.
        */
       private void checkSorted(final Object[] objs, final Comparator order) {
           for(int i = 0; i < objs.length; ++i) {
               final Object oi = objs[i];
               for(int j = i; j < objs.length; ++j) {
                   if (order.compare(oi, objs[j]) > 0) {
                       throw new InternalError("WooHaa!");
                   }
               }
           }
       }

       /**
        * Initializes the interval lists.
        * Needs to be called before routing intervals.
        */
       private void initBorderLists() {
           //initialize the list of the upper border
           sortedStartInfos = new YList();
           if (upperBorder != null) {
               BorderLine.Segment cs = upperBorder.firstSegment();
               if (upperBorder.getMin(cs) > minBound) {
                   sortedStartInfos.addFirst( new ChannelInterval(minBound, -upperBound, 0, baseOffset, false));
               }
               for (cs = upperBorder.firstSegment(); cs != null; cs = upperBorder.next(cs)) {
                   final double val = upperBorder.getValue(cs);
                   final double min = upperBorder.getMin(cs);
                   double yval;
                   //values of the upper border are negated
                   if (val == Double.MAX_VALUE) {
                       yval = -upperBound;
                   } else {
                       yval = -val;
                   }
                   sortedStartInfos.addLast(new ChannelInterval(min, yval, 0, baseOffset, false));
               }
               cs = upperBorder.lastSegment();
               if (upperBorder.getMin(cs) < maxBound) {
                   sortedStartInfos.addLast(new ChannelInterval(maxBound, -upperBound, 0, baseOffset, false));
               }
           } else {
               sortedStartInfos.addFirst(new ChannelInterval(minBound, -upperBound, 0, baseOffset, false));
               sortedStartInfos.addLast(new ChannelInterval(maxBound, -upperBound, 0, baseOffset, false));
           }

           //initialize the list of the lower border
           sortedEndLists = new YList();
           if (lowerBorder != null) {
               BorderLine.Segment cs = lowerBorder.firstSegment();
               if (lowerBorder.getMin(cs) > minBound) {
                   sortedEndLists.addFirst(new ChannelInterval(minBound, lowerBound, 0, baseOffset, false));
               }
               for (cs = lowerBorder.firstSegment(); cs != null; cs = lowerBorder.next(cs)) {
                   final double val = lowerBorder.getValue(cs);
                   final double min = lowerBorder.getMin(cs);
                   double yval;
                   if (val == -Double.MAX_VALUE) {
                       yval = lowerBound;
                   } else {
                       yval = val;
                   }
                   sortedEndLists.addLast(new ChannelInterval(min, yval, 0, baseOffset, false));
               }
               cs = lowerBorder.lastSegment();
               if (lowerBorder.getMin(cs) < maxBound) {
                   sortedEndLists.addLast(new ChannelInterval(maxBound, lowerBound, 0, baseOffset, true));
               }
           } else {
               sortedEndLists.addFirst(new ChannelInterval(minBound, lowerBound, 0, baseOffset, true));
               sortedEndLists.addLast(new ChannelInterval(maxBound, lowerBound, 0, baseOffset, true));
           }
       }

       // Measures the maximum relative overlap when making l2 just adjacent to l1.
       private double measureOverlap(final YList l1, final YList l2) {
           double overlap = 0;
           ListCell cl1 = l1.firstCell();
           ListCell cl2 = l2.firstCell();
           double maxv = -Double.MAX_VALUE;
           while (cl1 != null && cl2 != null) {
               final ChannelInterval ce1 = (ChannelInterval) cl1.getInfo();
               final ChannelInterval ce2 = (ChannelInterval) cl2.getInfo();
               overlap = -(ce2.y + ce2.width) - (ce1.y + ce1.width);
               maxv = Math.max(maxv, Math.max(ce1.minRank, ce2.minRank) - overlap);
               if (cl1.succ() != null && cl2.succ() != null) {
                   final ChannelInterval succ1 = (ChannelInterval) cl1.succ().getInfo();
                   final ChannelInterval succ2 = (ChannelInterval) cl2.succ().getInfo();
                   if (succ1.x < succ2.x) {
                       cl1 = cl1.succ();
                   } else {
                       cl2 = cl2.succ();
                   }
               } else if (cl2.succ() != null) {
                   cl2 = cl2.succ();
               } else if (cl1.succ() != null) {
                   cl1 = cl1.succ();
               } else {
                   break;
               }
           }
           return -maxv;
       }


       /**
        * Returns the maximum overlap when making e2 just adjacent to s1w,
        * but at least the overlap found so far.
        */
       public double computeOverlap(final YList s1w, final YList e2) {
           final double aoverlap = -measureOverlap(s1w, e2);
           final double overlap  = Math.max(maxOverlap, aoverlap);
           return overlap == -Double.MAX_VALUE ? 0 : overlap;
       }

       /**
        * Assigns a value to the previously registered intervals.
        * <p>
        * If neither flag is set, the start intervals are placed; otherwise the end intervals
        * of the type given by the flags are placed.
        * </p>
        *
        * @param includeUp the first direction flag of the intervals to place.
        * @param includeDown the second direction flag of the intervals to place.
        */
       public void route(boolean includeUp, boolean includeDown) {
           if (!includeUp && !includeDown) {
               for(int i = 0; i < startInfoArray.length; ++i) {
                   final Info si = startInfoArray[i];

                   final double minValue = si.getMinValue();
                   final double maxValue = si.getMaxValue();
                   si.setMaxValue(-minValue);
                   si.setMinValue(-maxValue);

                   //invert so that the highest rank will be given to the lower segment
                   placeInfo(sortedStartInfos, si, 0, false);

                   si.setRank(-si.rank);
                   si.setMinValue(minValue);
                   si.setMaxValue(maxValue);
               }
           } else {
               final int orientation;
               if (includeUp) {
                   if (includeDown) {
                       orientation = Info.UP_UP;
                   } else {
                       orientation = Info.UP_DOWN;
                   }
               } else {
                   if (includeDown) {
                       orientation = Info.DOWN_UP;
                   } else {
                       orientation = Info.DOWN_DOWN;
                   }
               }
               for(int i = 0; i < endInfoArray.length; ++i) {
                   if (endInfoArray[i].type == orientation) {
                       placeInfo(sortedEndLists, endInfoArray[i], 0, false);
                   }
               }
           }
       }

       /**
        * Assigns a value to all previously registered intervals.
        * <p>
        * The input is finalized by calling {@link #finishInput()}.
        * </p>
        */
       public void routeAll() {
           finishInput();
           for(int i = 0; i < startInfoArray.length; ++i) {
               final Info si = startInfoArray[i];

               final double minValue = si.getMinValue();
               final double maxValue = si.getMaxValue();
               si.setMaxValue(-minValue);
               si.setMinValue(-maxValue);
               
               //invert so that the highest rank will be given to the lower segment
               placeInfo(sortedStartInfos, si, 0, false);

               si.setRank(-si.rank);
               si.setMinValue(minValue);
               si.setMaxValue(maxValue);
           }

           for(int i = 0; i < endInfoArray.length; ++i) {
               final Info si = endInfoArray[i];
               placeInfo(sortedEndLists, si, 0, false);
           }
           final double eoverlap = computeOverlap(sortedEndLists, sortedStartInfos);
           maxOverlap = Math.max(maxOverlap, eoverlap);
       }

       /**
        * Assigns a value to all previously registered intervals.
        * Intervals that are routed barycentrically are placed between both borders.
        */
       public void routeBarycentric() {
           finishInput();

           for(int i = 0; i < startInfoArray.length; ++i)  {
               final Info si = startInfoArray[i];
               if (!si.isRouteBarycentrically()) {
                   final double minValue = si.getMinValue();
                   final double maxValue = si.getMaxValue();
                   si.setMaxValue(-minValue);
                   si.setMinValue(-maxValue);
               
                   //invert so that the highest rank will be given to the lower segment
                   placeInfo(sortedStartInfos, si, 0, false);
                   si.setRank(-si.getRank());
                   si.setMinValue(minValue);
                   si.setMaxValue(maxValue);
               }
           }

           for(int i = 0; i < endInfoArray.length; ++i) {
               final Info si = endInfoArray[i];
               if (si.getType() == Info.UP_UP) {
                   if (!si.isRouteBarycentrically()) {
                       placeInfo(sortedEndLists, si, 0, false);
                   }
               }
           }

           final YList sortedEndBarycentricLists = cloneList(sortedStartInfos);
           final YList sortedStartBarycentricLists = cloneList(sortedEndLists);
           for(int i = 0; i < endInfoArray.length; ++i) {
               final Info si = endInfoArray[i];
               if (si.isRouteBarycentrically()) {
                   placeInfo(sortedStartBarycentricLists, si, 0, false);
               }
           }
           for(int i = startInfoArray.length - 1; i >= 0; --i) {
               final Info si = startInfoArray[i];
               if (si.isRouteBarycentrically()) {
                   placeInfo(sortedStartBarycentricLists, si, 0, false);
               }
           }

           double eoverlap;

           eoverlap = computeOverlap(sortedStartBarycentricLists, sortedStartInfos);
           maxOverlap = Math.max(maxOverlap, eoverlap);

           for(int i = 0; i < startInfoArray.length; ++i) {
               final Info si = startInfoArray[i];
               if (si.isRouteBarycentrically()) {
                   final double minValue = si.getMinValue();
                   final double maxValue = si.getMaxValue();
                   si.setMaxValue(-minValue);
                   si.setMinValue(-maxValue);
               
                   final double rank = si.getRank();
                   //invert so that the highest rank will be given to the lower segment
                   placeInfo(sortedEndBarycentricLists, si, rank, true);

                   si.setRank(-si.getRank());
                   si.setRank(0.5 * (si.rank + rank));
                   si.setMinValue(minValue);
                   si.setMaxValue(maxValue);
               }
           }

           for(int i = endInfoArray.length - 1; i >= 0; --i) {
               final Info si = endInfoArray[i];
               if (si.isRouteBarycentrically()) {

                   final double minValue = si.getMinValue();
                   final double maxValue = si.getMaxValue();
                   si.setMaxValue(-minValue);
                   si.setMinValue(-maxValue);
               
                   final double rank = si.getRank();
                   //invert so that the highest rank will be given to the lower segment
                   placeInfo(sortedEndBarycentricLists, si, rank, true);

                   si.setRank(-si.getRank());
                   si.setRank(0.5 * (si.getRank() + rank));
                   si.setMinValue(minValue);
                   si.setMaxValue(maxValue);
               }
           }

           eoverlap = computeOverlap(sortedEndLists, sortedEndBarycentricLists);
           maxOverlap = Math.max(maxOverlap, eoverlap);
       }

       private YList cloneList(final YList otherList) {
           final YList clonedList = new YList(otherList);
           for(ListCell cell1 = clonedList.firstCell(); cell1 != null; cell1 = cell1.succ()) {
               cell1.setInfo(((ChannelInterval) cell1.getInfo()).clone());
           }
           return clonedList;
       }

       /**
        * Returns the lowest free value of the lower border list at the given position.
        *
        * @return the lowest free value at the given position.
        */
        public double getEndRank(double x) {
            return getEndRankWithDistance(x, 0.0);
        }
        
        public double getEndRankWithDistance(double x, double minDistance) {
            ChannelInterval ini = findInfoAt(sortedEndLists, x);
            return ini.y + Math.max(ini.minRank, minDistance);
        }
        
        public double getStartRank(double x) {
            return getStartRankWithDistance(x, 0);
        }

        public double getStartRankWithDistance(double x, double minDistance) {
           ChannelInterval iniw = findInfoAt(sortedStartInfos, x);
           return - (iniw.y + Math.max(iniw.minRank, minDistance));
       }

       public double findEndGap(double e1, double e2, double minDistance) {
           return findGapInList(sortedEndLists, e1, e2, minDistance);
      }
       
       public double findStartGap(double e1, double e2, double minDistance) {
           return -findGapInList(sortedStartInfos, e1, e2, minDistance);
      }

       private double findGapInList(final YList s2w, final double min, final double max, final double minDist) {
           ChannelInterval prevCi = (ChannelInterval) s2w.first();
           for(ListCell cell = s2w.firstCell().succ(); cell != null; cell = cell.succ()) {
               final ChannelInterval ci = (ChannelInterval) cell.getInfo();
               if (ci.x > min) {
                   double rank = prevCi.y + Math.max(prevCi.minRank, minDist);
                   while(cell != null) {
                       final ChannelInterval ci2 = (ChannelInterval) cell.getInfo();
                       if (ci2.x >= max) {
                           return rank;
                       } else {
                           rank = Math.max(rank, ci2.y + Math.max(ci2.minRank, minDist));
                       }
                       cell = cell.succ();
                   }
                   return rank;
               }
               prevCi = ci;
           }
           return Double.NaN;
       }

        private ChannelInterval findInfoAt(final YList list, final double x) {
            ChannelInterval ini, prevIni;
            prevIni = (ChannelInterval) list.first();
            for(ListCell cell = list.firstCell().succ(); cell != null; cell = cell.succ()) {
                ini = (ChannelInterval) cell.getInfo();
                if (prevIni.x <= x && ini.x >= x) {
                    return prevIni;
                }
                prevIni = ini;
            }
            return null;
        }

        /**
        * Shifts the upper border, the ranks of the start intervals and
        * the upper border list by the given offset.
        *
        * @param offset the offset by which every segment will be shifted.
        */
       public void addOffset(final double offset) {
           if (offset == 0) {
               return;
           }
           if (upperBorder != null) {
               upperBorder.addValueOffset(offset);
           }
           for(int i = startInfos.size() - 1; i >= 0; --i) {
               final Info s = (Info) startInfos.get(i);
               final double r = s.getRank();
               if (!Double.isNaN(r)) {
                   s.setRank(r + offset);
               }
           }

           final ListCell cell = sortedStartInfos.firstCell();
           //subtract the offset as the values of this list are negated
           for(ListCell c = cell; c != null; c = c.succ()) {
               ((ChannelInterval) c.getInfo()).y -= offset;
           }
       }

       /**
        * Returns the maximum overlap of segment groups in the channel.
        *
        * @return the maximum overlap in the channel.
        */
       public double getMaxOverlap() { return maxOverlap; }

       //fields needed to perform comparison (sorting) of nodes
       private Info[] startInfoArray;
       private Info[] endInfoArray;
       private double minBound;
       private double maxBound;
       private Comparator infoComparator;
       private YList sortedStartInfos;
       private YList sortedEndLists;

       /**
        * Creates one channel info for each group of intervals.
        */
       private void createGroupInfos() {
           for(int i = channelLists.size() - 1; i >= 0; --i) {
               double minValue = Double.MAX_VALUE;
               double maxValue = -Double.MAX_VALUE;
               double maxMin = -Double.MAX_VALUE;
               double minMax = Double.MAX_VALUE;
               boolean up = true;
               boolean down = true;
               final YList ys = (YList) channelLists.get(i);
               double eminDistance = 0.0;
               double eminGroupDistance = 0.0;
               for(ListCell c = ys.firstCell(); c != null; c = c.succ()) {
                   final Info ini = (Info) c.getInfo();
                   maxMin = Math.max(maxMin, ini.getMinValue());
                   minMax = Math.min(minMax, ini.getMaxValue());
                   eminGroupDistance = Math.max(eminGroupDistance, ini.halfWidth);
                   eminDistance = Math.max(eminDistance, ini.groupDistance);
                   if (ini.start < minValue) {
                       minValue = ini.start;
                       final byte infoType = ini.getType();
                       up = infoType == Info.UP_DOWN || infoType == Info.UP_UP;
                   }
                   if (ini.end > maxValue) {
                       maxValue = ini.end;
                       final byte infoType = ini.getType();
                       down = infoType == Info.DOWN_UP || infoType == Info.UP_UP;
                   }
                   keys.add(ini.getKey());
               }
               final Info ini = Info.create(ys, eminGroupDistance * 2, eminDistance, minValue, up, maxValue, down);
               ini.setMinValue(maxMin);
               ini.setMaxValue(minMax);
               infoByKey.put(ys, ini);
               if (ini.type == Info.DOWN_DOWN) {
                   startInfos.add(ini);
               } else {
                   endInfos.add(ini);
               }
           }
       }

       /**
        * Returns whether a positive rank was assigned to any interval.
        *
        * @return whether the maximum assigned rank is positive.
        */
       public boolean hasPositiveRank() {
           return maxRank > 0;
       }

       /**
        * Returns the rank of the interval that was associated with this key.
        *
        * @param key the registered key.
        * @return the rank of the interval or the default rank if it was not placed.
        */
       public double getRank(final Object key) {
           final double rank = findInfo(key).getRank();
           return Double.isNaN(rank) ? defaultRank : rank;
       }

       /**
        * Returns the lower end of the interval that was associated with this key.
        *
        * @param key the registered key.
        * @return the lower end of the interval.
        */
       public double getStart(final Object key) {
           return findInfo(key).start;
       }

       /**
        * Returns the upper end of the interval that was associated with this key.
        *
        * @param key the registered key.
        * @return the upper end of the interval.
        */
       public double getEnd(final Object key) {
           return findInfo(key).end;
       }

       /**
        * Returns the rank of the interval that was created for the given group key.
        *
        * @param key a group key as specified by {@link #addGroupSegment(Object, Object, double, double, double, boolean, double, boolean)}.
        * @return the rank of the group interval.
        */
       public double getGroupRank(final Object key) {
           return getRank(listByKey.get(key));
       }
       

       private void placeInfo(final YList list, final Info info, final double offset, final boolean enforceGap) {

           if (skipShortSegments && Math.abs(info.end - info.start) < shortSegmentThreshold) {
               //short intervals are not placed
               info.setRank(Double.NaN);               
               return;
           }

           final byte type = info.getType();
           final ChannelInterval dummyStart = new ChannelInterval(info.start, 0, info.halfWidth, info.groupDistance, type == Info.UP_UP || type == Info.UP_DOWN);
           final ChannelInterval dummyEnd = new ChannelInterval(info.end, 0, info.halfWidth, info.groupDistance, type == Info.DOWN_UP || type == Info.UP_UP);
           ListCell cell = list.firstCell();
           ChannelInterval current = (ChannelInterval) cell.getInfo();
           double minHeight = current.y + current.width + Math.max(current.minRank, info.groupDistance);
           ChannelInterval previous = current;

           //skip the intervals in front of the new interval
           while (info.start - info.halfWidth > current.x + current.width) {
               minHeight = current.y + current.width + Math.max(current.minRank, info.groupDistance);
               previous = current;
               cell = cell.succ();
               current = (ChannelInterval) cell.getInfo();
           }
           
           minHeight = Math.max(minHeight, info.getMinValue());

           while(cell != null && info.start > current.x) {
               minHeight = Math.max(minHeight, current.y + current.width + Math.max(current.minRank, info.groupDistance));
               previous = current;
               cell = cell.succ();
               current = (ChannelInterval) cell.getInfo();
           }

           final ListCell sa = list.insertBefore(dummyStart, cell);

           //remove the intervals covered by the new interval
           while(info.end >= current.x) {
               previous = current;
               minHeight = Math.max(current.y + current.width + Math.max(current.minRank, info.groupDistance), minHeight);
               list.removeCell(cell);
               cell = cell.succ();
               if(cell == null) {
                   break;
               }
               current = (ChannelInterval) cell.getInfo();
           }
           //Check for overlap with next element
           while(cell != null && info.end + info.halfWidth > current.x - current.width) {
               minHeight = Math.max(current.y + current.width + Math.max(current.minRank, info.groupDistance), minHeight);
               cell = cell.succ();
               if(cell == null) {
                   break;
               }
               current = (ChannelInterval) cell.getInfo();
           }

           if (sa.pred() != null) {
               //check overlap with predecessor
               final ChannelInterval innerWest = (ChannelInterval) sa.pred().getInfo();
               if (innerWest.x + gap > info.start && innerWest.minBoundWest != dummyStart.minBoundWest && sa.pred().pred() != null) {
                   final ChannelInterval outerOpen = (ChannelInterval) sa.pred().pred().getInfo();                       
                   minHeight = Math.max(minHeight, outerOpen.y + outerOpen.width + Math.max(outerOpen.minRank, info.groupDistance));
               }
           }

           if (sa.succ() != null) {
               //check overlap with successor
               final ChannelInterval innerEast = (ChannelInterval) sa.succ().getInfo();
               if (innerEast.x - gap < info.end && innerEast.minBoundWest != dummyEnd.minBoundWest) {
                   minHeight = Math.max(minHeight, innerEast.y + innerEast.width + Math.max(innerEast.minRank, info.groupDistance));
               }
           }
          
           if(gridStep > 0.0) {
               minHeight = Math.ceil((minHeight - gridOrigin) / gridStep) * gridStep + gridOrigin;
               if(enforceGap && Math.abs(((minHeight + offset) * 0.5 - gridOrigin) % gridStep) > 0) {
                   minHeight += gridStep;
               }
           }

           final double top = minHeight + info.halfWidth;
           sa.setInfo(new ChannelInterval(info.start, top, info.halfWidth * 2, info.groupDistance, (info.type == Info.UP_DOWN || info.type == Info.UP_UP)));
           list.insertAfter(new ChannelInterval(info.end, previous.y, previous.width * 2, previous.minRank, info.type == Info.UP_UP || info.type == Info.DOWN_UP), sa);
           
           info.setRank(top);
           
           if (top - info.getMaxValue() > maxOverlap) {
               maxOverlap = Math.max(maxOverlap, top - info.getMaxValue());
           }

           maxRank = Math.max(maxRank, top);
           
      }

       private Info findInfo(final Object key) {
           final Info info = (Info) infoByKey.get(key);
           if (info == null) {
               //keys of a group are resolved by the interval of their group
               final Object list = listOfKey.get(key);
               if (list != null) {
                   return (Info) infoByKey.get(list);
               }
               throw new IllegalArgumentException("No such key registered!");
           }
           return info;
       }

       public boolean isSkipShortSegments() {
           return skipShortSegments;
       }

       public void setSkipShortSegments(final boolean skipShortSegments) {
           this.skipShortSegments = skipShortSegments;
       }

       public double getShortSegmentThreshold() {
           return shortSegmentThreshold;
       }

       public void setShortSegmentThreshold(final double shortSegmentThreshold) {
           this.shortSegmentThreshold = shortSegmentThreshold;
       }

       public static class Info {

           public static final byte UP_UP = 0;
           public static final byte UP_DOWN = 2;
           public static final byte DOWN_UP = 1;
           public static final byte DOWN_DOWN = 3;
           private final Object key;
           private final double start;
           private final double end;
           private double rank;
           final double halfWidth;
           private final double groupDistance;
           private double minValue;
           private double maxValue;
           private final byte type;
           private boolean routeBarycentrically;

           private Info(final Object key, final double eminDist, final double groupDist, final double y1, final double y2, final byte type, final double min, final double max) {
               setMinValue(min);
               setMaxValue(max);

               halfWidth = eminDist * 0.5;
               groupDistance = groupDist;
               this.key = key;
               setRank(Double.NaN);
               this.type = type;
               switch (type) {
                   case UP_UP:
                   case DOWN_DOWN:
                       setRouteBarycentrically(false);
                       break;
                   case UP_DOWN:
                   case DOWN_UP:
                       setRouteBarycentrically(true);
                       break;
                   default:
                       setRouteBarycentrically(true);
                       break;
               }
               
               start = y1;
               end = y2;
           }

            public byte getType() {
                return type;
            }

           static Info create(final Object key, final double eminDist, final double groupDist, final double y1, final boolean up1, final double y2, final boolean up2) {
               return create(key, eminDist, groupDist, y1, up1, y2, up2, -Double.MAX_VALUE, Double.MAX_VALUE);
           }

           static Info create(final Object key, final double eminDist, final double groupDist, final double y1, final boolean up1, final double y2, final boolean up2, final double min, final double max) {
               if (y1 > y2) {
                   return new Info(key, eminDist, groupDist, y2, y1, (up2 ? (up1 ? UP_UP : UP_DOWN) : (up1 ? DOWN_UP : DOWN_DOWN)), min, max);
               } else {
                   return new Info(key, eminDist, groupDist, y1, y2, (up1 ? (up2 ? UP_UP : UP_DOWN) : (up2 ? DOWN_UP : DOWN_DOWN)), min, max);
               }
           }

           public void setBarycentricRouting(boolean routeBarycentrically) {
               this.setRouteBarycentrically(routeBarycentrically);
           }

           public boolean isRouteBarycentrically() {
               return routeBarycentrically;
           }

           public Object getKey() {
               return key;
           }

           public double getRank() {
               return rank;
           }

           public void setRank(final double rank) {
               this.rank = rank;
           }

           public double getMinValue() {
               return minValue;
           }

           public void setMinValue(final double min) {
               this.minValue = min;
           }

           public double getMaxValue() {
               return maxValue;
           }

           public void setMaxValue(final double max) {
               this.maxValue = max;
           }

           public void setRouteBarycentrically(final boolean routeBarycentrically) {
               this.routeBarycentrically = routeBarycentrically;
           }
       }

        private class ChannelInterval implements Cloneable {

            final boolean minBoundWest;
            final double x;
            double y;
            final double width;
            final double minRank;

            ChannelInterval(final double x, final double y) {
                this(x, y, 0, 0, true);
            }

            ChannelInterval(final double x, final double y, final double width, final double minRank) {
                this(x, y, width, minRank, true);
            }

            ChannelInterval(final double x, final double y, final boolean minBoundWest) {
                this(x, y, 0, 0, minBoundWest);
            }

            ChannelInterval(final double x, final double y, final double width, final double minRank, final boolean minBoundWest) {
                this.minRank = minRank;
                this.x = x;
                this.width = width;
                this.y = y;
               this.minBoundWest = minBoundWest;
           }

           public Object clone() {
               try {
                   return super.clone();
               } catch (CloneNotSupportedException ex) {
                   throw new InternalError();
               }
           }
       }

       static class InfoComparator implements Comparator {

           private Comparator fallbackComparator;

           public InfoComparator(Comparator fallbackComparator) {
               super();
               this.fallbackComparator = fallbackComparator;
           }

           public int compare(final Object o1, final Object o2) {
               final Info i1 = (Info) o1;
               final Info i2 = (Info) o2;
               final byte t1 = i1.getType();
               final byte t2 = i2.getType();
               if (t1 != t2) {
                   return t1 - t2;
               }
               switch (t1) {
                   case Info.UP_UP: {
                       if (i1.start == i2.start && i1.end == i2.end) {
                           if (fallbackComparator != null) {
                               return fallbackComparator.compare(i1.getKey(), i2.getKey());
                           } else {
                               return 0;
                           }
                       } else if (i1.start >= i2.start && i1.end <= i2.end) {
                           return -1;
                       } else if (i2.start >= i1.start && i2.end <= i1.end) {
                           return 1;
                       } else if (i1.start < i2.start) {
                           return -1;
                       } else if (i2.start < i1.start) {
                           return 1;
                       }
                       return 0;
                   }
                   case Info.DOWN_UP: {
                       if (i1.start == i2.start && i1.end == i2.end) {
                           if (fallbackComparator != null) {
                               return fallbackComparator.compare(i1.getKey(), i2.getKey());
                           } else {
                               return 0;
                           }
                       } else if (i1.start > i2.start && i1.end < i2.end) {
                           return 1;
                       } else if (i2.start > i1.start && i2.end < i1.end) {
                           return -1;
                       } else if (i2.start == i1.start) {
                           return i1.end < i2.end ? -1 : 1;
                       } else if (i2.end == i1.end) {
                           return i1.start < i2.start ? -1 : 1;
                       } else if (i1.start < i2.start) {
                           return -1;
                       } else if (i2.start < i1.start) {
                           return 1;
                       }
                       return 0;
                   }
                   case Info.UP_DOWN: {
                       if (i1.start == i2.start && i1.end == i2.end) {
                           if (fallbackComparator != null) {
                               return fallbackComparator.compare(i1.getKey(), i2.getKey());
                           } else {
                               return 0;
                           }
                       } else if (i1.start > i2.start && i1.end < i2.end) {
                           return -1;
                       } else if (i2.start > i1.start && i2.end < i1.end) {
                           return 1;
                       } else if (i2.start == i1.start) {
                           return i1.end < i2.end ? 1 : -1;
                       } else if (i2.end == i1.end) {
                           return i1.start < i2.start ? 1 : -1;
                       } else if (i1.start < i2.start) {
                           return 1;
                       } else if (i2.start < i1.start) {
                           return -1;
                       }
                       return 0;
                   }
                   case Info.DOWN_DOWN: {
                       if (i1.start == i2.start && i1.end == i2.end) {
                           if (fallbackComparator != null) {
                               return fallbackComparator.compare(i2.getKey(), i1.getKey());
                           } else {
                               return 0;
                           }
                       } else if (i1.start >= i2.start && i1.end <= i2.end) {
                           return -1;
                       } else if (i2.start >= i1.start && i2.end <= i1.end) {
                           return 1;
                       } else if (i1.start < i2.start) {
                           return -1;
                       } else if (i2.start < i1.start) {
                           return 1;
                       } else {
                           return 0;
                       }
                   }
                   default:
                       return 0;
               }
           }
       }
   }
    

    private static class SegmentEndpointEvent extends SweepEvent {
        private final EdgeSegment segment;

       SegmentEndpointEvent(final byte type, final double y, final EdgeSegment segment) {
           super(type, y);
           this.segment = segment;
        }

        public EdgeSegment getSegment() {
           return segment;
        }

        public int compareTo(final Object o) {
            final SweepEvent se = (SweepEvent) o;
            final double diff = getPosition() - se.getPosition();
            if(diff > 0) return 1;
            if(diff < 0) return -1;
            final byte type1 = getEventType();
            final byte type2 = se.getEventType();
            switch(type1) {
            case SweepEvent.RANGE_START:
                switch(type2) {
                case SweepEvent.RANGE_START:
                    return 0;
                case SweepEvent.RANGE_END:
                    return 1;
                }
            break;
            case SweepEvent.RANGE_END:
                switch(type2) {
                case SweepEvent.RANGE_START:
                    return -1;
                case SweepEvent.RANGE_END:
                    return 0;
                }
            break;
            }
            return 0;
        }

        public String toString() {
            return "x = " + getPosition() + ", type = " + ((getEventType() == SweepEvent.RANGE_START) ? "Start" : "End");
        }
    }

    private static class NodeSideEvent extends SweepEvent {
        public static final byte SIDE_WEST = 0x0;
        public static final byte SIDE_EAST = 0x1;

        private Node node;
        private LineSegment lineSegment;

        NodeSideEvent(final Node node, final byte side) {
            super(SweepEvent.EAST_SIDE, 0.0);
            this.node = node;
            final NodeLayout nl = ((LayoutGraph) node.getGraph()).getNodeLayout(node);

            final YPoint nw = new YPoint(nl.getX(), nl.getY());
            final YPoint ne = new YPoint(nl.getX() + nl.getWidth(), nl.getY());
            final YPoint sw = new YPoint(nl.getX(), nl.getY() + nl.getHeight());
            final YPoint se = new YPoint(nl.getX() + nl.getWidth(), nl.getY() + nl.getHeight());

            //register the corresponding line segment
            if(side == SIDE_WEST) {
                setEventType(SweepEvent.EAST_SIDE);
                lineSegment = new LineSegment(ne, se);
                setPosition(lineSegment.getFirstEndPoint().getX());
            } else if(side == SIDE_EAST) {
                setEventType(SweepEvent.WEST_SIDE);
                lineSegment = new LineSegment(nw, sw);
                setPosition(lineSegment.getFirstEndPoint().getX());
            }
        }

        public Node getNode() { return node; }

        public LineSegment getLine() { return lineSegment; }

        public String toString() {
            return "Node: " + getNode().index() + ", Side: " + ((getEventType() == SweepEvent.EAST_SIDE) ? "EAST" : "WEST");
        }
    }

    private static abstract class SweepEvent implements Comparable {
        public static final byte SEGMENT = 0;
        public static final byte EAST_SIDE = 0x1;
        public static final byte WEST_SIDE = 0x2;
        public static final byte RANGE_START = 0x3;
        public static final byte RANGE_END = 0x4;

        private byte type;
        private double position;

        protected SweepEvent(final byte type, final double position) {
           this.type = type;
           this.position = position;
        }

        public void setPosition(final double position) { this.position = position; }

        public void setEventType(final byte type) { this.type = type; }

        public int compareTo (final Object o) {
            final SweepEvent se = (SweepEvent) o;
            final double diff = getPosition() - se.getPosition();
            if(diff > 0) return 1;
            if(diff < 0) return -1;

            final byte t1 = getEventType();
            final byte t2 = se.getEventType();
            switch(t1) {
            case 0x0:
                switch(t2) {
                case 0x0:
                    return 0;
                case 0x1:
                    return 1;
                case 0x2:
                    return -1;
                }
            break;
            case 0x1:
                switch(t2) {
                case 0x0:
                    return -1;
                case 0x1:
                    return 0;
                case 0x2:
                    return 1;
                }
            break;
            case 0x2:
                switch(t2) {
                case 0x0:
                    return 1;
                case 0x1:
                    return -1;
                case 0x2:
                    return 0;
                }
            break;
            }
            return 0;
        }

       public double getPosition() { return position; }

       public byte getEventType() { return type; }
    }

    /**
     * Associates a vertical line segment with its containing edge for
     * the sweep over the layout.
     */
    private static class EdgeSegment extends SweepEvent {
        private LineSegment segment;
        private Edge edge;
        private boolean locked;
        private int index;
        private final boolean first;
        private final boolean last;

        public EdgeSegment(final byte type, final LineSegment segment, final Edge edge, final boolean locked, final int segIndex, final boolean first, final boolean last) {
           super(type, segment.getFirstEndPoint().getX());
           this.segment = segment;
           this.edge = edge;
           this.locked = locked;
            index = segIndex;
           this.first = first;
           this.last = last;
        }

        public LineSegment getLine() {
           return segment;
        }

        private boolean hasPrevious() {
            return getIndex() > 0;
        }

        public boolean isStartUp() {
            final YList l = ((LayoutGraph) getEdge().getGraph()).getPathList(edge);
            if(hasPrevious()) {
                final YPoint lp = (YPoint) l.getCell(getIndex() - 1).getInfo();
                final YPoint rp = (YPoint) l.getCell(getIndex()).getInfo();
                if (lp.getX() <= rp.getX()) {
                    return true; //previous segment goes to the right
                } else {
                    return false; //previous segment goes to the left
                }
            } else {
                if(hasNext()) {
                    return isEndUp(); //without a previous segment use the flag of the next one
                } else {
                    return true; //no corners, defaults to true
                }
            }
        }

        private boolean hasNext() {
            final YList l = ((LayoutGraph) getEdge().getGraph()).getPathList(edge);
            return getIndex() < l.size() - 2;
        }

        public boolean isEndUp() {
            final YList l = ((LayoutGraph) getEdge().getGraph()).getPathList(edge);
            if(hasNext()) {
                final YPoint lp = (YPoint) l.getCell(getIndex() + 1).getInfo();
                final YPoint rp = (YPoint) l.getCell(getIndex() + 2).getInfo();
                if (lp.getX() <= rp.getX()) {
                    return false; //next segment goes to the right
                } else {
                    return true; //next segment goes to the left
                }
            } else {
                if(hasPrevious()) {
                    return isStartUp(); //without a next segment use the flag of the previous one
                } else {
                    return true; //no corners, defaults to true
                }
            }
        }

        public boolean isBarycentric() {
            if(hasPrevious() && hasNext()) {
                return !(hasPrevious() && hasNext() && isStartUp() == isEndUp());
            } else {
                return true; //end segments are always routed barycentrically
            }
        }

        public Edge getEdge() { return edge; }

        public boolean isLocked() {
            return locked;
        }

        public int getIndex() {
            return index;
        }

        public String toString() {
            return "Edge: " + edge.source() + " -> " + edge.target() + ", " + (isLocked() ? "locked" : "unlocked") + " segment " + getIndex() + ", " + segment.toString();
        }

        public boolean isFirst() {
            return first;
        }

        public boolean isLast() {
            return last;
        }
    }
}
