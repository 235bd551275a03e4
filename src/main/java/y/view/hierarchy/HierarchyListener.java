package y.view.hierarchy;

import java.util.EventListener;

/**
 * A listener for changes of a {@link HierarchyManager}.
 */
public interface HierarchyListener extends EventListener {
  /** Called on a change of the hierarchy. */
  void hierarchyChange(HierarchyEvent ev);
}
