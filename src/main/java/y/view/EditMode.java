package y.view;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;

/**
 * The general editing mode of a {@link Graph2DView}.
 * <ul>
 * <li>A click on empty canvas clears the selection, or, if nothing is
 * selected, creates a node there.</li>
 * <li>A click on a node, bend, edge or label selects it alone; with Shift
 * it toggles its selection.</li>
 * <li>Dragging a hot spot of a selected node resizes it (hot spot mode).</li>
 * <li>Dragging a selected node or a bend moves the selection (move selection mode).</li>
 * <li>Dragging from an unselected node creates an edge (create edge mode); if
 * {@link #isCreateEdgeGesture(MouseEvent, MouseEvent)} declines, the node is selected and moved.</li>
 * <li>Dragging on empty canvas selects the content of a box (selection box mode).</li>
 * <li>A double click on a label or a labelled element opens the label editor.</li>
 * <li>A right click is handed to the popup mode, if one is set.</li>
 * <li>A press on an element whose realizer offers a {@link MouseInputEditor}
 * that wants the event is handed to a {@link MouseInputMode}.</li>
 * </ul>
 */
public class EditMode extends ViewMode
{
  /**
   * Key of a graph data provider that tells (getBool) for each edge whether it
   * is routed orthogonally; moves then keep its segments horizontal or vertical.
   */
  public static final Object ORTHOGONAL_ROUTING_DPKEY = "y.view.EditMode.ORTHOGONAL_ROUTING_DPKEY";

  /** The node under the last press, or <code>null</code>. */
  protected Node pressedNode;
  private Bend pressedBend;
  private boolean hotSpotPressed;

  private final ViewMode hotSpotMode;
  private final ViewMode createEdgeMode;
  private final ViewMode selectionBoxMode;
  private final ViewMode moveSelectionMode;
  private final MouseInputMode mouseInputMode = new MouseInputMode();
  private ViewMode popupMode;

  public EditMode()
  {
    hotSpotMode = createHotSpotMode();
    createEdgeMode = createCreateEdgeMode();
    selectionBoxMode = createSelectionBoxMode();
    moveSelectionMode = createMoveSelectionMode();
    mouseInputMode.setNodeSearchingEnabled(true);
    mouseInputMode.setEdgeSearchingEnabled(true);
  }

  protected ViewMode createHotSpotMode()
  {
    return new HotSpotMode();
  }

  protected ViewMode createCreateEdgeMode()
  {
    return new CreateEdgeMode();
  }

  protected ViewMode createSelectionBoxMode()
  {
    return new SelectionBoxMode();
  }

  protected ViewMode createMoveSelectionMode()
  {
    return new MoveSelectionMode();
  }

  /**
   * Sets the mode that handles right clicks, usually a {@link PopupMode}.
   */
  public void setPopupMode(ViewMode mode)
  {
    this.popupMode = mode;
  }

  /**
   * Hands the press to the mouse input mode if a realizer's editor at the
   * point wants it; otherwise handles it as usual.
   */
  public void mousePressed(MouseEvent e)
  {
    double x = translateX(e.getX());
    double y = translateY(e.getY());
    mouseInputMode.setActiveView(view);
    MouseInputEditor editor = mouseInputMode.findMouseInputEditor(view, x, y, null);
    if (editor != null && editor.startsEditing(new Mouse2DEvent(view, x, y, e))) {
      setChild(mouseInputMode, e, null);
    } else {
      super.mousePressed(e);
    }
  }

  public void mousePressedLeft(double x, double y)
  {
    Graph2D graph = getGraph2D();
    hotSpotPressed = false;
    for (NodeCursor nc = graph.selectedNodes(); nc.ok(); nc.next()) {
      if (graph.getRealizer(nc.node()).hotSpotHit(x, y) != 0) {
        hotSpotPressed = true;
      }
    }
    HitInfo hi = getHitInfo(x, y);
    pressedNode = hi.getHitNode();
    pressedBend = hi.getHitBend();
  }

  public void mousePressedRight(double x, double y)
  {
    if (popupMode != null) {
      setChild(popupMode, lastPressEvent, null);
    }
  }

  /**
   * On the first drag after a press, hands the gesture to the child mode that
   * fits what was pressed.
   */
  public void mouseDraggedLeft(double x, double y)
  {
    MouseEvent press = lastPressEvent;
    if (press == null) {
      return;
    }
    Graph2D graph = getGraph2D();
    if (hotSpotPressed) {
      setChild(hotSpotMode, press, lastDragEvent);
    } else if (pressedBend != null) {
      if (!pressedBend.isSelected()) {
        graph.unselectAll();
        pressedBend.setSelected(true);
      }
      setChild(moveSelectionMode, press, lastDragEvent);
    } else if (pressedNode != null) {
      if (isCreateEdgeGesture(press, lastDragEvent)) {
        setChild(createEdgeMode, press, lastDragEvent);
      } else {
        if (!graph.isSelected(pressedNode)) {
          graph.unselectAll();
          graph.setSelected(pressedNode, true);
        }
        setChild(moveSelectionMode, press, lastDragEvent);
      }
    } else {
      setChild(selectionBoxMode, press, lastDragEvent);
    }
  }

  /**
   * Whether the drag that follows the press creates an edge: the press was on
   * an unselected node.
   */
  protected boolean isCreateEdgeGesture(MouseEvent evPress, MouseEvent evDrag)
  {
    return pressedNode != null && !getGraph2D().isSelected(pressedNode);
  }

  /**
   * A click without drag: selects what was hit, or on empty canvas clears the
   * selection or creates a node.
   */
  public void mouseReleasedLeft(double x, double y)
  {
    Graph2D graph = getGraph2D();
    Object hit = hitItem(x, y);
    if (hit == null) {
      if (!graph.isSelectionEmpty()) {
        graph.unselectAll();
      } else {
        createNode(graph, getGridX(x), getGridY(y));
      }
    } else {
      graph.unselectAll();
      setSelected(graph, hit, true);
    }
    graph.updateViews();
  }

  /**
   * A click with Shift toggles the selection of what was hit.
   */
  public void mouseShiftReleasedLeft(double x, double y)
  {
    Graph2D graph = getGraph2D();
    Object hit = hitItem(x, y);
    if (hit != null) {
      setSelected(graph, hit, !isSelected(graph, hit));
      graph.updateViews();
    }
  }

  /**
   * A double click opens the label editor for the label that was hit, or for
   * the first label of the node or edge that was hit.
   */
  public void mouseClicked(MouseEvent e)
  {
    super.mouseClicked(e);
    if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
      Object hit = hitItem(translateX(e.getX()), translateY(e.getY()));
      Graph2D graph = getGraph2D();
      YLabel label = null;
      if (hit instanceof YLabel) {
        label = (YLabel) hit;
      } else if (hit instanceof Node && graph.getRealizer((Node) hit).labelCount() > 0) {
        label = graph.getRealizer((Node) hit).getLabel();
      } else if (hit instanceof Edge && graph.getRealizer((Edge) hit).labelCount() > 0) {
        label = graph.getRealizer((Edge) hit).getLabel();
      }
      if (label != null) {
        view.openLabelEditor(label, label.getBox().getX(), label.getBox().getY());
      }
    }
  }

  /**
   * Creates a node at the given point; called for a click on empty canvas.
   */
  protected Node createNode(Graph2D graph, double x, double y)
  {
    return graph.createNode(x, y);
  }

  /**
   * Returns the topmost bend, node, edge label, edge or node label at the
   * point, in this order of preference; <code>null</code> if none.
   */
  private Object hitItem(double x, double y)
  {
    HitInfo hi = getHitInfo(x, y);
    Object[] items = {hi.getHitBend(), hi.getHitNode(), hi.getHitEdgeLabel(), hi.getHitEdge(), hi.getHitNodeLabel()};
    for (int i = 0; i < items.length; i++) {
      if (items[i] != null) {
        return items[i];
      }
    }
    return null;
  }

  private static boolean isSelected(Graph2D graph, Object item)
  {
    if (item instanceof Node) {
      return graph.isSelected((Node) item);
    } else if (item instanceof Edge) {
      return graph.isSelected((Edge) item);
    } else if (item instanceof Bend) {
      return ((Bend) item).isSelected();
    }
    return graph.isSelected((YLabel) item);
  }

  private static void setSelected(Graph2D graph, Object item, boolean selected)
  {
    if (item instanceof Node) {
      graph.setSelected((Node) item, selected);
    } else if (item instanceof Edge) {
      graph.setSelected((Edge) item, selected);
    } else if (item instanceof Bend) {
      ((Bend) item).setSelected(selected);
    } else {
      graph.setSelected((YLabel) item, selected);
    }
  }
}
