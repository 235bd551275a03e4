package y.view;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

import y.geom.YDimension;
import y.io.BadVersionException;
import y.view.hierarchy.GenericGroupNodeRealizer;

/**
 * A node realizer whose look and behaviour come from a named configuration:
 * a set of implementations of the nested interfaces ({@link Painter},
 * {@link ContainsTest}, {@link Initializer}, {@link GenericMouseInputEditorProvider},
 * {@link LabelBoundsChangedHandler}, {@link GenericSizeConstraintProvider})
 * registered at the {@link Factory}. Roles a configuration leaves out keep the
 * behaviour of {@link NodeRealizer}; without a painter the node is painted as a rectangle.
 */
public class GenericNodeRealizer extends NodeRealizer {
  private static final Factory factory = new Factory();

  /** The configuration in use. */
  protected Configuration configuration;
  private String configurationName;
  private Object userData;

  /** The name of the default configuration. */
  public static final String DEFAULT_CONFIGURATION = "default";

  /** Creates a realizer with the default configuration. */
  public GenericNodeRealizer() {
    configuration = factory.defaultConfiguration;
    configurationName = DEFAULT_CONFIGURATION;
  }

  /** Creates a realizer with the named configuration. */
  public GenericNodeRealizer(String configuration) {
    this();
    setConfiguration(configuration);
  }

  /** Creates a realizer with the values of the given one. */
  public GenericNodeRealizer(NodeRealizer r) {
    super(r);
    configuration = factory.defaultConfiguration;
    configurationName = DEFAULT_CONFIGURATION;
    if (r instanceof GenericNodeRealizer) {
      adoptValues((GenericNodeRealizer) r);
    }
  }

  /** Takes over configuration and user data of the given realizer. */
  protected void adoptValues(GenericNodeRealizer r) {
    configuration = r.configuration;
    configurationName = r.configurationName;
    userData = r.userData;
  }

  public NodeRealizer createCopy(NodeRealizer r) {
    return new GenericNodeRealizer(r);
  }

  /** Returns the factory that keeps the configurations. */
  public static Factory getFactory() {
    return factory;
  }

  /** Sets the configuration registered under the given name. */
  public void setConfiguration(String name) {
    Configuration c = (Configuration) factory.configurations.get(name);
    if (c == null) {
      throw new IllegalArgumentException("No such configuration: " + name);
    }
    configuration = c;
    configurationName = name;
    if (c.initializer != null) {
      c.initializer.initialize(this);
    }
  }

  /** Returns the name of the configuration. */
  public String getConfiguration() {
    return configurationName;
  }

  /** Writes the realizer and the name of its configuration. */
  public void write(ObjectOutputStream out) throws IOException {
    out.writeByte(0);
    super.write(out);
    out.writeUTF(configurationName);
  }

  /** Reads what {@link #write(ObjectOutputStream)} wrote. */
  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException {
    if (in.readByte() != 0) {
      throw new BadVersionException();
    }
    super.read(in);
    setConfiguration(in.readUTF());
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }

  protected void paintNode(Graphics2D gfx) {
    if (configuration.painter != null) {
      configuration.painter.paint(this, gfx);
    } else {
      ShapeNodeRealizer.paintShape(this, ShapeNodeRealizer.RECT, gfx);
    }
  }

  public void paintSloppy(Graphics2D gfx) {
    if (isVisible() && configuration.painter != null) {
      configuration.painter.paintSloppy(this, gfx);
    } else {
      super.paintSloppy(gfx);
    }
  }

  public boolean contains(double x, double y) {
    return configuration.containsTest != null
        ? configuration.containsTest.contains(this, x, y) : super.contains(x, y);
  }

  public MouseInputEditorProvider getMouseInputEditorProvider() {
    final GenericMouseInputEditorProvider p = configuration.editorProvider;
    if (p == null) {
      return null;
    }
    return new MouseInputEditorProvider() {
      public MouseInputEditor findMouseInputEditor(Graph2DView view, double x, double y, HitInfo hitInfo) {
        return p.findMouseInputEditor(GenericNodeRealizer.this, view, x, y, hitInfo);
      }
    };
  }

  public SizeConstraintProvider getSizeConstraintProvider() {
    final GenericSizeConstraintProvider p = configuration.sizeProvider;
    if (p == null) {
      return null;
    }
    return new SizeConstraintProvider() {
      public YDimension getMinimumSize() {
        return p.getMinimumSize(GenericNodeRealizer.this);
      }

      public YDimension getMaximumSize() {
        return p.getMaximumSize(GenericNodeRealizer.this);
      }
    };
  }

  public void labelBoundsChanged(NodeLabel label) {
    if (configuration.labelHandler != null) {
      configuration.labelHandler.labelBoundsChanged(this, label);
    }
  }

  /** Paints a node. */
  public interface Painter {
    void paint(NodeRealizer context, Graphics2D gfx);

    /** Paints a quick approximation of the node. */
    void paintSloppy(NodeRealizer context, Graphics2D gfx);
  }

  /** Tells whether a point lies in a node. */
  public interface ContainsTest {
    boolean contains(NodeRealizer context, double x, double y);
  }

  /** Prepares a realizer when the configuration is set on it. */
  public interface Initializer {
    void initialize(NodeRealizer context);
  }

  /** Finds mouse editors for parts of a node. */
  public interface GenericMouseInputEditorProvider {
    MouseInputEditor findMouseInputEditor(NodeRealizer context, Graph2DView view, double x, double y, HitInfo hitInfo);
  }

  /** Is told when the size of a label of a node changed. */
  public interface LabelBoundsChangedHandler {
    void labelBoundsChanged(NodeRealizer context, NodeLabel label);
  }

  /** Tells the size limits of a node. */
  public interface GenericSizeConstraintProvider {
    YDimension getMinimumSize(NodeRealizer context);

    YDimension getMaximumSize(NodeRealizer context);
  }

  /** The implementations of the roles, read from a map of role interface to implementation. */
  public static class Configuration {
    final Painter painter;
    final ContainsTest containsTest;
    final Initializer initializer;
    final GenericMouseInputEditorProvider editorProvider;
    final LabelBoundsChangedHandler labelHandler;
    final GenericSizeConstraintProvider sizeProvider;
    /** Keeps group nodes around their children, see {@link GenericGroupNodeRealizer}. */
    public final GenericGroupNodeRealizer.GenericAutoBoundsFeature genericAutoBoundsFeature;

    Configuration(Map map) {
      painter = (Painter) map.get(Painter.class);
      containsTest = (ContainsTest) map.get(ContainsTest.class);
      initializer = (Initializer) map.get(Initializer.class);
      editorProvider = (GenericMouseInputEditorProvider) map.get(GenericMouseInputEditorProvider.class);
      labelHandler = (LabelBoundsChangedHandler) map.get(LabelBoundsChangedHandler.class);
      sizeProvider = (GenericSizeConstraintProvider) map.get(GenericSizeConstraintProvider.class);
      genericAutoBoundsFeature = (GenericGroupNodeRealizer.GenericAutoBoundsFeature) map.get(GenericGroupNodeRealizer.GenericAutoBoundsFeature.class);
    }
  }

  /** Keeps the named configurations. */
  public static class Factory {
    final Map configurations = new HashMap();
    final Map implementations = new HashMap();
    final Configuration defaultConfiguration;

    /** Creates a factory holding the default configuration under the name "default". */
    public Factory() {
      addConfiguration(DEFAULT_CONFIGURATION, createDefaultConfigurationMap());
      defaultConfiguration = (Configuration) configurations.get(DEFAULT_CONFIGURATION);
    }

    /** Returns a new map with the default roles: a rectangle painter that is also the contains test. */
    public Map createDefaultConfigurationMap() {
      Map map = new HashMap();
      ShapeNodePainter painter = new ShapeNodePainter();
      map.put(Painter.class, painter);
      map.put(ContainsTest.class, painter);
      return map;
    }

    /** Registers a configuration from a map of role interface to implementation. */
    public void addConfiguration(String name, Map implementations) {
      configurations.put(name, new Configuration(implementations));
      this.implementations.put(name, new HashMap(implementations));
    }

    /** Returns the implementation of a role in the named configuration, or <code>null</code>. */
    public Object getImplementation(String name, Class role) {
      Map map = (Map) implementations.get(name);
      return map != null ? map.get(role) : null;
    }
  }
}
