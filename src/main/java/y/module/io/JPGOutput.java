/*
 * Exports the graph as a JPG image through a JPGIOHandler, drawing it through a temporary view
 * sized from the viewport options against the main view. createOptionHandler adds a JPG section
 * with quality and antialiasing. mainrun pushes those options onto the handler, may wrap it in a
 * TiledImageOutputHandler, and calls the inherited mainrun to write to the module's URL. The main
 * view's DefaultBackgroundRenderer is lent to the temporary view only for the write. The handler,
 * the renderer binding and the graph's current view are all put back in finally blocks, even when
 * the write throws.
 */
package y.module.io;

import y.io.IOHandler;
import y.io.JPGIOHandler;
import y.io.TiledImageOutputHandler;
import y.io.ViewPortConfigurator;
import app.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * JPG export facility.
 */
public class JPGOutput extends IOHandlerModule
{
  private static final String JPG_OUTPUT_MODULE_NAME = "JPG_OUTPUT";
  private static final String JPG_SECTION_NAME = "JPG";
  private static final String JPG_QUALITY_OPTION = "QUALITY";
  private static final String JPG_ANTIALIASING_OPTION = "ANTIALIASING";

  private ViewPortConfigurator viewPortConfigurator = new ViewPortConfigurator();

  /**
   * Creates a new JPGOutput module.
   */
  public JPGOutput()
  {
    super(JPG_OUTPUT_MODULE_NAME, "[RW]", "JPG Export");
    setIOMode(OUTPUT_MODE);
    
    setBackupRealizersEnabled(false);
  }

  protected OptionHandler createOptionHandler()
  {
    OptionHandler oh = new OptionHandler(JPG_OUTPUT_MODULE_NAME);

    oh.useSection(TAB_VIEWPORT);
    addViewPortOptions(oh);
    
    oh.useSection(JPG_SECTION_NAME);
    // Quality is an integer percent limited to 1..100, with a default of 75.
    oh.addInt(JPG_QUALITY_OPTION, 75, 1, 100);
    oh.addBool(JPG_ANTIALIASING_OPTION, true);

    oh.useSection(TAB_TILING);
    addTilingOptions(oh);
    
    return oh;
  }
  
  protected IOHandler createIOHandler()
  {
    return new JPGIOHandler();
  }

  protected void mainrun()
  {
    JPGIOHandler jpgIOHandler = (JPGIOHandler) getIOHandler();
    
    Graph2D internalGraph = getGraph2D();
    Graph2DView newView = jpgIOHandler.createDefaultGraph2DView(internalGraph);
    Graph2DView mainView = getGraph2DView();
    internalGraph.setCurrentView(newView);

    configureViewPort(newView, mainView);
    newView.setGraph2DRenderer(mainView.getGraph2DRenderer());
    
    OptionHandler oh = getOptionHandler();
    // Converts the percent to the fraction the handler takes: 75 gives 0.75f, and the range 1..100
    // maps to 0.01f..1.0f.
    jpgIOHandler.setQuality(oh.getInt(JPG_QUALITY_OPTION) * 0.01f);
    jpgIOHandler.setAntialiasingEnabled(oh.getBool(JPG_ANTIALIASING_OPTION));
    boolean tiling = oh.getBool(OPTION_TILING_ACTIVE);
    if (tiling)
    {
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
      // Only a DefaultBackgroundRenderer is rebound to the temporary view. Any other renderer
      // stays with the main view, and newView keeps its own.
      if(br instanceof DefaultBackgroundRenderer) {
        DefaultBackgroundRenderer dbr = (DefaultBackgroundRenderer)br;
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
      setIOHandler(jpgIOHandler);
      // Removes whichever view is current, which is newView unless the write changed it, and then
      // puts mainView back.
      internalGraph.removeView(internalGraph.getCurrentView());
      internalGraph.setCurrentView(mainView);
    }
  }

}
