/*
 * Exports the graph through a caller-supplied javax.imageio ImageWriter wrapped in an
 * ImageIoOutputHandler, so one module class serves any format that writer handles. mainrun builds
 * a temporary view for the graph and sizes it from the viewport options against the main view. It
 * then applies the antialiasing option and may wrap the handler for tiled output before the
 * inherited mainrun writes the file. The main view's DefaultBackgroundRenderer is lent to the
 * temporary view during the write and handed back afterwards. Finally blocks restore the renderer,
 * the handler and the graph's current view.
 */
package y.module.io;

import javax.imageio.ImageWriter;

import y.io.IOHandler;
import y.io.ImageIoOutputHandler;
import y.io.TiledImageOutputHandler;
import y.io.ViewPortConfigurator;
import app.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

public class ImageIoOutput extends IOHandlerModule
{
  private static final String IMAGEIO_OUTPUT_MODULE_NAME = "IMAGEIO_OUTPUT";
  private static final String IMAGEIO_ANTIALIASING_OPTION = "ANTIALIASING";
  private static final String IMAGEIO_SECTION_NAME = "IMAGE";

  private ViewPortConfigurator viewPortConfigurator = new ViewPortConfigurator();
  private ImageWriter imageWriter;

  public ImageIoOutput( ImageWriter imageWriter ) {
    super(IMAGEIO_OUTPUT_MODULE_NAME, "[SM]", "ImageIO Export");
    this.imageWriter = imageWriter;
    setIOMode(OUTPUT_MODE);

    setBackupRealizersEnabled(false);
  }

  protected OptionHandler createOptionHandler() {
    OptionHandler oh = new OptionHandler(IMAGEIO_OUTPUT_MODULE_NAME);

    oh.useSection(TAB_VIEWPORT);
    addViewPortOptions(oh);

    oh.useSection(IMAGEIO_SECTION_NAME);
    oh.addBool(IMAGEIO_ANTIALIASING_OPTION, true);

    oh.useSection(TAB_TILING);
    addTilingOptions(oh);

    return oh;
  }

  protected IOHandler createIOHandler() {
    // Called lazily by getIOHandler, so the writer passed to the constructor is the one this
    // handler wraps.
    return new ImageIoOutputHandler(imageWriter);
  }

  protected void mainrun()
  {
    ImageIoOutputHandler imageIOHandler = (ImageIoOutputHandler) getIOHandler();

    Graph2D internalGraph = getGraph2D();
    Graph2DView newView = imageIOHandler.createDefaultGraph2DView(internalGraph);
    Graph2DView mainView = getGraph2DView();
    internalGraph.setCurrentView(newView);

    configureViewPort(newView, mainView);
    newView.setGraph2DRenderer(mainView.getGraph2DRenderer());

    OptionHandler oh = getOptionHandler();
    imageIOHandler.setAntialiasingEnabled(oh.getBool(IMAGEIO_ANTIALIASING_OPTION));
    boolean tiling = oh.getBool(OPTION_TILING_ACTIVE);
    if (tiling) {
      // The wrapper receives the ImageIoOutputHandler already configured with antialiasing just
      // above. setIOHandler then makes the wrapper the handler that the inherited mainrun writes
      // with.
      TiledImageOutputHandler tiledImageOutputHandler = new TiledImageOutputHandler(getIOHandler());
      int tileColumnCount = oh.getInt(OPTION_TILE_COLUMN_COUNT);
      int tileRowCount = oh.getInt(OPTION_TILE_ROW_COUNT);
      tiledImageOutputHandler.setColumnCount(tileColumnCount);
      tiledImageOutputHandler.setRowCount(tileRowCount);
      boolean htmlTableGenerationActive = oh.getBool(OPTION_GENERATE_HTML_TABLE);
      tiledImageOutputHandler.setHTMLTableGenerationActive(htmlTableGenerationActive);
      setIOHandler(tiledImageOutputHandler);
    }

    try {
      BackgroundRenderer br = mainView.getBackgroundRenderer();
      if (br instanceof DefaultBackgroundRenderer) {
        DefaultBackgroundRenderer dbr = (DefaultBackgroundRenderer) br;
        dbr.setGraph2DView(newView);
        newView.setBackgroundRenderer(dbr);
        try {
          super.mainrun();
        } finally {
          dbr.setGraph2DView(mainView);
        }
      } else {
        super.mainrun();
      }
    } finally {
      // Restores the format handler before the view cleanup, so a later run's cast at the top of
      // mainrun gets the ImageIoOutputHandler rather than the tiling wrapper.
      setIOHandler(imageIOHandler);
      internalGraph.removeView(internalGraph.getCurrentView());
      internalGraph.setCurrentView(mainView);
    }
  }
}
