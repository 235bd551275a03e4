package y.view.hierarchy;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;

import y.view.NodeRealizer;
import y.view.ProxyShapeNodeRealizer;

/**
 * A proxy realizer for nodes that change between group and folder, see
 * {@link DefaultHierarchyGraphFactory}. Its auto bounds feature is that of its
 * current delegate, which is bound to the node of the proxy; whenever the
 * delegate has fitted its bounds, the proxy takes them.
 */
public class ProxyAutoBoundsNodeRealizer extends ProxyShapeNodeRealizer {
  public ProxyAutoBoundsNodeRealizer() {
  }

  /** Creates a proxy with copies of the realizers of the given proxy. */
  public ProxyAutoBoundsNodeRealizer(NodeRealizer r) {
    super(r);
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new ProxyAutoBoundsNodeRealizer(r);
  }

  /** Returns the feature of the delegate, or <code>null</code> if it has none. */
  public AutoBoundsFeature getAutoBoundsFeature() {
    final NodeRealizer d = boundDelegate();
    final AutoBoundsFeature f = d != null ? d.getAutoBoundsFeature() : null;
    if (f == null) {
      return null;
    }
    return new AutoBoundsFeature() {
      public boolean isAutoBoundsEnabled() {
        return f.isAutoBoundsEnabled();
      }

      public void setAutoBoundsEnabled(boolean enabled) {
        f.setAutoBoundsEnabled(enabled);
        adopt(d);
      }

      public Rectangle2D getMinimalAutoBounds() {
        return f.getMinimalAutoBounds();
      }

      public void setAutoBoundsInsets(Insets insets) {
        f.setAutoBoundsInsets(insets);
        adopt(d);
      }

      public Insets getAutoBoundsInsets() {
        return f.getAutoBoundsInsets();
      }
    };
  }

  /** Lets the delegate fit its bounds first and takes them. */
  public void calcUnionRect(Rectangle2D r) {
    fit();
    super.calcUnionRect(r);
  }

  /** Lets the delegate fit its bounds first and takes them. */
  public Rectangle2D.Double getBoundingBox() {
    fit();
    return super.getBoundingBox();
  }

  private void fit() {
    NodeRealizer d = boundDelegate();
    if (d != null) {
      d.getBoundingBox();
      adopt(d);
    }
  }

  /** Returns the delegate, bound to the node of this proxy. */
  private NodeRealizer boundDelegate() {
    NodeRealizer d = getRealizerDelegate();
    if (d != null && d.getNode() != getNode()) {
      d.bindNode(getNode());
    }
    return d;
  }

  private void adopt(NodeRealizer d) {
    if (d.getX() != x || d.getY() != y || d.getWidth() != width || d.getHeight() != height) {
      setFrame(d.getX(), d.getY(), d.getWidth(), d.getHeight());
    }
  }
}
