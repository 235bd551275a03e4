package y.layout.organic.stage;

import y.base.Node;

/**
 * The layout information of a node as forces read it.
 */
public interface NodeInfo
{
  /** Returns the node. */
  Node getNode();

  /** Returns the x coordinate of the node's center. */
  double getX();

  /** Returns the y coordinate of the node's center. */
  double getY();

  /** Returns the radius of the circle that stands for the node. */
  double getRadius();

  /** Returns the weight of the node; heavier nodes move less. */
  double getWeight();

  /**
   * Returns the temperature of the node: the longest step it may take, in units of the edge length.
   */
  double getTemperature();
}
