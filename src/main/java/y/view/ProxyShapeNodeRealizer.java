package y.view;

import java.awt.Graphics2D;

import y.base.YList;

/**
 * A node realizer that holds several realizers and shows the node through one
 * of them, the delegate. The delegate always has the bounds and selection state
 * of the proxy; switching the delegate keeps the node's center.
 */
public class ProxyShapeNodeRealizer extends ShapeNodeRealizer {
  private final YList realizers = new YList();
  private NodeRealizer delegate;

  public ProxyShapeNodeRealizer() {
  }

  /** Creates a proxy with copies of the realizers of the given proxy. */
  public ProxyShapeNodeRealizer(NodeRealizer r) {
    super(r);
    if (r instanceof ProxyShapeNodeRealizer) {
      ProxyShapeNodeRealizer p = (ProxyShapeNodeRealizer) r;
      for (int i = 0; i < p.realizers.size(); i++) {
        NodeRealizer copy = ((NodeRealizer) p.realizers.elementAt(i)).createCopy();
        realizers.add(copy);
        if (p.realizers.elementAt(i) == p.delegate) {
          delegate = copy;
        }
      }
    }
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyShapeNodeRealizer(r);
  }

  /** Adds a realizer the node can be shown through. */
  public void addRealizer(NodeRealizer r) {
    realizers.add(r);
  }

  /** Returns the number of realizers the node can be shown through. */
  public int realizerCount() {
    return realizers.size();
  }

  public NodeRealizer getRealizer(int i) {
    return (NodeRealizer) realizers.elementAt(i);
  }

  public NodeRealizer getRealizerDelegate() {
    return delegate;
  }

  /**
   * Shows the node through the given realizer, which is added if needed. The
   * proxy takes the delegate's size, keeping its center.
   */
  public void setRealizerDelegate(NodeRealizer r) {
    if (!realizers.contains(r)) {
      realizers.add(r);
    }
    double cx = getCenterX();
    double cy = getCenterY();
    delegate = r;
    setFrame(cx - r.getWidth() / 2, cy - r.getHeight() / 2, r.getWidth(), r.getHeight());
  }

  protected void boundsChanged() {
    super.boundsChanged();
    if (delegate != null) {
      delegate.setFrame(x, y, width, height);
    }
  }

  protected void paintNode(Graphics2D gfx) {
    if (delegate == null) {
      super.paintNode(gfx);
    } else {
      delegate.setSelected(isSelected());
      delegate.paint(gfx);
    }
  }

  public boolean contains(double px, double py) {
    return delegate == null ? super.contains(px, py) : delegate.contains(px, py);
  }
}
