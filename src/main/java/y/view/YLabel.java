package y.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.BadVersionException;

/**
 * The base class of node and edge labels: a text and an optional icon painted
 * in a box. The size of the box follows from the content; where the box goes is
 * decided by the subclasses through their label models.
 * How a label is sized, painted and hit is decided by its {@link Configuration},
 * a set of implementations of {@link Painter}, {@link Layout},
 * {@link BoundsProvider} and {@link UserDataHandler}.
 */
public abstract class YLabel {
  /** Alignment of the text lines and the content in the box. */
  public static final byte ALIGN_CENTER = 0;
  public static final byte ALIGN_LEFT = 1;
  public static final byte ALIGN_RIGHT = 2;

  static final FontRenderContext FRC = new FontRenderContext(null, true, true);

  private String text = "";
  private Font font = new Font("Dialog", Font.PLAIN, 12);
  private Color textColor = Color.black;
  private Color backgroundColor;
  private Color lineColor;
  private Icon icon;
  private byte alignment = ALIGN_CENTER;
  private boolean visible = true;
  private boolean selected;
  private Object userData;
  private Configuration configuration;

  protected byte model;
  protected byte placement;
  protected byte autoSizePolicy;
  protected double offsetX;
  protected double offsetY;
  protected boolean offsetDirty = true;
  protected boolean sizeDirty = true;
  protected double width;
  protected double height;
  protected double contentWidth;
  protected double contentHeight;

  /** Returns the box of this label in world coordinates. */
  public abstract YRectangle getBox();

  /** Computes the offset of the label from its model. */
  public abstract void calculateOffset();

  /** Repaints the views that show this label. */
  public abstract void repaint();

  /** The configuration used while no named configuration is set. */
  abstract Configuration getDefaultConfiguration();

  /** Tells the graph's selection listeners that the selection state changed. */
  void fireSelectionEvent() {
  }

  /** Copies the appearance of another label into this one. */
  public void adoptValues(YLabel l) {
    text = l.text;
    font = l.font;
    textColor = l.textColor;
    backgroundColor = l.backgroundColor;
    lineColor = l.lineColor;
    icon = l.icon;
    alignment = l.alignment;
    visible = l.visible;
    autoSizePolicy = l.autoSizePolicy;
    configuration = l.configuration;
    setModel(l.getModel());
    setPosition(l.getPosition());
    userData = l.userData == null ? null : getConfiguration().userDataHandler.copyUserData(l, l.userData, this);
    setSizeDirty();
  }

  // -------------------------------------------------------------------------
  // content

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
    setSizeDirty();
  }

  public Font getFont() {
    return font;
  }

  public void setFont(Font font) {
    this.font = font;
    setSizeDirty();
  }

  /** Sets the size of the current font. */
  public void setFontSize(int size) {
    setFont(font.deriveFont((float) size));
  }

  public Color getTextColor() {
    return textColor;
  }

  public void setTextColor(Color color) {
    textColor = color;
  }

  /** Returns the fill color of the box; <code>null</code> for none. */
  public Color getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(Color color) {
    backgroundColor = color;
  }

  /** Returns the color of the box outline; <code>null</code> for none. */
  public Color getLineColor() {
    return lineColor;
  }

  public void setLineColor(Color color) {
    lineColor = color;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
    setSizeDirty();
  }

  /** Returns the alignment, one of ALIGN_CENTER, ALIGN_LEFT and ALIGN_RIGHT. */
  public byte getAlignment() {
    return alignment;
  }

  public void setAlignment(byte alignment) {
    this.alignment = alignment;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isSelected() {
    return selected;
  }

  /** Sets the selection state; a change is told to the graph's selection listeners. */
  public void setSelected(boolean selected) {
    if (this.selected != selected) {
      this.selected = selected;
      fireSelectionEvent();
    }
  }

  // -------------------------------------------------------------------------
  // model and placement

  /** Returns the label model constant of this label. */
  public byte getModel() {
    return model;
  }

  public void setModel(byte model) {
    this.model = model;
    setOffsetDirty();
  }

  /** Returns the position of this label within its model. */
  public byte getPosition() {
    return placement;
  }

  public void setPosition(byte position) {
    placement = position;
    setOffsetDirty();
  }

  public byte getAutoSizePolicy() {
    return autoSizePolicy;
  }

  /** Sets how the label size follows the size of its owner. */
  public void setAutoSizePolicy(byte autoSizePolicy) {
    this.autoSizePolicy = autoSizePolicy;
    setSizeDirty();
  }

  /** Sets the auto size policy without marking the size dirty. */
  public void internalSetAutoSizePolicy(byte autoSizePolicy) {
    this.autoSizePolicy = autoSizePolicy;
  }

  /** Sets the offset of the label box relative to its owner's reference point. */
  public void setOffset(double x, double y) {
    offsetX = x;
    offsetY = y;
    offsetDirty = false;
  }

  public double getOffsetX() {
    if (isOffsetDirty()) {
      calculateOffset();
    }
    return offsetX;
  }

  public double getOffsetY() {
    if (isOffsetDirty()) {
      calculateOffset();
    }
    return offsetY;
  }

  public boolean isOffsetDirty() {
    return offsetDirty;
  }

  /** Marks the offset to be computed again from the model. */
  public void setOffsetDirty() {
    offsetDirty = true;
  }

  public boolean isSizeDirty() {
    return sizeDirty;
  }

  /** Marks the size to be computed again from the content. */
  public void setSizeDirty() {
    sizeDirty = true;
    offsetDirty = true;
  }

  /** Computes the content size and the size of the label box. */
  public void calculateSize() {
    getConfiguration().layout.calculateContentSize(this, FRC);
    sizeDirty = false;
    width = contentWidth;
    height = contentHeight;
    offsetDirty = true;
  }

  /** Sets the size of the content, as the {@link Layout} computes it. */
  public void setContentSize(double w, double h) {
    contentWidth = w;
    contentHeight = h;
  }

  public double getContentWidth() {
    if (sizeDirty) {
      calculateSize();
    }
    return contentWidth;
  }

  public double getContentHeight() {
    if (sizeDirty) {
      calculateSize();
    }
    return contentHeight;
  }

  public double getWidth() {
    if (sizeDirty) {
      calculateSize();
    }
    return width;
  }

  public double getHeight() {
    if (sizeDirty) {
      calculateSize();
    }
    return height;
  }

  // -------------------------------------------------------------------------
  // painting and hit tests

  /** Returns the configuration of this label. */
  Configuration getConfiguration() {
    return configuration != null ? configuration : getDefaultConfiguration();
  }

  /** Paints this label if it is visible. */
  public void paint(Graphics2D gfx) {
    if (visible) {
      getConfiguration().painter.paint(this, gfx);
    }
  }

  /** Returns whether (x, y) lies on this label. */
  public boolean contains(double x, double y) {
    return getConfiguration().layout.contains(this, x, y);
  }

  /** Enlarges the rectangle to contain this label. */
  public void calcUnionRect(Rectangle2D r) {
    getConfiguration().boundsProvider.calcUnionRect(this, r);
  }

  // -------------------------------------------------------------------------
  // serialization

  /** Writes the appearance of this label. */
  public void write(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    out.writeUTF(text);
    out.writeUTF(font.getName());
    out.writeByte(font.getStyle());
    out.writeFloat(font.getSize2D());
    writeColor(out, textColor);
    writeColor(out, backgroundColor);
    writeColor(out, lineColor);
    out.writeByte(alignment);
    out.writeBoolean(visible);
    out.writeByte(autoSizePolicy);
    out.writeByte(model);
    out.writeByte(getPosition());
    out.writeDouble(getOffsetX());
    out.writeDouble(getOffsetY());
  }

  /** Reads what {@link #write(ObjectOutputStream)} wrote. */
  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new BadVersionException();
    }
    text = in.readUTF();
    font = new Font(in.readUTF(), in.readByte(), 1).deriveFont(in.readFloat());
    textColor = readColor(in);
    backgroundColor = readColor(in);
    lineColor = readColor(in);
    alignment = in.readByte();
    visible = in.readBoolean();
    autoSizePolicy = in.readByte();
    byte m = in.readByte();
    byte position = in.readByte();
    setOffset(in.readDouble(), in.readDouble());
    setModel(m);
    setPosition(position);
    setSizeDirty();
  }

  static void writeColor(ObjectOutputStream out, Color c) throws IOException {
    out.writeBoolean(c != null);
    if (c != null) {
      out.writeInt(c.getRGB());
    }
  }

  static Color readColor(ObjectInputStream in) throws IOException {
    return in.readBoolean() ? new Color(in.readInt(), true) : null;
  }

  // -------------------------------------------------------------------------
  // configuration roles

  /** Paints a label. */
  public interface Painter {
    /** Paints the whole label, box and content. */
    void paint(YLabel label, Graphics2D gfx);

    /** Paints icon and text into the given box. */
    void paintContent(YLabel label, Graphics2D gfx, double x, double y, double width, double height);

    /** Paints the background and outline of the given box. */
    void paintBox(YLabel label, Graphics2D gfx, double x, double y, double width, double height);

    /** Returns the upper left corner of the text. */
    YPoint getTextLocation(YLabel label);

    /** Returns the upper left corner of the icon. */
    YPoint getIconLocation(YLabel label);
  }

  /** Computes the content size of a label and hit tests it. */
  public interface Layout {
    /** Computes the content size and sets it with {@link YLabel#setContentSize(double, double)}. */
    void calculateContentSize(YLabel label, FontRenderContext frc);

    /** Returns whether (x, y) lies on the label. */
    boolean contains(YLabel label, double x, double y);
  }

  /** Tells the area a label paints into. */
  public interface BoundsProvider {
    /** Enlarges the rectangle to contain the label. */
    void calcUnionRect(YLabel label, Rectangle2D rect);
  }

  /** Copies the user data of a label when the label is copied. */
  public interface UserDataHandler {
    /** Returns the user data for the copy of the source label. */
    Object copyUserData(YLabel source, Object userData, YLabel target);
  }

  /**
   * The implementations of the roles {@link Painter}, {@link Layout},
   * {@link BoundsProvider} and {@link UserDataHandler} a label uses. A role
   * missing from the configuration's map is taken from the default map.
   */
  public static class Configuration {
    final String name;
    final Painter painter;
    final Layout layout;
    final BoundsProvider boundsProvider;
    final UserDataHandler userDataHandler;

    public Configuration(Map map, Map defaults, String name) {
      this.name = name;
      painter = (Painter) get(map, defaults, Painter.class);
      layout = (Layout) get(map, defaults, Layout.class);
      boundsProvider = (BoundsProvider) get(map, defaults, BoundsProvider.class);
      userDataHandler = (UserDataHandler) get(map, defaults, UserDataHandler.class);
    }

    private static Object get(Map map, Map defaults, Class role) {
      Object o = map.get(role);
      return o != null ? o : defaults.get(role);
    }

    /** Returns the name of this configuration; <code>null</code> for the default. */
    public String getName() {
      return name;
    }
  }

  /** Keeps named configurations of a label class and applies them to labels. */
  public static class Factory {
    private final Map defaults;
    private final Map configurations = new HashMap();

    /** Creates a factory whose configurations fall back to the given default map. */
    public Factory(Map defaults) {
      this.defaults = defaults;
    }

    /** Adds a named configuration from a map of role classes to implementations. */
    public void addConfiguration(String name, Map implementations) {
      configurations.put(name, new Configuration(implementations, defaults, name));
    }

    /** Sets the named configuration on the label. */
    public void configure(YLabel label, String name) {
      Configuration c = (Configuration) configurations.get(name);
      if (c == null) {
        throw new IllegalArgumentException("No such configuration: " + name);
      }
      label.configuration = c;
      label.setSizeDirty();
    }
  }

  /**
   * The built-in label painter: it sizes the content to its text lines and
   * icon, and paints background, outline, icon and text, aligned as the label says.
   */
  static class DefaultPainter implements Roles {
    static final DefaultPainter INSTANCE = new DefaultPainter();
    static final double INSET = 2;
    static final double GAP = 2;

    public void calculateContentSize(YLabel label, FontRenderContext frc) {
      double[] t = textSize(label, frc);
      Icon icon = label.getIcon();
      double w = t[0], h = t[1];
      if (icon != null) {
        w += icon.getIconWidth() + (w > 0 ? GAP : 0);
        h = Math.max(h, icon.getIconHeight());
      }
      label.setContentSize(w + 2 * INSET, h + 2 * INSET);
    }

    /** Returns the width and height of the text lines and the height of one line. */
    static double[] textSize(YLabel label, FontRenderContext frc) {
      String text = label.getText();
      if (text == null || text.length() == 0) {
        return new double[]{0, 0, 0};
      }
      String[] lines = text.split("\n", -1);
      LineMetrics lm = label.getFont().getLineMetrics(text, frc);
      double lineHeight = lm.getAscent() + lm.getDescent() + lm.getLeading();
      double w = 0;
      for (int i = 0; i < lines.length; i++) {
        w = Math.max(w, label.getFont().getStringBounds(lines[i], frc).getWidth());
      }
      return new double[]{w, lines.length * lineHeight, lineHeight};
    }

    public boolean contains(YLabel label, double x, double y) {
      return label.getBox().contains(x, y);
    }

    public void calcUnionRect(YLabel label, Rectangle2D r) {
      YRectangle b = label.getBox();
      NodeRealizer.union(r, b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }

    public void paint(YLabel label, Graphics2D gfx) {
      YRectangle b = label.getBox();
      double w = label.getWidth();
      double h = label.getHeight();
      double x = b.getX() + (b.getWidth() - w) / 2;
      double y = b.getY() + (b.getHeight() - h) / 2;
      paintBox(label, gfx, x, y, w, h);
      paintContent(label, gfx, x, y, w, h);
    }

    public void paintBox(YLabel label, Graphics2D gfx, double x, double y, double w, double h) {
      Rectangle2D.Double r = new Rectangle2D.Double(x, y, w, h);
      if (label.getBackgroundColor() != null) {
        gfx.setColor(label.getBackgroundColor());
        gfx.fill(r);
      }
      if (label.getLineColor() != null) {
        gfx.setColor(label.getLineColor());
        gfx.draw(r);
      }
      if (label.isSelected()) {
        gfx.setColor(Color.red);
        gfx.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[]{2, 2}, 0));
        gfx.draw(r);
        gfx.setStroke(LineType.LINE_1);
      }
    }

    public void paintContent(YLabel label, Graphics2D gfx, double x, double y, double w, double h) {
      double[] t = textSize(label, gfx.getFontRenderContext());
      Icon icon = label.getIcon();
      double used = contentStart(label, t[0], x, w);
      if (icon != null) {
        icon.paintIcon(null, gfx, (int) Math.round(used), (int) Math.round(y + (h - icon.getIconHeight()) / 2));
        used += icon.getIconWidth() + GAP;
      }
      if (t[0] > 0) {
        gfx.setFont(label.getFont());
        gfx.setColor(label.getTextColor());
        String[] lines = label.getText().split("\n", -1);
        float ascent = label.getFont().getLineMetrics(label.getText(), gfx.getFontRenderContext()).getAscent();
        double ty = y + (h - t[1]) / 2;
        for (int i = 0; i < lines.length; i++) {
          double lw = label.getFont().getStringBounds(lines[i], gfx.getFontRenderContext()).getWidth();
          double lx = used;
          if (label.getAlignment() == ALIGN_CENTER) {
            lx += (t[0] - lw) / 2;
          } else if (label.getAlignment() == ALIGN_RIGHT) {
            lx += t[0] - lw;
          }
          gfx.drawString(lines[i], (float) lx, (float) (ty + ascent + i * t[2]));
        }
      }
    }

    /** Returns the left end of icon and text in a box of width w at x. */
    private static double contentStart(YLabel label, double textWidth, double x, double w) {
      Icon icon = label.getIcon();
      double used = textWidth + (icon == null ? 0 : icon.getIconWidth() + (textWidth > 0 ? GAP : 0));
      switch (label.getAlignment()) {
        case ALIGN_LEFT:
          return x + INSET;
        case ALIGN_RIGHT:
          return x + w - INSET - used;
        default:
          return x + (w - used) / 2;
      }
    }

    public YPoint getTextLocation(YLabel label) {
      YRectangle b = label.getBox();
      double[] t = textSize(label, FRC);
      double x = contentStart(label, t[0], b.getX(), b.getWidth());
      if (label.getIcon() != null) {
        x += label.getIcon().getIconWidth() + GAP;
      }
      return new YPoint(x, b.getY() + (b.getHeight() - t[1]) / 2);
    }

    public YPoint getIconLocation(YLabel label) {
      YRectangle b = label.getBox();
      double x = contentStart(label, textSize(label, FRC)[0], b.getX(), b.getWidth());
      int ih = label.getIcon() == null ? 0 : label.getIcon().getIconHeight();
      return new YPoint(x, b.getY() + (b.getHeight() - ih) / 2);
    }
  }

  /** The built-in label painter under its short name: DEFAULT is DefaultPainter.INSTANCE. */
  interface Roles extends Painter, Layout, BoundsProvider {
    Roles DEFAULT = DefaultPainter.INSTANCE;
  }

  /**
   * A painter that crops the content to the label box, for labels whose
   * size is taken from their owner instead of their content.
   */
  static final class CroppingPainter extends DefaultPainter {
    static final ContentSizer contentSizer = new ContentSizer();

    public void paintContent(YLabel label, Graphics2D gfx, double x, double y, double w, double h) {
      Shape clip = gfx.getClip();
      gfx.clip(new Rectangle2D.Double(x, y, w, h));
      super.paintContent(label, gfx, x, y, w, h);
      gfx.setClip(clip);
    }

    /** Computes the uncropped content size of a label. */
    static final class ContentSizer {
      /**
       * Sets the size the whole content would need as content size; with an auto
       * size policy the caller replaces the sides the owner decides.
       */
      void calculateCroppedSize(YLabel label, FontRenderContext frc, byte autoSizePolicy) {
        DefaultPainter.INSTANCE.calculateContentSize(label, frc);
      }
    }
  }

  /**
   * Copies user data: a Cloneable value is cloned; one that cannot be cloned is
   * shared (policy {@link #REFERENCE_ON_FAILURE}) or refused with an exception.
   */
  static final class SimpleUserDataHandler implements UserDataHandler {
    static final byte REFERENCE_ON_FAILURE = 0;
    static final byte EXCEPTION_ON_FAILURE = 1;
    private final byte policy;

    SimpleUserDataHandler(byte policy) {
      this.policy = policy;
    }

    public Object copyUserData(YLabel source, Object userData, YLabel target) {
      if (userData instanceof Cloneable) {
        try {
          Method m = userData.getClass().getMethod("clone", new Class[0]);
          return m.invoke(userData, new Object[0]);
        } catch (Exception e) {
          // falls through to the policy
        }
      }
      if (policy == REFERENCE_ON_FAILURE) {
        return userData;
      }
      throw new IllegalArgumentException("Cannot copy user data " + userData);
    }
  }
}
