/*
 * Drives one command-line run over a single Graph2D. main reads the arguments into it, using node
 * to map names to nodes, and adds a five-edge sample only when no node was made. It then prints
 * the analyses, lays the graph out with the layouter createLayouter picks, prints the new centers
 * and writes both files, in that order, so the files hold the laid-out positions. Only after that
 * does show open the window on the same graph, so edits and module runs there change the graph but
 * not the files already written.
 */
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;

import app.option.TableEditorFactory;
import y.algo.Bipartitions;
import y.algo.Cycles;
import y.algo.GraphConnectivity;
import y.algo.RankAssignments;
import y.algo.ShortestPaths;
import y.algo.Trees;
import y.base.EdgeList;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.io.GMLIOHandler;
import y.io.IOHandler;
import y.io.ImageIoOutputHandler;
import y.io.TGFIOHandler;
import y.layout.Layouter;
import y.layout.hierarchic.incremental.HierarchicLayouter;
import y.layout.organic.OrganicLayouter;
import y.layout.random.RandomLayouter;
import y.layout.transformer.GraphTransformer;
import y.layout.tree.GenericTreeLayouter;
import y.module.EdgeGroupConstraintModule;
import y.module.GRIPModule;
import y.module.YModule;
import y.module.io.GIFOutput;
import y.module.io.IOHandlerModule;
import y.module.io.ImageIoOutput;
import y.module.io.JPGOutput;
import y.module.io.TGFOutput;
import y.util.DataProviders;
import y.view.EditMode;
import y.view.Graph2D;
import y.view.Graph2DUndoManager;
import y.view.Graph2DView;
import y.view.Overview;

/**
 * Builds a graph from a TGF or GML file or an edge list given as arguments ("a-b b-c ..."), or a
 * small built-in one, prints what the graph algorithms compute for it, lays it out with the
 * layouter named by "--layout=NAME" (default random), prints the node coordinates and writes the
 * graph as GML and PNG into the folder "--out=DIR" (default the temporary folder). With "--show"
 * it opens the graph in a window with an editor, an overview, and undo and redo.
 */
public class Example {
  /** Returns the layouter of the given name. */
  static Layouter createLayouter(String name) {
    // One seeded random layouter serves both as the "random" result and as the core layouter of
    // the transformers below.
    RandomLayouter random = new RandomLayouter();
    random.setSeed(1);
    if (name.equals("random")) {
      return random;
    }
    if (name.equals("organic")) {
      return new OrganicLayouter();
    }
    if (name.equals("tree")) {
      return new GenericTreeLayouter();
    }
    if (name.equals("hierarchic")) {
      return new HierarchicLayouter();
    }
    if (name.equals("orthogonal")) {
      return new y.layout.orthogonal.shape.OrthogonalShapeLayouter();
    }
    // Rotate and mirror first place the nodes randomly through the core layouter and then
    // transform that placement.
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
    // Names are matched case-sensitively with equals, so "Random" ends here.
    throw new IllegalArgumentException("unknown layouter " + name
        + "; known: random, rotate, mirror, organic, tree, hierarchic, orthogonal");
  }

  public static void main(String[] args) throws IOException {
    String layout = "random";
    boolean show = false;
    String out = System.getProperty("java.io.tmpdir");
    Graph2D graph = new Graph2D();
    // Holds only nodes made from argument names; nodes read from a TGF or GML file are not in it,
    // so an argument naming one of them makes a new node.
    Map nodes = new HashMap();
    // Arguments are read in order: a later --layout or --out replaces an earlier one, and files
    // and edge lists all add to the same graph.
    for (int i = 0; i < args.length; i++) {
      if (args[i].startsWith("--layout=")) {
        layout = args[i].substring("--layout=".length());
      } else if (args[i].equals("--show")) {
        show = true;
      } else if (args[i].startsWith("--out=")) {
        out = args[i].substring("--out=".length());
      } else if (args[i].endsWith(".tgf") || args[i].endsWith(".gml")) {
        (args[i].endsWith(".tgf") ? (IOHandler) new TGFIOHandler() : new GMLIOHandler()).read(graph, args[i]);
      } else {
        // "a-b" gives two names and an edge; "a" or "a-" (trailing empty parts are dropped) gives
        // one lone node; "a-b-c" makes only the edge a-b.
        String[] ends = args[i].split("-");
        if (ends.length < 2) {
          node(graph, nodes, args[i]);
        } else {
          graph.createEdge(node(graph, nodes, ends[0]), node(graph, nodes, ends[1]));
        }
      }
    }
    // The sample is used only when no argument made any node, for example when "--show" is the
    // only argument.
    if (graph.N() == 0) {
      String[] edges = {"a-b", "a-c", "b-d", "c-d", "d-e"};
      for (int i = 0; i < edges.length; i++) {
        // Splitting at fixed positions works because every sample name is a single letter.
        graph.createEdge(node(graph, nodes, edges[i].substring(0, 1)), node(graph, nodes, edges[i].substring(2)));
      }
    }
    System.out.println(graph.N() + " nodes, " + graph.E() + " edges");
    System.out.println("bipartite: " + Bipartitions.isBipartite(graph));
    System.out.println("tree: " + Trees.isTree(graph));
    // An empty list means no directed cycle; it decides both this line and, below, whether layers
    // are computed.
    EdgeList cycle = Cycles.findCycle(graph, true);
    System.out.println("directed cycle: " + (cycle.isEmpty() ? "none" : cycle.size() + " edges"));

    // The graph cannot be empty here because of the sample, so first is a real node.
    Node first = graph.firstNode();
    // Node indices of one graph run from 0 to N()-1, giving one slot per node.
    double[] dist = new double[graph.N()];
    ShortestPaths.uniform(graph, first, true, dist);
    NodeMap rank = graph.createNodeMap();
    // Layers are computed only for a connected graph without directed cycle; both constant
    // providers give every edge the value 1.
    boolean layered = cycle.isEmpty() && GraphConnectivity.isConnected(graph);
    if (layered) {
      RankAssignments.simplex(graph, rank, DataProviders.createConstantDataProvider(Integer.valueOf(1)),
          DataProviders.createConstantDataProvider(Integer.valueOf(1)));
    } else if (cycle.isEmpty()) {
      System.out.println("layers: none, the graph is not connected");
    } else {
      System.out.println("layers: none, the graph has a directed cycle");
    }
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      Node v = nc.node();
      // layered also gates the layer column, because rank holds no values when simplex did not
      // run.
      System.out.println(graph.getLabelText(v) + ": distance from " + graph.getLabelText(first) + " "
          + dist[v.index()] + (layered ? ", layer " + rank.getInt(v) : ""));
    }

    // An unknown --layout name throws here, after the analyses were printed but before any file is
    // written.
    createLayouter(layout).doLayout(graph);
    System.out.println(layout + " layout:");
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      System.out.println(graph.getLabelText(nc.node()) + ": center (" + Math.round(graph.getCenterX(nc.node()))
          + ", " + Math.round(graph.getCenterY(nc.node())) + ")");
    }
    File gml = new File(out, "example.gml");
    File png = new File(out, "example.png");
    new GMLIOHandler().write(graph, gml.getPath());
    // Uses the first PNG writer that ImageIO lists.
    new ImageIoOutputHandler((ImageWriter) ImageIO.getImageWritersByFormatName("png").next()).write(graph, png.getPath());
    System.out.println("wrote " + gml + " and " + png);
    if (show) {
      show(graph, out);
    }
  }

  /** The node of the given name, created on first use. */
  static Node node(Graph2D graph, Map nodes, String name) {
    // A name seen before returns its node, so "a-b b-c" makes three nodes; a new node starts at
    // (0, 0) with the name as its label.
    Node v = (Node) nodes.get(name);
    if (v == null) {
      v = graph.createNode(0, 0, name);
      nodes.put(name, v);
    }
    return v;
  }

  /**
   * The host's part: a window with the view, an editor, an overview, undo and redo, and a menu
   * that starts modules on the shown graph after their options are edited; files go to out.
   */
  static void show(final Graph2D graph, String out) throws IOException {
    Graph2DView view = new Graph2DView(graph);
    view.addViewMode(new EditMode());
    Graph2DUndoManager undo = new Graph2DUndoManager();
    // As a graph listener the undo manager records structural edits, and as backup handler it
    // records changed realizers, so both can be undone.
    graph.addGraphListener(undo);
    graph.setBackupRealizersHandler(undo);
    undo.setViewContainer(view);
    Overview overview = new Overview(view);
    overview.setPreferredSize(new Dimension(200, 150));
    JToolBar bar = new JToolBar();
    bar.add(undo.getUndoAction());
    bar.add(undo.getRedoAction());
    final JFrame frame = new JFrame("Example");
    JMenu menu = new JMenu("Modules");
    YModule[] modules = {new GRIPModule(), new EdgeGroupConstraintModule(), new TGFOutput(), new GIFOutput(),
        new JPGOutput(), new ImageIoOutput((ImageWriter) ImageIO.getImageWritersByFormatName("png").next())};
    for (int i = 0; i < modules.length; i++) {
      final YModule m = modules[i];
      // Only output modules get a target: each writes into out as "module" plus its handler's
      // extension, so running one twice overwrites the same file.
      if (m instanceof IOHandlerModule) {
        IOHandlerModule io = (IOHandlerModule) m;
        io.setURL(new File(out, "module." + io.getIOHandler().getFileNameExtension()).toURI().toURL());
      }
      // The entry shows the module's options in a table inside an OK/Cancel dialog and runs the
      // module on the shown graph only on OK.
      menu.add(new AbstractAction(m.getModuleName()) {
        public void actionPerformed(ActionEvent e) {
          if (JOptionPane.showConfirmDialog(frame, new TableEditorFactory().createEditor(m.getOptionHandler())
              .getComponent(), m.getModuleName(), JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
            m.start(graph);
          }
        }
      });
    }
    JMenuBar menus = new JMenuBar();
    menus.add(menu);
    frame.setJMenuBar(menus);
    // Closing the window ends the program.
    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    frame.add(bar, BorderLayout.NORTH);
    frame.add(view, BorderLayout.CENTER);
    frame.add(overview, BorderLayout.WEST);
    frame.setSize(800, 600);
    frame.setVisible(true);
    // Fitting after setVisible lets the view use its real size, so the whole graph fits the
    // visible area.
    view.fitContent();
    view.updateView();
  }
}
