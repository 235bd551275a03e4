package y.view.hierarchy;

import java.awt.Color;
import java.util.Iterator;

import y.base.Graph;
import y.base.GraphListener;
import y.base.Node;
import y.view.DefaultGraph2DFactory;
import y.view.Graph2D;
import y.view.Graph2DListener;
import y.view.Graph2DSelectionListener;
import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * This is an extension of {@link y.view.DefaultGraph2DFactory} that
 * installs default {@link y.view.hierarchy.GroupNodeRealizer realizers}
 * for Graph2D objects that require hierarchy features.
 */
public class DefaultHierarchyGraphFactory extends DefaultGraph2DFactory {
  private NodeRealizer defaultGroupNodeRealizer;
  private NodeRealizer defaultFolderNodeRealizer;
  private boolean proxyNodeRealizerEnabled;

  /**
   * Creates a new instance of <code>DefaultHierarchyGraphFactory</code> and
   * installs two default node realizers, one for groups and one for folders.
   */
  public DefaultHierarchyGraphFactory() {
    initDefaultRealizers();
  }

  public Graph createGraph(Object hint) {
    Graph2D graph = (Graph2D) super.createGraph(hint);
    configureGraph(graph, hint);
    return graph;
  }

  /**
   * Configures the graph created by this factory.
   * This method copies {@link Graph graph} and
   * {@link Graph2D graph2D} listeners and the default realizers from the source
   * graph used in {@link #createGraph(Object)}.
   * @param target The graph being configured.
   * @param source The source graph used during creation.
   * @see #createGraph(Object)
   */
  protected void configureGraph(Graph2D target, Object source) {
    if (source instanceof Graph) {
      for (Iterator graphListeners = ((Graph) source).getGraphListeners(); graphListeners.hasNext();) {
        target.addGraphListener((GraphListener) graphListeners.next());
      }
    }

    if (source instanceof Graph2D) {
      Graph2D sourceGraph2D = (Graph2D) source;
      for (Iterator graph2DListeners = sourceGraph2D.getGraph2DListeners(); graph2DListeners.hasNext();) {
        target.addGraph2DListener((Graph2DListener) graph2DListeners.next());
      }
      for (Iterator graph2DSelectionListeners = sourceGraph2D.getGraph2DSelectionListeners(); graph2DSelectionListeners.hasNext();) {
        target.addGraph2DSelectionListener((Graph2DSelectionListener) graph2DSelectionListeners.next());
      }
      target.setDefaultNodeRealizer(sourceGraph2D.getDefaultNodeRealizer());
      target.setDefaultEdgeRealizer(sourceGraph2D.getDefaultEdgeRealizer());
    }
  }

  public Node createNode(Graph target, Object realizerHint) {
    NodeRealizer realizer = createNodeRealizer(realizerHint);
    return ((Graph2D) target).createNode(realizer);
  }

  public NodeRealizer createNodeRealizer(Object hint) {
    Object result = null;
    ProxyShapeNodeRealizer proxyShapeNodeRealizer = new ProxyAutoBoundsNodeRealizer();

    NodeRealizer groupRealizer = getDefaultGroupNodeRealizer().createCopy();
    proxyShapeNodeRealizer.addRealizer(groupRealizer);

    NodeRealizer folderRealizer = getDefaultFolderNodeRealizer().createCopy();
    proxyShapeNodeRealizer.addRealizer(folderRealizer);

    proxyShapeNodeRealizer.setRealizerDelegate(hint instanceof Graph ? folderRealizer : groupRealizer);

    if (proxyNodeRealizerEnabled) {
      result = proxyShapeNodeRealizer;
    } else {
      result = proxyShapeNodeRealizer.getRealizerDelegate();
    }

    return (NodeRealizer) result;
  }

  void initDefaultRealizers() {
    //create the default group node realizer
    GroupNodeRealizer groupRealizer = new GroupNodeRealizer();
    groupRealizer.setSize(100, 60);
    groupRealizer.setFillColor(new Color(248, 236, 201));
    groupRealizer.setShapeType((byte) 6);
    groupRealizer.setGroupClosed(false);
    this.defaultGroupNodeRealizer = groupRealizer;

    //create the default folder node realizer
    GroupNodeRealizer folderRealizer = new GroupNodeRealizer();
    folderRealizer.setSize(100, 60);
    folderRealizer.setFillColor(new Color(248, 236, 201));
    folderRealizer.setShapeType((byte) 6);
    folderRealizer.setGroupClosed(true);

    this.defaultFolderNodeRealizer = folderRealizer;
  }


  /**
   * Sets the node realizer used as default for group nodes.
   * In the next invocation of
   * {@link #createNodeRealizer(Object) createNodeRealizer},
   * this realizer is used if the given hint indicates
   * that a group (and <b>not</b> a folder) realizer should be
   * created. The default group node realizer is copied to every
   * newly created realizer.
   * @see #getDefaultGroupNodeRealizer()
   * @see #createNodeRealizer(Object)
   * @see #createNode(Graph,Object)
   */
  public void setDefaultGroupNodeRealizer(NodeRealizer defaultGroupNodeRealizer) {
    this.defaultGroupNodeRealizer = defaultGroupNodeRealizer;
  }

  /**
   * Sets the node realizer used as default folder node.
   * In the next invocation of
   * {@link #createNodeRealizer(Object) createNodeRealizer},
   * this realizer is used if the realizer hint indicates
   * that a folder (and <b>not</b> a group) realizer should be
   * created. The default folder node realizer is copied to every
   * newly created realizer.
   * @see #getDefaultFolderNodeRealizer()
   * @see #createNodeRealizer(Object)
   * @see #createNode(Graph,Object)
   */
  public void setDefaultFolderNodeRealizer(NodeRealizer defaultFolderNodeRealizer) {
    this.defaultFolderNodeRealizer = defaultFolderNodeRealizer;
  }

  /**
   * Returns the default realizer for group nodes.
   * @see #setDefaultGroupNodeRealizer(NodeRealizer)
   */
  public NodeRealizer getDefaultGroupNodeRealizer() {
    return defaultGroupNodeRealizer;
  }

  /**
   * Returns the default realizer for folder nodes.
   * @see #setDefaultFolderNodeRealizer(NodeRealizer)
   */
  public NodeRealizer getDefaultFolderNodeRealizer() {
    return defaultFolderNodeRealizer;
  }

  /**
   * Sets whether created NodeRealizer instances use delegation
   * to the actually used realizer.
   * When enabled, the created ProxyShapeNodeRealizer itself is returned;
   * otherwise its current delegate is returned.
   */
  public void setProxyNodeRealizerEnabled(boolean enabled) {
    this.proxyNodeRealizerEnabled = enabled;
  }

  /**
   * Returns whether created NodeRealizer instances use delegation
   * to the actually used realizer.
   * When true, the created ProxyShapeNodeRealizer itself is returned;
   * otherwise its current delegate is returned.
   */
  public boolean isProxyNodeRealizerEnabled() {
    return proxyNodeRealizerEnabled;
  }
}
