/*
 * Reads a TGF file into the module's graph through a TGFIOHandler, with two options that control
 * whether node labels and edge labels are ignored. init copies those options onto the handler,
 * which the inherited mainrun then uses in input mode.
 */
package y.module.io;

import y.io.IOHandler;
import y.io.TGFIOHandler;
import app.option.OptionHandler;

public class TGFInput extends IOHandlerModule
{

  static final String IGNORE_NODE_LABELS_OPTION = "IGNORE_NODE_LABELS";
  static final String IGNORE_EDGE_LABELS_OPTION = "IGNORE_EDGE_LABELS";
  
  public TGFInput( )
  {
    super("TGF_INPUT", "[RW]", "TGF Import");
    setIOMode(INPUT_MODE);
  }

  protected OptionHandler createOptionHandler()
  {
    OptionHandler oh = new OptionHandler(getModuleName());
    oh.addBool(IGNORE_NODE_LABELS_OPTION, false);
    oh.addBool(IGNORE_EDGE_LABELS_OPTION, false);
    return oh;
  }
  
  protected void init()
  {
    OptionHandler oh = getOptionHandler();
    // getIOHandler creates the handler on its first call, so init works even before any run.
    TGFIOHandler ioHandler = (TGFIOHandler) getIOHandler();    
    ioHandler.setIgnoreNodeLabels(oh.getBool(IGNORE_NODE_LABELS_OPTION));
    ioHandler.setIgnoreEdgeLabels(oh.getBool(IGNORE_EDGE_LABELS_OPTION));
  }

  protected IOHandler createIOHandler() {
    return new TGFIOHandler();
  }

}
