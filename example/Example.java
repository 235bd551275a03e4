import java.util.HashMap;
import java.util.Map;

import y.algo.Bipartitions;
import y.algo.Cycles;
import y.algo.RankAssignments;
import y.algo.ShortestPaths;
import y.algo.Trees;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.DefaultLayoutGraph;
import y.layout.Layouter;
import y.layout.random.RandomLayouter;
import y.layout.transformer.GraphTransformer;
import y.util.DataProviders;

/**
 * Builds a graph from an edge list given as arguments ("a-b b-c ..."), or a small built-in one,
 * prints what the graph algorithms compute for it, lays it out with the layouter named by a
 * first argument "--layout=NAME" (default random) and prints the node coordinates.
 */
public class Example {
  /** Returns the layouter of the given name. */
  static Layouter createLayouter(String name) {
    RandomLayouter random = new RandomLayouter();
    random.setSeed(1);
    if (name.equals("random")) {
      return random;
    }
    GraphTransformer transformer = new GraphTransformer();
    transformer.setCoreLayouter(random);
    if (name.equals("rotate")) {
      transformer.setOperation(GraphTransformer.ROTATE);
      transformer.setRotationAngle(90);
      return transformer;
    }
    if (name.equals("mirror")) {
      transformer.setOperation(GraphTransformer.MIRROR_YAXIS);
      return transformer;
    }
    throw new IllegalArgumentException("unknown layouter " + name + "; known: random, rotate, mirror");
  }

  public static void main(String[] args) {
    String layout = "random";
    if (args.length > 0 && args[0].startsWith("--layout=")) {
      layout = args[0].substring("--layout=".length());
      String[] rest = new String[args.length - 1];
      System.arraycopy(args, 1, rest, 0, rest.length);
      args = rest;
    }
    Layouter layouter = createLayouter(layout);
    if (args.length == 0) {
      args = new String[] {"a-b", "a-c", "b-d", "c-d", "d-e"};
    }
    DefaultLayoutGraph graph = new DefaultLayoutGraph();
    Map nodes = new HashMap();
    Map names = new HashMap();
    for (int i = 0; i < args.length; i++) {
      String[] ends = args[i].split("-");
      Node[] v = new Node[2];
      for (int j = 0; j < 2; j++) {
        v[j] = (Node) nodes.get(ends[j]);
        if (v[j] == null) {
          v[j] = graph.createNode();
          nodes.put(ends[j], v[j]);
          names.put(v[j], ends[j]);
        }
      }
      graph.createEdge(v[0], v[1]);
    }
    System.out.println(graph.N() + " nodes, " + graph.E() + " edges");
    System.out.println("bipartite: " + Bipartitions.isBipartite(graph));
    System.out.println("tree: " + Trees.isTree(graph));
    EdgeList cycle = Cycles.findCycle(graph, true);
    System.out.println("directed cycle: " + (cycle.isEmpty() ? "none" : cycle.size() + " edges"));

    Node first = graph.firstNode();
    double[] dist = new double[graph.N()];
    ShortestPaths.uniform(graph, first, true, dist);
    NodeMap rank = graph.createNodeMap();
    RankAssignments.simplex(graph, rank, DataProviders.createConstantDataProvider(Integer.valueOf(1)),
        DataProviders.createConstantDataProvider(Integer.valueOf(1)));
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      System.out.println(names.get(v) + ": distance from " + names.get(first) + " " + dist[v.index()]
          + ", layer " + rank.getInt(v));
    }

    layouter.doLayout(graph);
    System.out.println(layout + " layout:");
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      System.out.println(names.get(nc.node()) + ": center (" + Math.round(graph.getCenterX(nc.node())) + ", "
          + Math.round(graph.getCenterY(nc.node())) + ")");
    }
  }
}
