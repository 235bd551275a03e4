package y.layout.organic.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves the selected nodes one after another, so that each step sees the steps made before it,
 * or, if synchronous, computes all steps on the same positions first and then makes them.
 * It records the mean movement of the iteration in the context.
 */
public class DefaultScheduler implements Scheduler
{
  private final boolean synchronous;
  private List listeners = new ArrayList();
  private ComponentSelector selector;
  private StepHandler stepHandler;
  private NodeForce[] steps;

  /**
   * Creates a scheduler.
   * @param synchronous whether all steps of an iteration are computed before any is made
   */
  public DefaultScheduler(boolean synchronous)
  {
    this.synchronous = synchronous;
  }

  public void setListeners(List listeners)
  {
    this.listeners = listeners;
  }

  public void setSelector(ComponentSelector selector)
  {
    this.selector = selector;
  }

  public void setStepHandler(StepHandler stepHandler)
  {
    this.stepHandler = stepHandler;
  }

  public void initialize()
  {
    steps = new NodeForce[0];
  }

  public void runIteration(LayoutContext context)
  {
    LayoutGraphState.NodeState[] nodes = selector.select(context);
    if (steps.length < nodes.length) {
      steps = new NodeForce[nodes.length];
      for (int i = 0; i < steps.length; i++) {
        steps[i] = new NodeForce();
      }
    }
    double moved = 0;
    for (int i = 0; i < nodes.length; i++) {
      stepHandler.computeStep(context, nodes[i], steps[i]);
      if (!synchronous) {
        moved += stepHandler.applyStep(context, nodes[i], steps[i]);
      }
    }
    for (int i = 0; synchronous && i < nodes.length; i++) {
      moved += stepHandler.applyStep(context, nodes[i], steps[i]);
    }
    double length = context.getLayouter().getEdgeLength();
    context.setMovement(nodes.length == 0 ? 0 : moved / (nodes.length * length));
    for (int i = 0; i < listeners.size(); i++) {
      ((LayoutListener) listeners.get(i)).iterationFinished(context);
    }
  }
}
