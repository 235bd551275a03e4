/*
 * Records the hierarchy changes reported to hierarchyChange as undoable commands, and tracks which
 * graph of the hierarchy was touched last, exposing it as the active graph. Graph events and
 * hierarchy events both update the active graph through setActiveGraph. While isActive() is true,
 * the update is collected in pendingActiveGraph instead. Once the inherited undo or redo returns,
 * undo and redo apply that collected graph and announce it as the activeGraph property. The inner
 * command classes all act through the shared hierarchyManager field, and each flips its own state
 * so that its undo and redo can be called alternately.
 */
package y.view.hierarchy;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import y.base.Command;
import y.base.Edge;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.Node;
import y.base.NodeList;
import y.view.Graph2DUndoManager;

/**
 * An undo manager that additionally records hierarchy changes (node type
 * conversions, inter edge conversions and grouping) of a graph managed by a
 * hierarchy manager, and keeps track of the active graph.
 */
public class Graph2DHierarchyUndoManager extends Graph2DUndoManager
    implements HierarchyListener
{
  /**
   * Shared with every inner command class, which reads and changes the hierarchy through it.
   */
  private HierarchyManager hierarchyManager;
  private Graph activeGraph;
  /**
   * Null except while undo or redo runs; during those calls it collects the graphs passed to
   * setActiveGraph.
   */
  private Graph pendingActiveGraph = null;
  /**
   * Only undo and redo fire through it, under the property name activeGraph.
   */
  private PropertyChangeSupport propertyChangeSupport;

  /**
   * @param hierarchyManager the hierarchy manager whose changes are undone and redone
   */
  public Graph2DHierarchyUndoManager(HierarchyManager hierarchyManager)
  {
    this.propertyChangeSupport = new PropertyChangeSupport(this);
    this.hierarchyManager = hierarchyManager;
  }

  @Override
  public void hierarchyChange(HierarchyEvent ev)
  {
    // Only three event types are recorded; any other type is ignored and leaves the active graph
    // unchanged.
    switch (ev.getType()) {
      case 6:
        Node node = (Node) ev.getData();
        Graph graph = ev.getGraph();
        // The command captures the node's type as it is when the event arrives, so a later undo
        // converts the node back to that type.
        push(new NodeTypeChangeCommand(node));
        setActiveGraph(graph);
        break;
      case 7:
        Edge edge = (Edge) ev.getData();
        graph = ev.getGraph();
        // The edge's current inter edge state, and for an inter edge its real endpoints, are
        // captured now so that undo can restore them.
        push(new InterEdgeConversionCommand(graph, edge, hierarchyManager.isInterEdge(edge)));
        setActiveGraph(graph);
        break;
      case 8:
        NodeList nodes = (NodeList) ev.getData();

        // An empty list records nothing, which GroupSubgraphCommand relies on because it reads the
        // first node.
        if (!nodes.isEmpty()) {
          nodes.firstNode().getGraph();

          Node groupNode = (Node) ev.getContext();
          // Unlike the other two branches, grouping does not change the active graph.
          push(new GroupSubgraphCommand(groupNode, nodes));
        }
        break;
      default:
        break;
    }
  }

  /**
   * Adds a listener for property changes of this undo manager.
   * @param listener the listener to add
   */
  public void addPropertyChangeListener(PropertyChangeListener listener)
  {
    this.propertyChangeSupport.addPropertyChangeListener(listener);
  }

  /**
   * Removes a listener for property changes of this undo manager.
   * @param listener the listener to remove
   */

  public void removePropertyChangeListener(PropertyChangeListener listener)
  {
    this.propertyChangeSupport.removePropertyChangeListener(listener);
  }

  /**
   * Returns the active graph
   */
  public Graph getActiveGraph()
  {
    return this.activeGraph;
  }

  /**
   * Sets the active graph. While an undo or redo is in progress, the graph is
   * remembered (merged with previously remembered graphs to their nearest
   * common ancestor) and applied afterwards.
   */
  public void setActiveGraph(Graph pActiveGraph)
  {
    // isActive() comes from the base undo manager. When it is true, the graph is only collected,
    // and activeGraph stays as it is until undo or redo applies it. Example: graphs A and B with
    // common ancestor P are collected first as A, then as P.
    if (isActive()) {
      if (pendingActiveGraph == null) {
        this.pendingActiveGraph = pActiveGraph;
      } else {
        pendingActiveGraph = hierarchyManager.getNearestCommonAncestor(pendingActiveGraph, pActiveGraph);
      }
    } else {
      // Outside undo and redo, the field is set quietly; no property change is fired here.
      if (this.activeGraph == pActiveGraph) {
        return;
      }
      this.activeGraph = pActiveGraph;
    }
  }

  @Override
  public void onGraphEvent(GraphEvent ev)
  {
    byte type = ev.getType();
    // Events of types 12 and 13 leave the active graph alone. All other events point it at the
    // event's graph before the base class records the event.
    if (!(type == 13 || type == 12)) {
      setActiveGraph(ev.getGraph());
    }
    super.onGraphEvent(ev);
  }

  @Override
  public void redo()
  {
    // Cleared first so that only the graphs touched by this redo are collected.
    pendingActiveGraph = null;
    super.redo();
    if (pendingActiveGraph != null) {
      setActiveGraph(pendingActiveGraph);
      // Because the old value is null, PropertyChangeSupport always notifies, even when the active
      // graph did not change. If the redo touched no graph, nothing is fired.
      this.propertyChangeSupport.firePropertyChange("activeGraph", null, this.activeGraph);
      pendingActiveGraph = null;
    }
  }

  @Override
  public void undo()
  {
    // Same sequence as redo: collect during the inherited undo, then apply and announce.
    pendingActiveGraph = null;
    super.undo();
    if (pendingActiveGraph != null) {
      setActiveGraph(pendingActiveGraph);
      this.propertyChangeSupport.firePropertyChange("activeGraph", null, this.activeGraph);
      pendingActiveGraph = null;
    }
  }

  /**
   * The Command object for converting an edge from intra- to interedge or vice
   * versa
   */
  class InterEdgeConversionCommand extends HierarchyCommand
  {
    /**
     * Whether the edge was an inter edge when the change was recorded. It never changes, so undo
     * and redo always take opposite branches.
     */
    boolean inter;
    Graph graph;
    Edge edge;
    Graph targetGraph;
    Node realSource;
    Node realTarget;

    public InterEdgeConversionCommand(Graph graph, Edge edge, boolean isInterEdge)
    {
      this.graph = graph;
      this.edge = edge;
      this.inter = isInterEdge;
      if (this.inter) {
        realSource = hierarchyManager.getRealSource(edge);
        realTarget = hierarchyManager.getRealTarget(edge);
      }
    }

    @Override
    public void undo()
    {
      if (this.inter) {
        hierarchyManager.convertToInterEdge(edge, realSource, realTarget);
      } else {
        // The real endpoints are stored before the conversion so that a later redo can rebuild the
        // inter edge with them.
        this.realSource = hierarchyManager.getRealSource(edge);
        this.realTarget = hierarchyManager.getRealTarget(edge);
        hierarchyManager.convertToNormalEdge(edge);
      }
    }

    @Override
    public void redo()
    {
      if (this.inter) {
        // Refreshes the stored endpoints from the current inter edge before making it normal, so
        // the next undo restores the latest ones.
        this.realSource = hierarchyManager.getRealSource(edge);
        this.realTarget = hierarchyManager.getRealTarget(edge);
        hierarchyManager.convertToNormalEdge(edge);
      } else {
        hierarchyManager.convertToInterEdge(edge, realSource, realTarget);
      }
    }

  }

  /**
   * The Command class for undoing/redoing a node type change from folder to
   * normal or vice versa
   */
  class FolderNodeConversionCommand extends Graph2DHierarchyUndoManager.HierarchyCommand
  {
    /**
     * State recorded at construction; undo converts towards it and redo converts away from it.
     */
    boolean folder;
    Graph graph;
    Node node;
    Graph innerGraph;

    public FolderNodeConversionCommand(Graph graph, Node node, boolean isFolderNode)
    {
      super();
      this.graph = graph;
      this.node = node;
      this.folder = isFolderNode;
      if (this.folder) {
        this.innerGraph = hierarchyManager.getInnerGraph(node);
      }
    }

    @Override
    public void undo()
    {
      if (this.folder) {
        hierarchyManager.convertToFolderNode(node, innerGraph);
      } else {
        // The inner graph is kept before the node becomes normal, so redo can turn it back into a
        // folder over the same graph.
        this.innerGraph = hierarchyManager.getInnerGraph(node);
        hierarchyManager.convertToNormalNode(node);
      }
    }

    @Override
    public void redo()
    {
      if (this.folder) {
        this.innerGraph = hierarchyManager.getInnerGraph(node);
        hierarchyManager.convertToNormalNode(node);
      } else {
        hierarchyManager.convertToFolderNode(node, innerGraph);
      }
    }
  }

  /**
   * The Command class for grouping the sub nodes of a node
   */
  class GroupSubgraphCommand extends HierarchyCommand
  {
    Node groupNode;
    NodeList nodes;

    GroupSubgraphCommand(Node groupNode, NodeList nodes)
    {
      super();
      this.groupNode = groupNode;
      this.nodes = nodes;
    }

    @Override
    public void undo()
    {
      // The parent is read before groupSubgraph moves the nodes, so nodes must be non-empty.
      // Storing that parent in groupNode makes each call reverse the previous one. Example: nodes
      // under B with groupNode A move to A and groupNode becomes B; the next call moves them back
      // to B.
      Node outerGroup = hierarchyManager.getParentNode(nodes.firstNode());
      hierarchyManager.groupSubgraph(this.nodes, groupNode);
      this.groupNode = outerGroup;
    }

    @Override
    public void redo()
    {
      // Redo is the same toggle as undo.
      undo();
    }
  }

  abstract class HierarchyCommand
      implements Command
  {
    @Override
    public void execute()
    {
    }
  }

  /**
   * The Command class that restores the previous type (normal, folder or
   * group) of a node; undo and redo swap the recorded and the current type.
   */
  class NodeTypeChangeCommand
      extends Graph2DHierarchyUndoManager.HierarchyCommand
  {
    static final byte NORMAL = 0;
    static final byte FOLDER = 1;
    static final byte GROUP = 2;

    /**
     * Holds the type the node is converted to on the next undo or redo; after each call it holds
     * the type the node had just before.
     */
    byte kind;
    Graph innerGraph;
    Node node;

    public NodeTypeChangeCommand(Node node)
    {
      super();
      this.node = node;
      determineKind();
      if (kind == 1) {
        innerGraph = hierarchyManager.getInnerGraph(node);
      }
    }

    void determineKind()
    {
      // Group is tested before folder, so a node reported as both is treated as a group.
      if (hierarchyManager.isGroupNode(node)) {
        kind = GROUP;
      } else if (hierarchyManager.isFolderNode(node)) {
        kind = FOLDER;
      } else {
        kind = NORMAL;
      }
    }

    @Override
    public void undo()
    {
      byte oldKind = kind;

      // The current type is read before converting, so the next call converts back; a node that is
      // currently a folder also stores its inner graph for that. Example: recorded FOLDER with
      // inner graph G and the node now NORMAL. Undo sets kind to NORMAL and makes a folder over G.
      // Redo reads FOLDER, stores the inner graph and makes the node normal again.
      determineKind();
      if (kind == FOLDER) {
        innerGraph = hierarchyManager.getInnerGraph(node);
      }
      if (oldKind == FOLDER) {
        hierarchyManager.convertToFolderNode(node, innerGraph);
      } else if (oldKind == NORMAL) {
        hierarchyManager.convertToNormalNode(node);
      } else if (oldKind == GROUP) {
        hierarchyManager.convertToGroupNode(node);
      }
    }

    @Override
    public void redo()
    {
      // Redo is the same swap as undo.
      undo();
    }
  }

  /**
   * The Command class for a subgraph folding: undo unfolds the nodes from the
   * subgraph, redo folds them into it again.
   */
  class SubgraphFoldCommand extends HierarchyCommand
  {
    Graph graph;
    Graph subgraph;
    NodeList nodes;

    public SubgraphFoldCommand(Graph graph, Graph subgraph, NodeList nodes)
    {
      super();
      this.graph = graph;
      this.subgraph = subgraph;
      this.nodes = nodes;
    }

    @Override
    public void undo()
    {
      hierarchyManager.unfoldSubgraph(this.subgraph, this.nodes);
    }

    @Override
    public void redo()
    {
      // Folds the nodes back under the anchor node of the stored subgraph.
      hierarchyManager.foldSubgraph(this.nodes, hierarchyManager.getAnchorNode(subgraph));
    }
  }

  /**
   * The Command class for a subgraph unfolding: undo folds the nodes back into
   * the folder graph, redo unfolds them again.
   */
  class SubgraphUnfoldCommand extends HierarchyCommand
  {
    Graph folderGraph;
    Graph parentGraph;
    NodeList nodes;

    public SubgraphUnfoldCommand(Graph folderGraph, Graph parentGraph, NodeList nodes)
    {
      super();
      this.folderGraph = folderGraph;
      this.parentGraph = parentGraph;
      this.nodes = nodes;
    }

    @Override
    public void undo()
    {
      // The nodes are folded back under the anchor node of folderGraph.
      hierarchyManager.foldSubgraph(this.nodes, hierarchyManager.getAnchorNode(this.folderGraph));
    }

    @Override
    public void redo()
    {
      hierarchyManager.unfoldSubgraph(folderGraph, this.nodes);
    }
  }
}
