package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import y.base.EdgeCursor;
import y.base.Graph;
import y.base.Node;
import y.base.YList;
import y.io.BadVersionException;
import y.layout.NodeLayout;
import y.view.hierarchy.AutoBoundsFeature;

/**
 * The visual representation of a node of a {@link Graph2D}: its bounds, colors,
 * line type, labels, layer and selection state. Subclasses paint the node in
 * {@link #paintNode(Graphics2D)}. As a {@link NodeLayout} it is what layouters
 * read and write.
 */
public abstract class NodeRealizer implements NodeLayout {
  protected double x;
  protected double y;
  protected double width = 30;
  protected double height = 30;

  private Color fillColor = new Color(255, 204, 0);
  private Color fillColor2;
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private boolean visible = true;
  private byte layer;
  private final YList labels = new YList();
  private Node node;

  public NodeRealizer() {
  }

  /** Creates a realizer with the bounds, look and labels of the given one. */
  public NodeRealizer(NodeRealizer r) {
    x = r.x;
    y = r.y;
    width = r.width;
    height = r.height;
    fillColor = r.fillColor;
    fillColor2 = r.fillColor2;
    lineColor = r.lineColor;
    lineType = r.lineType;
    selected = r.selected;
    visible = r.visible;
    layer = r.layer;
    for (int i = 0; i < r.labelCount(); i++) {
      addLabel((NodeLabel) r.getLabel(i).clone());
    }
  }

  /** Returns a realizer of this realizer's class with the values of the given one. */
  public abstract NodeRealizer createCopy(NodeRealizer r);

  /** Returns a copy of this realizer. */
  public NodeRealizer createCopy() {
    return createCopy(this);
  }

  /** Paints the node itself; labels are painted by {@link #paint(Graphics2D)}. */
  protected abstract void paintNode(Graphics2D gfx);

  // -------------------------------------------------------------------------
  // node

  /** Binds this realizer to its node; the adjacent edges take its bounds. */
  public void bindNode(Node node) {
    this.node = node;
    boundsChanged();
  }

  public Node getNode() {
    return node;
  }

  /** Returns the graph of the node, or <code>null</code>. */
  public Graph2D getViewGraph() {
    Graph g = node != null ? node.getGraph() : null;
    return g instanceof Graph2D ? (Graph2D) g : null;
  }

  /** Returns the graph of the node, or <code>null</code>; same as {@link #getViewGraph()}. */
  public Graph2D getGraph2D() {
    return getViewGraph();
  }

  // -------------------------------------------------------------------------
  // bounds

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }

  public double getCenterX() {
    return x + width / 2;
  }

  public double getCenterY() {
    return y + height / 2;
  }

  /** Sets bounds; all other bound setters end here. */
  public void setFrame(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    boundsChanged();
  }

  public void setLocation(double x, double y) {
    setFrame(x, y, width, height);
  }

  /** Sets the size, keeping the upper left corner. */
  public void setSize(double width, double height) {
    setFrame(x, y, width, height);
  }

  public void setWidth(double width) {
    setSize(width, height);
  }

  public void setHeight(double height) {
    setSize(width, height);
  }

  public void setCenter(double cx, double cy) {
    setLocation(cx - width / 2, cy - height / 2);
  }

  public void setCenterX(double cx) {
    setCenter(cx, getCenterY());
  }

  public void setCenterY(double cy) {
    setCenter(getCenterX(), cy);
  }

  public void moveBy(double dx, double dy) {
    setLocation(x + dx, y + dy);
  }

  /** Returns the bounds of the node. */
  public Rectangle2D.Double getBoundingBox() {
    return new Rectangle2D.Double(x, y, width, height);
  }

  /**
   * Called when the bounds changed: the label positions and the paths of the
   * adjacent edges are computed again.
   */
  protected void boundsChanged() {
    for (int i = 0; i < labels.size(); i++) {
      ((NodeLabel) labels.elementAt(i)).setOffsetDirty();
    }
    Graph2D g = getViewGraph();
    if (g != null) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        g.getRealizer(ec.edge()).setDirty();
      }
    }
  }

  /** Enlarges the rectangle to contain the node and its labels. */
  public void calcUnionRect(Rectangle2D r) {
    union(r, x, y, width, height);
    for (int i = 0; i < labels.size(); i++) {
      ((NodeLabel) labels.elementAt(i)).calcUnionRect(r);
    }
  }

  /** Enlarges the rectangle to contain the node if the node is in the given layer. */
  public void calcUnionRect(Rectangle2D r, byte layer) {
    if (this.layer == layer) {
      calcUnionRect(r);
    }
  }

  /** Adds the box to r; an empty r is replaced by the box. */
  static void union(Rectangle2D r, double x, double y, double w, double h) {
    if (r.isEmpty()) {
      r.setFrame(x, y, w, h);
    } else {
      r.add(new Rectangle2D.Double(x, y, w, h));
    }
  }

  /** Returns whether (x, y) lies in the node. */
  public boolean contains(double px, double py) {
    return px >= x && px <= x + width && py >= y && py <= y + height;
  }

  /** Returns whether the node lies completely in the given box. */
  public boolean isInBox(double bx, double by, double bw, double bh) {
    return x >= bx && y >= by && x + width <= bx + bw && y + height <= by + bh;
  }

  /**
   * Finds where the segment from (ix, iy) to (ox, oy) crosses the border of the
   * node, one end lying inside and the other outside.
   * @return <code>false</code> if both ends lie on the same side
   */
  public boolean findIntersection(double ix, double iy, double ox, double oy, Point2D result) {
    boolean inside = contains(ix, iy);
    if (inside == contains(ox, oy)) {
      return false;
    }
    for (int i = 0; i < 30; i++) {
      double mx = (ix + ox) / 2;
      double my = (iy + oy) / 2;
      if (contains(mx, my) == inside) {
        ix = mx;
        iy = my;
      } else {
        ox = mx;
        oy = my;
      }
    }
    result.setLocation((ix + ox) / 2, (iy + oy) / 2);
    return true;
  }

  // -------------------------------------------------------------------------
  // hot spots

  /**
   * Returns which resize handle of a selected node lies at (px, py): 1 to 8
   * clockwise from the upper left corner, 0 for none.
   */
  public byte hotSpotHit(double px, double py) {
    if (selected) {
      for (byte i = 1; i <= 8; i++) {
        if (Math.abs(px - hotSpotX(i)) <= 3 && Math.abs(py - hotSpotY(i)) <= 3) {
          return i;
        }
      }
    }
    return 0;
  }

  private double hotSpotX(int i) {
    return i == 1 || i == 7 || i == 8 ? x : i == 2 || i == 6 ? x + width / 2 : x + width;
  }

  private double hotSpotY(int i) {
    return i <= 3 ? y : i == 4 || i == 8 ? y + height / 2 : y + height;
  }

  /** Paints the resize handles. */
  protected void paintHotSpots(Graphics2D gfx) {
    Rectangle2D.Double r = SharedShapes.getInstance().rectangle;
    gfx.setColor(Color.black);
    for (int i = 1; i <= 8; i++) {
      r.setFrame(hotSpotX(i) - 2.5, hotSpotY(i) - 2.5, 5, 5);
      gfx.fill(r);
    }
  }

  // -------------------------------------------------------------------------
  // painting

  /** Paints the node and its labels if it is visible. */
  public void paint(Graphics2D gfx) {
    if (visible) {
      paintNode(gfx);
      paintText(gfx);
    }
  }

  /** Paints the labels. */
  public void paintText(Graphics2D gfx) {
    for (int i = 0; i < labels.size(); i++) {
      ((NodeLabel) labels.elementAt(i)).paint(gfx);
    }
  }

  /** Paints a quick approximation: the filled bounds. */
  public void paintSloppy(Graphics2D gfx) {
    if (visible) {
      Rectangle2D.Double r = SharedShapes.getInstance().rectangle;
      r.setFrame(x, y, width, height);
      gfx.setColor(fillColor != null ? fillColor : lineColor);
      gfx.fill(r);
    }
  }

  // -------------------------------------------------------------------------
  // look and state

  public Color getFillColor() {
    return fillColor;
  }

  /** Sets the fill color; <code>null</code> for a transparent node. */
  public void setFillColor(Color c) {
    fillColor = c;
  }

  /** Returns the second color of a gradient fill, or <code>null</code>. */
  public Color getFillColor2() {
    return fillColor2;
  }

  public void setFillColor2(Color c) {
    fillColor2 = c;
  }

  public Color getLineColor() {
    return lineColor;
  }

  /** Sets the outline color; <code>null</code> for no outline. */
  public void setLineColor(Color c) {
    lineColor = c;
  }

  public LineType getLineType() {
    return lineType;
  }

  public void setLineType(LineType t) {
    lineType = t;
  }

  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; a change is told to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getViewGraph();
      if (g != null) {
        g.fireGraph2DSelectionEvent(node);
      }
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Returns the layer; nodes of layer 0 are painted above the others. */
  public byte getLayer() {
    return layer;
  }

  public void setLayer(byte layer) {
    this.layer = layer;
  }

  /** Sets the layer, and with <code>withEdges</code> that of the adjacent edges too. */
  public void setLayer(byte layer, boolean withEdges) {
    setLayer(layer);
    Graph2D g = getViewGraph();
    if (withEdges && g != null) {
      for (EdgeCursor ec = node.edges(); ec.ok(); ec.next()) {
        g.getRealizer(ec.edge()).setLayer(layer);
      }
    }
  }

  /** Returns the provider of mouse editors for this node; none by default. */
  public MouseInputEditorProvider getMouseInputEditorProvider() {
    return null;
  }

  /** Returns the feature that keeps a group node around its children; none by default. */
  public AutoBoundsFeature getAutoBoundsFeature() {
    return null;
  }

  /** Returns the size limits of this node; none by default. */
  public SizeConstraintProvider getSizeConstraintProvider() {
    return null;
  }

  // -------------------------------------------------------------------------
  // labels

  public int labelCount() {
    return labels.size();
  }

  public NodeLabel getLabel(int i) {
    return (NodeLabel) labels.elementAt(i);
  }

  /** Returns the first label, which is created if there is none. */
  public NodeLabel getLabel() {
    if (labels.isEmpty()) {
      addLabel(createNodeLabel());
    }
    return getLabel(0);
  }

  /** Creates a label for this realizer. */
  protected NodeLabel createNodeLabel() {
    return new NodeLabel();
  }

  public void addLabel(NodeLabel label) {
    labels.add(label);
    label.bindRealizer(this);
  }

  public void removeLabel(NodeLabel label) {
    labels.remove(label);
  }

  /** Sets the text of the first label. */
  public void setLabelText(String text) {
    getLabel().setText(text);
  }

  /** Returns the text of the first label, "" if there is none. */
  public String getLabelText() {
    return labels.isEmpty() ? "" : getLabel(0).getText();
  }

  /** Called when the size of a label changed. */
  public void labelBoundsChanged(NodeLabel label) {
  }

  // -------------------------------------------------------------------------
  // serialization

  /** Writes bounds, look and labels. */
  public void write(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    out.writeDouble(x);
    out.writeDouble(y);
    out.writeDouble(width);
    out.writeDouble(height);
    YLabel.writeColor(out, fillColor);
    YLabel.writeColor(out, fillColor2);
    YLabel.writeColor(out, lineColor);
    out.writeFloat(lineType.getLineWidth());
    out.writeByte(lineType.getLineStyle());
    out.writeBoolean(visible);
    out.writeByte(layer);
    out.writeInt(labels.size());
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).write(out);
    }
  }

  /** Reads what {@link #write(ObjectOutputStream)} wrote. */
  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new BadVersionException();
    }
    double rx = in.readDouble();
    double ry = in.readDouble();
    double rw = in.readDouble();
    double rh = in.readDouble();
    fillColor = YLabel.readColor(in);
    fillColor2 = YLabel.readColor(in);
    lineColor = YLabel.readColor(in);
    lineType = LineType.getLineType(Math.round(in.readFloat()), in.readByte());
    visible = in.readBoolean();
    layer = in.readByte();
    labels.clear();
    for (int n = in.readInt(); n > 0; n--) {
      NodeLabel l = createNodeLabel();
      addLabel(l);
      l.read(in);
    }
    setFrame(rx, ry, rw, rh);
  }
}
