/*
 * Wraps a GRIP layouter as a layout module with user-editable settings. createOptionHandler seeds
 * each option from the layouter's current values and gives each integer option a range. mainrun
 * copies the chosen values back into that same layouter and runs it, with group preparation
 * wrapped around the call.
 */
package y.module;

import y.layout.organic.GRIP;
import app.option.OptionHandler;
import y.view.hierarchy.GroupLayoutConfigurator;

public class GRIPModule extends LayoutModule
{
  private static final String MODULE_NAME = "GRIP";
  private static final String DETERMINISTIC_MODE_KEY = "DETERMINISTIC_MODE";
  private static final String SMART_INITIAL_PLACEMENT_KEY = "SMART_INITIAL_PLACEMENT";
  private static final String USE_NODE_SIZES_KEY = "USE_NODE_SIZES";
  private static final String INITIAL_TEMPERATURE_KEY = "INITIAL_TEMPERATURE";
  private static final String FINAL_ROUNDS_KEY = "FINAL_ROUNDS";
  private static final String INITIAL_ROUNDS_KEY = "INITIAL_ROUNDS";
  private static final String PREFERRED_EDGE_LENGTH_KEY = "PREFERRED_EDGE_LENGTH";
  /**
   * A single layouter is kept for the module's lifetime, so values set in mainrun become the
   * defaults that createOptionHandler reads afterwards.
   */
  private GRIP gripLayouter = new GRIP();
  
  
  public GRIPModule(){
    super(MODULE_NAME, "Jane Doe, John Roe, Max Sample", "Springembedder based layout");
  }


  public OptionHandler createOptionHandler() {
    OptionHandler oh = new OptionHandler(getModuleName());

    oh.addInt(PREFERRED_EDGE_LENGTH_KEY, gripLayouter.getPreferredEdgeLength(), 5, 300);
    oh.addInt(INITIAL_ROUNDS_KEY, gripLayouter.getRounds(), 5, 50);
    oh.addInt(FINAL_ROUNDS_KEY, gripLayouter.getFinalRounds(), 0, 100);
    oh.addInt(INITIAL_TEMPERATURE_KEY, gripLayouter.getInitialTemperature(), 5, 30);
    oh.addBool(USE_NODE_SIZES_KEY, gripLayouter.isNodeSizeAware());
    oh.addBool(DETERMINISTIC_MODE_KEY, gripLayouter.isDeterministic());

    return oh;
  }

  public void mainrun(){      
    //setOptionsToLayouter
    OptionHandler oh = getOptionHandler();
    gripLayouter.setPreferredEdgeLength(oh.getInt(PREFERRED_EDGE_LENGTH_KEY));
    gripLayouter.setRounds(oh.getInt(INITIAL_ROUNDS_KEY));
    gripLayouter.setFinalRounds(oh.getInt(FINAL_ROUNDS_KEY));
    gripLayouter.setInitialTemperature(oh.getInt(INITIAL_TEMPERATURE_KEY));
    // Smart initial placement is always switched on here, whatever the options say.
    gripLayouter.setSmartInitialPlacement(true);
    gripLayouter.setNodeSizeAware(oh.getBool(USE_NODE_SIZES_KEY));
    gripLayouter.setDeterministic(oh.getBool(DETERMINISTIC_MODE_KEY));

    GroupLayoutConfigurator configurator = new GroupLayoutConfigurator(getGraph2D());
    // The finally block restores the configurator even if the layout throws, so the graph is never
    // left in its prepared state.
    try {
      configurator.prepareAll();
      launchLayouter(gripLayouter);
    } finally {
      configurator.restoreAll();
    }
  }

}
