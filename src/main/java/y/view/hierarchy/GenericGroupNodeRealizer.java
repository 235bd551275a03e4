package y.view.hierarchy;

import java.awt.Insets;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import y.base.Node;
import y.io.BadVersionException;
import y.view.GenericNodeRealizer;
import y.view.NodeRealizer;
import y.view.ShapeNodePainter;
import y.view.SizeConstraintProvider;

/**
 * NodeRealizer extension that identifies "group" nodes.
 * A GenericGroupNodeRealizer
 * allows {@link GenericNodeRealizer} support for
 * custom drawing.
 * This class uses {@link GenericNodeRealizer.Configuration} objects
 * that make use of {@link y.view.hierarchy.GenericGroupNodeRealizer.GenericAutoBoundsFeature}.
 * @see y.view.hierarchy.GroupNodeRealizer
 */
public class GenericGroupNodeRealizer extends GenericNodeRealizer implements GroupFeature {
  private boolean autoResize = true;
  private boolean groupClosed;

  /**
   * Flag indicating that the bounding box has to be recalculated.
   * @see #setBoundsDirty(boolean)
   * @see #calcUnionRect(Rectangle2D)
   */
  private boolean boundsDirty;

  private double closedWidth = 100.0d;
  private double closedHeight = 80.0d;

  private double borderTop = 0.0d;
  private double borderBottom = 0.0d;
  private double borderLeft = 0.0d;
  private double borderRight = 0.0d;
  private double minimalTop = 15.0d;
  private double minimalBottom = 15.0d;
  private double minimalLeft = 15.0d;
  private double minimalRight = 15.0d;
  private boolean recalculatingBounds;
  private GroupAutoBoundsFeatureImpl cachedAutoBoundsFeature;

  /**
   * Creates a new instance of GenericGroupNodeRealizer.
   */
  public GenericGroupNodeRealizer() {
    setAutoResize(true);
  }

  /**
   * Copy constructor.
   */
  public GenericGroupNodeRealizer(NodeRealizer nr) {
    super(nr);
    if (nr instanceof GenericGroupNodeRealizer) {
      adoptValues((GenericGroupNodeRealizer) nr);
    }
  }

  /**
   * Fills internal data structures with the values from another realizer.
   * Here we simply copy all members if the given NodeRealizer is
   * an GenericGroupNodeRealizer.
   */
  protected void adoptValues(GenericNodeRealizer genericNodeRealizer) {
    setAutoResize(false);
    super.adoptValues(genericNodeRealizer);

    if (genericNodeRealizer instanceof GenericGroupNodeRealizer) {
      GenericGroupNodeRealizer that = (GenericGroupNodeRealizer) genericNodeRealizer;
      setBorderInsets(that.getBorderInsets());
      setMinimalInsets(that.getMinimalInsets());
      setClosedWidth(that.getClosedWidth());
      setClosedHeight(that.getClosedHeight());
      setGroupClosed(that.isGroupClosed());
      setAutoResize(that.isAutoResize());
    }
  }

  /**
   * Creates an appropriate default configuration
   * map that provides a Painter implementation for group nodes.
   * @return the factory's default configuration {@link Map} with additional entries for the keys
   *        {@link GenericAutoBoundsFeature}, {@link GenericSizeConstraintProvider},
   *        {@link LabelBoundsChangedHandler}, {@link Painter}, {@link ContainsTest},
   *        {@link GenericMouseInputEditorProvider} and {@link Initializer}.
   */
  public static Map createDefaultConfigurationMap() {
    //we initialize with the factory's default configuration map
    Map defaultMap = getFactory().createDefaultConfigurationMap();

    //we create a shared Painter for this realizer class
    ShapeNodePainter shapePainter = new ShapeNodePainter();
    GroupNodePainter groupPainter = new GroupNodePainter(shapePainter);

    //we create a shared DefaultGenericAutoBoundsFeature-instance
    DefaultGenericAutoBoundsFeature autoBoundsFeature = new DefaultGenericAutoBoundsFeature();

    //We will just add the instance for the appropriate class keys.
    defaultMap.put(genericAutoBoundsFeatureClass == null ?
            (genericAutoBoundsFeatureClass = loadClass("y.view.hierarchy.GenericGroupNodeRealizer$GenericAutoBoundsFeature")) :
            genericAutoBoundsFeatureClass, autoBoundsFeature);
    defaultMap.put(genericSizeConstraintProviderClass == null ?
            (genericSizeConstraintProviderClass = loadClass("y.view.GenericNodeRealizer$GenericSizeConstraintProvider")) :
            genericSizeConstraintProviderClass, autoBoundsFeature);
    defaultMap.put(labelBoundsChangedHandlerClass == null ?
            (labelBoundsChangedHandlerClass = loadClass("y.view.GenericNodeRealizer$LabelBoundsChangedHandler")) :
            labelBoundsChangedHandlerClass, autoBoundsFeature);
    defaultMap.put(painterClass == null ? (painterClass = loadClass("y.view.GenericNodeRealizer$Painter")) :
            painterClass, groupPainter);
    defaultMap.put(containsTestClass == null ? (containsTestClass = loadClass("y.view.GenericNodeRealizer$ContainsTest")) :
            containsTestClass, groupPainter);
    defaultMap.put(genericMouseInputEditorProviderClass == null ?
            (genericMouseInputEditorProviderClass = loadClass("y.view.GenericNodeRealizer$GenericMouseInputEditorProvider")) :
            genericMouseInputEditorProviderClass, groupPainter);
    defaultMap.put(initializerClass == null ?
            (initializerClass = loadClass("y.view.GenericNodeRealizer$Initializer")) :
            initializerClass, groupPainter);

    return defaultMap;
  }

  /**
   * Overwritten to update the bounds of this realizer before the value is returned.
   */
  public void calcUnionRect(Rectangle2D rect) {
    if (recalculatingBounds) {
      return;
    }

    if (configuration.genericAutoBoundsFeature != null) {
      boundsDirty = true; //force recalculation
      try {
        recalculatingBounds = true;
        configuration.genericAutoBoundsFeature.recalculateBounds(this);
      } finally {
        recalculatingBounds = false;
      }
    }
    super.calcUnionRect(rect);
  }

  //GroupFeature Interface

  /**
   * Returns whether the group bounds are automatically adjusted to fit its children.
   * In contrast to {@link #getAutoBoundsFeature()}#{@link AutoBoundsFeature#isAutoBoundsEnabled() isAutoBoundsEnabled},
   * this does not take the closed state or the hierarchy into account.
   * @see GroupFeature#isAutoResize()
   */
  public boolean isAutoResize() {
    return autoResize;
  }

  /**
   * Sets whether to enable automatic resizing of this group node.
   * This only stores the flag; in contrast to
   * {@link AutoBoundsFeature#setAutoBoundsEnabled(boolean)} no bounds are recalculated.
   * @see GroupFeature#setAutoResize(boolean)
   */
  public void setAutoResize(boolean autoResize) {
    this.autoResize = autoResize;
  }

  /**
   * Returns whether this group is closed or not.
   */
  public boolean isGroupClosed() {
    return groupClosed;
  }

  /**
   * Returns whether the bounds need to be recalculated.
   * If set, {@link #getBoundingBox()} recalculates the bounds.
   * @see #setBoundsDirty(boolean)
   */
  public boolean isBoundsDirty() {
    return boundsDirty;
  }

  /**
   * Sets whether the bounds need to be recalculated.
   * The {@link #getBoundingBox()} method will
   * perform the respective recalculation as needed.
   */
  public void setBoundsDirty(boolean boundsDirty) {
    this.boundsDirty = boundsDirty;
  }

  /**
   * Returns the width of the group node in closed state.
   */
  public double getClosedWidth() {
    return closedWidth;
  }

  /**
   * Sets the width of the group node in closed state.
   */
  public void setClosedWidth(double closedWidth) {
    this.closedWidth = closedWidth;
  }

  /**
   * Returns the height of the group node in closed state.
   */
  public double getClosedHeight() {
    return closedHeight;
  }

  /**
   * Sets the height of the group node in closed state.
   */
  public void setClosedHeight(double closedHeight) {
    this.closedHeight = closedHeight;
  }

  /**
   * Overwritten to return an instance of GenericGroupNodeRealizer.
   *
   * @see y.view.NodeRealizer#createCopy(y.view.NodeRealizer)
   */
  public NodeRealizer createCopy(NodeRealizer nr) {
    return new GenericGroupNodeRealizer(nr);
  }

  /**
   * Sets whether this group is closed.
   * Closing resizes the node to the closed size (at least the minimum size);
   * opening stores the current size as closed size.
   */
  public void setGroupClosed(boolean closed) {
    if (this.groupClosed != closed) {
      this.groupClosed = closed;
      if (closed) {
        SizeConstraintProvider scp = getSizeConstraintProvider();

        if (scp != null) {
          double minW = scp.getMinimumSize().getWidth();
          double minH = scp.getMinimumSize().getHeight();
          if (closedWidth < minW) {
            closedWidth = minW;
          }
          if (closedHeight < minH) {
            closedHeight = minH;
          }

        }

        super.setFrame(x, y, closedWidth, closedHeight);
      } else {
        closedWidth = this.width;
        closedHeight = this.height;
      }
      setBoundsDirty(true);
      boundsChanged();
    }

  }

  /**
   * Overwritten to update the bounds of the realizer at query time
   * if necessary.
   */
  public Rectangle2D.Double getBoundingBox() {
    if (boundsDirty && configuration.genericAutoBoundsFeature != null) {
      configuration.genericAutoBoundsFeature.recalculateBounds(this);
      boundsChanged();
    }
    return super.getBoundingBox();
  }

  /**
   * Returns the border insets of this group realizer.
   * @see #setBorderInsets(Insets)
   * @see #getMinimalInsets()
   * @see #getAutoBoundsFeature()
   */
  public Insets getBorderInsets() {
    return new Insets((int) Math.rint(borderTop), (int) Math.rint(borderLeft), (int) Math
            .rint(borderBottom), (int) Math.rint(borderRight));
  }

  /**
   * Returns the minimal insets.
   * @see #setMinimalInsets(Insets)
   * @see #getBorderInsets()
   * @see #getAutoBoundsFeature
   */
  public Insets getMinimalInsets() {
    return new Insets((int) Math.rint(minimalTop), (int) Math.rint(minimalLeft),
            (int) Math.rint(minimalBottom), (int) Math.rint(minimalRight));
  }

  /**
   * Returns a new GroupNodeRealizer.StateChangeListener.
   * @see GroupNodeRealizer.StateChangeListener
   */
  static public HierarchyListener getStateChangeListener() {
    return new GroupNodeRealizer.StateChangeListener();
  }

  /**
   * Accesses the AutoBoundsFeature of this node.
   * If the configuration provides a GenericAutoBoundsFeature, a cached
   * feature instance backed by it is returned; otherwise the
   * implementation of the super class is used.
   * @see AutoBoundsFeature
   */
  public AutoBoundsFeature getAutoBoundsFeature() {
    if (configuration.genericAutoBoundsFeature != null) {
      if (cachedAutoBoundsFeature == null) {
        cachedAutoBoundsFeature = new GroupAutoBoundsFeatureImpl(this);
      }
      return cachedAutoBoundsFeature;
    } else {
      cachedAutoBoundsFeature = null;
      return super.getAutoBoundsFeature();
    }
  }

  /**
   * Sets the minimal insets and recalculates the bounds if
   * the configuration provides a GenericAutoBoundsFeature.
   * @see #getMinimalInsets()
   * @see #getBorderInsets()
   * @see #getAutoBoundsFeature
   */
  public void setMinimalInsets(Insets insets) {
    minimalBottom = insets.bottom;
    minimalTop = insets.top;
    minimalLeft = insets.left;
    minimalRight = insets.right;
    if (configuration.genericAutoBoundsFeature != null) {
      configuration.genericAutoBoundsFeature.recalculateBounds(this);
    }
  }

  /**
   * Sets the border insets and recalculates the bounds if
   * the configuration provides a GenericAutoBoundsFeature.
   * @see #getBorderInsets()
   * @see #getMinimalInsets()
   * @see #getAutoBoundsFeature
   */
  public void setBorderInsets(Insets insets) {
    borderTop = insets.top;
    borderBottom = insets.bottom;
    borderRight = insets.right;
    borderLeft = insets.left;
    if (configuration.genericAutoBoundsFeature != null) {
      configuration.genericAutoBoundsFeature.recalculateBounds(this);
    }
  }

  /**
   * Loads the members of the node from the provided ObjectInputStream.
   * This allows a basic implementation of
   * automatic serialization support for
   * persistent realizer settings. To be able
   * to use this method, the method {@link #write(ObjectOutputStream) write}
   * must be implemented correspondingly.
   * @param ois The stream where the data is read from.
   * @throws IOException if a read error occurs.
   * @throws BadVersionException if the entity persisted via <code>write</code>
   *                             is not of this version.
   * @throws ClassNotFoundException if the loading of the persistent data
   *                                failed to access certain classes.
   */
  public void read(ObjectInputStream ois) throws IOException,
          ClassNotFoundException {
    switch (ois.readByte()) {
      case 0:
        super.read(ois);
        autoResize = ois.readBoolean();
        closedHeight = ois.readDouble();
        closedWidth = ois.readDouble();

        borderBottom = ois.readDouble();
        borderLeft = ois.readDouble();
        borderTop = ois.readDouble();
        borderRight = ois.readDouble();

        minimalBottom = ois.readDouble();
        minimalLeft = ois.readDouble();
        minimalTop = ois.readDouble();
        minimalRight = ois.readDouble();

        groupClosed = ois.readBoolean();
        break;
      default:
        throw new BadVersionException();
    }
  }

  /**
   * Writes the members of the realizer to the provided ObjectOutputStream.
   * This allows a basic implementation of
   * automatic serialization support for
   * persistent realizer settings. To be able
   * to use this method, the method {@link #read(ObjectInputStream) read}
   * must be implemented correspondingly.
   * @param oos The stream where the data is written to.
   * @throws IOException if a write error occurs.
   */
  public void write(ObjectOutputStream oos) throws IOException {
    oos.writeByte(0);
    super.write(oos);

    oos.writeBoolean(autoResize);

    oos.writeDouble(closedHeight);
    oos.writeDouble(closedWidth);

    oos.writeDouble(borderBottom);
    oos.writeDouble(borderLeft);
    oos.writeDouble(borderTop);
    oos.writeDouble(borderRight);

    oos.writeDouble(minimalBottom);
    oos.writeDouble(minimalLeft);
    oos.writeDouble(minimalTop);
    oos.writeDouble(minimalRight);

    oos.writeBoolean(groupClosed);
  }

  /**
   * Interface extension for GenericNodeRealizer-based group nodes.
   * Instances of this auto bounds feature will be used with
   * {@link y.view.hierarchy.GenericGroupNodeRealizer GenericGroupNodeRealizer}.
   * @see HierarchyManager
   */
  public static interface GenericAutoBoundsFeature {
    /**
     * Updates this node realizer's bounds so that its children fit in
     * its bounds.
     */
    void recalculateBounds(NodeRealizer realizer);

    /**
     * Calculates the bounding box of the group node that respects the minimal insets.
     */
    Rectangle2D calcMinimumInsetBounds(NodeRealizer realizer);

    /**
     * Gets the auto bounds insets for the given realizer.
     * @see AutoBoundsFeature#getAutoBoundsInsets()
     */
    Insets getAutoBoundsInsets(NodeRealizer nodeRealizer);
  }

  /**
   * AutoBoundsFeature implementation backed by the GenericAutoBoundsFeature
   * of the realizer's configuration.
   */
  static final class GroupAutoBoundsFeatureImpl implements AutoBoundsFeature {
    final GenericGroupNodeRealizer realizer;

    public GroupAutoBoundsFeatureImpl(GenericGroupNodeRealizer realizer) {
      this.realizer = realizer;
    }

    public void setAutoBoundsEnabled(boolean enabled) {
      //when auto bounds get switched on for an open group within a hierarchy,
      //the border insets are derived from the current bounds before recalculating
      if (!realizer.autoResize && enabled) {
        if (realizer.isGroupClosed() || isHierarchyUnavailable()) {
          //closed or not in a hierarchy: only store the flag
          realizer.autoResize = enabled;
        } else {
          //calculate current inset correspondences
          GenericGroupNodeRealizer.GenericAutoBoundsFeature feature = realizer.configuration.genericAutoBoundsFeature;
          Rectangle2D insetFreeBounds = feature.calcMinimumInsetBounds(realizer);

          double rightBound = insetFreeBounds.getX() + insetFreeBounds.getWidth();
          double bottomBound = insetFreeBounds.getY() + insetFreeBounds.getHeight();

          realizer.borderRight = realizer.x + realizer.width > rightBound ? realizer.x + realizer.width - rightBound : 0.0d;

          realizer.borderTop = realizer.y < insetFreeBounds.getY() ? insetFreeBounds.getY() - realizer.y : 0.0d;
          realizer.borderBottom = realizer.y + realizer.height > bottomBound ? realizer.y + realizer.height - bottomBound : 0.0d;
          realizer.borderLeft = realizer.x < insetFreeBounds.getX() ? insetFreeBounds.getX() - realizer.x : 0.0d;

          //automatic resize is started
          realizer.autoResize = enabled;
          feature.recalculateBounds(realizer);
        }
      } else {
        realizer.autoResize = enabled;
      }
    }

    public boolean isAutoBoundsEnabled() {
      return realizer.isAutoResize() && !realizer.isGroupClosed() && !isHierarchyUnavailable();
    }

    public Rectangle2D getMinimalAutoBounds() {
      GenericGroupNodeRealizer.GenericAutoBoundsFeature feature = realizer.configuration.genericAutoBoundsFeature;

      if (feature != null) {
        return feature.calcMinimumInsetBounds(realizer);
      } else {
        //no generic auto bounds feature configured, fall back to the union rect
        //of an empty rectangle at (0,0)
        Rectangle2D.Double result = new Rectangle2D.Double(0, 0, -1, -1);
        realizer.calcUnionRect(result);
        return result;
      }
    }

    public void setAutoBoundsInsets(Insets insets) {
      realizer.setBorderInsets(insets);
    }

    public Insets getAutoBoundsInsets() {
      GenericGroupNodeRealizer.GenericAutoBoundsFeature feature = realizer.configuration.genericAutoBoundsFeature;

      if (feature != null) {
        return feature.getAutoBoundsInsets(realizer);
      } else {
        //no generic auto bounds feature configured, return empty insets
        return new Insets(0, 0, 0, 0);
      }
    }

    private boolean isHierarchyUnavailable() {
      HierarchyManager hm = getHierarchyManager();
      return hm == null || !hm.getChildren(realizer.getNode()).ok();
    }

    private HierarchyManager getHierarchyManager() {
      Node node = realizer.getNode();
      return node == null ? null : HierarchyManager.getInstance(node.getGraph());
    }
  }

  private static Class genericAutoBoundsFeatureClass;
  private static Class genericSizeConstraintProviderClass;
  private static Class labelBoundsChangedHandlerClass;
  private static Class painterClass;
  private static Class containsTestClass;
  private static Class genericMouseInputEditorProviderClass;
  private static Class initializerClass;

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
