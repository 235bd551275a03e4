/*
 * Sets each edge's initial target length once per layout, since the layouter runs this init stage
 * before its scheduler is initialized. Edge lengths are read from and written to the graph state,
 * not the graph.
 */
package y.layout.organic.stage;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;

class EdgeLengthInitializer implements GraphStateStage
{

  private OrganicMultiStageLayouter layouter;

  EdgeLengthInitializer(OrganicMultiStageLayouter layouter)
  {
    this.layouter = layouter;
  }

  public void run(final LayoutContext context, final LayoutGraphState graphState)
  {
    final DataProvider epl = graphState.getGraph().getDataProvider(OrganicMultiStageLayouter.PREFERRED_EDGE_LENGTH_KEY);

    // Edges with an unset (0) or default (50) length get the preferred length if positive, else the configured edge length.
    for (EdgeCursor ec = graphState.getGraph().edges(); ec.ok(); ec.next()) {
      Edge edge = ec.edge();
      LayoutGraphState.EdgeState edgeState = (LayoutGraphState.EdgeState) (graphState.getEdgeData(edge));
      // The value 50 equals DEFAULT_EDGE_LENGTH, so an edge deliberately set to 50 is also
      // overwritten.
      if (edgeState.getLength() == 0 || edgeState.getLength() == 50) {
        double value = layouter.getEdgeLength();
        if (epl != null) {
          int edgeLength = epl.getInt(edge);
          // A value of 0 or below keeps the layouter's length; a value of 80 yields 80.0.
          if (edgeLength > 0) {
            value = (double) edgeLength;
          }
        }
        edgeState.setLength(value);
      }
    }
  }
}
