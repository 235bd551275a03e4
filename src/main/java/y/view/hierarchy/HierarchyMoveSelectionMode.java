package y.view.hierarchy;

import y.base.NodeList;
import y.view.BendList;
import y.view.MoveSelectionMode;
import y.view.Selections;
import y.view.ViewContainer;

/**
 * A {@link MoveSelectionMode} for grouped graphs: a selected group node moves
 * together with all its descendants and the bends of the edges inside it.
 * <br>
 * Usually this ViewMode is applied using {@link HierarchyEditMode}
 */
public class HierarchyMoveSelectionMode extends MoveSelectionMode {
  public HierarchyMoveSelectionMode() {
    super();
  }

  public HierarchyMoveSelectionMode(ViewContainer view) {
    super(view);
  }

  /** Returns the selected nodes and the unselected descendants of selected group nodes. */
  protected NodeList getNodesToBeMoved() {
    NodeList nodes = super.getNodesToBeMoved();
    Selections.findExtendedGroupingSelection(getGraph2D(), nodes, new NodeList(), null);
    return nodes;
  }

  /** Returns the selected bends and the bends of the edges inside selected group nodes. */
  protected BendList getBendsToBeMoved() {
    BendList bends = super.getBendsToBeMoved();
    Selections.findExtendedGroupingSelection(getGraph2D(), null, new NodeList(), bends);
    return bends;
  }
}
