/*
 * Adapts an edge label layout to the LabelItem interface, so candidate positions come from the
 * label's own model together with the edge's layout and its end nodes' layouts. computeCandidates
 * replaces the stored candidate list, and resetModelParameter restores the model's default
 * parameter.
 */
package y.layout.labeling;

import y.base.Edge;
import y.base.YList;
import y.geom.YPoint;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLabelModel;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLayout;

/** 
 * Class for edge label modelling.
 */
class EdgeLabelItem extends LabelItem {
	EdgeLabelLayout layout;

	public EdgeLabelItem(int index, EdgeLabelLayout layout) 
	{
		super(index);
		kind = EDGE_KIND;
		this.layout = layout;
	}

	public void computeCandidates(LayoutGraph graph) 
	{
		EdgeLabelModel model = layout.getLabelModel();
		Object param = layout.getModelParameter();

		Edge edge = graph.getFeature(layout);

		// Single placement yields a one-entry list at the current parameter, or at the model
		// default when that is null; if the model itself is null, the earlier candidate list stays
		// untouched.
		if (isSinglePlacement()) 
		{
			if(model != null) 
			{
				if(param == null)
					param = model.getDefaultParameter();

				EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
				NodeLayout sourceLayout = graph.getNodeLayout(edge
						.source());
				NodeLayout targetLayout = graph.getNodeLayout(edge
						.target());

				YPoint position = model.getLabelPlacement(layout.getBox(),
						edgeLayout, sourceLayout, targetLayout, param);
				EdgeLabelCandidate candidate = new EdgeLabelCandidate(
						position, layout.getBox(), param, layout);
				// A fresh list on each call, so candidates from an earlier run are dropped.
				candidates = new YList();

				candidates.add(candidate);
			}
		} 
		else
		{
			candidates = model.getLabelCandidates(layout,
					graph.getLayout(edge),
					graph.getLayout(edge.source()),
					graph.getLayout(edge.target()));
		}
	}

	public void resetModelParameter() 
	{
		layout.setModelParameter(layout.getLabelModel()
				.getDefaultParameter());
	}

	public String toString() 
	{
		return layout.toString();
	}
}
