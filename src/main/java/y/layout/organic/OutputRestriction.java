package y.layout.organic;

import y.layout.LayoutGraph;
import y.layout.organic.stage.InteractiveOrganicEngine;

/**
 * Restricts the area an {@link InteractiveOrganicLayouter} may use for its output.
 * Around each run the layouter lets the restriction prepare the engine and the graph, and then
 * process the result. This class itself restricts nothing; {@link #NONE} is its instance.
 */
public class OutputRestriction {
  /** The restriction that leaves the output as it is. */
  public static final OutputRestriction NONE = new OutputRestriction();

  protected OutputRestriction() {
  }

  /** Prepares the engine before a run. */
  protected void prepareEngine(InteractiveOrganicEngine engine) {
  }

  /** Prepares the graph before a run. */
  protected void prepareGraph(InteractiveOrganicEngine engine, LayoutGraph graph) {
  }

  /** Processes the result of a run. */
  protected void processResult(InteractiveOrganicEngine engine, LayoutGraph graph) {
  }
}
