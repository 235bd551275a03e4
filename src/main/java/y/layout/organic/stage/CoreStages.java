package y.layout.organic.stage;

import y.util.YRandom;

/**
 * The default stages of an {@link OrganicMultiStageLayouter}: before the first iteration of a
 * layout that is not incremental, the nodes are scattered at random over a square that gives each
 * about one edge length of room.
 */
public class CoreStages implements LayouterPlugin, GraphStateStage
{
  public void install(OrganicMultiStageLayouter layouter)
  {
    layouter.addPreStage(this);
  }

  public void run(LayoutContext context, LayoutGraphState graphState)
  {
    if (context.isIncremental()) {
      return;
    }
    LayoutGraphState.NodeState[] nodes = graphState.getNodeStates();
    double half = 0.5 * context.getLayouter().getEdgeLength() * Math.sqrt(nodes.length);
    YRandom random = context.getRandom();
    for (int i = 0; i < nodes.length; i++) {
      nodes[i].setPosition(random.nextDouble(-half, half), random.nextDouble(-half, half), 0);
    }
  }
}
