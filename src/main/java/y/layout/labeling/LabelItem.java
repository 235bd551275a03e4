package y.layout.labeling;

import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Class for label modelling
 */
abstract class LabelItem
{
	public static final int NODE_KIND = 0;
	public static final int EDGE_KIND = 1;

	protected YList candidates;

	protected int kind;

	private boolean singlePlacement;

	private int index;

	public LabelItem(int index)
	{
		this.index = index;

		singlePlacement = false;
	}

	public int getIndex()
	{
		return index;
	}

	public YList getCandidates()
	{
		return candidates;
	}

	public boolean isSinglePlacement()
	{
		return singlePlacement;
	}

	public void setSinglePlacement(boolean singlePlacement)
	{
		this.singlePlacement = singlePlacement;
	}

	void setCandidates(YList candidates)
	{
		this.candidates = candidates;
	}

	/**
	 * Computes a list of possible candidates for this label
	 */
	public abstract void computeCandidates(LayoutGraph graph);

	/** 
	 *  Resets the model parameter of this label to 
	 *  the default value
	 */
	public abstract void resetModelParameter();
}
