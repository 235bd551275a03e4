package y.module;

import java.awt.Dimension;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import y.anim.AnimationFactory;
import y.anim.AnimationPlayer;
import y.base.DataProvider;
import y.layout.BufferedLayouter;
import y.layout.CanonicMultiStageLayouter;
import y.layout.ComponentLayouter;
import y.layout.GraphLayout;
import y.layout.IntersectionCalculator;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.PortCalculator;
import y.view.Graph2D;
import y.view.Graph2DView;
import y.view.LayoutMorpher;
import y.view.NodeRealizerIntersectionCalculator;
import y.view.Selections;

/** 
 * Abstract base class for layout modules.
 * This class provides basic infrastructure for launching a layout algorithm on the graph of a graph editor.
 * @see YModule
 */
public abstract class LayoutModule extends YModule {
	private boolean bufferedMode;
	private boolean morphingEnabled;
	private boolean portIntersectionCalculatorEnabled;
	private DataProvider sourceIntersectionCalculator, targetIntersectionCalculator;

  protected LayoutModule(String name, String description, String category) {
    super(name, description, category);
		this.bufferedMode = true;
		this.morphingEnabled = true;
		this.portIntersectionCalculatorEnabled = false;
  }

	/**
	 * Launches the specified layouter using the current buffered mode.
	 */
	protected void launchLayouter(Layouter l) {
		launchLayouter(l, bufferedMode);
	}
	
	private Layouter wrapWithPortCalculator(Layouter l) {
		//check if we should use the PortCalculator
		if (portIntersectionCalculatorEnabled) {
			Graph2D graph2D = getGraph2D();
			PortCalculator pc = new PortCalculator();
			
			//we only need an intersection calculator that works on a Graph2D
			//if there isn't already one registered inside the graph's DataProvider storage
			//we register one for the PortCalculator to use
			if (graph2D.getDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY) == null) {
				sourceIntersectionCalculator = new NodeRealizerIntersectionCalculator(graph2D, true);
				graph2D.addDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY, sourceIntersectionCalculator);
			}
			if (graph2D.getDataProvider(IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY) == null) {
				targetIntersectionCalculator = new NodeRealizerIntersectionCalculator(graph2D, false);
				graph2D.addDataProvider(IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY, targetIntersectionCalculator);
			}
			pc.setCoreLayouter(l);
			return pc;
		} else {
			return l;
		}
	}
	
	private void clearIntersectionCalculators() {
		//method for cleaning up the possibly registered intersection calculators
		Graph2D graph2D = getGraph2D();
		if (sourceIntersectionCalculator != null) {
			graph2D.removeDataProvider(IntersectionCalculator.SOURCE_INTERSECTION_CALCULATOR_DPKEY);
			sourceIntersectionCalculator = null;
		}
		if (targetIntersectionCalculator != null) {
			graph2D.removeDataProvider(IntersectionCalculator.TARGET_INTERSECTION_CALCULATOR_DPKEY);
			targetIntersectionCalculator = null;
		}
	}
	
	/**
	 * If buffered is false, the specified layouter is run directly on the graph.
	 * Otherwise the specified layouter is run through a {@link BufferedLayouter}
	 * before the graph is updated; in that case the result is animated if
	 * {@link #isMorphingEnabled()} returns true.
	 * Also registers the current node and edge selections with the graph.
	 */
	protected void launchLayouter(final Layouter l, boolean buffered) {
		final Graph2D graph = getGraph2D();
		
		try {
			if (getGraph2DView() == null) {
				doLayoutWithoutView(wrapWithPortCalculator(l));
			} else {
				//register selection instances
				graph.addDataProvider(Layouter.SELECTED_NODES, Selections.createSelectionNodeMap(graph));
				graph.addDataProvider(Layouter.SELECTED_EDGES, Selections.createSelectionEdgeMap(graph));
				
				//setup appropriate settings for CanonicMultiStageLayouter
				if (l instanceof CanonicMultiStageLayouter) {
					final CanonicMultiStageLayouter cmsl = (CanonicMultiStageLayouter)l;
					
					final Dimension size = getGraph2DView().getSize();
					
					if (cmsl.getComponentLayouter() instanceof ComponentLayouter) {
						final ComponentLayouter c = (ComponentLayouter)cmsl.getComponentLayouter();
						
						c.setPreferredLayoutSize(size.getWidth(), size.getHeight());
						
						final double gridResolution = getGraph2DView().getGridMode() ? getGraph2DView().getGridResolution() : 0;
						
						c.setGridSpacing(0);
						if (gridResolution > 0) {
							c.setComponentSpacing(gridResolution);
						} else {
							c.setComponentSpacing(45);
						}
					}
				}

				Layouter lay = wrapWithPortCalculator(l);
				try {
					if (buffered) {
						if (isMorphingEnabled()) {
							final GraphLayout result = new BufferedLayouter(lay).calcLayout(graph);
							performAnimation(getGraph2DView(), result);
						} else {
							if(useEventDispatchThread()) {
								final GraphLayout result= new BufferedLayouter(lay).calcLayout(graph);
								try {
									SwingUtilities.invokeAndWait(new Runnable() {
										public void run() {
											LayoutTool.applyGraphLayout(graph, result);
										}
									});
								} catch (InterruptedException e) {
									Thread.currentThread().interrupt();
								} catch (InvocationTargetException e) {
									final Throwable cause = e.getTargetException();
									if(cause instanceof RuntimeException) {
										throw (RuntimeException)cause;
									} else if (cause instanceof Error) {
										throw (Error)cause;
									}
								}
							} else {
								new BufferedLayouter(lay).doLayout(graph);
						    graph.fitGraph2DView();
							}
						}
					} else {
						lay.doLayout(graph);
					}
				} finally {
					getGraph2D().updateViews();
				}
			}
		} finally {
			clearIntersectionCalculators();
		}
	}
	
	/**
	 * Calls {@link #createAnimationPlayer()}, {@link #createLayoutMorpher(Graph2DView, GraphLayout)},
	 * registers the <code>AnimationListener</code> <code>view</code> with the <code>AnimationPlayer</code>,
	 * and wraps the <code>LayoutMorpher</code> with an eased animation created by {@link AnimationFactory}.
	 */
	protected void performAnimation(final Graph2DView view, final GraphLayout result) {
		final AnimationPlayer player = createAnimationPlayer();
		final LayoutMorpher mph = createLayoutMorpher(view, result);
		player.addAnimationListener(view);
		player.animate(AnimationFactory.createEasedAnimation(mph));
	}
	
	/**
	 * <b>Callback</b> method that retrieves an animation player with default properties.
	 */
	protected AnimationPlayer createAnimationPlayer() {
		return new AnimationPlayer();
	}

	/**
	 * <b>Callback</b> method that retrieves an animation object for the specified graph layout.
	 */
	protected LayoutMorpher createLayoutMorpher(final Graph2DView view, final GraphLayout result) {
		return new LayoutMorpher(view, result);
	}
	
	private void doLayoutWithoutView(final Layouter l) {
		final Graph2D graph2D = getGraph2D();
		
		graph2D.addDataProvider(Layouter.SELECTED_NODES, Selections.createSelectionNodeMap(graph2D));
		graph2D.addDataProvider(Layouter.SELECTED_EDGES, Selections.createSelectionEdgeMap(graph2D));
		
		l.doLayout(graph2D);
	}
		
	/**
	 * Determines whether a calculated layout should be applied on the event dispatch thread.
	 * @return true if the current thread is not the event dispatch thread and the view is showing,
	 * otherwise false.
	 */
	protected boolean useEventDispatchThread()
	{
		return !SwingUtilities.isEventDispatchThread() && getGraph2DView().isShowing();
	}
	
	/**
	 * Determines whether or not the execution of this type of module can be aborted.
	 * By default this method returns true
	 * @return true if this type of module can be aborted
	 */
	public boolean isAbortable()
	{
		return true;
	}

	/**
	 * Sets whether or not layouters will be buffered, i.e. will be run through a {@link BufferedLayouter} before
	 * the graph will be updated.
	 * @param bufferedMode if true layouters will be run through a BufferedLayouter, otherwise not.
	 */
	public void setBufferedMode(final boolean bufferedMode)
	{
		this.bufferedMode = bufferedMode;
	}
	
	/**
	 * Whether or not layouters will be buffered.
	 * @return true if layouters will be buffered, otherwise false.
	 */
	public boolean getBufferedMode()
	{
		return this.bufferedMode;
	}

	/**
	 * Whether or not a buffered layout result will be animated.
	 * @return true if the layout result will be animated, otherwise false.
	 */
	public boolean isMorphingEnabled()
	{
		return this.morphingEnabled;
	}

	/**
	 * Sets whether or not a buffered layout result will be animated.
	 * @param morphingEnabled if true the layout result will be animated, otherwise not.
	 */
	public void setMorphingEnabled(final boolean morphingEnabled)
	{
		this.morphingEnabled = morphingEnabled;
	}
	
	/**
	 * Whether or not the {@link PortCalculator} will be used by any instances of this class.
	 * Default is <code>false</code>.
	 * @return <code>true</code> if the <code>PortCalculator</code> will be used and 
	 * applied in any calls to {@link #launchLayouter(y.layout.Layouter)} and 
	 * {@link #launchLayouter(y.layout.Layouter, boolean)}, <code>false</code> otherwise.
	 */
	public boolean isPortIntersectionCalculatorEnabled() {
		return portIntersectionCalculatorEnabled;
	}

	/**
	 * Whether or not the {@link PortCalculator} should be used together with layouters.  
	 * @param portCalculatorEnabled <code>true</code> if a {@link PortCalculator} should be used together
	 * with the Layouters.
	 * @see #isPortIntersectionCalculatorEnabled()
	 */
	public void setPortIntersectionCalculatorEnabled(boolean portCalculatorEnabled) {
		this.portIntersectionCalculatorEnabled = portCalculatorEnabled;
	}
}
