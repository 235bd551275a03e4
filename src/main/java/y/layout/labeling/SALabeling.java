package y.layout.labeling;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.base.YCursor;
import y.base.YList;
import y.layout.LabelCandidate;
import y.util.YRandom;

/**
 * Determines a suitable label candidate position for several
 * {@link y.layout.labeling.LabelItem LabelItems} using a simulated annealing
 * algorithm.
 */
public class SALabeling extends MISLabelingAlgorithm
{
	// The initial temperature.
	private double initialTemperature = 2.5;
	// The minimal number of cooling steps, performed even if the time limit is exceeded.
	private int minCoolingSteps = 3;
	// The cooling stops once more than this number of steps has been performed.
	private int maxCoolingSteps = 20;
	// The minimal number of trial moves per sweep, performed even if the time limit is exceeded.
	private int minSteps = 6;
	// A factor that scales the number of trial moves per sweep by the number of items.
	private int stepsFactor = 50;

	// The overlap costs of the selected candidate of each item.
	private double[] nodeCosts;
	// An array that holds the currently selected candidate node for each item.
	private Node[] selectedNodes;
	// An array that holds the candidate positions for each item.
	private Node[][] candidateNodes;
	// An array that holds all specified items.
	private LabelItem[] items;
	// Marks the nodes of the conflict graph that are currently selected.
	private NodeMap selectedMap;
	// The sum of all costs.
	private double totalCost;

	// If true, the annealing algorithm will run in a predefined deterministic
	// mode.
	private boolean deterministicMode = false;
	// The random number generator.
	private YRandom random;
	
	// The time in milliseconds, at which the process started.
	private long startTime;

	// The maximal time in milliseconds the processing is allowed to take.
	private long maximalDuration = Integer.MAX_VALUE;
	// The time span in milliseconds after the start, at which the process must stop.
	private long deadline;

	// The number of nodes in the conflict graph after it has been built.
	private int conflictNodeCount;

	private static final boolean ENABLE_TRACE = false;
	private static final boolean ENABLE_STATS = false;
	private static final boolean ENABLE_CHECKS = false;	

	/**
	 * Determines whether or not the annealing algorithm runs in a predefined
	 * deterministic mode.
	 */
	public boolean isDeterministicModeEnabled()
	{
		return deterministicMode;
	}

	/**
	 * Specifies whether or not the annealing algorithm runs in a predefined
	 * deterministic mode.
	 */
	public void setDeterministicModeEnabled(final boolean deterministicMode)
	{
		this.deterministicMode = deterministicMode;
	}

	/**
	 * The specified duration in milliseconds is the approximated maximum
	 * time the algorithm will take.
	 * <p><b>Note:</b> This is an approximation which might be insufficient
	 * in some special situations.</p>
	 */
	public void setMaximalDuration(final long duration)
	{
		maximalDuration = duration;
	}

	/**
	 * Returns the approximated maximum duration in milliseconds.
	 * <p><b>Note:</b> This is an approximation which might be insufficient
	 * in some special situations.</p>
	 */
	public long getMaximalDuration()
	{
		return maximalDuration;
	}
    
	// Determines whether the annealing algorithm shall continue.
	private boolean isWithinTimeLimit()
	{
		if(System.currentTimeMillis() - startTime > deadline)
		{
			return false;
		}
		return true;
	}
	

	/**
	 * Builds the conflict graph and remembers its number of nodes.
	 */ 
	void buildConflictGraph(final LabelItem[] items)
	{
		super.buildConflictGraph(items);
		conflictNodeCount = conflictGraph.nodeCount();
	}

	/**
	 * Implements the MISLabelingAlgorithm interface. The default
	 * implementation computes an independent set (IS) in the conflict graph
	 * which was generated before by the
	 * {@link MISLabelingAlgorithm#buildConflictGraph(LabelItem[]) default} or
	 * a derived implementation.
	 * <br/>
	 * <b>Implementation Notes:</b> The independent set is computed by using
	 * a simulated annealing algorithm.
	 * @param items an array that holds the label items and several candidate
	 * positions for each item.
	 * @return an independent set in the conflict graph
	 * @see MISLabelingAlgorithm
	 * @see #setMaximalDuration(long)
	 * @see #getMaximalDuration()
	 */ 
	NodeList computeIndependentSet(final LabelItem[] items)
	{
		// If a timelimit is set, apply to the current graph's size.
		if(maximalDuration != Integer.MAX_VALUE)
		{
			final double ratio = (double) conflictGraph.nodeCount() /
				conflictNodeCount;
			deadline = (long) (maximalDuration * ratio);
		}
		else
		{
			deadline = Integer.MAX_VALUE;
		}
		startTime = System.currentTimeMillis();
		this.items = items;

		collectCandidateNodes();
		selectedNodes = new Node[items.length];
		selectedMap = conflictGraph.createNodeMap(); 

		random = isDeterministicModeEnabled() ? new YRandom(11L) : new YRandom();

		boolean emptySelection = initializeSelection(selectedNodes);
		if(emptySelection)
		{
			conflictGraph.disposeNodeMap(selectedMap);
			return new NodeList();
		}
        
		totalCost = 0;
		nodeCosts = new double[items.length];
		totalCost = computeTotalCost();

		annealSelection(selectedNodes);

		final NodeList list = new NodeList();
		for(int i = 0; i < selectedNodes.length; i++)
		{
			if(selectedNodes[i] != null)
			{
				list.add(selectedNodes[i]);
			}
		}
		conflictGraph.disposeNodeMap(selectedMap);
		return list;
	}

	// Collect all candidate nodes for all sites into the two dimensional
	// matrix candidateNodes.
	private void collectCandidateNodes()
	{
		final int lastIndex = items.length;
		candidateNodes = new Node[lastIndex][];
		for(int i = 0; i < lastIndex; i++)
		{
			final YList candidates = items[i].getCandidates();
			candidateNodes[i] = new Node[candidates.size()];
			int j = 0;
			for(YCursor c = candidates.cursor(); c.ok(); c.next())
			{
				final LabelCandidate candidate = (LabelCandidate)c.current();
				final Node node = (Node)boxesToNodes.get(candidate);
				candidateNodes[i][j++] = node;
			}
		}
	}

	// Determine an initial random assignment of boxes to sites.
	private boolean initializeSelection(final Node[] selection)
	{
		boolean emptySelection = true;

		for(int i = 0; i < items.length; i++)
		{
			if(candidateNodes[i].length != 0)
			{
				emptySelection = false;
				final int nodeIndex = random.nextInt(candidateNodes[i].length);
				selection[i] = candidateNodes[i][nodeIndex];
				selectedMap.setBool(selection[i], true);
			}
		}
		return emptySelection;
	}

	// Compute the cost of a single candidate node, including its overlap
	// penalty and its nonmaximal profit.
	private double nodeCost(final Node node)
	{
		double result = 0;
		final LabelCandidate candidate =
			(LabelCandidate) nodesToBoxes.get(node);

		// With optimization strategy 4, a candidate with an overlap penalty
		// adds one extra cost unit.
		if(candidate.getOverlapPenalty() > 0)
		{
			if(getOptimizationStrategy() == 4)
			{
				result += 1;
			}
		}
		result += 1 - getProfit(candidate);
		return result;
	}

	// Compute the costs of all nodes when an initial selection is
	// performed and return the total sum of all costs.
	private double computeTotalCost()
	{
		double totalCosts = 0;

		for(int i = 0; i < items.length; i++)
		{
			nodeCosts[i] = 0;
			final Node node = selectedNodes[i];
			if(node != null)
			{
				for(final EdgeCursor adjs = node.edges(); adjs.ok(); adjs.next())
				{
					final Edge edge = adjs.edge();
					final Node neighbor = edge.opposite(node);
					if(selectedMap.getBool(neighbor))
					{
						if(getOptimizationStrategy() != 4) {
							final double cost = labelOverlapCosts.getDouble(edge) * getLabelOverlapWeight();
							nodeCosts[i] += cost;
							totalCosts += cost;
						}
						else
						{
							nodeCosts[i] += 1;
						}
					}
				}
				// with optimization strategy 4, an overlapping candidate adds
				// a single cost unit regardless of the number of overlaps
				if(nodeCosts[i] > 0 && getOptimizationStrategy() == 4)
				{
					totalCosts += 1;
				}
				totalCosts += nodeCost(selectedNodes[i]);
			}
		}

		return totalCosts;
	}

	// Compute a new selection by using simulated annealing.
	private void annealSelection(final Node[] selection)
	{
		double temperature = initialTemperature;
		int coolingSteps = 0;
		boolean isImproved = true;
		while(isImproved && (isWithinTimeLimit() || coolingSteps<minCoolingSteps))
		{
			isImproved = performSweep(selection, temperature, items.length);
			temperature *= 0.25;
			coolingSteps++;
			if(coolingSteps > maxCoolingSteps)
			{
				isImproved = false;
			}
		}
	}

	// Perform a Metropolis sweep that updates the costs incrementally instead
	// of recomputing the whole costs.
	private boolean moveWithCostDelta(final Node[] selection, final double temperature, final int lastIndex)
	{
		int trialMoves = 0;
		boolean isImproved = false;
		for(; trialMoves < stepsFactor * lastIndex && ( isWithinTimeLimit() || trialMoves<minSteps); trialMoves++)
		{
			int site1 = random.nextInt(lastIndex);
			if(candidateNodes[site1].length > 1)
			{
				// remember current selection
				final int site2 = random.nextInt(candidateNodes[site1].length);
				final Node node1 = selection[site1];
				final Node node2 = candidateNodes[site1][site2];

				// exchange sites
				selection[site1] = node2;
				selectedMap.setBool(node1, false);
				selectedMap.setBool(node2, true);

				final double oldTotalCosts = totalCost;
				final double nodeCost1 = nodeCosts[site1];

				totalCost = totalCost - nodeCost(node1) + nodeCost(node2);
				// check if costs decrease
				for(final EdgeCursor adjs = node1.edges(); adjs.ok(); adjs.next())
				{
					final Edge edge = adjs.edge();
					final Node neighbor = edge.opposite(node1);
					if(selectedMap.getBool(neighbor))
					{
						final int site = nodesToID.getInt(neighbor);
						// the neighbor belongs to a different site
						if(site != site1)
						{
							final double d = labelOverlapCosts.getDouble(edge) * getLabelOverlapWeight();
							nodeCosts[site] -= d;
							nodeCosts[site1] -= d;
							totalCost -= 2 * d;
						}
					}
				}
				// check if costs increase
				for(final EdgeCursor adjs = node2.edges(); adjs.ok(); adjs.next())
				{
					final Edge edge = adjs.edge();
					final Node neighbor = edge.opposite(node2);
					if(selectedMap.getBool(neighbor))
					{
						final int site = nodesToID.getInt(neighbor);
						// the neighbor belongs to a different site
						if(site != site1)
						{
							final double d = labelOverlapCosts.getDouble(edge) * getLabelOverlapWeight();
							nodeCosts[site] += d;
							nodeCosts[site1] += d;
							totalCost += 2 * d;
						}
					}
				}
				final double diff = totalCost - oldTotalCosts;
				if(diff > 0)
				{
					// the probability to reject this move
					final double p = 1 - Math.exp(-(diff / temperature));
					if(random.nextDouble() < p)
					{
						totalCost = oldTotalCosts;
						selectedMap.setBool(node1, true);
						selectedMap.setBool(node2, false);

						selection[site1] = node1;

						nodeCosts[site1] = nodeCost1;

						for(final EdgeCursor adjs = node1.edges(); adjs.ok(); adjs.next())
						{
							final Edge edge = adjs.edge();
							final Node neighbor = edge.opposite(node1);
							if(selectedMap.getBool(neighbor))
							{
								final int site = nodesToID.getInt(neighbor);
								if(site != site1)
								{
									nodeCosts[site] += labelOverlapCosts.getDouble(edge) * getLabelOverlapWeight();
								}
							}
						}
						for(final EdgeCursor adjs = node2.edges(); adjs.ok(); adjs.next())
						{
							final Edge edge = adjs.edge();
							final Node neighbor = edge.opposite(node2);
							if(selectedMap.getBool(neighbor))
							{
								final int site = nodesToID.getInt(neighbor);
								if(site != site1)
								{
									nodeCosts[site] -= labelOverlapCosts.getDouble(edge) * getLabelOverlapWeight();
								}
							}
						}
					}
				}
				if(oldTotalCosts > totalCost)
				{
					isImproved = true;
				}
			}
		}
		return isImproved;
	}
	// Perform a Metropolis sweep for the current temperature.
	boolean performSweep(final Node[] selection, final double temperature, final int lastIndex)
	{
		if(getOptimizationStrategy() != 4) 
		return moveWithCostDelta(selection, temperature, lastIndex);

		int trialMoves = 0;
		boolean isImproved = false;
		while(trialMoves < stepsFactor * lastIndex &&( isWithinTimeLimit() || trialMoves<minSteps))
		{
			// choose some site and another candidate at random
			int site1 = random.nextInt(lastIndex);
			// sites without candidates are not counted as trial moves
			if(candidateNodes[site1].length == 0) continue;
			final int site2 = random.nextInt(candidateNodes[site1].length);
			if(candidateNodes[site1].length == 1)
			{
				// a single candidate cannot be exchanged
				trialMoves++;
				continue;
			}
			// remember current selection
			final Node node1 = selection[site1];
			final Node node2 = candidateNodes[site1][site2];

			// exchange sites
			selection[site1] = node2;
			selectedMap.setBool(node1, false);
			selectedMap.setBool(node2, true);

			final double oldTotalCosts = totalCost;
			final double nodeCost1 = nodeCosts[site1];

			totalCost = totalCost - nodeCost(node1) + nodeCost(node2);
			for(final NodeCursor adjs = node1.neighbors(); adjs.ok(); adjs.next())
			{
				final Node neighbor = adjs.node();
				if(neighbor != node1 && selectedMap.getBool(neighbor))
				{
					final int site = nodesToID.getInt(neighbor);
					// the neighbor belongs to a different site
					if(site != site1)
					{
						nodeCosts[site]--;
						if(nodeCosts[site] == 0)
						{
							totalCost--;
						}
					}
				}
			}
			double costs = 0;
			for(final NodeCursor adjs = node2.neighbors(); adjs.ok(); adjs.next())
			{
				final Node neighbor = adjs.node();
				if(neighbor != node2 && selectedMap.getBool(neighbor))
				{
					final int site = nodesToID.getInt(neighbor);
					// the neighbor belongs to a different site
					if(site != site1)
					{
						nodeCosts[site]++;
						costs++;
						if(nodeCosts[site] == 1)
						{
							totalCost++;
						}
					}
				}
			}
			nodeCosts[site1] = costs;
			if(nodeCost1 == 0 && nodeCosts[site1] > 0)
			{
				totalCost++;
			}
			if(nodeCost1 > 0 && nodeCosts[site1] == 0)
			{
				totalCost--;
			}
			final double diff = totalCost - oldTotalCosts;
			if(diff > 0)
			{
				// the probability to reject this move
				final double p = 1 - Math.exp(-(diff / temperature));
				if(random.nextDouble() < p)
				{
					// revoke changes
					totalCost = oldTotalCosts;
					selectedMap.setBool(node1, true);
					selectedMap.setBool(node2, false);

					selection[site1] = node1;

					nodeCosts[site1] = nodeCost1;

					for(final NodeCursor adjs = node1.neighbors(); adjs.ok(); adjs.next())
					{
						final Node neighbor = adjs.node();
						final int site = nodesToID.getInt(neighbor);
						if(site != site1)
						{
							if(selectedMap.getBool(neighbor))
							{
								nodeCosts[site]++;
							}
						}
					}
					for(final NodeCursor adjs = node2.neighbors(); adjs.ok(); adjs.next())
					{
						final Node neighbor = adjs.node();
						final int site = nodesToID.getInt(neighbor);
						if(site != site1)
						{
							if(selectedMap.getBool(neighbor))
							{
								nodeCosts[site]--;
							}
						}
					}
				}
			}
			if(oldTotalCosts > totalCost)
			{
				isImproved = true;
			}
			trialMoves++;
		}
		return isImproved;
	}
}
