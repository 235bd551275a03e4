/*
 * Assigns a port candidate to each end of the edges at every node once layer sequencing is done,
 * and records each choice as a temporary port constraint through the ItemFactory.
 * optimizeAfterSequencing walks the nodes of each layer and calls assignNodePorts twice per node,
 * first for in-edges and then for out-edges, passing the sequence order comparator for that side
 * and an optional matcher over the node's PortCandidateSet. assignNodePorts either takes one of
 * two shortcuts or builds a helper graph from candidate nodes to one node per edge. It preselects
 * the cheapest option for each edge and lets optimizePortAssignment improve the selection by
 * simulated annealing against computePortCost. The inner comparators and getRotatedDirectionDelta
 * order candidates by their side relative to layoutOrientation and then by fixed offset.
 */
package y.layout.hierarchic.incremental;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeMap;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.PortCandidate;
import y.layout.PortCandidateSet;
import y.layout.PortConstraint;
import y.util.YRandom;

/**
 * Penalties, the determinism flag and the orientation are plain settings read during each
 * optimizeAfterSequencing call; assignNodePorts keeps all per-node work in local variables.
 */
public class PCListOptimizer
implements PortConstraintOptimizer {
    private static final boolean DEBUG = false;
    /**
     * Added once for every pair of edges on the same side whose chosen candidates are ordered
     * opposite to the sequence order of the edges.
     */
    private double crossingPenalty = 10.0;
    /**
     * Multiplied by how many edges beyond an entry's getConnections limit select that entry; with
     * the default 100, an entry allowing 1 connection that is chosen by 3 edges adds 200.
     */
    private double overUsagePenalty = 100.0;
    /**
     * When true the annealing uses a fixed seed, so the same input repeats the same random moves;
     * otherwise a freshly seeded generator is used.
     */
    private boolean deterministic = true;
    /**
     * Selects the direction masks and is passed to every candidate offset and direction lookup;
     * values other than 1, 2 and 3 use the default masks.
     */
    private byte layoutOrientation = 0;

    public boolean isDeterministic() {
        return this.deterministic;
    }

    public void setDeterministic(boolean deterministic) {
        this.deterministic = deterministic;
    }

    public double getCrossingPenalty() {
        return this.crossingPenalty;
    }

    public void setCrossingPenalty(double crossingPenalty) {
        this.crossingPenalty = crossingPenalty;
    }

    public double getOverUsagePenalty() {
        return this.overUsagePenalty;
    }

    public void setOverUsagePenalty(double overUsagePenalty) {
        this.overUsagePenalty = overUsagePenalty;
    }

    /**
     * Does nothing; all port choices are made after sequencing, when the order within each layer
     * is known.
     */
    @Override
    public void optimizeAfterLayering(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory ifc) {
    }

    /**
     * Overridable hook whose provider maps nodes to PortCandidateSet instances; a null result
     * means no matcher is created for any node.
     */
    protected DataProvider getPortCandidateSetDataProvider(LayoutGraph graph) {
        return graph.getDataProvider(PortCandidateSet.NODE_DP_KEY);
    }

    @Override
    public void optimizeAfterSequencing(LayoutGraph graph, Layers layers, LayoutDataProvider ldp, ItemFactory ifc) {
        // The fresh arrays give the comparator factory scratch space sized by node and edge count;
        // only its two order comparators are used here.
        IncrementalSequenceComparators isc = IncrementalSequenceComparators.createFromGraph(graph, layers, ldp, new int[graph.N()], new int[graph.N()], new byte[graph.E()], new int[graph.E()], new byte[graph.E()], new int[graph.E()], (byte) 1, (byte) 0);
        // The true variant orders out-edges and the false variant orders in-edges; crossings are
        // measured against these sequence orders.
        Comparator outComp = isc.getOrderComparator(true);
        Comparator inComp = isc.getOrderComparator(false);
        DataProvider pcsDp = this.getPortCandidateSetDataProvider(graph);
        for (int i = 0; i < layers.size(); ++i) {
            ListCell lc = layers.getLayer(i).getList().firstCell();
            while (lc != null) {
                Node n = (Node)lc.getInfo();
                // Only nodes whose node data type is 0 get ports assigned; all other nodes are
                // skipped.
                if (ldp.getNodeData(n).getType() == 0) {
                    PortCandidateSet.CandidateMatcher matcher = null;
                    // Without a candidate set the matcher stays null, which disables both the
                    // node-level shortcut and the fallback entries in assignNodePorts.
                    if (pcsDp != null) {
                        PortCandidateSet pcs = (PortCandidateSet)pcsDp.get(n);
                        matcher = pcs != null ? pcs.createMatcher() : null;
                    }
                    this.assignNodePorts(graph, n, true, inComp, ldp, matcher, ifc);
                    this.assignNodePorts(graph, n, false, outComp, ldp, matcher, ifc);
                }
                lc = lc.succ();
            }
        }
    }

    /**
     * Chooses one candidate for the given side of every edge at n and applies it. Edges are copied
     * into an array in adjacency order, and their positions index every parallel array below, such
     * as lIndegNodes, lSelectedEdges and lAllIndegEdges.
     */
    private void assignNodePorts(LayoutGraph g, Node n, boolean in, Comparator comp, LayoutDataProvider ldp, PortCandidateSet.CandidateMatcher matcher, ItemFactory ifc) {
        int c;
        Edge e;
        Edge[] edges;
        Comparator pcComp;
        Comparator pcPriorityComp;
        int direction;
        if (in) {
            int indeg = n.inDegree();
            if (indeg == 0) {
                return;
            }
            edges = new Edge[indeg];
            int count = 0;
            e = n.firstInEdge();
            while (e != null) {
                edges[count] = e;
                e = e.nextInEdge();
                ++count;
            }
            pcComp = new InPortComparator();
            pcPriorityComp = new InPortPriorityComparator();
            // A candidate of an edge counts as eligible only if its direction bits overlap this
            // mask.
            direction = this.getDirectionMask(true);
        } else {
            int outdeg = n.outDegree();
            if (outdeg == 0) {
                return;
            }
            edges = new Edge[outdeg];
            int count = 0;
            e = n.firstOutEdge();
            while (e != null) {
                edges[count] = e;
                e = e.nextOutEdge();
                ++count;
            }
            pcComp = new OutPortComparator();
            pcPriorityComp = new OutPortPriorityComparator();
            direction = this.getDirectionMask(false);
        }
        // r[0]: running sum of matching candidates, r[1]: accumulated surplus
        int[] r = new int[]{0, 0};
        // Example: two edges with one eligible candidate each give r[0]=1 and then r[0]=2, and the
        // second step adds 1 to r[1]; r[1] stays 0 only while the running count never exceeds 1.
        for (int i = 0; i < edges.length; ++i) {
            e = edges[i];
            EdgeData ed = ldp.getEdgeData(e);
            Collection<PortCandidate> pcs = in ? ed.getTargetCandidates() : ed.getSourceCandidates();
            // Edges without candidates leave both counters unchanged.
            if (pcs == null) continue;
            c = 0;
            for (PortCandidate pc : pcs) {
                if ((pc.getDirection() & direction) == 0) continue;
                ++c;
            }
            int n2 = 0;
            r[n2] = r[n2] + c;
            if (r[0] <= 1) continue;
            int n3 = 1;
            r[n3] = r[n3] + (r[0] - 1);
        }
        // No edge has an eligible candidate of its own. Each edge therefore takes the matcher's
        // entry, the candidates are sorted by priority and the edges by sequence order, and the
        // two lists are paired by position, so the first edge in sequence gets the first candidate
        // in priority order.
        if (r[0] == 0 && matcher != null) {
            PortCandidate[] props = new PortCandidate[edges.length];
            for (int i2 = 0; i2 < edges.length; ++i2) {
                props[i2] = matcher.findMatchingCandidate(edges[i2], !in, direction).getPortCandidate();
            }
            Arrays.sort(props, pcPriorityComp);
            Arrays.sort(edges, comp);
            for (int i3 = 0; i3 < edges.length; ++i3) {
                this.applyPortCandidate(g, edges[i3], props[i3], !in, ifc);
            }
            return;
        }
        // Reached only for a single edge with exactly one eligible candidate, because r[1] = 0
        // keeps r[0] at most 1; that candidate is applied directly.
        if (r[1] == 0 && r[0] == edges.length) {
            int i4 = 0;
            while (i4 < edges.length) {
                Edge e2 = edges[i4];
                EdgeData ed = ldp.getEdgeData(e2);
                Collection<PortCandidate> pcs = in ? ed.getTargetCandidates() : ed.getSourceCandidates();
                if (pcs != null) {
                    for (PortCandidate pc : pcs) {
                        if ((pc.getDirection() & direction) == 0) continue;
                        this.applyPortCandidate(g, e2, pc, !in, ifc);
                        break;
                    }
                }
                ++i4;
            }
            return;
        }
        // bipartite helper graph: candidate nodes -> one node per edge, weighted by candidate cost
        Graph l = new Graph();
        // nodeMap stores for each candidate node either a PortCandidateSet.Entry from the matcher
        // or a plain PortCandidate; weightMap holds the cost of picking that candidate for an
        // edge.
        NodeMap nodeMap = l.createNodeMap();
        EdgeMap weightMap = l.createEdgeMap();
        // lIndegNodes holds the node made for each edge, and lSelectedEdges holds that edge's
        // currently chosen helper edge, whose source is the chosen candidate node.
        Node[] lIndegNodes = new Node[edges.length];
        Edge[] lSelectedEdges = new Edge[edges.length];
        HashMap<PortCandidate, Node> lLookupMap = new HashMap<PortCandidate, Node>();
        ArrayList<Object> lNonMatchingList = new ArrayList<Object>();
        ArrayList lNodeList = new ArrayList();
        // Edges whose matcher entries carry the same port candidate share one helper node, so
        // every edge selecting it counts toward that entry's connection limit.
        if (matcher != null) {
            for (int i5 = 0; i5 < edges.length; ++i5) {
                PortCandidateSet.Entry epc = matcher.findMatchingCandidate(edges[i5], !in, direction);
                Node ln = (Node)lLookupMap.get(epc.getPortCandidate());
                if (ln != null) continue;
                ln = l.createNode();
                lLookupMap.put(epc.getPortCandidate(), ln);
                nodeMap.set(ln, epc);
                lNodeList.add(ln);
                lNonMatchingList.add(epc);
            }
        }
        for (int i6 = 0; i6 < edges.length; ++i6) {
            EdgeData ed = ldp.getEdgeData(edges[i6]);
            Collection<PortCandidate> pcs = in ? ed.getTargetCandidates() : ed.getSourceCandidates();
            int epcHits = 0;
            if (pcs != null && pcs.size() > 0) {
                for (PortCandidate pc : pcs) {
                    if ((pc.getDirection() & direction) == 0) continue;
                    ++epcHits;
                    // Candidates that the HashMap treats as equal reuse one node across edges, so
                    // the crossing and over-usage terms see them as the same choice.
                    Node ln = (Node)lLookupMap.get(pc);
                    if (ln != null) continue;
                    ln = l.createNode();
                    lLookupMap.put(pc, ln);
                    nodeMap.set(ln, pc);
                    lNodeList.add(ln);
                }
            }
            // Only an edge with no eligible candidate and no matcher entries gets past this test.
            // It receives its own new candidate and a zero-weight self-loop that marks the
            // candidate as selected until the loop below rewires it.
            if (epcHits != 0 || !lNonMatchingList.isEmpty()) continue;
            Node ln = l.createNode();
            PortCandidate defaultCandidate = PortCandidate.createCandidate(255);
            lLookupMap.put(defaultCandidate, ln);
            nodeMap.set(ln, defaultCandidate);
            lNodeList.add(ln);
            Edge le = l.createEdge(ln, ln);
            weightMap.setDouble(le, 0.0);
            lSelectedEdges[i6] = le;
        }
        // Every candidate node is created before any per-edge node, so lDegreeArray, sized by
        // l.N() at this point, covers every candidate index; it counts how many edges currently
        // select each candidate.
        Node[] lCandidateNodes = new Node[lNodeList.size()];
        lNodeList.toArray(lCandidateNodes);
        int[] lDegreeArray = new int[l.N()];
        double minCostSum = 0.0;
        Edge[][] lAllIndegEdges = new Edge[edges.length][];
        for (int j = 0; j < edges.length; ++j) {
            Edge e3 = edges[j];
            Node ln2 = l.createNode();
            lIndegNodes[j] = ln2;
            // Tracks the cheapest option for this edge. Each time a cheaper option appears, the
            // count of the previously selected candidate moves to the new one; for example, costs
            // 3 and then 1 leave only the cost-1 candidate counted.
            double minCost = Double.MAX_VALUE;
            EdgeData ed2 = ldp.getEdgeData(e3);
            Collection<PortCandidate> pcs = in ? ed2.getTargetCandidates() : ed2.getSourceCandidates();
            int epcHits2 = 0;
            if (pcs != null && pcs.size() > 0) {
                for (PortCandidate pc2 : pcs) {
                    if ((pc2.getDirection() & direction) == 0) continue;
                    ++epcHits2;
                    Node candidateNode = (Node)lLookupMap.get(pc2);
                    Edge candidateEdge = l.createEdge(candidateNode, ln2);
                    double cost = pc2.getCost();
                    weightMap.setDouble(candidateEdge, cost);
                    // The strict comparison keeps the first of several equally cheap candidates in
                    // collection order.
                    if (cost < minCost) {
                        if (lSelectedEdges[j] != null) {
                            int n4 = lSelectedEdges[j].source().index();
                            lDegreeArray[n4] = lDegreeArray[n4] - 1;
                        }
                        lSelectedEdges[j] = candidateEdge;
                        minCost = cost;
                        int n5 = candidateNode.index();
                        lDegreeArray[n5] = lDegreeArray[n5] + 1;
                    }
                }
            }
            // An edge with no eligible candidate of its own takes its options from the default
            // candidate or from the matcher entries.
            if (epcHits2 == 0) {
                // With no matcher entries, the self-loop preselected above becomes an edge from
                // the default candidate to this edge's node. A second zero-weight option to the
                // same candidate is added, and that candidate's count is set to 1.
                if (lNonMatchingList.size() == 0) {
                    Node candidateNode = lSelectedEdges[j].source();
                    l.changeEdge(lSelectedEdges[j], candidateNode, ln2);
                    Edge candidateEdge = l.createEdge(candidateNode, ln2);
                    minCost = 0.0;
                    weightMap.setDouble(candidateEdge, minCost);
                    lDegreeArray[candidateNode.index()] = 1;
                } else {
                    // Otherwise every matcher entry becomes an option for this edge, weighted by
                    // its candidate cost, and the cheapest one is preselected.
                    for (int k = 0; k < lNonMatchingList.size(); ++k) {
                        PortCandidateSet.Entry candidate = (PortCandidateSet.Entry)lNonMatchingList.get(k);
                        Node candidateNode = (Node)lLookupMap.get(candidate.getPortCandidate());
                        Edge candidateEdge = l.createEdge(candidateNode, ln2);
                        double cost = candidate.getPortCandidate().getCost();
                        weightMap.setDouble(candidateEdge, cost);
                        if (cost < minCost) {
                            if (lSelectedEdges[j] != null) {
                                int n7 = lSelectedEdges[j].source().index();
                                lDegreeArray[n7] = lDegreeArray[n7] - 1;
                            }
                            lSelectedEdges[j] = candidateEdge;
                            minCost = cost;
                            int n8 = candidateNode.index();
                            lDegreeArray[n8] = lDegreeArray[n8] + 1;
                        }
                    }
                }
            }
            // All in-edges of the per-edge node are its options; reassignRandomEdges draws from
            // this array.
            Edge[] lIndegEdges = new Edge[ln2.inDegree()];
            Edge candidateEdge = ln2.firstInEdge();
            int n6 = 0;
            while (n6 < lIndegEdges.length) {
                lIndegEdges[n6] = candidateEdge;
                ++n6;
                candidateEdge = candidateEdge.nextInEdge();
            }
            lAllIndegEdges[j] = lIndegEdges;
            // The sum of each edge's cheapest cost, without crossings or over-usage, is the target
            // that ends the annealing early.
            minCostSum += minCost;
        }
        // Annealing rewrites lSelectedEdges and lDegreeArray in place. applyPortAssignments then
        // reads each edge's chosen candidate from the source of its selected helper edge.
        this.optimizePortAssignment(lIndegNodes, lCandidateNodes, edges, lSelectedEdges, weightMap, nodeMap, lDegreeArray, pcComp, comp, in, n, minCostSum, l, lAllIndegEdges);
        this.applyPortAssignments(edges, lSelectedEdges, nodeMap, g, in, ifc);
    }

    /**
     * Returns one of three fixed masks for layout orientations 1, 2 and 3, and a default mask for
     * any other value, with separate sets for in-edges and out-edges; callers test candidate
     * directions against it with a bitwise AND.
     */
    private int getDirectionMask(boolean in) {
        if (in) {
            switch (this.layoutOrientation) {
                case 1: {
                    return 235;
                }
                case 2: {
                    return 238;
                }
                case 3: {
                    return 231;
                }
            }
            return 237;
        }
        switch (this.layoutOrientation) {
            case 1: {
                return 215;
            }
            case 2: {
                return 221;
            }
            case 3: {
                return 219;
            }
        }
        return 222;
    }

    // simulated annealing over the candidate selection, keeping the cheapest assignment found
    private void optimizePortAssignment(Node[] indegNodesOrdered, Node[] candidateNodesOrdered, Edge[] indegEdgesOrdered, Edge[] selectedEdgesOrdered, EdgeMap weightMap, NodeMap pcMap, int[] degreeArray, Comparator pcComparator, Comparator indegEdgesComparator, boolean in, Node node, double sum, Graph l, Edge[][] validEdgesOrdered) {
        int j;
        // The starting cost is that of the cheapest-per-edge selection built by assignNodePorts.
        double cost = this.computePortCost(indegNodesOrdered, candidateNodesOrdered, indegEdgesOrdered, selectedEdgesOrdered, weightMap, pcMap, degreeArray, pcComparator, indegEdgesComparator);
        double bestCost = cost;
        int[] bestDegreeArray = new int[degreeArray.length];
        System.arraycopy(degreeArray, 0, bestDegreeArray, 0, degreeArray.length);
        Edge[] bestEdgeArray = new Edge[selectedEdgesOrdered.length];
        System.arraycopy(selectedEdgesOrdered, 0, bestEdgeArray, 0, selectedEdgesOrdered.length);
        int[] tempDegreeArray = new int[degreeArray.length];
        Edge[] tempEdgeArray = new Edge[selectedEdgesOrdered.length];
        // In deterministic mode the seed 4242 makes the sequence of random moves repeat between
        // runs.
        YRandom random = this.deterministic ? new YRandom(4242L) : new YRandom();
        // The temperature starts at the helper graph's edge count and is multiplied by 0.85 after
        // each of at most 20 rounds, so it ends near 0.039 of its starting value.
        double temperature = l.E();
        int k = 0;
        // Both loops stop as soon as the cost reaches the sum of per-edge minimum costs; each
        // round tries up to 20 moves per helper edge.
        while (k < 20 && cost > sum) {
            j = 20 * l.E();
            while (cost > sum && j-- > 0) {
                double oldCost = cost;
                // These snapshots let a rejected move be undone.
                System.arraycopy(degreeArray, 0, tempDegreeArray, 0, degreeArray.length);
                System.arraycopy(selectedEdgesOrdered, 0, tempEdgeArray, 0, selectedEdgesOrdered.length);
                // If no selection changed, the cost is not recomputed and the attempt still counts
                // against the round.
                if (this.reassignRandomEdges(indegNodesOrdered, selectedEdgesOrdered, validEdgesOrdered, degreeArray, random)) {
                    cost = this.computePortCost(indegNodesOrdered, candidateNodesOrdered, indegEdgesOrdered, selectedEdgesOrdered, weightMap, pcMap, degreeArray, pcComparator, indegEdgesComparator);
                    double delta = cost - oldCost;
                    // Improving moves are always kept. A worse move is undone with probability 1 -
                    // exp(-delta / temperature): delta 10 at temperature 10 is undone about 63% of
                    // the time, and this rate rises as the temperature falls.
                    if (delta > 0.0) {
                        double jumpProb = 1.0 - Math.exp(-delta / temperature);
                        if (random.nextDouble() < jumpProb) {
                            System.arraycopy(tempDegreeArray, 0, degreeArray, 0, degreeArray.length);
                            System.arraycopy(tempEdgeArray, 0, selectedEdgesOrdered, 0, selectedEdgesOrdered.length);
                            cost = oldCost;
                        }
                    }
                    // The best selection seen so far is copied aside, because later accepted worse
                    // moves can leave the current cost above it.
                    if (cost < bestCost) {
                        bestCost = cost;
                        System.arraycopy(degreeArray, 0, bestDegreeArray, 0, degreeArray.length);
                        System.arraycopy(selectedEdgesOrdered, 0, bestEdgeArray, 0, selectedEdgesOrdered.length);
                    }
                }
            }
            temperature *= 0.85;
            ++k;
        }
        // Restores the best selection into the caller's arrays so that applyPortAssignments uses
        // it.
        if (cost > bestCost) {
            cost = bestCost;
            System.arraycopy(bestDegreeArray, 0, degreeArray, 0, degreeArray.length);
            System.arraycopy(bestEdgeArray, 0, selectedEdgesOrdered, 0, selectedEdgesOrdered.length);
        }
    }

    /**
     * For each edge position, reads the chosen candidate from the source of the selected helper
     * edge and unwraps a PortCandidateSet.Entry when needed. It passes !in as the source flag, so
     * in-edges get target ports and out-edges get source ports.
     */
    private void applyPortAssignments(Edge[] indegEdgesOrdered, Edge[] selectedEdgesOrdered, NodeMap pcMap, LayoutGraph g, boolean in, ItemFactory ifc) {
        int i = 0;
        while (i < indegEdgesOrdered.length) {
            PortCandidate portCandidate;
            Edge indegEdge = indegEdgesOrdered[i];
            Object o = pcMap.get(selectedEdgesOrdered[i].source());
            if (o instanceof PortCandidateSet.Entry) {
                portCandidate = ((PortCandidateSet.Entry)o).getPortCandidate();
            } else {
                portCandidate = (PortCandidate)o;
            }
            this.applyPortCandidate(g, indegEdge, portCandidate, !in, ifc);
            ++i;
        }
    }

    /**
     * Always sets a temporary port constraint. A fixed candidate also pins the edge's relative
     * source or target point to the candidate's offsets adjusted for layoutOrientation.
     */
    private void applyPortCandidate(LayoutGraph g, Edge e, PortCandidate pc, boolean source, ItemFactory ifc) {
        ifc.setTemporaryPortConstraint(e, source, this.createPortConstraint(pc, source));
        if (pc.isFixed()) {
            if (source) {
                g.setSourcePointRel(e, new YPoint(pc.getXOffsetForLayoutOrientation(this.layoutOrientation), pc.getYOffsetForLayoutOrientation(this.layoutOrientation)));
            } else {
                g.setTargetPointRel(e, new YPoint(pc.getXOffsetForLayoutOrientation(this.layoutOrientation), pc.getYOffsetForLayoutOrientation(this.layoutOrientation)));
            }
        }
    }

    /**
     * The flag receives the source flag from applyPortCandidate and selects which parameter set
     * measures the rotated delta. Deltas 1, 2 and 3 pick three constraint side values, and any
     * other delta, including 0, falls through to the last one.
     */
    private PortConstraint createPortConstraint(PortCandidate pc, boolean in) {
        int pcDir = in ? this.getRotatedDirectionDelta(1, 2, 1, 8, 4, 2, pc) : this.getRotatedDirectionDelta(1, 1, 2, 8, 4, 1, pc);
        switch (pcDir) {
            case 1: {
                return PortConstraint.create((byte) 4, pc.isFixed());
            }
            case 2: {
                return PortConstraint.create((byte) 2, pc.isFixed());
            }
            case 3: {
                return PortConstraint.create((byte) 8, pc.isFixed());
            }
        }
        return PortConstraint.create((byte) 1, pc.isFixed());
    }

    /**
     * For each edge with more than one option, draws one option uniformly at random. If it differs
     * from the current option, one count in degTable moves from the old candidate to the new one,
     * so many selections can change in a single call. Returns whether any selection changed.
     */
    private boolean reassignRandomEdges(Node[] indegNodes, Edge[] indegEdges, Edge[][] validEdgesOrdered, int[] degTable, YRandom random) {
        boolean hasChanged = false;
        int i = 0;
        while (i < indegNodes.length) {
            int cnt = validEdgesOrdered[i].length;
            // An edge with a single option cannot move and consumes no random number.
            if (cnt <= 1) {
                ++i;
                continue;
            }
            int rnd = random.nextInt(cnt);
            Edge validEdge = validEdgesOrdered[i][rnd];
            Edge old = indegEdges[i];
            if (old != validEdge) {
                hasChanged = true;
                int n = old.source().index();
                degTable[n] = degTable[n] - 1;
                indegEdges[i] = validEdge;
                int n2 = validEdge.source().index();
                degTable[n2] = degTable[n2] + 1;
            }
            ++i;
        }
        return hasChanged;
    }

    // cost = candidate costs + crossing penalties + penalties for exceeding an entry's connection limit
    private double computePortCost(Node[] indegNodesOrdered, Node[] candidateNodesOrdered, Edge[] indegEdgesOrdered, Edge[] selectedEdgesOrdered, EdgeMap weightMap, NodeMap pcMap, int[] degTable, Comparator pcComparator, Comparator indegEdgesComparator) {
        double cost = 0.0;
        double crossingCost = this.crossingPenalty;
        double degreeCost = this.overUsagePenalty;
        int i = 0;
        // For each pair i < j, a crossing is counted when the candidate order and the edge
        // sequence order disagree, for example pc1 before pc2 but e1 after e2; a tie in either
        // comparator counts nothing.
        while (i < indegNodesOrdered.length) {
            PortCandidate pc2;
            Edge e1 = indegEdgesOrdered[i];
            Edge selectedIndegEdge = selectedEdgesOrdered[i];
            cost += weightMap.getDouble(selectedIndegEdge);
            Object o = pcMap.get(selectedIndegEdge.source());
            PortCandidate pc1 = o instanceof PortCandidateSet.Entry ? ((PortCandidateSet.Entry)o).getPortCandidate() : (PortCandidate)o;
            int cnt = 0;
            for (int j = i + 1; j < indegNodesOrdered.length; ++j) {
                o = pcMap.get(selectedEdgesOrdered[j].source());
                pc2 = o instanceof PortCandidateSet.Entry ? ((PortCandidateSet.Entry)o).getPortCandidate() : (PortCandidate)o;
                Edge e2 = indegEdgesOrdered[j];
                int v1 = pcComparator.compare(pc1, pc2);
                if (v1 < 0) {
                    int v2 = indegEdgesComparator.compare(e1, e2);
                    if (v2 <= 0) continue;
                    ++cnt;
                    continue;
                }
                if (v1 <= 0) continue;
                int v2 = indegEdgesComparator.compare(e1, e2);
                if (v2 >= 0) continue;
                ++cnt;
            }
            cost += crossingCost * (double)cnt;
            ++i;
        }
        i = 0;
        // Only candidates from the matcher carry a connection limit; plain candidates are never
        // charged for over-usage.
        while (i < candidateNodesOrdered.length) {
            Node nd = candidateNodesOrdered[i];
            Object o = pcMap.get(nd);
            if (o instanceof PortCandidateSet.Entry) {
                PortCandidateSet.Entry epc = (PortCandidateSet.Entry)o;
                int n = nd.index();
                int degree = degTable[n];
                int overusage = degree - epc.getConnections();
                if (overusage > 0) {
                    cost += (double)overusage * degreeCost;
                }
            }
            ++i;
        }
        return cost;
    }

    /**
     * Maps the candidate's orientation-adjusted direction and the reference value left onto
     * indices 0 to 3, and returns how many steps past the reference the candidate lies, modulo 4.
     * The codes 16, 32, 64, 128 and 255 are first replaced by the matching parameters; then 1, 2,
     * 4 and 8 become indices 0, 2, 1 and 3, and any other value becomes 0. Example: with left 2
     * the reference is 2, so a candidate mapped to 1 gives 0 + 4 - 2 = 2.
     */
    final int getRotatedDirectionDelta(int left, int right, int top, int bottom, int fixed, int undefined, PortCandidate portCandidate) {
        int sourceDir;
        int undefinedResult = 0;
        int direction = portCandidate.getDirectionForLayoutOrientation(this.layoutOrientation);
        switch (direction) {
            case 16: {
                direction = right;
                break;
            }
            case 32: {
                direction = top;
                break;
            }
            case 64: {
                direction = fixed;
                break;
            }
            case 128: {
                direction = bottom;
                break;
            }
            case 255: {
                direction = undefined;
            }
        }
        switch (direction) {
            case 1: {
                sourceDir = 0;
                break;
            }
            case 2: {
                sourceDir = 2;
                break;
            }
            case 4: {
                sourceDir = 1;
                break;
            }
            case 8: {
                sourceDir = 3;
                break;
            }
            default: {
                sourceDir = 0;
            }
        }
        switch (direction = left) {
            case 16: {
                direction = right;
                break;
            }
            case 32: {
                direction = top;
                break;
            }
            case 64: {
                direction = fixed;
                break;
            }
            case 128: {
                direction = bottom;
                break;
            }
            case 255: {
                direction = undefined;
            }
        }
        switch (direction) {
            case 1: {
                undefinedResult = 0;
                break;
            }
            case 2: {
                undefinedResult = 2;
                break;
            }
            case 4: {
                undefinedResult = 1;
                break;
            }
            case 8: {
                undefinedResult = 3;
            }
        }
        // Adding 4 when the candidate index is below the reference keeps the result in the range 0
        // to 3.
        if (sourceDir < undefinedResult) {
            sourceDir += 4;
        }
        return sourceDir - undefinedResult;
    }

    /**
     * The orientation is read on every mask, delta and offset lookup, so a change takes effect on
     * the next optimizeAfterSequencing call.
     */
    public void setLayoutOrientation(byte orientation) {
        this.layoutOrientation = orientation;
    }

    public byte getLayoutOrientation() {
        return this.layoutOrientation;
    }

    /**
     * Orders in-edge candidates by rotated direction delta when their raw directions differ. Among
     * same-side candidates, only two fixed ones are ordered, by offset along that side; a pair
     * with an unfixed member compares equal. Example for delta 0: x offsets 5 and 2 give dr = 2 -
     * 5 < 0, so the candidate at 5 sorts first.
     */
    final class InPortComparator
    implements Comparator {
        InPortComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            double dr;
            PortCandidate pc1 = (PortCandidate)o1;
            PortCandidate pc2 = (PortCandidate)o2;
            if (pc1 == pc2) {
                return 0;
            }
            int result = 0;
            int dir1 = PCListOptimizer.this.getRotatedDirectionDelta(2, 1, 2, 8, 4, 1, pc1);
            int dir2 = PCListOptimizer.this.getRotatedDirectionDelta(2, 1, 2, 8, 4, 1, pc2);
            if (pc1.getDirection() != pc2.getDirection()) {
                result = dir1 - dir2;
            }
            if (result != 0) {
                return result;
            }
            if (!pc1.isFixed()) {
                return 0;
            }
            if (!pc2.isFixed()) {
                return 0;
            }
            switch (dir1) {
                case 0: {
                    dr = pc2.getXOffset() - pc1.getXOffset();
                    break;
                }
                case 1: {
                    dr = pc2.getYOffset() - pc1.getYOffset();
                    break;
                }
                case 3: {
                    dr = pc1.getYOffset() - pc2.getYOffset();
                    break;
                }
                default: {
                    dr = pc1.getXOffset() - pc2.getXOffset();
                }
            }
            return dr > 0.0 ? 1 : (dr < 0.0 ? -1 : 0);
        }
    }

    /**
     * Uses the same ordering rules as InPortComparator, but measures the delta with the other
     * parameter set, so the same candidate can get a different delta here.
     */
    final class OutPortComparator
    implements Comparator {
        OutPortComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            double dr;
            PortCandidate pc1 = (PortCandidate)o1;
            PortCandidate pc2 = (PortCandidate)o2;
            if (pc1 == pc2) {
                return 0;
            }
            int result = 0;
            int dir1 = PCListOptimizer.this.getRotatedDirectionDelta(1, 2, 1, 8, 4, 2, pc1);
            int dir2 = PCListOptimizer.this.getRotatedDirectionDelta(1, 2, 1, 8, 4, 2, pc2);
            if (pc1.getDirection() != pc2.getDirection()) {
                result = dir1 - dir2;
            }
            if (result != 0) {
                return result;
            }
            if (!pc1.isFixed()) {
                return 0;
            }
            if (!pc2.isFixed()) {
                return 0;
            }
            switch (dir1) {
                case 0: {
                    dr = pc2.getXOffset() - pc1.getXOffset();
                    break;
                }
                case 1: {
                    dr = pc2.getYOffset() - pc1.getYOffset();
                    break;
                }
                case 3: {
                    dr = pc1.getYOffset() - pc2.getYOffset();
                    break;
                }
                default: {
                    dr = pc1.getXOffset() - pc2.getXOffset();
                }
            }
            return dr > 0.0 ? 1 : (dr < 0.0 ? -1 : 0);
        }
    }

    /**
     * Sorts matcher candidates before they are paired with in-edges. Candidates with the same raw
     * direction where neither is fixed compare equal; otherwise the smaller delta comes first. On
     * equal deltas, two fixed candidates are ordered by offset as in InPortComparator, and a lone
     * fixed candidate precedes an unfixed one.
     */
    final class InPortPriorityComparator
    implements Comparator {
        InPortPriorityComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            double dr;
            PortCandidate pc1 = (PortCandidate)o1;
            PortCandidate pc2 = (PortCandidate)o2;
            if (pc1 == pc2) {
                return 0;
            }
            if (pc1.getDirection() != pc2.getDirection() || pc1.isFixed() || pc2.isFixed()) {
                int px1 = PCListOptimizer.this.getRotatedDirectionDelta(2, 1, 2, 8, 4, 1, pc1);
                int px2 = PCListOptimizer.this.getRotatedDirectionDelta(2, 1, 2, 8, 4, 1, pc2);
                if (px1 == px2) {
                    if (pc1.isFixed() && pc2.isFixed()) {
                        switch (px1) {
                            case 0: {
                                dr = pc2.getXOffset() - pc1.getXOffset();
                                break;
                            }
                            case 1: {
                                dr = pc2.getYOffset() - pc1.getYOffset();
                                break;
                            }
                            case 3: {
                                dr = pc1.getYOffset() - pc2.getYOffset();
                                break;
                            }
                            default: {
                                dr = pc1.getXOffset() - pc2.getXOffset();
                            }
                        }
                        return dr > 0.0 ? 1 : (dr < 0.0 ? -1 : 0);
                    }
                    if (pc1.isFixed()) {
                        return -1;
                    }
                    if (pc2.isFixed()) {
                        return 1;
                    }
                    return 0;
                }
                return px1 - px2;
            }
            return 0;
        }
    }

    /**
     * Unlike the in-edge variant, this always compares deltas and sorts larger deltas first (px2 -
     * px1). On equal deltas, two fixed candidates are ordered by offset, with both the difference
     * and the result sign flipped so that the outcome matches the in-edge rule, and a fixed
     * candidate precedes an unfixed one.
     */
    final class OutPortPriorityComparator
    implements Comparator {
        OutPortPriorityComparator() {
        }

        @Override
        public int compare(Object o1, Object o2) {
            double dr;
            PortCandidate pc1 = (PortCandidate)o1;
            PortCandidate pc2 = (PortCandidate)o2;
            if (pc1 == pc2) {
                return 0;
            }
            int px1 = PCListOptimizer.this.getRotatedDirectionDelta(1, 2, 1, 8, 4, 2, pc1);
            int px2 = PCListOptimizer.this.getRotatedDirectionDelta(1, 2, 1, 8, 4, 2, pc2);
            if (px1 == px2) {
                if (pc1.isFixed() && pc2.isFixed()) {
                    switch (px1) {
                        case 0: {
                            dr = pc1.getXOffset() - pc2.getXOffset();
                            break;
                        }
                        case 1: {
                            dr = pc1.getYOffset() - pc2.getYOffset();
                            break;
                        }
                        case 3: {
                            dr = pc2.getYOffset() - pc1.getYOffset();
                            break;
                        }
                        default: {
                            dr = pc2.getXOffset() - pc1.getXOffset();
                        }
                    }
                    return dr > 0.0 ? -1 : (dr < 0.0 ? 1 : 0);
                }
                if (pc1.isFixed()) {
                    return -1;
                }
                if (pc2.isFixed()) {
                    return 1;
                }
                return 0;
            }
            return px2 - px1;
        }
    }
}
