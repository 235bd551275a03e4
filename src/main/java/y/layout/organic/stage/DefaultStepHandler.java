package y.layout.organic.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * Sums the forces of the layouter and the node's own style, and moves the node along the sum,
 * by at most its temperature times the edge length, less as the run progresses. A node heats up
 * while its steps keep their direction and cools down when it turns back, so oscillations die out.
 */
public class DefaultStepHandler implements StepHandler
{
  private static final double MIN_TEMPERATURE = 0.005;
  private static final double MAX_TEMPERATURE = 1.0;

  private final List forces = new ArrayList();

  public void addForce(NodeStyle force)
  {
    forces.add(force);
  }

  public void computeStep(LayoutContext context, LayoutGraphState.NodeState node, NodeForce step)
  {
    step.reset();
    for (int i = 0; i < forces.size(); i++) {
      ((NodeStyle) forces.get(i)).computeForce(node, context, step);
    }
    if (node.getStyle() != null) {
      node.getStyle().computeForce(node, context, step);
    }
  }

  public double applyStep(LayoutContext context, LayoutGraphState.NodeState node, NodeForce step)
  {
    double length = step.getLength();
    if (length == 0) {
      return 0;
    }
    double lastLength = Math.sqrt(node.getLastDx() * node.getLastDx() + node.getLastDy() * node.getLastDy());
    double temperature = node.getTemperature();
    if (lastLength > 0) {
      double cos = (step.getX() * node.getLastDx() + step.getY() * node.getLastDy()) / (length * lastLength);
      if (cos > 0.5) {
        temperature *= 1.1;
      } else if (cos < -0.3) {
        temperature *= 0.7;
      }
      temperature = Math.max(MIN_TEMPERATURE, Math.min(MAX_TEMPERATURE, temperature));
      node.setTemperature(temperature);
    }
    double limit = temperature * context.getLayouter().getEdgeLength() * (1 - context.getProgress());
    double scale = Math.min(length / node.getWeight(), limit) / length;
    return node.moveBy(step.getX() * scale, step.getY() * scale);
  }
}
