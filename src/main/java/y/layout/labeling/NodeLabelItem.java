/*
 * Adapts a node label layout to the LabelItem interface, taking candidate positions from the
 * label's model and the owning node's layout. computeCandidates replaces the stored list, and
 * resetModelParameter restores the model default.
 */
package y.layout.labeling;

import y.base.Node;
import y.base.YList;
import y.geom.YPoint;
import y.layout.LayoutGraph;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.util.D;

/** 
 *  Class for node label modelling.
 */
class NodeLabelItem extends LabelItem 
{
	NodeLabelLayout layout;

	public NodeLabelItem(int index, NodeLabelLayout layout) 
	{		
		super(index);
		kind = NODE_KIND;
		this.layout = layout;
	}

	public void computeCandidates(LayoutGraph graph) 
	{	
		NodeLabelModel model = layout.getLabelModel();
		Object param = layout.getModelParameter();
		Node node = graph.getFeature(layout);

		// Single placement gives a one-entry list at the current parameter, or at the default when
		// none is set. A null model is only reported through D.bug and leaves the earlier
		// candidates in place.
		if(isSinglePlacement()) 
		{
			if(model != null) 
			{
				if(param == null)
					param = model.getDefaultParameter();

				YPoint position = model.getLabelPlacement(layout.getBox(),
						graph.getLayout(node),param);
				NodeLabelCandidate candidate = 
					new NodeLabelCandidate(position,layout.getBox(),param,layout);
				candidates = new YList();
				candidates.add(candidate);
			} 
			else
				D.bug("Label Model null !");

		} else
			candidates = model.getLabelCandidates(layout,graph.getLayout(node));
	}

	public void resetModelParameter()
	{
		layout.setModelParameter(layout.getLabelModel().getDefaultParameter());
	}

	public String toString() 
	{
		return layout.toString();
	}
}
