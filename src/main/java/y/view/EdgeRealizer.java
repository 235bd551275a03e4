package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.base.Edge;
import y.base.Graph;
import y.base.ListCell;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLayout;

/**
 * The visual representation of an edge of a {@link Graph2D}: its bends, ports,
 * arrows, line, labels, layer and selection state. Subclasses compute the drawn
 * path in {@link #calculatePath(GeneralPath, Point2D, Point2D)}. As an
 * {@link EdgeLayout} it is what layouters read and write: the bends are the
 * control points and the ports the end points relative to the node centers.
 */
public abstract class EdgeRealizer implements EdgeLayout {
  BendList bends = new BendList();

  private Port sourcePort;
  private Port targetPort;
  private Arrow sourceArrow = Arrow.NONE;
  private Arrow targetArrow = Arrow.NONE;
  private Color lineColor = Color.black;
  private LineType lineType = LineType.LINE_1;
  private boolean selected;
  private boolean visible = true;
  private byte layer;
  private final YList labels = new YList();
  private Edge edge;

  private final GeneralPath path = new GeneralPath();
  private final Point2D.Double sourceIntersection = new Point2D.Double();
  private final Point2D.Double targetIntersection = new Point2D.Double();
  private boolean dirty = true;
  private byte clip;

  public EdgeRealizer() {
    setSourcePort(new Port());
    setTargetPort(new Port());
  }

  /** Creates a realizer with the bends, ports, look and labels of the given one. */
  public EdgeRealizer(EdgeRealizer r) {
    setSourcePort(r.sourcePort.createCopy());
    setTargetPort(r.targetPort.createCopy());
    for (BendCursor bc = r.bends(); bc.ok(); bc.next()) {
      Bend b = bc.bend();
      appendBend(b.getX(), b.getY()).setSelected(b.isSelected());
    }
    sourceArrow = r.sourceArrow;
    targetArrow = r.targetArrow;
    lineColor = r.lineColor;
    lineType = r.lineType;
    selected = r.selected;
    visible = r.visible;
    layer = r.layer;
    for (int i = 0; i < r.labelCount(); i++) {
      addLabel((EdgeLabel) r.getLabel(i).clone());
    }
  }

  /** Returns a realizer of this realizer's class with the values of the given one. */
  public abstract EdgeRealizer createCopy(EdgeRealizer r);

  /** Returns a copy of this realizer. */
  public EdgeRealizer createCopy() {
    return createCopy(this);
  }

  /**
   * Computes the drawn path between the node borders, shortened for the arrows.
   * @param src receives the point where the path leaves the source node
   * @param tgt receives the point where the path enters the target node
   * @return bit 4 if the source end was shortened for its arrow, bit 8 for the target end
   */
  protected abstract byte calculatePath(GeneralPath path, Point2D src, Point2D tgt);

  // -------------------------------------------------------------------------
  // edge

  /** Binds this realizer to its edge. */
  public void bindEdge(Edge edge) {
    this.edge = edge;
    setDirty();
  }

  public Edge getEdge() {
    return edge;
  }

  /** Returns the graph of the edge, or <code>null</code>. */
  public Graph2D getGraph2D() {
    Graph g = edge != null ? edge.getGraph() : null;
    return g instanceof Graph2D ? (Graph2D) g : null;
  }

  public NodeRealizer getSourceRealizer() {
    return ((Graph2D) edge.getGraph()).getRealizer(edge.source());
  }

  public NodeRealizer getTargetRealizer() {
    return ((Graph2D) edge.getGraph()).getRealizer(edge.target());
  }

  // -------------------------------------------------------------------------
  // bends

  public int bendCount() {
    return bends.size();
  }

  public Bend getBend(int i) {
    return (Bend) bends.elementAt(i);
  }

  public BendCursor bends() {
    return bends.bends();
  }

  public Bend firstBend() {
    return bends.firstBend();
  }

  public Bend lastBend() {
    return bends.lastBend();
  }

  /** Returns the index of the bend, -1 if it is not a bend of this edge. */
  public int bendPos(Bend b) {
    return bends.indexOf(b);
  }

  /** Adds a bend at (x, y) after the last bend. */
  public Bend appendBend(double x, double y) {
    Bend b = new Bend(this, x, y);
    bends.addLast(b);
    setDirty();
    return b;
  }

  /**
   * Creates a bend at (x, y) and puts it after ({@link Graph#AFTER}) or before
   * ({@link Graph#BEFORE}) the reference bend; a <code>null</code> reference means
   * last or first.
   */
  public Bend createBend(double x, double y, Bend ref, int dir) {
    Bend b = new Bend(this, x, y);
    reInsertBend(b, ref, dir);
    return b;
  }

  /** Puts a removed bend of this edge back, placed as in {@link #createBend}. */
  public void reInsertBend(Bend b, Bend ref, int dir) {
    ListCell cell = ref == null ? null : bends.findCell(ref);
    if (cell == null) {
      if (dir == Graph.AFTER) {
        bends.addLast(b);
      } else {
        bends.addFirst(b);
      }
    } else if (dir == Graph.AFTER) {
      bends.insertAfter(b, cell);
    } else {
      bends.insertBefore(b, cell);
    }
    setDirty();
  }

  /** Removes the bend from this edge and returns it. */
  public Bend removeBend(Bend b) {
    bends.remove(b);
    setDirty();
    return b;
  }

  public void clearBends() {
    bends.clear();
    setDirty();
  }

  // -------------------------------------------------------------------------
  // EdgeLayout

  public int pointCount() {
    return bendCount();
  }

  public YPoint getPoint(int i) {
    Bend b = getBend(i);
    return new YPoint(b.getX(), b.getY());
  }

  public void addPoint(double x, double y) {
    appendBend(x, y);
  }

  public void setPoint(int i, double x, double y) {
    getBend(i).setLocation(x, y);
  }

  public void clearPoints() {
    clearBends();
  }

  public YPoint getSourcePoint() {
    return new YPoint(sourcePort.getOffsetX(), sourcePort.getOffsetY());
  }

  public void setSourcePoint(YPoint p) {
    sourcePort.setOffsets(p.getX(), p.getY());
  }

  public YPoint getTargetPoint() {
    return new YPoint(targetPort.getOffsetX(), targetPort.getOffsetY());
  }

  public void setTargetPoint(YPoint p) {
    targetPort.setOffsets(p.getX(), p.getY());
  }

  // -------------------------------------------------------------------------
  // ports and arrows

  public Port getSourcePort() {
    return sourcePort;
  }

  public void setSourcePort(Port p) {
    sourcePort = p;
    p.setOwner(this);
    setDirty();
  }

  public Port getTargetPort() {
    return targetPort;
  }

  public void setTargetPort(Port p) {
    targetPort = p;
    p.setOwner(this);
    setDirty();
  }

  public Arrow getSourceArrow() {
    return sourceArrow;
  }

  public void setSourceArrow(Arrow a) {
    sourceArrow = a;
    setDirty();
  }

  public Arrow getTargetArrow() {
    return targetArrow;
  }

  public void setTargetArrow(Arrow a) {
    targetArrow = a;
    setDirty();
  }

  /** Returns how much the arrows grow with the line width. */
  public float getArrowScaleFactor() {
    float w = lineType.getLineWidth();
    return w == 1 ? 1 : 1 + (w - 1) / 8f;
  }

  // -------------------------------------------------------------------------
  // path

  /** Marks the path and the label positions to be computed again. */
  public void setDirty() {
    dirty = true;
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).setOffsetDirty();
    }
  }

  private void updatePath() {
    if (dirty && edge != null && edge.getGraph() instanceof Graph2D) {
      dirty = false;
      clip = calculatePath(path, sourceIntersection, targetIntersection);
    }
  }

  /** Returns the drawn path. */
  public GeneralPath getPath() {
    updatePath();
    return path;
  }

  /** Returns where the edge leaves the source node. */
  public Point2D getSourceIntersection() {
    updatePath();
    return sourceIntersection;
  }

  /** Returns where the edge enters the target node. */
  public Point2D getTargetIntersection() {
    updatePath();
    return targetIntersection;
  }

  /**
   * Returns the number of the segment at (x, y), counted from 1 at the source;
   * 0 if no segment is there.
   */
  public int containsSeg(double x, double y) {
    updatePath();
    double tolerance = Math.max(3, lineType.getLineWidth() / 2 + 1);
    double px = sourceIntersection.x;
    double py = sourceIntersection.y;
    int n = bendCount();
    for (int i = 0; i <= n; i++) {
      double qx = i < n ? getBend(i).getX() : targetIntersection.x;
      double qy = i < n ? getBend(i).getY() : targetIntersection.y;
      if (Line2D.ptSegDist(px, py, qx, qy, x, y) <= tolerance) {
        return i + 1;
      }
      px = qx;
      py = qy;
    }
    return 0;
  }

  /** Returns whether (x, y) lies on the edge. */
  public boolean contains(double x, double y) {
    return containsSeg(x, y) > 0;
  }

  /** Enlarges the rectangle to contain the path, arrows and labels. */
  public void calcUnionRect(Rectangle2D r) {
    updatePath();
    Rectangle2D b = path.getBounds2D();
    if (!path.getPathIterator(null).isDone()) {
      double grow = lineType.getLineWidth() / 2 + 1
          + getArrowScaleFactor() * Math.max(sourceArrow.getArrowLength(), targetArrow.getArrowLength());
      NodeRealizer.union(r, b.getX() - grow, b.getY() - grow, b.getWidth() + 2 * grow, b.getHeight() + 2 * grow);
    }
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).calcUnionRect(r);
    }
  }

  // -------------------------------------------------------------------------
  // painting

  /** Paints path, arrows, handles and labels if the edge is visible. */
  public void paint(Graphics2D gfx) {
    if (!visible) {
      return;
    }
    updatePath();
    gfx.setColor(lineColor);
    gfx.setStroke(lineType);
    gfx.draw(path);
    gfx.setStroke(LineType.LINE_1);
    paintArrows(gfx);
    if (selected) {
      paintPorts(gfx);
    }
    for (BendCursor bc = bends(); bc.ok(); bc.next()) {
      bc.bend().paint(gfx);
    }
    for (int i = 0; i < labels.size(); i++) {
      getLabel(i).paint(gfx);
    }
  }

  /** Paints the path only. */
  public void paintSloppy(Graphics2D gfx) {
    if (visible) {
      updatePath();
      gfx.setColor(lineColor);
      gfx.draw(path);
    }
  }

  /** Paints the handles of the ports. */
  protected void paintPorts(Graphics2D gfx) {
    sourcePort.paint(gfx, getSourceRealizer());
    targetPort.paint(gfx, getTargetRealizer());
  }

  private void paintArrows(Graphics2D gfx) {
    float[] first = null;
    float[] last = null;
    float[] prev = null;
    float[] c = new float[6];
    for (PathIterator it = path.getPathIterator(null, 1); !it.isDone(); it.next()) {
      it.currentSegment(c);
      prev = last;
      last = new float[]{c[0], c[1]};
      if (first == null) {
        first = last;
      }
    }
    if (first == null) {
      return;
    }
    if ((clip & 4) != 0) {
      paintArrow(gfx, sourceArrow, sourceIntersection, first[0], first[1]);
    }
    if ((clip & 8) != 0) {
      paintArrow(gfx, targetArrow, targetIntersection, last[0], last[1]);
    }
  }

  private void paintArrow(Graphics2D gfx, Arrow a, Point2D tip, double fromX, double fromY) {
    AffineTransform t = gfx.getTransform();
    gfx.translate(tip.getX(), tip.getY());
    float f = getArrowScaleFactor();
    gfx.scale(f, f);
    gfx.setColor(lineColor);
    a.paint(gfx, 0, 0, tip.getX() - fromX, tip.getY() - fromY);
    gfx.setTransform(t);
  }

  // -------------------------------------------------------------------------
  // look and state

  public Color getLineColor() {
    return lineColor;
  }

  public void setLineColor(Color c) {
    lineColor = c;
  }

  public LineType getLineType() {
    return lineType;
  }

  public void setLineType(LineType t) {
    lineType = t;
    setDirty();
  }

  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; a change is told to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      Graph2D g = getGraph2D();
      if (g != null) {
        g.fireGraph2DSelectionEvent(edge);
      }
    }
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  /** Returns the layer; edges of layer 0 are painted above the others. */
  public byte getLayer() {
    return layer;
  }

  public void setLayer(byte layer) {
    this.layer = layer;
  }

  /** Returns the provider of mouse editors for this edge; none by default. */
  public MouseInputEditorProvider getMouseInputEditorProvider() {
    return null;
  }

  // -------------------------------------------------------------------------
  // labels

  public int labelCount() {
    return labels.size();
  }

  public EdgeLabel getLabel(int i) {
    return (EdgeLabel) labels.elementAt(i);
  }

  /** Returns the first label, which is created if there is none. */
  public EdgeLabel getLabel() {
    if (labels.isEmpty()) {
      addLabel(new EdgeLabel());
    }
    return getLabel(0);
  }

  public void addLabel(EdgeLabel label) {
    labels.add(label);
    label.bindRealizer(this);
  }

  public void removeLabel(EdgeLabel label) {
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
}
