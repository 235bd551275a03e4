package y.view.hierarchy;

import java.awt.geom.Rectangle2D;

import y.base.NodeCursor;
import y.view.Graph2D;
import y.view.SelectionBoxMode;
import y.view.ViewContainer;

/**
 * A {@link SelectionBoxMode} for grouped graphs: group nodes whose bounds follow
 * their children are fitted to them before the content of the box is selected,
 * so that a group is selected exactly when it lies in the box with its current bounds.
 * <br>
 * Usually this ViewMode is applied using {@link HierarchyEditMode}
 */
public class HierarchySelectionBoxMode extends SelectionBoxMode {
  public HierarchySelectionBoxMode() {
    super();
  }

  public HierarchySelectionBoxMode(ViewContainer view) {
    super(view);
  }

  protected void selectionBoxAction(Rectangle2D.Double box, boolean shiftMode) {
    Graph2D graph = getGraph2D();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      graph.getRealizer(nc.node()).calcUnionRect(new Rectangle2D.Double());
    }
    super.selectionBoxAction(box, shiftMode);
  }
}
