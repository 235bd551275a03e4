package y.layout;

import java.util.ArrayList;
import java.util.List;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.layout.grouping.GroupNodeHider;

/**
 * Base class of layouters that run their core algorithm inside a chain of
 * stages. On {@link #doLayout(LayoutGraph)} the chain is wired anew from the
 * stages as they are set then, outermost first: the prepended stages, the
 * label layouter, the component layouter, the group node hider, the self-loop
 * stage, the parallel-edge stage and the appended stages; the innermost stage
 * calls {@link #doLayoutCore(LayoutGraph)}. Disabled stages are left out.
 */
public abstract class CanonicMultiStageLayouter implements Layouter
{
  private final List prependedStages = new ArrayList();
  private final List appendedStages = new ArrayList();

  private LayoutStage labelLayouter;
  private boolean labelLayouterEnabled;
  private LayoutStage componentLayouter = new ComponentLayouter();
  private boolean componentLayouterEnabled = true;
  private final LayoutStage groupNodeHider = new GroupNodeHider();
  private boolean groupNodeHidingEnabled = true;
  private final LayoutStage selfLoopLayouter = new SelfLoopStage();
  private boolean selfLoopLayouterEnabled = true;
  private final LayoutStage parallelEdgeLayouter = new ParallelEdgeLayouter();
  private boolean parallelEdgeLayouterEnabled = true;

  /**
   * Returns whether the core algorithm can lay out the graph.
   */
  public abstract boolean canLayoutCore(LayoutGraph graph);

  /**
   * Runs the core algorithm on the graph, without any stage.
   */
  public abstract void doLayoutCore(LayoutGraph graph);

  /**
   * Returns whether the chain of stages and the core can lay out the graph.
   */
  public boolean canLayout(LayoutGraph graph)
  {
    return createChain().canLayout(graph);
  }

  /**
   * Runs the chain of stages around the core algorithm.
   */
  public void doLayout(LayoutGraph graph)
  {
    createChain().doLayout(graph);
  }

  private Layouter createChain()
  {
    List stages = new ArrayList(prependedStages);
    if (labelLayouterEnabled && labelLayouter != null) {
      stages.add(labelLayouter);
    }
    if (componentLayouterEnabled && componentLayouter != null) {
      stages.add(componentLayouter);
    }
    if (groupNodeHidingEnabled) {
      stages.add(groupNodeHider);
    }
    if (selfLoopLayouterEnabled) {
      stages.add(selfLoopLayouter);
    }
    if (parallelEdgeLayouterEnabled) {
      stages.add(parallelEdgeLayouter);
    }
    stages.addAll(appendedStages);

    Layouter chain = new Layouter() {
      public boolean canLayout(LayoutGraph graph)
      {
        return canLayoutCore(graph);
      }

      public void doLayout(LayoutGraph graph)
      {
        doLayoutCore(graph);
      }
    };
    for (int i = stages.size() - 1; i >= 0; i--) {
      LayoutStage stage = (LayoutStage) stages.get(i);
      stage.setCoreLayouter(chain);
      chain = stage;
    }
    return chain;
  }

  /**
   * Adds a stage that runs before (outside of) all others.
   */
  public void prependStage(LayoutStage stage)
  {
    prependedStages.add(0, stage);
  }

  /**
   * Adds a stage that runs after (inside of) all others, next to the core.
   */
  public void appendStage(LayoutStage stage)
  {
    appendedStages.add(stage);
  }

  /**
   * Removes a stage added by prependStage or appendStage.
   */
  public void removeStage(LayoutStage stage)
  {
    prependedStages.remove(stage);
    appendedStages.remove(stage);
  }

  /**
   * Disables all default stages, so that only the added stages and the core run.
   */
  public void enableOnlyCore()
  {
    setLabelLayouterEnabled(false);
    setComponentLayouterEnabled(false);
    setGroupNodeHidingEnabled(false);
    setSelfLoopLayouterEnabled(false);
    setParallelEdgeLayouterEnabled(false);
  }

  /** Sets the stage that handles the labels. */
  public void setLabelLayouter(LayoutStage labelLayouter)
  {
    this.labelLayouter = labelLayouter;
  }

  /** Sets whether the label layouter runs; it is off by default. */
  public void setLabelLayouterEnabled(boolean enabled)
  {
    this.labelLayouterEnabled = enabled;
  }

  /** Returns the component layouter, by default a {@link ComponentLayouter}. */
  public LayoutStage getComponentLayouter()
  {
    return componentLayouter;
  }

  /** Sets the stage that lays out the connected components one by one. */
  public void setComponentLayouter(LayoutStage componentLayouter)
  {
    this.componentLayouter = componentLayouter;
  }

  /** Sets whether the component layouter runs; it is on by default. */
  public void setComponentLayouterEnabled(boolean enabled)
  {
    this.componentLayouterEnabled = enabled;
  }

  /** Returns whether the component layouter runs. */
  public boolean isComponentLayouterEnabled()
  {
    return componentLayouterEnabled;
  }

  /** Sets whether group nodes are hidden from the core (a {@link GroupNodeHider}); on by default. */
  public void setGroupNodeHidingEnabled(boolean enabled)
  {
    this.groupNodeHidingEnabled = enabled;
  }

  /** Sets whether self-loops are hidden from the core and routed afterwards; on by default. */
  public void setSelfLoopLayouterEnabled(boolean enabled)
  {
    this.selfLoopLayouterEnabled = enabled;
  }

  /** Returns the parallel-edge stage, a {@link ParallelEdgeLayouter}. */
  public LayoutStage getParallelEdgeLayouter()
  {
    return parallelEdgeLayouter;
  }

  /** Sets whether parallel edges are hidden from the core and routed beside their twin; on by default. */
  public void setParallelEdgeLayouterEnabled(boolean enabled)
  {
    this.parallelEdgeLayouterEnabled = enabled;
  }

  /**
   * Hides the self-loops from its core and routes them afterwards with
   * {@link LayoutTool#routeSelfLoop(LayoutGraph, Edge)}.
   */
  static class SelfLoopStage extends AbstractLayoutStage
  {
    public boolean canLayout(LayoutGraph graph)
    {
      EdgeList loops = hideSelfLoops(graph);
      boolean result = canLayoutCore(graph);
      unhide(graph, loops);
      return result;
    }

    public void doLayout(LayoutGraph graph)
    {
      EdgeList loops = hideSelfLoops(graph);
      doLayoutCore(graph);
      unhide(graph, loops);
      for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
        LayoutTool.routeSelfLoop(graph, ec.edge());
      }
    }

    private static EdgeList hideSelfLoops(LayoutGraph graph)
    {
      EdgeList loops = new EdgeList();
      for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
        if (ec.edge().isSelfLoop()) {
          loops.add(ec.edge());
        }
      }
      for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
        graph.hide(ec.edge());
      }
      return loops;
    }

    private static void unhide(LayoutGraph graph, EdgeList loops)
    {
      for (EdgeCursor ec = loops.edges(); ec.ok(); ec.next()) {
        graph.unhide(ec.edge());
      }
    }
  }
}
