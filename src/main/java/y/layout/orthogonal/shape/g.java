package y.layout.orthogonal.shape;

import y.base.DataProvider;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.NodeCursor;
import y.base.NodeMap;
import y.layout.LabelLayoutKeys;
import y.layout.LayoutGraph;
import y.layout.Layouter;
import y.layout.orthogonal.c.b;
import y.layout.orthogonal.e.i;
import y.layout.orthogonal.e.k;
import y.layout.orthogonal.e.l;
import y.layout.orthogonal.e.p;
import y.layout.planar.DrawingEmbedder;
import y.layout.planar.Embedder;
import y.util.D;
import y.util.Timer;

/**
 * This class creates an orthogonal layout of the given <tt>LayoutGraph</tt>.
 */
public class g implements Layouter, f
{
    private DataProvider jb;
    private DataProvider mb;
    private int cb = 25;
    private boolean lb;
    private boolean hb = false;
    private boolean kb = true;
    private int pb = 50;

    protected short rb = 1;
    protected short db = 0;
    protected short nb = 1;
    protected short ob = 0;
    private short ib = 2;
    protected k eb = new y.layout.orthogonal.e.g();
    private boolean gb = false;
    private boolean fb = true;
    private boolean qb = false;


    //	Getter methods
    //----------------------------------------------------------
    public int e()
    {
        return this.cb;
    }

    public void c(int spacing)
    {
        this.cb = spacing;
    }

    public boolean l()
    {
        return this.lb;
    }

    public void e(boolean drawingMode)
    {
        this.lb = drawingMode;
    }

    public void d(short gridX)
    {
    	this.rb = gridX;
    }

    public short h()
    {
    	return this.rb;
    }

    public short i()
    {
    	return this.db;
    }

    public void c(short alignment)
    {
    	this.db = alignment;
    }

    public short b()
    {
    	return this.nb;
    }

    public void e(short portType)
    {
    	this.nb = portType;
    }

    public void f(short mode)
    {
    	this.ob = mode;
    }

    public short c()
    {
    	return this.ob;
    }

    public void b(short mode)
    {
    	this.ib = mode;
    }

    public short m()
    {
    	return this.ib;
    }

    public boolean g()
    {
		return this.kb;
	}

	public void d(boolean useBends)
	{
		this.kb = useBends;
	}

	public int d()
	{
		return this.pb;
	}

	public void b(int iterations)
	{
		this.pb = iterations;
	}


    public k j()
    {
    	return eb;
    }

    public void b(k options)
    {
	  this.eb = options;
    }

	public void c(boolean fixedEdges)
	{
		this.gb = fixedEdges;
	}

	public void b(boolean restoreLabels)
	{
		this.fb = restoreLabels;
	}


	public void f(boolean preferCrossings)
	{
		this.qb = preferCrossings;
	}


	// Layouter Interface
    //	------------------------------------------------------------------------------------
    public boolean canLayout(LayoutGraph graph)
    {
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
		graph.addDataProvider(i.tr, nodeSizes);
		for (NodeCursor nc = graph.nodes();nc.ok();nc.next())
		{
			nodeSizes.setInt(nc.node(), 5);
		}

		// ---------------------------------------------------------------
		// Preprocess the graph
		// ---------------------------------------------------------------
		c olp = new c();
		olp.b(lb);

		this.jb = graph.getDataProvider(e.h);
		this.mb = graph.getDataProvider(e.g);

		// Create data providers for orthogonal nodes
		//--------------------------------------------------------
		NodeMap orthogonalNodeMap = graph.createNodeMap();

	    olp.b(graph, orthogonalNodeMap, jb, mb, nodeSizes);

		b pipeline = new b();
		pipeline.m(cb);


		// -----------------------------------------------------
		// setup embedder
		// -----------------------------------------------------
		EdgeMap edgeReplacer = graph.createEdgeMap();

		y.layout.orthogonal.c.c router;
		Embedder embedder;

		p removal;

	    EdgeMap edgesToLabelsMap = null;
		y.layout.orthogonal.g.b.h shapeInfo = null;

	    EdgeMap noLayoutEdgeMap = null;
	    EdgeMap unPinnedEdgeMap = null;
	    EdgeMap gapShapeMap = null;

		// Planarize the graph and save the edge replacements
		//--------------------------------------------------------
		if (lb)
		{
		    // The DRAWING mode
		    //--------------------------------------------------------
		    noLayoutEdgeMap = graph.createEdgeMap();
		    DrawingEmbedder dPlanarizer = new DrawingEmbedder();
			dPlanarizer.setKeepBends(true);
			dPlanarizer.setNoLayoutEdgeMap(noLayoutEdgeMap);

			embedder = dPlanarizer;

			l lgb =	new l();
			lgb.c(noLayoutEdgeMap);
			lgb.c(100);
			lgb.b(20);

			router = lgb;
		}
		else
		{
		    // The NORMAL mode
		    //--------------------------------------------------------
		    // create the shape information object
		    shapeInfo = new y.layout.orthogonal.g.b.h(graph);

		    // create the Specialized Planarizer
		    //--------------------------------------------------------
		    unPinnedEdgeMap = graph.createEdgeMap();
		    gapShapeMap = graph.createEdgeMap();

			olp.b(graph, shapeInfo, unPinnedEdgeMap, orthogonalNodeMap, gapShapeMap);

			y.layout.orthogonal.g.b.c splanarizer = new y.layout.orthogonal.g.b.c();
			splanarizer.b(shapeInfo);
			splanarizer.d(unPinnedEdgeMap);
			splanarizer.b(true);
			splanarizer.b(orthogonalNodeMap);
			splanarizer.f(edgeReplacer);
		    splanarizer.c(gapShapeMap);
		    splanarizer.c(kb);

	        splanarizer.e(olp.c());

		    splanarizer.b(pb);
		    embedder = splanarizer;


			// setup the orthogonal router
		    //--------------------------------------------------------
			d lgb =	new d();

		    lgb.c(this.qb);

		    lgb.b(shapeInfo);
		    lgb.f(unPinnedEdgeMap);
		    lgb.b(edgeReplacer);
		    lgb.b(orthogonalNodeMap);
		    lgb.e(gapShapeMap);
		    lgb.g(olp.c());
		    lgb.b(eb);

			router = lgb;
		}

		// ---------------------------------------------------------
		removal = new p();
		// ---------------------------------------------------------

		i writer = new i();
        writer.x(gb);
		writer.n(e());
		writer.k(db);
		writer.j(ob);
		writer.q(ib);
		writer.w(true);

	    pipeline.b(embedder);
	    pipeline.b(router);
	    pipeline.b(writer);
		pipeline.b(removal);

		pipeline.t(graph.getDataProvider(LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY) != null);

		pipeline.enableOnlyCore();


		pipeline.doLayout(graph);

		// Postprocess the graph
		//--------------------------------------------------------
		if (fb)
		{
		    olp.b(graph, orthogonalNodeMap);
		}

		// Dispose the temporary maps
		//--------------------------------------------------------
		if (lb)
		{
			graph.disposeEdgeMap(noLayoutEdgeMap);
			graph.disposeEdgeMap(edgeReplacer);
		}
		else
		{
		    shapeInfo.h();
		    graph.disposeEdgeMap(edgeReplacer);
		    graph.disposeEdgeMap(unPinnedEdgeMap);
		    graph.disposeEdgeMap(gapShapeMap);
		}

		graph.disposeNodeMap(orthogonalNodeMap);
		olp.b(graph);

   }

	// Helper methods
	//----------------------------------------------------------
	protected void b(Graph graph)
	{
		D.bug("Node Map Count: " + graph.getRegisteredNodeMaps().length);
		D.bug("Edge Map Count: " + graph.getRegisteredEdgeMaps().length);
	}

	public void b(y.layout.orthogonal.c.g orthogonalGraph)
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
