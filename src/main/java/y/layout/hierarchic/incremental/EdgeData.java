package y.layout.hierarchic.incremental;

import java.util.Collection;

import y.base.Edge;
import y.base.Node;
import y.layout.PortConstraint;

/**
 * The layout data of an edge of a layered drawing.
 * <p>
 * Edge types ({@link #getType()}): 0 normal or dummy edge, 3 edge group connector,
 * 4 directly connected same layer edge, 6 group border edge.
 * </p>
 */
public interface EdgeData {
  /**
   * Returns the layout descriptor of the edge or <code>null</code>.
   */
  EdgeLayoutDescriptor getEdgeLayoutDescriptor();

  /**
   * Returns the original edge a dummy edge belongs to.
   */
  Edge getAssociatedEdge();

  /**
   * Returns the node the edge belongs to, if any.
   */
  Node getAssociatedNode();

  /**
   * Returns the group of the edge or <code>null</code>.
   */
  Object getGroup();

  /**
   * Returns the source port constraint, with respect to the current direction of the edge.
   */
  PortConstraint getSPC();

  /**
   * Returns the source port candidates or <code>null</code>.
   */
  Collection getSourceCandidates();

  /**
   * Returns the source edge group id or <code>null</code>.
   */
  Object getSourceGroup();

  /**
   * Returns the target port constraint, with respect to the current direction of the edge.
   */
  PortConstraint getTPC();

  /**
   * Returns the target port candidates or <code>null</code>.
   */
  Collection getTargetCandidates();

  /**
   * Returns the target edge group id or <code>null</code>.
   */
  Object getTargetGroup();

  /**
   * Returns the type of the edge, see the class description.
   */
  byte getType();

  /**
   * Returns whether the edge has been reversed.
   */
  boolean isReversed();

  /**
   * Returns whether a same layer edge is routed above its layer.
   */
  boolean isUpperSameLayerEdge();

  /**
   * Sets whether a same layer edge is routed above its layer when its ports do not decide it.
   */
  void setFallbackUpperSameLayerEdge(boolean fallbackUpperSameLayerEdge);

  /**
   * Returns whether a same layer edge is routed above its layer when its ports do not decide it.
   */
  boolean isFallbackUpperSameLayerEdge();
}
