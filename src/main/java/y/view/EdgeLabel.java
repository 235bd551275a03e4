package y.view;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.Map;

import y.base.Edge;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.SliderEdgeLabelModel;

/**
 * A label of an edge. Its place follows from its {@link EdgeLabelModel} and
 * model parameter; by default it sits in the middle of the first segment.
 * With an {@link AutoRotationSliderEdgeLabelModel} the label is painted turned
 * to the direction of the edge, and its box is the bounds of the turned label.
 */
public class EdgeLabel extends YLabel implements EdgeLabelLayout {
  private static final Configuration defaultConfiguration;

  static {
    Map map = new HashMap();
    map.put(Painter.class, DefaultPainter.INSTANCE);
    map.put(Layout.class, DefaultPainter.INSTANCE);
    map.put(BoundsProvider.class, DefaultPainter.INSTANCE);
    map.put(UserDataHandler.class, new SimpleUserDataHandler(SimpleUserDataHandler.REFERENCE_ON_FAILURE));
    defaultConfiguration = new Configuration(map, map, null);
  }

  private EdgeRealizer realizer;
  private EdgeLabelModel labelModel = new SliderEdgeLabelModel(SliderEdgeLabelModel.CENTER_SLIDER);
  private Object modelParameter = new SliderEdgeLabelModel.ModelParameter(
      0, 0.5, new YVector(0, 0), SliderEdgeLabelModel.CENTER_RATIO, 0.5);
  private byte preferredPlacement;
  private double boxWidth;
  private double boxHeight;

  public EdgeLabel() {
    this("");
  }

  public EdgeLabel(String text) {
    setText(text);
  }

  public Object clone() {
    EdgeLabel l = new EdgeLabel();
    l.adoptValues(this);
    return l;
  }

  public void adoptValues(YLabel l) {
    super.adoptValues(l);
    if (l instanceof EdgeLabel) {
      EdgeLabel el = (EdgeLabel) l;
      labelModel = el.labelModel;
      modelParameter = el.modelParameter;
      preferredPlacement = el.preferredPlacement;
    }
  }

  Configuration getDefaultConfiguration() {
    return defaultConfiguration;
  }

  /** Associates this label with its edge realizer. */
  public void bindRealizer(EdgeRealizer realizer) {
    this.realizer = realizer;
    setOffsetDirty();
  }

  /** Returns the edge realizer of this label, or <code>null</code>. */
  public EdgeRealizer getOwner() {
    return realizer;
  }

  /** Returns the edge of this label, or <code>null</code>. */
  public Edge getEdge() {
    return realizer != null ? realizer.getEdge() : null;
  }

  void fireSelectionEvent() {
    Graph2D g = realizer != null ? realizer.getGraph2D() : null;
    if (g != null) {
      g.fireGraph2DSelectionEvent(this);
    }
  }

  public EdgeLabelModel getLabelModel() {
    return labelModel;
  }

  /** Sets the label model; the label goes to the model's default position. */
  public void setLabelModel(EdgeLabelModel model) {
    labelModel = model;
    modelParameter = model.getDefaultParameter();
    setOffsetDirty();
  }

  public Object getModelParameter() {
    return modelParameter;
  }

  public void setModelParameter(Object parameter) {
    modelParameter = parameter;
    setOffsetDirty();
  }

  public byte getPreferredPlacement() {
    return preferredPlacement;
  }

  /** Sets the placement a labeling algorithm should prefer. */
  public void setPreferredPlacement(byte placement) {
    preferredPlacement = placement;
  }

  /** Returns the angle the label is turned by, in radians. */
  double getRotationAngle() {
    return labelModel instanceof AutoRotationSliderEdgeLabelModel && realizer != null && realizer.getEdge() != null
        ? ((AutoRotationSliderEdgeLabelModel) labelModel).getRotationAngle(this) : 0;
  }

  /** Computes the box from the label model; the offset is relative to the source node center. */
  public void calculateOffset() {
    double w = getWidth();
    double h = getHeight();
    double a = getRotationAngle();
    boxWidth = Math.abs(w * Math.cos(a)) + Math.abs(h * Math.sin(a));
    boxHeight = Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a));
    if (realizer == null || realizer.getGraph2D() == null) {
      setOffset(0, 0);
      return;
    }
    NodeRealizer s = realizer.getSourceRealizer();
    YPoint p = labelModel.getLabelPlacement(new YDimension(w, h), realizer, s,
        realizer.getTargetRealizer(), modelParameter);
    setOffset(p.getX() - s.getCenterX(), p.getY() - s.getCenterY());
  }

  public YRectangle getBox() {
    double ox = getOffsetX();
    double oy = getOffsetY();
    if (realizer == null || realizer.getGraph2D() == null) {
      return new YRectangle(ox, oy, boxWidth, boxHeight);
    }
    NodeRealizer s = realizer.getSourceRealizer();
    return new YRectangle(s.getCenterX() + ox, s.getCenterY() + oy, boxWidth, boxHeight);
  }

  /** Paints the label, turned as its model says. */
  public void paint(Graphics2D gfx) {
    double a = getRotationAngle();
    if (a == 0) {
      super.paint(gfx);
      return;
    }
    YRectangle b = getBox();
    AffineTransform t = gfx.getTransform();
    gfx.rotate(a, b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
    super.paint(gfx);
    gfx.setTransform(t);
  }

  public void repaint() {
    Graph2D g = realizer != null ? realizer.getGraph2D() : null;
    if (g != null) {
      YRectangle b = getBox();
      g.updateViews(b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }
  }
}
