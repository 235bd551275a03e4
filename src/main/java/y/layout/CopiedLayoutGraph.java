package y.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.Graph;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.util.GraphCopier;

/**
 * A copy of a layout graph that remembers the original of each copied node and
 * edge. The DataProviders the original has when the copy is made are available
 * in the copy too, looked up through the originals.
 */
public class CopiedLayoutGraph extends DefaultLayoutGraph
{
  private LayoutGraph originalGraph;
  // filled while the super constructor copies, so they are created on first use
  private Map originals;
  private Map copies;

  /**
   * Creates a copy of the given graph.
   */
  public CopiedLayoutGraph(LayoutGraph original)
  {
    super(original);
    this.originalGraph = original;
    Object[] keys = original.getDataProviderKeys();
    for (int i = 0; i < keys.length; i++) {
      addDataProvider(keys[i], new OriginalDataProvider(original.getDataProvider(keys[i])));
    }
  }

  protected GraphCopier.CopyFactory createGraphCopyFactory()
  {
    return new LayoutCopyFactory() {
      public void postCopyGraphData(Graph source, Graph target, Map nodeMap, Map edgeMap)
      {
        ((CopiedLayoutGraph) target).addCopies(nodeMap);
        ((CopiedLayoutGraph) target).addCopies(edgeMap);
      }
    };
  }

  private void addCopies(Map originalToCopy)
  {
    if (originals == null) {
      originals = new HashMap();
      copies = new HashMap();
    }
    for (Iterator it = originalToCopy.entrySet().iterator(); it.hasNext();) {
      Map.Entry entry = (Map.Entry) it.next();
      copies.put(entry.getKey(), entry.getValue());
      originals.put(entry.getValue(), entry.getKey());
    }
  }

  /** Returns the graph this graph is a copy of. */
  public LayoutGraph getOriginalGraph()
  {
    return originalGraph;
  }

  /** Returns the original of the given node of this graph, or <code>null</code>. */
  public Object getOriginalNode(Node copy)
  {
    return originals == null ? null : originals.get(copy);
  }

  /** Returns the original of the given edge of this graph, or <code>null</code>. */
  public Object getOriginalEdge(Edge copy)
  {
    return originals == null ? null : originals.get(copy);
  }

  /** Returns the copy of the given node of the original graph, or <code>null</code>. */
  public Node getCopiedNode(Node original)
  {
    return copies == null ? null : (Node) copies.get(original);
  }

  /** Returns the copy of the given edge of the original graph, or <code>null</code>. */
  public Edge getCopiedEdge(Edge original)
  {
    return copies == null ? null : (Edge) copies.get(original);
  }

  /**
   * Makes the structure of this graph that of the original again: copies of
   * removed originals are removed, new nodes and edges of the original are copied.
   */
  public void syncStructure()
  {
    Map added = new HashMap();
    for (EdgeCursor ec = new EdgeList(edges()).edges(); ec.ok(); ec.next()) {
      Edge original = (Edge) getOriginalEdge(ec.edge());
      if (original != null && original.getGraph() != originalGraph) {
        removeEdge(ec.edge());
        forget(ec.edge());
      }
    }
    for (NodeCursor nc = new NodeList(nodes()).nodes(); nc.ok(); nc.next()) {
      Node original = (Node) getOriginalNode(nc.node());
      if (original != null && original.getGraph() != originalGraph) {
        for (EdgeCursor ec = nc.node().edges(); ec.ok(); ec.next()) {
          forget(ec.edge());
        }
        removeNode(nc.node());
        forget(nc.node());
      }
    }
    for (NodeCursor nc = originalGraph.nodes(); nc.ok(); nc.next()) {
      if (getCopiedNode(nc.node()) == null) {
        added.put(nc.node(), copyNode(originalGraph, nc.node()));
      }
    }
    addCopies(added);
    added.clear();
    for (EdgeCursor ec = originalGraph.edges(); ec.ok(); ec.next()) {
      Edge e = ec.edge();
      Node s = getCopiedNode(e.source());
      Node t = getCopiedNode(e.target());
      if (getCopiedEdge(e) == null && s != null && t != null) {
        added.put(e, copyEdge(originalGraph, e, s, t));
      }
    }
    addCopies(added);
  }

  private void forget(Object copy)
  {
    copies.remove(originals.remove(copy));
  }

  /**
   * Looks up the data of the original of a node or edge of this graph;
   * elements without original get null, 0 and false.
   */
  class OriginalDataProvider implements DataProvider
  {
    private final DataProvider dp;

    OriginalDataProvider(DataProvider dp)
    {
      this.dp = dp;
    }

    private Object original(Object o)
    {
      return o instanceof Node || o instanceof Edge ? originals.get(o) : o;
    }

    public Object get(Object o)
    {
      Object original = original(o);
      return original == null ? null : dp.get(original);
    }

    public int getInt(Object o)
    {
      Object original = original(o);
      return original == null ? 0 : dp.getInt(original);
    }

    public double getDouble(Object o)
    {
      Object original = original(o);
      return original == null ? 0 : dp.getDouble(original);
    }

    public boolean getBool(Object o)
    {
      Object original = original(o);
      return original != null && dp.getBool(original);
    }
  }
}
