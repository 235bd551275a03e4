package y.layout.random;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.Random;

import y.base.NodeCursor;
import y.geom.YPoint;
import y.layout.CanonicMultiStageLayouter;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;

/**
 * Layout algorithm that puts each node of a graph on a random position.
 * In addition to the specified layout bounds, the size of the graph elements
 * is taken into consideration.
 */
public class RandomLayouter extends CanonicMultiStageLayouter
{
  private Rectangle layoutBounds = new Rectangle(0, 0, 500, 500);
  private long seed;

  public RandomLayouter()
  {
    //no components
    setComponentLayouterEnabled(false);
    //init the seed
    this.seed = System.currentTimeMillis();
  }
  
  /**
   * Sets the layout bounds for the area where the nodes are placed.
   */
  public void setLayoutBounds(final Rectangle layoutBounds)
  {
    this.layoutBounds = layoutBounds;
  }

  /**
   * Returns the layout bounds for the area where the nodes are placed.
   */
  public Rectangle getLayoutBounds()
  {
    return this.layoutBounds;
  }

  /**
   * Returns <code>true</code>.
   */
  public boolean canLayoutCore(final LayoutGraph graph)
  {
    return true;
  }

  /**
   * Performs the actual layout task.
   */
  public void doLayoutCore(final LayoutGraph graph)
  {
    LayoutTool.resetPaths(graph);

    //get max node width / highest
    double w = 0, h = 0;
    for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      w = Math.max(w, graph.getWidth(nc.node()));
      h = Math.max(h, graph.getHeight(nc.node()));
    }

    //view bounds -> the bounds for center of the nodes
    final Rectangle2D viewBounds = new Rectangle2D.Double();
    viewBounds.setFrame(layoutBounds.x + (w / 2.0),layoutBounds.y + (h / 2.0),
                        layoutBounds.width - w, layoutBounds.height - h);

    //create seeded random
    final Random r = new Random(this.seed);
    for(final NodeCursor nc = graph.nodes(); nc.ok(); nc.next())
    {
      //a place/center -> p
      final YPoint p = new YPoint(
                           r.nextDouble() * viewBounds.getWidth() + viewBounds.getX(),
                           r.nextDouble() * viewBounds.getHeight() + viewBounds.getY()
                       );
      graph.setCenter(nc.node(),p);
    }
  }
  
  public long getSeed()
  {
    return seed;
  }

  public void setSeed(long rand)
  {
    this.seed = rand;
  }

}
