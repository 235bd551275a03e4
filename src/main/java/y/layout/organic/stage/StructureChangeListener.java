package y.layout.organic.stage;

import y.base.GraphEvent;
import y.base.GraphListener;
import y.layout.CopiedLayoutGraph;

/**
 * Listens to the original graph of a {@link CopiedLayoutGraph} while the interactive engine lays
 * the copy out. After each structural change, or after the outermost block of changes, it asks
 * the engine to bring the copy in line with the original in its next iteration.
 */
public class StructureChangeListener implements GraphListener
{
  private final InteractiveOrganicEngine engine;
  private final CopiedLayoutGraph graph;
  private int depth;
  private boolean changed;

  public StructureChangeListener(InteractiveOrganicEngine engine, CopiedLayoutGraph graph)
  {
    this.engine = engine;
    this.graph = graph;
  }

  public void onGraphEvent(GraphEvent event)
  {
    if (event.getType() == GraphEvent.PRE_EVENT) {
      depth++;
    } else if (event.getType() == GraphEvent.POST_EVENT) {
      depth--;
    } else {
      changed = true;
    }
    if (changed && depth == 0) {
      changed = false;
      engine.getUpdates().queueTask(new Runnable() {
        public void run()
        {
          graph.syncStructure();
        }
      });
    }
  }
}
