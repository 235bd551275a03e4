/*
 * Exports the module's graph as a GIF image through a GIFIOHandler, drawing it through a temporary
 * view that borrows the main view's renderer and viewport settings. createOptionHandler lays out
 * viewport, GIF and tiling sections. mainrun reads those options, may wrap the handler in a
 * TiledImageOutputHandler, and then lets the inherited mainrun write the file. Shared state (the
 * graph's current view, the module's handler and the background renderer's view) is restored in
 * finally blocks, so a failed export still leaves the main view current.
 */
package y.module.io;

import y.io.GIFIOHandler;
import y.io.IOHandler;
import y.io.TiledImageOutputHandler;
import app.option.OptionHandler;
import y.view.BackgroundRenderer;
import y.view.DefaultBackgroundRenderer;
import y.view.Graph2D;
import y.view.Graph2DView;

/**
 * GIF export facility.
 */
public class GIFOutput extends IOHandlerModule
{
  private static final String GIF_OUTPUT_MODULE_NAME = "GIF_OUTPUT";
  private static final String GIF_SECTION_NAME = "GIF";
  private static final String GIF_TRANSPARENT_BACKGROUND_OPTION = "TRANSPARENT_BACKGROUND";

  /**
   * Creates a new GIFOutput module.
   */
  public GIFOutput()
  {
    super(GIF_OUTPUT_MODULE_NAME, "[RW]", "GIF Export");
    setIOMode(OUTPUT_MODE);
    
    setBackupRealizersEnabled(false);
  }

  protected OptionHandler createOptionHandler()
  {
    OptionHandler oh = new OptionHandler(GIF_OUTPUT_MODULE_NAME);
    
    oh.useSection(TAB_VIEWPORT);
    addViewPortOptions(oh);
    
    oh.useSection(GIF_SECTION_NAME);
    // Defaults to false, so by default the main view's background is drawn into the image.
    oh.addBool(GIF_TRANSPARENT_BACKGROUND_OPTION, false);
    
    oh.useSection(TAB_TILING);
    addTilingOptions(oh);
    
    return oh;
  }
  
  protected IOHandler createIOHandler()
  {
    return new GIFIOHandler();
  }
  
  protected void mainrun()
  {
    // Kept so the finally block can reinstall it after a tiling wrapper has replaced it as the
    // module's handler.
    GIFIOHandler gifIOHandler = (GIFIOHandler) getIOHandler();
    
    Graph2D internalGraph = getGraph2D();
    Graph2DView newView = gifIOHandler.createDefaultGraph2DView(internalGraph);
    Graph2DView mainView = getGraph2DView();
    // Made current before the export so the write draws through this view; the finally block
    // removes it and makes mainView current again.
    internalGraph.setCurrentView(newView);

    configureViewPort(newView, mainView);
    newView.setGraph2DRenderer(mainView.getGraph2DRenderer());
    
    OptionHandler oh = getOptionHandler();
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
      boolean transparentBackground = oh.getBool(GIF_TRANSPARENT_BACKGROUND_OPTION);
      // With transparency on, the main view's background renderer is never attached, so the
      // temporary view keeps its own background renderer.
      if(!transparentBackground) {
        BackgroundRenderer br = mainView.getBackgroundRenderer();
        if (br instanceof DefaultBackgroundRenderer)
        {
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
      } else {
        super.mainrun();
      }
    } finally {
      setIOHandler(gifIOHandler);
      internalGraph.removeView(internalGraph.getCurrentView());
      internalGraph.setCurrentView(mainView);
    }
  }

}
