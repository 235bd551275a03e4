/*
 * Lays out a LayoutGraph orthogonally by building an OrthogonalPipelineLayouter from an embedder,
 * a shape router, a CoordinateWriter and a GraphRestorer, choosing the embedder and router by
 * drawing mode. In normal mode, ShapePlanarizer, ShapeInfo and SideShapeRouter are given the same
 * edge and node maps, so marks made while planarizing reach the router.
 * OrthogonalLayoutPreprocessor must run before the pipeline: it marks shaped nodes and enlarges
 * labelled nodes. Afterwards node sizes may be restored and the temporary maps are released.
 * Setters only change fields, which take effect on the next doLayout call.
 */
package y.layout.orthogonal.shape;

import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.orthogonal.c.OrthogonalPipelineLayouter;
import y.layout.orthogonal.e.CoordinateWriter;
import y.layout.orthogonal.e.ShapeFlowOptions;
import y.layout.orthogonal.e.DrawingShapeRouter;
import y.layout.orthogonal.e.GraphRestorer;
import y.layout.planar.DrawingEmbedder;
import y.layout.planar.Embedder;
import y.util.D;
import y.util.Timer;

/**
 * This class creates an orthogonal layout of the given <tt>LayoutGraph</tt>.
 */
public class OrthogonalShapeLayouter implements Layouter, ShapeLayouter
{
    /**
     * Overwritten at each doLayout call from the graph's ShapeLayoutKeys providers.
     */
    private DataProvider shapedNodes;
    private DataProvider straightEdges;
    /**
     * Grid spacing, given both to the pipeline and to the CoordinateWriter.
     */
    private int grid = 25;
    private boolean drawingMode;
    private boolean hb = false;
    private boolean useBends = true;
    private int iterations = 50;

    protected short gridX = 1;
    protected short alignment = 0;
    protected short portType = 1;
    protected short spacingMode = 0;
    private short nodeDistance = 2;
    /**
     * Passed on only to the normal-mode router; by ShapeFlowOptions, a negative angle cost keeps
     * given node angles instead of only preferring them.
     */
    protected ShapeFlowOptions options = new y.layout.orthogonal.e.DefaultShapeFlowOptions();
    private boolean keepPosition = false;
    /**
     * When false, nodes enlarged to hold their labels keep the larger size after the layout.
     */
    private boolean restoreNodeSizes = true;
    /**
     * Reaches only the normal-mode router; drawing mode does not read it.
     */
    private boolean keepCrossings = false;


    //	Getter methods
    //----------------------------------------------------------
    public int getGrid()
    {
        return this.grid;
    }

    public void setGrid(int spacing)
    {
        this.grid = spacing;
    }

    public boolean isDrawingMode()
    {
        return this.drawingMode;
    }

    public void setDrawingMode(boolean drawingMode)
    {
        this.drawingMode = drawingMode;
    }

    public void setGridX(short gridX)
    {
    	this.gridX = gridX;
    }

    public short getGridX()
    {
    	return this.gridX;
    }

    public short getAlignment()
    {
    	return this.alignment;
    }

    public void setAlignment(short alignment)
    {
    	this.alignment = alignment;
    }

    public short getPortType()
    {
    	return this.portType;
    }

    public void setPortType(short portType)
    {
    	this.portType = portType;
    }

    public void setSpacingMode(short mode)
    {
    	this.spacingMode = mode;
    }

    public short getSpacingMode()
    {
    	return this.spacingMode;
    }

    public void setNodeDistance(short mode)
    {
    	this.nodeDistance = mode;
    }

    public short getNodeDistance()
    {
    	return this.nodeDistance;
    }

    public boolean isUseBends()
    {
		return this.useBends;
	}

	/**
	 * When false, the planarizer marks each node with more than four out edges in the
	 * orthogonal-node map after embedding, so its edges leave sideways before they turn up or
	 * down.
	 */
	public void setUseBends(boolean useBends)
	{
		this.useBends = useBends;
	}

	public int getIterations()
	{
		return this.iterations;
	}

	/**
	 * Number of tries of the planarizer's randomized planar subgraph search; used only in normal
	 * mode.
	 */
	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}


    public ShapeFlowOptions getOptions()
    {
    	return options;
    }

    public void setOptions(ShapeFlowOptions options)
    {
	  this.options = options;
    }

	public void setKeepPosition(boolean fixedEdges)
	{
		this.keepPosition = fixedEdges;
	}

	public void setRestoreNodeSizes(boolean restoreLabels)
	{
		this.restoreNodeSizes = restoreLabels;
	}


	public void setKeepCrossings(boolean preferCrossings)
	{
		this.keepCrossings = preferCrossings;
	}


	// Layouter Interface
    //	------------------------------------------------------------------------------------
    public boolean canLayout(LayoutGraph graph)
    {
		// Every graph is accepted, including empty ones.
		return true;
	}

    /**
     * Calculates the orthogonal layout of the given <tt>LayoutGraph</tt>.
     */
    public void doLayout(LayoutGraph graph)
	{
	    new Timer();

		// ---------------------------------------------------------------
		// Create and init the artificial node data provider
	    // ---------------------------------------------------------------
		NodeMap nodeSizes = graph.createNodeMap();
		// This map and its provider key belong to the preprocessor from here on; its dispose
		// removes the key and disposes the map, so they are not released separately below.
		graph.addDataProvider(CoordinateWriter.NODE_SPACE_DPKEY, nodeSizes);
		for (NodeCursor nc = graph.nodes();nc.ok();nc.next())
		{
			nodeSizes.setInt(nc.node(), 5);
		}

		// ---------------------------------------------------------------
		// Preprocess the graph
		// ---------------------------------------------------------------
		OrthogonalLayoutPreprocessor olp = new OrthogonalLayoutPreprocessor();
		olp.setDrawingMode(drawingMode);

		this.shapedNodes = graph.getDataProvider(ShapeLayoutKeys.SHAPED_NODE_DPKEY);
		this.straightEdges = graph.getDataProvider(ShapeLayoutKeys.STRAIGHT_EDGE_DPKEY);

		// Create data providers for orthogonal nodes
		//--------------------------------------------------------
		NodeMap orthogonalNodeMap = graph.createNodeMap();

	    // Marks shaped nodes in orthogonalNodeMap (none in drawing mode) and enlarges labelled
	    // nodes about their centres, recording the growth that restoreNodeSizes later subtracts.
	    olp.prepare(graph, orthogonalNodeMap, shapedNodes, straightEdges, nodeSizes);

		OrthogonalPipelineLayouter pipeline = new OrthogonalPipelineLayouter();
		pipeline.setGridSpacing(grid);


		// -----------------------------------------------------
		// setup embedder
		// -----------------------------------------------------
		EdgeMap edgeReplacer = graph.createEdgeMap();

		y.layout.orthogonal.c.ShapeRouter router;
		Embedder embedder;

		GraphRestorer removal;

	    EdgeMap edgesToLabelsMap = null;
		y.layout.orthogonal.g.b.ShapeInfo shapeInfo = null;

	    EdgeMap noLayoutEdgeMap = null;
	    EdgeMap unPinnedEdgeMap = null;
	    EdgeMap gapShapeMap = null;

		// Planarize the graph and save the edge replacements
		//--------------------------------------------------------
		if (drawingMode)
		{
		    // The DRAWING mode
		    //--------------------------------------------------------
		    noLayoutEdgeMap = graph.createEdgeMap();
		    // Keeps the bends of the existing drawing; the no-layout map it fills tells the router
		    // below which directions were drawn.
		    DrawingEmbedder dPlanarizer = new DrawingEmbedder();
			dPlanarizer.setKeepBends(true);
			dPlanarizer.setNoLayoutEdgeMap(noLayoutEdgeMap);

			embedder = dPlanarizer;

			DrawingShapeRouter lgb =	new DrawingShapeRouter();
			lgb.setDrawnDirections(noLayoutEdgeMap);
			// Fixed costs here; the options field is not consulted in this branch.
			lgb.setAngleCost(100);
			lgb.setBendCost(20);

			router = lgb;
		}
		else
		{
		    // The NORMAL mode
		    //--------------------------------------------------------
		    // create the shape information object
		    shapeInfo = new y.layout.orthogonal.g.b.ShapeInfo(graph);

		    // create the Specialized Planarizer
		    //--------------------------------------------------------
		    unPinnedEdgeMap = graph.createEdgeMap();
		    gapShapeMap = graph.createEdgeMap();

			// Must come before getGapEdges below, since the gap map is created inside this call.
			// It marks nodes with sides in shapeInfo (orthogonal or degree above four) and fills
			// unPinnedEdgeMap with the edges to keep straight, those asked for or carrying labels.
			olp.markSidesAndStraightEdges(graph, shapeInfo, unPinnedEdgeMap, orthogonalNodeMap, gapShapeMap);

			y.layout.orthogonal.g.b.ShapePlanarizer splanarizer = new y.layout.orthogonal.g.b.ShapePlanarizer();
			splanarizer.setShapeInfo(shapeInfo);
			// In the planarizer, a marked or gap edge weighs 3 and one that is both weighs 5,
			// against 1 for a plain edge. Both hiding and rerouting therefore prefer light edges:
			// crossing one plain edge costs 1, crossing a labelled one costs 3.
			splanarizer.setMarkedEdges(unPinnedEdgeMap);
			splanarizer.setAllowRandomization(true);
			splanarizer.setOrthogonalNodes(orthogonalNodeMap);
			// edgeReplacer receives both halves of each edge split at a crossing, and gapShapeMap
			// receives each part of every reinserted edge; the router below reads the same two
			// maps as crossed and pinned edges.
			splanarizer.setCrossedEdges(edgeReplacer);
		    splanarizer.setInsertedEdges(gapShapeMap);
		    splanarizer.setUseBends(useBends);

	        splanarizer.setGapEdges(olp.getGapEdges());

		    splanarizer.setIterations(iterations);
		    embedder = splanarizer;


			// setup the orthogonal router
		    //--------------------------------------------------------
			SideShapeRouter lgb =	new SideShapeRouter();

		    lgb.setKeepCrossings(this.keepCrossings);

		    lgb.setShapeInfo(shapeInfo);
		    lgb.setMarkedEdges(unPinnedEdgeMap);
		    lgb.setCrossedEdges(edgeReplacer);
		    lgb.setOrthogonalNodes(orthogonalNodeMap);
		    lgb.setPinnedEdges(gapShapeMap);
		    lgb.setGapEdges(olp.getGapEdges());
		    lgb.setOptions(options);

			router = lgb;
		}

		// ---------------------------------------------------------
		removal = new GraphRestorer();
		// ---------------------------------------------------------

		CoordinateWriter writer = new CoordinateWriter();
        writer.setKeepPosition(keepPosition);
		writer.setGridSpacing(getGrid());
		writer.setAlignment(alignment);
		writer.setSpacing(spacingMode);
		writer.setNodeDistance(nodeDistance);
		writer.setBorderPorts(true);

	    pipeline.setEmbedder(embedder);
	    pipeline.setShapeRouter(router);
	    pipeline.setCoordinateWriter(writer);
		pipeline.setGraphRestorer(removal);

		// Edge labels are placed only when the graph carries an edge label layout provider.
		pipeline.setEdgeLabelPlacementEnabled(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);

		pipeline.enableOnlyCore();


		pipeline.doLayout(graph);

		// Postprocess the graph
		//--------------------------------------------------------
		if (restoreNodeSizes)
		{
		    // Subtracts the recorded growth while keeping centres; when skipped, the growth map is
		    // still disposed, so the enlargement stays.
		    olp.restoreNodeSizes(graph, orthogonalNodeMap);
		}

		// Dispose the temporary maps
		//--------------------------------------------------------
		if (drawingMode)
		{
			graph.disposeEdgeMap(noLayoutEdgeMap);
			graph.disposeEdgeMap(edgeReplacer);
		}
		else
		{
		    // shapeInfo is null in drawing mode, which is why disposal is split by mode; it
		    // releases its own four maps.
		    shapeInfo.dispose();
		    graph.disposeEdgeMap(edgeReplacer);
		    graph.disposeEdgeMap(unPinnedEdgeMap);
		    graph.disposeEdgeMap(gapShapeMap);
		}

		graph.disposeNodeMap(orthogonalNodeMap);
		// Also releases nodeSizes, its provider key, the growth map and, when created, the gap
		// map.
		olp.dispose(graph);

   }

	// Helper methods
	//----------------------------------------------------------
	protected void printMapCounts(Graph graph)
	{
		// Counts of node and edge maps still registered with the graph at the time of the call.
		D.bug("Node Map Count: " + graph.getRegisteredNodeMaps().length);
		D.bug("Edge Map Count: " + graph.getRegisteredEdgeMaps().length);
	}

	public void b(y.layout.orthogonal.c.OrthogonalRepresentation orthogonalGraph)
	{
	}

	public void f()
	{
	}

	public int k()
	{
		return 0;
	}
}
