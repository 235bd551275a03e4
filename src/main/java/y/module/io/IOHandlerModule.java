package y.module.io;

import java.io.IOException;
import java.net.URL;

import y.io.IOHandler;
import y.io.ViewPortConfigurator;
import y.module.YModule;
import app.option.ConstraintManager;
import app.option.DoubleOptionItem;
import app.option.IntOptionItem;
import app.option.OptionHandler;
import y.util.D;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * YModule implementation that executes a specific IO Handler.
 * <br/>
 * All supported IOHandlers do import/export through an URL
 * which represents a file.
 * <br/>
 * Classes that extend this class directly may implement the mainrun
 * method in a rather general way.
 */
public abstract class IOHandlerModule extends YModule
{
  private IOHandler ioHandler;
  /**
   * The view port configurator instance responsible for applying the options
   * stored by this module to a Graph2DView.
   */
  protected ViewPortConfigurator vpc;

  /**
   * Represents mode where the main graph instance is written to a specific output file.
   */
  public static final byte OUTPUT_MODE = 0;
  /**
   * Represents mode where the main graph instance receives the contents of a specific input file.
   */
  public static final byte INPUT_MODE = 1;

  private byte ioMode = OUTPUT_MODE;
  private URL url;

  /**
   * Protected constructor for subclasses.
   * Construct a module of given name a given description and of given plugin type.
   */
  protected IOHandlerModule(String name, String pluginType, String description)
  {
    super(name, pluginType, description);
    this.vpc = new ViewPortConfigurator();
  }

  /**
   * To be set by subclasses.
   */
  protected void setIOMode(byte m)
  {
    this.ioMode = m;
  }

  /**
   * To be used by subclasses in the implementation of their mainrun method.
   */
  protected void configureViewPort(Graph2DView newView, Graph2DView mainView)
  {
    adoptViewPortOptions();
    vpc.setGraph2D(newView.getGraph2D());
    vpc.setGraph2DView(mainView);
    vpc.configure(newView);
  }

  // option handler constants

  protected static final String OPTION_SIZE_TYPE = "SIZE";
  protected static final String OPTION_SIZE_USE_ORIGINAL = "USE_ORIGINAL_SIZE";
  protected static final String OPTION_SIZE_USE_CUSTOM_WIDTH = "USE_CUSTOM_WIDTH";
  protected static final String OPTION_SIZE_USE_CUSTOM_HEIGHT = "USE_CUSTOM_HEIGHT";
  protected static final String OPTION_CUSTOM_WIDTH = "CUSTOM_WIDTH";
  protected static final String OPTION_CUSTOM_HEIGHT = "CUSTOM_HEIGHT";
  protected static final String OPTION_MARGIN = "MARGIN";
  protected static final String OPTION_SCALING_FACTOR = "SCALING_FACTOR";
  protected static final String OPTION_CLIP_TYPE = "CLIP_REGION";
  protected static final String OPTION_CLIP_VIEW = "CLIP_VIEW";
  protected static final String OPTION_CLIP_GRAPH = "CLIP_GRAPH";

  /**
   * To be used by subclasses in the implementation of their createOptionHandler method.
   */
  protected void addViewPortOptions(final OptionHandler oh)
  {
    ConstraintManager cfm = new ConstraintManager(oh);
    oh.addEnum(OPTION_SIZE_TYPE, new String[]{
      OPTION_SIZE_USE_ORIGINAL,
      OPTION_SIZE_USE_CUSTOM_WIDTH,
      OPTION_SIZE_USE_CUSTOM_HEIGHT
    }, vpc.getSizeType());

    oh.addInt(OPTION_CUSTOM_WIDTH, vpc.getCustomWidth())
      .setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE, new Integer(1));
    cfm.setEnabledOnValueEquals(OPTION_SIZE_TYPE, OPTION_SIZE_USE_CUSTOM_WIDTH, OPTION_CUSTOM_WIDTH);
    oh.addInt(OPTION_CUSTOM_HEIGHT, vpc.getCustomHeight())
      .setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE, new Integer(1));
    cfm.setEnabledOnValueEquals(OPTION_SIZE_TYPE, OPTION_SIZE_USE_CUSTOM_HEIGHT, OPTION_CUSTOM_HEIGHT);

    oh.addInt(OPTION_MARGIN, vpc.getMargin());

    oh.addEnum(OPTION_CLIP_TYPE, new String[]{
      OPTION_CLIP_GRAPH,
      OPTION_CLIP_VIEW,
    }, vpc.getClipType());

    oh.addDouble(OPTION_SCALING_FACTOR, vpc.getScalingFactor())
      .setAttribute(DoubleOptionItem.ATTRIBUTE_MIN_VALUE, new Double(0.0000001));
  }

  protected static final String TAB_VIEWPORT = "VIEWPORT";
  protected static final String TAB_TILING = "TILING";

  protected static final String OPTION_TILING_ACTIVE = "TILING_ACTIVE";
  protected static final String OPTION_TILE_COLUMN_COUNT = "TILE_COLUMN_COUNT";
  protected static final String OPTION_TILE_ROW_COUNT = "TILE_ROW_COUNT";
  protected static final String OPTION_GENERATE_HTML_TABLE = "GENERATE_HTML_TABLE";

  /**
   * To be used by subclasses in the implementation of their createOptionHandler method.
   */
  protected void addTilingOptions(final OptionHandler oh)
  {
    ConstraintManager cm = new ConstraintManager(oh);

    oh.addBool(OPTION_TILING_ACTIVE, false);
    oh.addInt(OPTION_TILE_COLUMN_COUNT, 2)
      .setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE, new Integer(0));
    oh.addInt(OPTION_TILE_ROW_COUNT, 2)
      .setAttribute(IntOptionItem.ATTRIBUTE_MIN_VALUE, new Integer(0));
    oh.addBool(OPTION_GENERATE_HTML_TABLE, false);

    cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_TILE_COLUMN_COUNT);
    cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_TILE_ROW_COUNT);
    cm.setEnabledOnValueEquals(OPTION_TILING_ACTIVE, Boolean.TRUE, OPTION_GENERATE_HTML_TABLE);
  }

  /**
   * Adopts all options related to the view port configuration from the OptionHandler into this IOHandlerModule.
   */
  protected void adoptViewPortOptions()
  {
    OptionHandler oh = getOptionHandler();
    // copy the option settings in this OptionHandler to the ViewPortConfigurator
    if (oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_ORIGINAL)) {
      vpc.setSizeType(ViewPortConfigurator.SIZE_USE_ORIGINAL);
    } else if (oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_CUSTOM_WIDTH)) {
      vpc.setSizeType(ViewPortConfigurator.SIZE_USE_CUSTOM_WIDTH);
    } else if (oh.get(OPTION_SIZE_TYPE).equals(OPTION_SIZE_USE_CUSTOM_HEIGHT)) {
      vpc.setSizeType(ViewPortConfigurator.SIZE_USE_CUSTOM_HEIGHT);
    }
    vpc.setCustomWidth(Math.max(oh.getInt(OPTION_CUSTOM_WIDTH), 1));
    vpc.setCustomHeight(Math.max(oh.getInt(OPTION_CUSTOM_HEIGHT), 1));
    vpc.setMargin(oh.getInt(OPTION_MARGIN));
    vpc.setScalingFactor(Math.max(oh.getDouble(OPTION_SCALING_FACTOR), 0.0000001));
    if (oh.get(OPTION_CLIP_TYPE).equals(OPTION_CLIP_GRAPH)) {
      vpc.setClipType(ViewPortConfigurator.CLIP_GRAPH);
    } else if (oh.get(OPTION_CLIP_TYPE).equals(OPTION_CLIP_VIEW)) {
      vpc.setClipType(ViewPortConfigurator.CLIP_VIEW);
    }
  }

  /**
   * Returns the specific IOMode if any.
   */
  public byte getIOMode()
  {
    return ioMode;
  }

  /**
   * Sets the file location to read or write, depending on IOMode.
   * @see #getIOMode() 
   */
  public void setURL(final URL url)
  {
    this.url = url;
  }

  /**
   * Returns the URL to the file to read or write, depending on IOMode.
   */
  public URL getURL()
  {
    return url;
  }

  /**
   * This method has to be implemented by subclasses and
   * must return the expected IOHandler.
   */
  protected abstract IOHandler createIOHandler();

  /**
   * Returns the IOHandler instance which will actually import or export
   * the contents of the main graph contained by this module.
   * @see y.io.IOHandler
   * @see #setIOHandler(y.io.IOHandler)
   * @see #createIOHandler
   */
  public IOHandler getIOHandler()
  {
    if (ioHandler == null) {
      ioHandler = createIOHandler();
    }
    return ioHandler;
  }

  /**
   * Installs a custom IOHandler implementation replacing the default one.
   * This method needs to be called to replace a default unconfigured ioHandler instance
   * before using the ioHandler by mainrun.
   * @param _ioHandler IOHandler intance to import or export the given data.
   * @see #getIOHandler()
   */
  protected void setIOHandler(final IOHandler _ioHandler)
  {
    this.ioHandler = _ioHandler;
  }

  /**
   * Generic implementation that reads or writes a graph
   * based on the specific IOMode.
   * Call the configured ioHandler with the specified URL.
   * @see #getIOHandler
   * @see #getIOMode
   * @see #getURL
   */
  protected void mainrun()
  {
    try {
      Graph2D graph = getGraph2D();
      URL url = getURL();
      if (url == null) {
        url = graph.getURL();
      }
      if (url != null) {
        switch (getIOMode()) {
          case OUTPUT_MODE:
            getIOHandler().write(getGraph2D(), url.getFile());
            getGraph2D().updateViews();
            break;
          case INPUT_MODE:
            getIOHandler().read(getGraph2D(), url);
            break;
        }
      } else {
        throw new IllegalStateException("No URL given");
      }
    } catch (IOException ex) {
      if (exceptionHappened(ex)) {
        D.show(ex);
      }
    } catch (OutOfMemoryError er) {
      if (exceptionHappened(er)) {
        D.show(er);
      }
    }
  }
}
