/*
 * Fixes preset shapes, which are strings of the direction characters ^ > _ < plus +, for the edges
 * round nodes with an upper and a lower side and round crossing nodes. It then gives every edge a
 * bend cost and lets a ShapeFlow compute the final orthogonal shapes. computeShapes drives the
 * run: it registers a subdivision handler, calls assignShapes and then assignBendCosts, derives
 * angles with SideAngleCalculator and runs the flow. It then sets relative shapes anchored at a
 * hook edge and splits edges at bends. The representation, shape info, marked, pinned, gap and
 * orthogonal-node maps and the crossed-edges provider are read during computeShapes, so their
 * setters must be called first.
 */
package y.layout.orthogonal.shape;

import java.util.ArrayList;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeMap;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LayoutGraph;
import y.layout.orthogonal.c.Direction;
import y.layout.orthogonal.e.ShapeFlowOptions;
import y.layout.orthogonal.e.ShapeFlow;
import y.layout.planar.PlanarInformation;

public class SideShapeRouter implements y.layout.orthogonal.c.ShapeRouter
{
	/**
	 * Mode for startsWithTurn: the second direction is one step after the first in the cyclic
	 * order ^ > _ <. LEFT_TURN means three steps, that is one step back.
	 */
	public final static int RIGHT_TURN = 1;

	/**
	 * Bend costs written by assignBendCosts, checked in this order: marked 700, else side edge
	 * 500, else crossed 5, else 1.
	 */
	public final static int MARKED_EDGE_BEND_COST = 700;
	public final static int SIDE_EDGE_BEND_COST = 500;
	public final static int CROSSED_EDGE_BEND_COST = 5;
	public final static int lb = 500;
	public final static int ib = 5000;

	public final static int LEFT_TURN = 0;
	public final static int db = 1;

	//	Members
	//----------------------------------------------------------
	protected LayoutGraph graph;
	protected y.layout.orthogonal.c.OrthogonalRepresentation representation;
	/**
	 * Read for both an edge and its reverse; either flag gives CROSSED_EDGE_BEND_COST.
	 */
	protected DataProvider crossedEdges;
	/**
	 * Passed to the ShapeFlow unchanged.
	 */
	protected boolean keepCrossings;

	private y.layout.orthogonal.g.b.ShapeInfo shapeInfo;
	/**
	 * An edge counts as marked if it or its reverse is true here; on a side, the marked edge takes
	 * the straight middle position.
	 */
	private EdgeMap markedEdges;
	private EdgeMap pinnedEdges;
	/**
	 * Used only when a side has no marked edge: then the middle gap edge becomes the straight one.
	 */
	private EdgeMap gapEdges;
	/**
	 * For nodes flagged here, two-character shapes such as "<^" are preset instead of
	 * three-character ones.
	 */
	private NodeMap orthogonalNodes;


	/**
	 * Orientation given to the hook edge when the flow result becomes relative shapes.
	 */
	private Direction hookDirection = Direction.UP;

	// statistics
	private int bendCount = 0;

	// shape map
	EdgeMap shapeMap = null;

	// the options
	protected ShapeFlowOptions options = new y.layout.orthogonal.e.DefaultShapeFlowOptions();

	//	Setter methods
	//----------------------------------------------------------
	public SideShapeRouter()
	{
	}

	public void setHookDirection(Direction mode)
	{
		this.hookDirection = mode;
	}

	/**
	 * Also caches the representation's graph, which must be a LayoutGraph or the cast throws.
	 */
	public void setRepresentation(y.layout.orthogonal.c.OrthogonalRepresentation graph)
	{
		this.representation = graph;
		this.graph = (LayoutGraph) graph.getGraph();
	}

	public void setShapeInfo(y.layout.orthogonal.g.b.ShapeInfo shapeInfo)
	{
		this.shapeInfo = shapeInfo;
	}

	public void setMarkedEdges(EdgeMap labeledEdges)
	{
		this.markedEdges = labeledEdges;
	}

	public void setOrthogonalNodes(NodeMap nodeFlags)
	{
		this.orthogonalNodes = nodeFlags;
	}

	/**
	 * Bend count of the flow from the last computeShapes run; 0 before any run.
	 */
	public int getBendCount()
	{
		return bendCount;
	}

	public void setCrossedEdges(DataProvider cornerEdges)
	{
		this.crossedEdges = cornerEdges;
	}


	public void setPinnedEdges(EdgeMap pinnedEdges)
	{
		this.pinnedEdges = pinnedEdges;
	}

	public void setGapEdges(EdgeMap dummyEdges)
	{
		this.gapEdges = dummyEdges;
	}

	public void setKeepCrossings(boolean keepCrossings)
	{
		this.keepCrossings = keepCrossings;
	}

	/**
	 * Defaults to a DefaultShapeFlowOptions instance and is handed to the ShapeFlow as is.
	 */
	public ShapeFlowOptions getOptions()
	{
		return options;
	}

	public void setOptions(ShapeFlowOptions options)
	{
		this.options = options;
	}

	//	Methods
	//----------------------------------------------------------


   /**
	* Calculates the orthogonal layout with shaped nodes.
	*/
	public void computeShapes()
	{
        //	the edgemap storing the bends
        //--------------------------------------------------------
        EdgeMap bendMap = graph.createEdgeMap();
	    // Int bend cost per edge, filled by assignBendCosts and given to the flow as its bend
	    // costs.
	    EdgeMap nodeWidthMap = graph.createEdgeMap();

	    // register node size edges
        PlanarInformation p = (PlanarInformation) representation.getPlanarInformation();
        // The handler gets the marked, pinned, bend and cost maps; it stays registered for the
        // whole run and is removed before the maps are disposed.
        EdgeMapSubdivisionHandler nsh =
            new EdgeMapSubdivisionHandler(
                p,
                markedEdges,
                pinnedEdges,
                bendMap,
                nodeWidthMap);
        p.addSubdivisionHandler(nsh);

		// Must run before computeAngles, which reads the preset shapes this writes into the
		// representation; it also flags preset bends in bendMap.
		assignShapes(bendMap);

	    assignBendCosts(nodeWidthMap);

		// setup the planlayouter
		//--------------------------------------------------------
		SideAngleCalculator pl = new SideAngleCalculator();
        pl.setRepresentation(representation);

		pl.setShapeInfo(shapeInfo);

		//  Edges Sides
		//--------------------------------------------------------
		NodeMap sideMap = graph.createNodeMap();
	    // Only nodes whose preset shapes add up to one full turn get an int[] of angles; all other
	    // nodes have no entry.
	    pl.computeAngles(sideMap);

	    // node width
	    ShapeFlow lgb = new ShapeFlow();
        lgb.setRepresentation(representation);
	    lgb.setBendCosts(nodeWidthMap);
	    lgb.setAngles(sideMap);

        // setup the bends
        lgb.setPresetBends(bendMap);
        lgb.setKeepCrossings(keepCrossings);

		lgb.setOptions(options);

		// setup the shape map
		//--------------------------------------------------------
		EdgeMap shapeMap = graph.createEdgeMap();
		lgb.setShapeMap(shapeMap);

		// calculate layout
		//--------------------------------------------------------
		lgb.computeShapes();

		// find hook edge
		//--------------------------------------------------------
		Edge hookEdge = graph.firstEdge();
		// Picks the first edge in graph order that is unpinned, has a side and whose shape is
		// exactly "^"; if none matches, the graph's first edge is kept.
		EdgeCursor ec = graph.edges();
		while (ec.ok())
		{
			Edge e = ec.edge();
			String shape = representation.getShape(e);
			if (isUnpinnedSideEdge(e)
				&& shape.equals("^"))
			{
				hookEdge = e;
				break;
			}
			ec.next();
		}

		representation.setRelativeShapes(shapeMap, hookEdge, hookDirection);
		representation.checkShapes();

		// store the statistics of the layouter
		bendCount = lgb.getBendCount();

		representation.splitAtBends();

		// restore the subdivision handler
		p.removeSubdivisionHandler(nsh);

		graph.disposeEdgeMap(shapeMap);
	    graph.disposeEdgeMap(nodeWidthMap);
        graph.disposeEdgeMap(bendMap);
		graph.disposeNodeMap(sideMap);
	}


	/**
	 * Checks whether the edge is not fixed and has a shape side.
	 */
	private boolean isUnpinnedSideEdge(Edge e)
	{
		// Any nonzero side passes, not only the upper (1) and lower (2) values.
		return (!pinnedEdges.getBool(e)) && (shapeInfo.getSide(e) != 0);
	}

	/**
	 * Checks whether the edge belongs to the upper side of its node.
	 */
	private boolean isUpperSideEdge(Edge e)
	{
		return shapeInfo.getSide(e) == 1;
	}

	/**
	 * Checks whether the edge belongs to the lower side of its node.
	 */
	private boolean isLowerSideEdge(Edge e)
	{
		return shapeInfo.getSide(e) == 2;
	}

	/**
	 * Checks whether the edge belongs to the upper or lower side of its node.
	 */
	private boolean isSideEdge(Edge e)
	{
		return (shapeInfo.getSide(e) == 1)
			|| (shapeInfo.getSide(e) == 2);
	}

	/**
	 * Checks whether the edge or its reverse edge is marked.
	 */
	private boolean isMarkedEdge(Edge e)
	{
		// Marks on either direction of an edge pair count, so both directions get the same cost
		// and role.
		Edge rev = representation.getReverse(e);
		return markedEdges.getBool(e) || markedEdges.getBool(rev);
	}

	/**
	 * Checks whether the edge or its reverse edge is a gap edge.
	 */
	private boolean isGapEdge(Edge e)
	{
		Edge rev = representation.getReverse(e);
		return gapEdges.getBool(e) || gapEdges.getBool(rev);
	}

	private void assignBendCosts(EdgeMap nodeWidthMap)
	{
		EdgeCursor ec = graph.edges();
		while (ec.ok())
		{
			Edge e = ec.edge();
			if (isMarkedEdge(e))
			{
				nodeWidthMap.setInt(e, MARKED_EDGE_BEND_COST);
			}
			else if (isSideEdge(e))
			{
				nodeWidthMap.setInt(e, SIDE_EDGE_BEND_COST);
			}
			else
			{
				// Only edges that are neither marked nor side edges reach this test.
				if ((!crossedEdges.getBool(e)) && (!crossedEdges.getBool(representation.getReverse(e))))
				{
					nodeWidthMap.setInt(e, 1);
				}
				else
				{
					nodeWidthMap.setInt(e, CROSSED_EDGE_BEND_COST);
				}
			}
			ec.next();
		}
	}

	/**
	 * Walks each non-crossing node's out edges cyclically, starting at its first upper edge and
	 * then at its first lower edge. Edges before the straight one turn one way, edges after it
	 * turn the other way. Crossing nodes come next, then both directions of each edge are merged,
	 * checked and simplified, and crossing turns are trimmed.
	 */
	private void assignShapes(EdgeMap bendMap)
	{
		String shape;
		String revShape;
		Edge edge;
		EdgeCursor ec;
		EdgeCursor adjEdges;

		// Indexed by edge.index(): shapes holds an edge's shape as preset at its source; revShapes
		// holds the reversed shape preset for its reverse edge at the other end.
		String[] shapes = new String[graph.E()];
		String[] revShapes = new String[graph.E()];

		Node node;
		NodeCursor nc = graph.nodes();
		while (nc.ok())
		{
			node = nc.node();

			// Crossing nodes are skipped here and get their shapes in the crossing loop below.
			if (!representation.isCrossing(node))
			{
				Edge refEdge = shapeInfo.getFirstUpperEdge(node);
				if (refEdge != null)
				{
					int markedIndex = -1;
					int index = 0;
					ArrayList gapIndices = new ArrayList();
					ec = node.outEdges(refEdge);
					for (int i = 0; i < ec.size(); i++)
					{
						edge = ec.edge();
						if (isUpperSideEdge(edge))
						{
							index = i;

							if (isMarkedEdge(edge))
							{
								// With several marked upper edges the last one found wins.
								markedIndex = i;
							}
							if (isGapEdge(edge))
							{
								gapIndices.add(new Integer(i));
							}
						}
						ec.cyclicNext();
					}
					// index is the last position of an upper side edge, so the fan covers every
					// edge up to it. Example: U,U,X,U,Y from refEdge gives midPoint 4, and X,
					// which is not an upper side edge, gets a "+" shape.
					int midPoint = index + 1;

					// make sure there is a marked index
					if (markedIndex < 0)
					{
						// Picks the lower middle of the gap positions: gaps at 0,2,3 give (3-1)/2
						// = 1, so position 2; gaps at 0,2 give position 0.
						if (gapIndices.size() > 0)
						{
							//take the middle gap edge
							markedIndex = ((Integer) gapIndices.get((gapIndices.size() - 1) / 2))
								.intValue();
						}
						else
						{
							// Middle of the fan: midPoint 4 gives 1, midPoint 5 gives 2.
							markedIndex = (midPoint - 1) / 2;
						}
					}

					adjEdges = node.outEdges(refEdge);
					for (int i = 0; i < midPoint; i++)
					{
						edge = adjEdges.edge();

						shape = null;
						if (i < markedIndex)
						{
							if (!orthogonalNodes.getBool(node))
							{
								if (isUpperSideEdge(edge))
								{
									shape = "^<^";
								}
								else
								{
									shape = "^<+";
								}
							}
							else
							{
								shape = "<^";
							}
							bendMap.setBool(edge, true);
						}
						if (i == markedIndex)
						{
							// For an orthogonal node with an even fan, the marked edge also bends
							// ("<^"), so no edge stays straight; with midPoint 3 it stays
							// straight.
							if (orthogonalNodes.getBool(node) && ((midPoint % 2) != 1))
							{
								shape = "<^";
								bendMap.setBool(edge, true);
							}
							else
							{
								if (isUpperSideEdge(edge))
								{
									shape = "^";
								}
								else
								{
									shape = "^+";
								}
								bendMap.setBool(edge, false);
							}
						}
						if (i > markedIndex)
						{
							if (!orthogonalNodes.getBool(node))
							{
								if (isUpperSideEdge(edge))
								{
									shape = "^>^";
								}
								else
								{
									shape = "^>+";
								}
							}
							else
							{
								shape = ">^";
							}
							bendMap.setBool(edge, true);
						}

						// The reversed shape is stored under the reverse edge so that the other
						// end can be merged later.
						shapes[edge.index()] = shape;
						revShape = y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shape);
						revShapes[representation.getReverse(edge).index()] = revShape;
						adjEdges.cyclicNext();
					}
				}

			// Down shape
			//--------------------------------------------------------
			Edge refEdge2 = shapeInfo.getFirstLowerEdge(node);
			if (refEdge2 != null)
			{
				int markedIndex = -1;
				boolean multiMarked = false;
				int index = 0;
				ArrayList gapIndices = new ArrayList();
				adjEdges =
					node.outEdges(refEdge2);
				for (int i = 0; i < adjEdges.size(); i++)
				{
					edge = adjEdges.edge();
					if (isLowerSideEdge(edge))
					{
						index = i;

						if (isMarkedEdge(edge))
						{
							if (markedIndex != -1)
							{
								multiMarked = true;
							}
							markedIndex = i;
						}
						if (isGapEdge(edge))
						{
							gapIndices.add(new Integer(i));
						}
					}
					adjEdges.cyclicNext();
				}

				int midPoint = index + 1;

				// make sure there is a marked index
				if (markedIndex < 0)
				{
					// Default middle position, overridden by the middle gap edge when there are
					// gaps.
					markedIndex = (midPoint - 1) / 2;

					if (gapIndices.size() > 0)
					{
						//take the middle gap edge
						markedIndex = ((Integer) gapIndices.get((gapIndices.size() - 1) / 2))
							.intValue();
					}
				}
				else if (multiMarked)
				{
					// With more than one marked lower edge, the marks are ignored and the middle
					// position is used, even if gaps exist.
					markedIndex = (midPoint - 1) / 2;
				}

				adjEdges =
					node.outEdges(refEdge2);
				for (int i = 0; i < midPoint; i++)
				{
					edge = adjEdges.edge();

					shape = null;
					// Mirrors the upper case: before the straight edge the shapes turn with ">"
					// and end in "_", after it they turn with "<".
					if (i < markedIndex)
					{
						if (!orthogonalNodes.getBool(node))
						{
							if (isLowerSideEdge(edge))
							{
								shape = "_>_";
							}
							else
							{
								shape = "_>+";
							}
						}
						else
						{
							shape = ">_";
						}
						bendMap.setBool(edge, true);
					}
					else if (i == markedIndex)
					{
						if (orthogonalNodes.getBool(node) && ((midPoint % 2) != 1))
						{
							shape = ">_";
							bendMap.setBool(edge, true);
						}
						else
						{
							if (isLowerSideEdge(edge))
							{
								shape = "_";
							}
							else
							{
								shape = "_+";
							}
							bendMap.setBool(edge, false);
						}
					}
					else if (i > markedIndex)
					{
						if (!orthogonalNodes.getBool(node))
						{
							if (isLowerSideEdge(edge))
							{
								shape = "_<_";
							}
							else
							{
								shape = "_<+";
							}
						}
						else
						{
							shape = "<_";
						}
						bendMap.setBool(edge, true);
					}
					shapes[edge.index()] = shape;
					revShape = y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shape);
					revShapes[representation.getReverse(edge).index()] = revShape;
					adjEdges.cyclicNext();
				}
			}
		}
		nc.next();
	}

	// find crossings
	//--------------------------------------------------------
	nc = graph.nodes();
	while (nc.ok())
	{
		node = nc.node();
		Edge refEdge = shapeInfo.getFirstUpperEdge(node);
		// A crossing with a first upper edge must have exactly four out edges; any other count
		// throws.
		if (representation.isCrossing(node) && (refEdge != null))
		{
			adjEdges = node.outEdges(refEdge);
			if (adjEdges.size() == 4)
			{
				Edge outEdge1 = adjEdges.edge();
				bendMap.setBool(outEdge1, false);
				adjEdges.cyclicNext();
				Edge outEdge2 = adjEdges.edge();
				bendMap.setBool(outEdge2, false);
				adjEdges.cyclicNext();
				Edge inEdge1 = adjEdges.edge();
				bendMap.setBool(inEdge1, false);
				adjEdges.cyclicNext();
				Edge inEdge2 = adjEdges.edge();
				bendMap.setBool(inEdge2, false);

				// If the second edge is also an upper side edge, the marked one of the two stays
				// straight and the other bends toward it; the opposite pair is mirrored. Otherwise
				// only the first and third edges get straight presets.
				if (isUpperSideEdge(outEdge2))
				{
					if (isMarkedEdge(outEdge2))
					{
						shapes[outEdge1.index()] = "<^";
						shapes[outEdge2.index()] = "^";
						shapes[inEdge1.index()] = ">_";
						shapes[inEdge2.index()] = "_";
					}
					else
					{
						shapes[outEdge1.index()] = "^";
						shapes[outEdge2.index()] = ">^";
						shapes[inEdge1.index()] = "_";
						shapes[inEdge2.index()] = "<_";
					}

					revShapes[representation.getReverse(outEdge1).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[outEdge1.index()]);
					revShapes[representation.getReverse(outEdge2).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[outEdge2.index()]);
					revShapes[representation.getReverse(inEdge1).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[inEdge1.index()]);
					revShapes[representation.getReverse(inEdge2).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[inEdge2.index()]);
				}
				else
				{
					shapes[outEdge1.index()] = "^";
					shapes[inEdge1.index()] = "_";

					revShapes[representation.getReverse(outEdge1).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[outEdge1.index()]);
					revShapes[representation.getReverse(inEdge1).index()] =
						y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(shapes[inEdge1.index()]);
				}
			}
			else
			{
				throw new RuntimeException("Node " + node + " is not a crossing!!");
			}
		}
		nc.next();
	}

	// combine the shapes of both directions
	//--------------------------------------------------------
	ec = graph.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		int idx = edge.index();
		// The full path runs from the source: the edge's own preset followed by the reversed
		// preset of its reverse edge from the target side.
		if ((shapes[idx] != null) && (revShapes[idx] != null))
		{
			representation.setShape(edge, shapes[idx] + revShapes[idx]);
		}
		else if (shapes[idx] != null)
		{
			representation.setShape(edge, shapes[idx]);
		}
		else if (revShapes[idx] != null)
		{
			representation.setShape(edge, revShapes[idx]);
		}
		ec.next();
	}

	// Check buggy shapes
	//--------------------------------------------------------
	ec = graph.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		// make sure the reverse shape is set!
		if (representation.getShape(edge) != null)
		{
			// Each edge with a shape must have a reverse whose shape mirrors it; otherwise the
			// method throws.
			if (representation.getShape(representation.getReverse(edge)) == null)
				throw new RuntimeException(
					"Reverse shape of " + edge + " is null !");

			if (!representation.getShape(edge).equals(
				y.layout.orthogonal.c.OrthogonalRepresentation.reverseShape(
					representation.getShape(representation.getReverse(edge)))))
			{
				throw new RuntimeException(
					"Reverse shape of "
						+ edge
						+ " shape: "
						+ representation.getShape(edge)
						+ " = "
						+ representation.getShape(representation.getReverse(edge)));
			}
		}
		ec.next();
	}

	// Simplify the shapes (respecting the edge ends at crossings)
	//--------------------------------------------------------
	ec = graph.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		String smallShape = representation.getShape(edge);
		if (smallShape != null)
		{
			// Collapses repeated straight characters, for example "_>__<_" becomes "_>_<_". The
			// result is written back to both directions.
			String origShape = simplifyShape(smallShape);

			representation.setShape(edge, origShape);
			representation.updateReverseShape(edge);

			// A double turn the same way is cut to one turn. The patterns lack the end direction
			// at a crossing end, for example "_<_<_" at two normal nodes becomes "_<_" and "<_<"
			// between two crossings becomes "<".
			if (representation.isCrossing(edge.source()) && representation.isCrossing(edge.target()))
			{
				replaceShape(edge, origShape, "<_<", "<");
				replaceShape(edge, origShape, ">_>", ">");
			}
			else if (representation.isCrossing(edge.source()))
			{
				replaceShape(edge, origShape, "<_<_", "<_");
				replaceShape(edge, origShape, ">_>_", ">_");
			}
			else if (representation.isCrossing(edge.target()))
			{
				replaceShape(edge, origShape, "_<_<", "_<");
				replaceShape(edge, origShape, "_>_>", "_>");
			}
			else
			{
				replaceShape(edge, origShape, "_<_<_", "_<_");
				replaceShape(edge, origShape, "_>_>_", "_>_");
			}
		}

		ec.next();
	}

	//	clean crossings
	//--------------------------------------------------------
	nc = graph.nodes();
	while(nc.ok())
	{
			node = nc.node();
			if(representation.isCrossing(node))
			{
					adjEdges = node.outEdges();
					Edge e1 = adjEdges.edge();
					String shape1 = representation.getShape(e1);
					adjEdges.cyclicNext();
					Edge e2 = adjEdges.edge();
					String shape2 = representation.getShape(e2);
					adjEdges.cyclicNext();
					Edge e3 = adjEdges.edge();
					String shape3 = representation.getShape(e3);
					adjEdges.cyclicNext();
					Edge e4 = adjEdges.edge();
					String shape4 = representation.getShape(e4);

					// If all four shapes at a crossing begin with a turn in the same sense, that
					// first direction is dropped from each and their bend flags are cleared. For
					// example, "<^" becomes "^".
					if (allStartWithTurn(RIGHT_TURN, shape1, shape2, shape3, shape4)
							|| allStartWithTurn(LEFT_TURN, shape1, shape2, shape3, shape4))
					{
							representation.setShape(e1, shape1.substring(1));
							representation.updateReverseShape(e1);
							bendMap.setBool(e1, false);
							representation.setShape(e2, shape2.substring(1));
							representation.updateReverseShape(e2);
							bendMap.setBool(e2, false);
							representation.setShape(e3, shape3.substring(1));
							representation.updateReverseShape(e3);
							bendMap.setBool(e3, false);
							representation.setShape(e4, shape4.substring(1));
							representation.updateReverseShape(e4);
							bendMap.setBool(e4, false);
					}
			}
			nc.next();
	}
	}

	/**
	 * Replaces the edge shape if it is equal to the tested one.
	 */
	protected void replaceShape(
		Edge edge,
		String shape,
		String testShape,
		String newShape)
	{
		// Compares the passed shape, not the representation's current one, so the calls made for
		// one edge all test the same simplified string.
		if (shape.equals(testShape))
		{
			representation.setShape(edge, newShape);
			representation.updateReverseShape(edge);
		}
	}

	/**
		 * Checks if all shapes match the given pattern.
		 */
		private boolean allStartWithTurn(int mode, String s1, String s2, String s3, String s4)
		{
				boolean result = true;

				// True only if all four shapes start with a turn of the given mode.
				result = result && startsWithTurn(mode, s1);
				result = result && startsWithTurn(mode, s2);
				result = result && startsWithTurn(mode, s3);
				result = result && startsWithTurn(mode, s4);

				return result;
		}

		/**
		 * Checks if the first two directions of the shape match the given pattern.
		 */
		private boolean startsWithTurn(int mode, String shape)
		{
			try
			{
			  char d1 = shape.charAt(0);
			  char d2 = shape.charAt(1);

			  // The order is doubled so that a search from pos1 finds the next occurrence within
			  // one cycle: '<' then '^' gives 3 and 4, a difference of 1, so a right turn; '^'
			  // then '<' gives 0 and 3, so a left turn.
			  String positions = "^>_<^>_<";
			  int pos1 = positions.indexOf(d1);
			  // An unlisted second character, such as '+', gives -1 and so no match; the same
			  // character twice gives 0.
			  int pos2 = positions.indexOf(d2, pos1);

				// Mode ONE
				if (mode == RIGHT_TURN)
				{
					return (pos2 - pos1) == 1;
				}
				else
				{
						// Mode ZERO
						return (pos2 - pos1) == 3;
				}
			}
				catch (IndexOutOfBoundsException e)
				{
						// Shapes shorter than two characters count as not starting with a turn.
						return false;
				}
				catch (NullPointerException e)
				{
						// A missing (null) shape also counts as not starting with a turn.
						return false;
				}
		}

		private String simplifyShape(String smallShape)
		{
			StringBuffer sb = new StringBuffer();
			char last = ' ';
			for (int i = 0; i < smallShape.length(); i++)
			{
				char n = smallShape.charAt(i);
				// The turn characters '<' and '>' are always kept, even when repeated; any other
				// character is kept only if it differs from the one before it.
				if (n == '>' || n == '<' || n != last)
				{
				  sb.append(n);
				}
				last = n;
			}
			return sb.toString();
	}
}
