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
import y.layout.orthogonal.c.l;
import y.layout.orthogonal.e.k;
import y.layout.orthogonal.e.q;
import y.layout.planar.PlanarInformation;

public class d implements y.layout.orthogonal.c.c
{
	public final static int kb = 1;

	public final static int cb = 700;
	public final static int mb = 500;
	public final static int v = 5;
	public final static int lb = 500;
	public final static int ib = 5000;

	public final static int eb = 0;
	public final static int db = 1;

	//	Members
	//----------------------------------------------------------
	protected LayoutGraph u;
	protected y.layout.orthogonal.c.g y_3;
	protected DataProvider x;
	protected boolean ab;

	private y.layout.orthogonal.g.b.h w;
	private EdgeMap bb;
	private EdgeMap jb;
	private EdgeMap gb;
	private NodeMap z;


	private l nb = l.h;

	// statistics
	private int hb = 0;

	// shape map
	EdgeMap fb = null;

	// the options
	protected k t = new y.layout.orthogonal.e.g();

	//	Setter methods
	//----------------------------------------------------------
	public d()
	{
	}

	public void b(l mode)
	{
		this.nb = mode;
	}

	public void b(y.layout.orthogonal.c.g graph)
	{
		this.y_3 = graph;
		this.u = (LayoutGraph) graph.c();
	}

	public void b(y.layout.orthogonal.g.b.h shapeInfo)
	{
		this.w = shapeInfo;
	}

	public void f(EdgeMap labeledEdges)
	{
		this.bb = labeledEdges;
	}

	public void b(NodeMap nodeFlags)
	{
		this.z = nodeFlags;
	}

	public int c()
	{
		return hb;
	}

	public void b(DataProvider cornerEdges)
	{
		this.x = cornerEdges;
	}


	public void e(EdgeMap pinnedEdges)
	{
		this.jb = pinnedEdges;
	}

	public void g(EdgeMap dummyEdges)
	{
		this.gb = dummyEdges;
	}

	public void c(boolean keepCrossings)
	{
		this.ab = keepCrossings;
	}

	public k h()
	{
		return t;
	}

	public void b(k options)
	{
		this.t = options;
	}

	//	Methods
	//----------------------------------------------------------


   /**
	* Calculates the orthogonal layout with shaped nodes.
	*/
	public void b()
	{
        //	the edgemap storing the bends
        //--------------------------------------------------------
        EdgeMap bendMap = u.createEdgeMap();
	    EdgeMap nodeWidthMap = u.createEdgeMap();

	    // register node size edges
        PlanarInformation p = (PlanarInformation) y_3.s();
        h nsh =
            new h(
                p,
                bb,
                jb,
                bendMap,
                nodeWidthMap);
        p.addSubdivisionHandler(nsh);

		d(bendMap);

	    h(nodeWidthMap);

		// setup the planlayouter
		//--------------------------------------------------------
		b_2 pl = new b_2();
        pl.b(y_3);

		pl.b(w);

		//  Edges Sides
		//--------------------------------------------------------
		NodeMap sideMap = u.createNodeMap();
	    pl.b(sideMap);

	    // node width
	    q lgb = new q();
        lgb.b(y_3);
	    lgb.c(nodeWidthMap);
	    lgb.c(sideMap);

        // setup the bends
        lgb.k(bendMap);
        lgb.f(ab);

		lgb.c(t);

		// setup the shape map
		//--------------------------------------------------------
		EdgeMap shapeMap = u.createEdgeMap();
		lgb.j(shapeMap);

		// calculate layout
		//--------------------------------------------------------
		lgb.b();

		// find hook edge
		//--------------------------------------------------------
		Edge hookEdge = u.firstEdge();
		EdgeCursor ec = u.edges();
		while (ec.ok())
		{
			Edge e = ec.edge();
			String shape = y_3.e(e);
			if (f(e)
				&& shape.equals("^"))
			{
				hookEdge = e;
				break;
			}
			ec.next();
		}

		y_3.b(shapeMap, hookEdge, nb);
		y_3.g();

		// store the statistics of the layouter
		hb = lgb.c();

		y_3.i();

		// restore the subdivision handler
		p.removeSubdivisionHandler(nsh);

		u.disposeEdgeMap(shapeMap);
	    u.disposeEdgeMap(nodeWidthMap);
        u.disposeEdgeMap(bendMap);
		u.disposeNodeMap(sideMap);
	}


	/**
	 * Checks whether the edge is not fixed and has a shape side.
	 */
	private boolean f(Edge e)
	{
		return (!jb.getBool(e)) && (w.b(e) != 0);
	}

	/**
	 * Checks whether the edge belongs to the upper side of its node.
	 */
	private boolean e(Edge e)
	{
		return w.b(e) == 1;
	}

	/**
	 * Checks whether the edge belongs to the lower side of its node.
	 */
	private boolean c(Edge e)
	{
		return w.b(e) == 2;
	}

	/**
	 * Checks whether the edge belongs to the upper or lower side of its node.
	 */
	private boolean d(Edge e)
	{
		return (w.b(e) == 1)
			|| (w.b(e) == 2);
	}

	/**
	 * Checks whether the edge or its reverse edge is marked.
	 */
	private boolean g(Edge e)
	{
		Edge rev = y_3.p(e);
		return bb.getBool(e) || bb.getBool(rev);
	}

	/**
	 * Checks whether the edge or its reverse edge is a gap edge.
	 */
	private boolean b(Edge e)
	{
		Edge rev = y_3.p(e);
		return gb.getBool(e) || gb.getBool(rev);
	}

	private void h(EdgeMap nodeWidthMap)
	{
		EdgeCursor ec = u.edges();
		while (ec.ok())
		{
			Edge e = ec.edge();
			if (g(e))
			{
				nodeWidthMap.setInt(e, cb);
			}
			else if (d(e))
			{
				nodeWidthMap.setInt(e, mb);
			}
			else
			{
				if ((!x.getBool(e)) && (!x.getBool(y_3.p(e))))
				{
					nodeWidthMap.setInt(e, 1);
				}
				else
				{
					nodeWidthMap.setInt(e, v);
				}
			}
			ec.next();
		}
	}

	private void d(EdgeMap bendMap)
	{
		String shape;
		String revShape;
		Edge edge;
		EdgeCursor ec;
		EdgeCursor adjEdges;

		String[] shapes = new String[u.E()];
		String[] revShapes = new String[u.E()];

		Node node;
		NodeCursor nc = u.nodes();
		while (nc.ok())
		{
			node = nc.node();

			if (!y_3.c(node))
			{
				Edge refEdge = w.d(node);
				if (refEdge != null)
				{
					int markedIndex = -1;
					int index = 0;
					ArrayList gapIndices = new ArrayList();
					ec = node.outEdges(refEdge);
					for (int i = 0; i < ec.size(); i++)
					{
						edge = ec.edge();
						if (e(edge))
						{
							index = i;

							if (g(edge))
							{
								markedIndex = i;
							}
							if (b(edge))
							{
								gapIndices.add(new Integer(i));
							}
						}
						ec.cyclicNext();
					}
					int midPoint = index + 1;

					// make sure there is a marked index
					if (markedIndex < 0)
					{
						if (gapIndices.size() > 0)
						{
							//take the middle gap edge
							markedIndex = ((Integer) gapIndices.get((gapIndices.size() - 1) / 2))
								.intValue();
						}
						else
						{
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
							if (!z.getBool(node))
							{
								if (e(edge))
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
							if (z.getBool(node) && ((midPoint % 2) != 1))
							{
								shape = "<^";
								bendMap.setBool(edge, true);
							}
							else
							{
								if (e(edge))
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
							if (!z.getBool(node))
							{
								if (e(edge))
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

						shapes[edge.index()] = shape;
						revShape = y.layout.orthogonal.c.g.b(shape);
						revShapes[y_3.p(edge).index()] = revShape;
						adjEdges.cyclicNext();
					}
				}

			// Down shape
			//--------------------------------------------------------
			Edge refEdge2 = w.c(node);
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
					if (c(edge))
					{
						index = i;

						if (g(edge))
						{
							if (markedIndex != -1)
							{
								multiMarked = true;
							}
							markedIndex = i;
						}
						if (b(edge))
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
					markedIndex = (midPoint - 1) / 2;
				}

				adjEdges =
					node.outEdges(refEdge2);
				for (int i = 0; i < midPoint; i++)
				{
					edge = adjEdges.edge();

					shape = null;
					if (i < markedIndex)
					{
						if (!z.getBool(node))
						{
							if (c(edge))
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
						if (z.getBool(node) && ((midPoint % 2) != 1))
						{
							shape = ">_";
							bendMap.setBool(edge, true);
						}
						else
						{
							if (c(edge))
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
						if (!z.getBool(node))
						{
							if (c(edge))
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
					revShape = y.layout.orthogonal.c.g.b(shape);
					revShapes[y_3.p(edge).index()] = revShape;
					adjEdges.cyclicNext();
				}
			}
		}
		nc.next();
	}

	// find crossings
	//--------------------------------------------------------
	nc = u.nodes();
	while (nc.ok())
	{
		node = nc.node();
		Edge refEdge = w.d(node);
		if (y_3.c(node) && (refEdge != null))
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

				if (e(outEdge2))
				{
					if (g(outEdge2))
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

					revShapes[y_3.p(outEdge1).index()] =
						y.layout.orthogonal.c.g.b(shapes[outEdge1.index()]);
					revShapes[y_3.p(outEdge2).index()] =
						y.layout.orthogonal.c.g.b(shapes[outEdge2.index()]);
					revShapes[y_3.p(inEdge1).index()] =
						y.layout.orthogonal.c.g.b(shapes[inEdge1.index()]);
					revShapes[y_3.p(inEdge2).index()] =
						y.layout.orthogonal.c.g.b(shapes[inEdge2.index()]);
				}
				else
				{
					shapes[outEdge1.index()] = "^";
					shapes[inEdge1.index()] = "_";

					revShapes[y_3.p(outEdge1).index()] =
						y.layout.orthogonal.c.g.b(shapes[outEdge1.index()]);
					revShapes[y_3.p(inEdge1).index()] =
						y.layout.orthogonal.c.g.b(shapes[inEdge1.index()]);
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
	ec = u.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		int idx = edge.index();
		if ((shapes[idx] != null) && (revShapes[idx] != null))
		{
			y_3.b(edge, shapes[idx] + revShapes[idx]);
		}
		else if (shapes[idx] != null)
		{
			y_3.b(edge, shapes[idx]);
		}
		else if (revShapes[idx] != null)
		{
			y_3.b(edge, revShapes[idx]);
		}
		ec.next();
	}

	// Check buggy shapes
	//--------------------------------------------------------
	ec = u.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		// make sure the reverse shape is set!
		if (y_3.e(edge) != null)
		{
			if (y_3.e(y_3.p(edge)) == null)
				throw new RuntimeException(
					"Reverse shape of " + edge + " is null !");

			if (!y_3.e(edge).equals(
				y.layout.orthogonal.c.g.b(
					y_3.e(y_3.p(edge)))))
			{
				throw new RuntimeException(
					"Reverse shape of "
						+ edge
						+ " shape: "
						+ y_3.e(edge)
						+ " = "
						+ y_3.e(y_3.p(edge)));
			}
		}
		ec.next();
	}

	// Simplify the shapes (respecting the edge ends at crossings)
	//--------------------------------------------------------
	ec = u.edges();
	while (ec.ok())
	{
		edge = ec.edge();

		String smallShape = y_3.e(edge);
		if (smallShape != null)
		{
			String origShape = b(smallShape);

			y_3.b(edge, origShape);
			y_3.m(edge);

			if (y_3.c(edge.source()) && y_3.c(edge.target()))
			{
				b(edge, origShape, "<_<", "<");
				b(edge, origShape, ">_>", ">");
			}
			else if (y_3.c(edge.source()))
			{
				b(edge, origShape, "<_<_", "<_");
				b(edge, origShape, ">_>_", ">_");
			}
			else if (y_3.c(edge.target()))
			{
				b(edge, origShape, "_<_<", "_<");
				b(edge, origShape, "_>_>", "_>");
			}
			else
			{
				b(edge, origShape, "_<_<_", "_<_");
				b(edge, origShape, "_>_>_", "_>_");
			}
		}

		ec.next();
	}

	//	clean crossings
	//--------------------------------------------------------
	nc = u.nodes();
	while(nc.ok())
	{
			node = nc.node();
			if(y_3.c(node))
			{
					adjEdges = node.outEdges();
					Edge e1 = adjEdges.edge();
					String shape1 = y_3.e(e1);
					adjEdges.cyclicNext();
					Edge e2 = adjEdges.edge();
					String shape2 = y_3.e(e2);
					adjEdges.cyclicNext();
					Edge e3 = adjEdges.edge();
					String shape3 = y_3.e(e3);
					adjEdges.cyclicNext();
					Edge e4 = adjEdges.edge();
					String shape4 = y_3.e(e4);

					if (b(kb, shape1, shape2, shape3, shape4)
							|| b(eb, shape1, shape2, shape3, shape4))
					{
							y_3.b(e1, shape1.substring(1));
							y_3.m(e1);
							bendMap.setBool(e1, false);
							y_3.b(e2, shape2.substring(1));
							y_3.m(e2);
							bendMap.setBool(e2, false);
							y_3.b(e3, shape3.substring(1));
							y_3.m(e3);
							bendMap.setBool(e3, false);
							y_3.b(e4, shape4.substring(1));
							y_3.m(e4);
							bendMap.setBool(e4, false);
					}
			}
			nc.next();
	}
	}

	/**
	 * Replaces the edge shape if it is equal to the tested one.
	 */
	protected void b(
		Edge edge,
		String shape,
		String testShape,
		String newShape)
	{
		if (shape.equals(testShape))
		{
			y_3.b(edge, newShape);
			y_3.m(edge);
		}
	}

	/**
		 * Checks if all shapes match the given pattern.
		 */
		private boolean b(int mode, String s1, String s2, String s3, String s4)
		{
				boolean result = true;

				result = result && b(mode, s1);
				result = result && b(mode, s2);
				result = result && b(mode, s3);
				result = result && b(mode, s4);

				return result;
		}

		/**
		 * Checks if the first two directions of the shape match the given pattern.
		 */
		private boolean b(int mode, String shape)
		{
			try
			{
			  char d1 = shape.charAt(0);
			  char d2 = shape.charAt(1);

			  String positions = "^>_<^>_<";
			  int pos1 = positions.indexOf(d1);
			  int pos2 = positions.indexOf(d2, pos1);

				// Mode ONE
				if (mode == kb)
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
						return false;
				}
				catch (NullPointerException e)
				{
						return false;
				}
		}

		private String b(String smallShape)
		{
			StringBuffer sb = new StringBuffer();
			char last = ' ';
			for (int i = 0; i < smallShape.length(); i++)
			{
				char n = smallShape.charAt(i);
				if (n == '>' || n == '<' || n != last)
				{
				  sb.append(n);
				}
				last = n;
			}
			return sb.toString();
	}
}
