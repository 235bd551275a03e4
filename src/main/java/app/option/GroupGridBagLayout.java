/*
 * Lays out a container with an inner GridBagLayout while keeping the first column of nested
 * containers that use ContainerLayout aligned with the parent's own first column. Nested
 * containers join the group when they are added with a ContainerConstraint and already carry a
 * ContainerLayout, and they are laid out right after the parent. Each layout or sizing request
 * clears every column-width override, runs the grid bag once, and computes one shared first-column
 * width with the WidthMeasure that fits the request. It then runs the grid bag again with that
 * width installed in the parent and in every grouped container.
 */
package app.option;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.LayoutManager2;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 *       Utility layout which groups and aligns
 *       components placed in a {@link java.awt.Container}
 *       backed by a {@link GroupGridBagLayout}.
 */
class GroupGridBagLayout implements LayoutManager2 {
  /**
   * Containers using ContainerLayout that were added to the parent; their layouts are driven from
   * here, right after the parent's own.
   */
  private final Collection groupedContainers = new ArrayList();
  private final GridBagLayout gridBag = new GridBagLayout();
  private final WidthMeasure currentWidthMeasure = new CurrentWidth();
  private final WidthMeasure minimumWidthMeasure = new MinimumWidth();
  private final WidthMeasure preferredWidthMeasure = new PreferredWidth();

  public GroupGridBagLayout() {
  }

  public LayoutManager createContainerLayout() {
    return new ContainerLayout();
  }

  public void addLayoutComponent(String name, Component comp) {
    gridBag.addLayoutComponent(name, comp);
  }

  public void layoutContainer(Container parent) {
    if (groupedContainers.contains(parent))
      return; //do nothing for grouped containers; will be done for the parent

    // The first pass runs with no width overrides so each component gets its natural size;
    // CurrentWidth then reads those sizes through getWidth, and the second pass applies the shared
    // column width.
    resetColumnWidths();
    layoutGroup(parent);
    computeColumnWidths(parent, currentWidthMeasure);
    layoutGroup(parent);
  }

  public Dimension minimumLayoutSize(Container parent) {
    resetColumnWidths();
    // Only the second call's result, taken after the column widths are installed, is returned.
    gridBag.minimumLayoutSize(parent);
    computeColumnWidths(parent, minimumWidthMeasure);
    return gridBag.minimumLayoutSize(parent);
  }

  public Dimension preferredLayoutSize(Container parent) {
    resetColumnWidths();
    gridBag.preferredLayoutSize(parent);
    computeColumnWidths(parent, preferredWidthMeasure);
    return gridBag.preferredLayoutSize(parent);
  }

  public void removeLayoutComponent(Component comp) {
    gridBag.removeLayoutComponent(comp);
  }

  public void addLayoutComponent(Component comp, Object constraints) {
    if (constraints instanceof ContainerConstraint) {
      // Only containers whose own layout is a ContainerLayout join the group; null constraints are
      // accepted and ignored.
      gridBag.addLayoutComponent(comp, ((ContainerConstraint)constraints).toConstraints());
      if (comp instanceof Container) {
        Container cont = (Container)comp;
        if (cont.getLayout() instanceof ContainerLayout)
          groupedContainers.add(cont);
      }
    }
    else
    if (constraints != null)
      throw new IllegalArgumentException("cannot add to layout: constraints must be a ContainerConstraint");
  }

  public float getLayoutAlignmentX(Container target) {
    return gridBag.getLayoutAlignmentX(target);
  }

  public float getLayoutAlignmentY(Container target) {
    return gridBag.getLayoutAlignmentY(target);
  }

  public void invalidateLayout(Container target) {
    gridBag.invalidateLayout(target);
  }

  public Dimension maximumLayoutSize(Container target) {
    return gridBag.maximumLayoutSize(target);
  }

  private void layoutGroup(Container parent) {
    gridBag.layoutContainer(parent);
    for (Iterator i = groupedContainers.iterator(); i.hasNext(); ) {
      Container cont = (Container)i.next();
      cont.getLayout().layoutContainer(cont);
    }
  }

  private void resetColumnWidths() {
    // Null removes GridBagLayout's minimum column-width override, so widths from an earlier pass
    // do not feed into the next measurement.
    gridBag.columnWidths = null;
    for (Iterator i = groupedContainers.iterator(); i.hasNext(); ) {
      Container cont = (Container)i.next();
      ((GridBagLayout)cont.getLayout()).columnWidths = null;
    }
  }

  /**
   * Finds the widest single-column cell in column 0 across the parent and the grouped containers
   * in the parent's column 0. Example: grouped containers with left insets 10 and 4 and a widest
   * cell of 80 give a parent column of 90 and inner columns of 80 and 86, so both inner columns
   * end at x = 90 when the containers start at the parent's column edge.
   */
  private void computeColumnWidths(Container parent, WidthMeasure widthMeasure) {
    int leftInset = 0;
    int columnWidth = 0;

    for (Iterator i = groupedContainers.iterator(); i.hasNext(); ) {
      Container cont = (Container)i.next();
      GridBagLayout gl = (GridBagLayout)cont.getLayout();
      if (gridBag.getConstraints(cont).gridx == 0) {
        leftInset = Math.max(leftInset, cont.getInsets().left);
        for (int counter = 0, n = cont.getComponentCount(); counter < n; ++counter) {
          Component comp = cont.getComponent(counter);
          GridBagConstraints gbc = gl.getConstraints(comp);
          // Cells spanning several columns are skipped, since they do not decide the width of
          // column 0.
          if (gbc.gridx == 0 && gbc.gridwidth == 1)
            columnWidth = Math.max(columnWidth, widthMeasure.measure(comp));
        }
      }
    }

    Component[] comps = parent.getComponents();

    for (int i = 0; i < comps.length; ++i) {
      Component comp = comps[i];
      if (!groupedContainers.contains(comp)) {
        GridBagConstraints gbc = gridBag.getConstraints(comp);
        if (gbc.gridx == 0 && gbc.gridwidth == 1) {
          Insets insets = gbc.insets;
          // Direct children of the parent also count their grid-bag insets.
          columnWidth = Math.max(columnWidth, widthMeasure.measure(comp) + insets.left + insets.right);
        }
      }
    }

    for (Iterator i = groupedContainers.iterator(); i.hasNext(); ) {
      Container cont = (Container)i.next();
      GridBagLayout gl = (GridBagLayout)cont.getLayout();
      // Subtracting the container's own left inset makes its column end where the parent's does.
      gl.columnWidths = new int[] { leftInset - cont.getInsets().left + columnWidth };
    }

    gridBag.columnWidths = new int[] { leftInset + columnWidth };
  }

  private static final class ContainerLayout extends GridBagLayout {
    public void addLayoutComponent(Component comp, Object constraint) {
      if (constraint instanceof ContainerConstraint)
        super.addLayoutComponent(comp, ((ContainerConstraint)constraint).toConstraints());
      else
      if (constraint != null)
        throw new IllegalArgumentException("cannot add to layout: constraints must be a ContainerConstraint");
    }
  }

  /**
   * Chosen per request: current widths for layout, minimum sizes for minimumLayoutSize and
   * preferred sizes for preferredLayoutSize.
   */
  private interface WidthMeasure {
    int measure(Component comp);
  }

  private static final class CurrentWidth implements WidthMeasure {
    public int measure(Component comp) {
      return comp.getWidth();
    }
  }

  private static final class MinimumWidth implements WidthMeasure {
    public int measure(Component comp) {
      return comp.getMinimumSize().width;
    }
  }

  private static final class PreferredWidth implements WidthMeasure {
    public int measure(Component comp) {
      return comp.getPreferredSize().width;
    }
  }
}
