package y.view;

import java.awt.Cursor;
import java.util.HashSet;
import java.util.Set;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.ListCell;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.geom.YPoint;

/**
 * Handles moving of selected nodes and bends.
 */
public class MoveSelectionMode extends ViewMode
{
	/** click position x coord in world coords */
	private double pressGridX;
	/** click position y coord in world coords */
	private double pressGridY;
	/** last position x coord in world coords */
	private double lastGridX;
	/** last position y coord in world coords */
	private double lastGridY;
	/** Indicates whether we have to be aware of the first move event. */
	private boolean pressPending;
	/** The nodes being moved */
	private NodeList movingNodes;
	/** The bends being moved */
	private BendList movingBends;
	/** The cursor before changing to move. */
	private Cursor previousCursor;

	/** For each moved bend, contains a flag set determining which of its
	 * coordinates are allowed to be modified */
	private byte[] bendFlags;
	
	/** No mark set */
	private static final byte FLAG_NONE = 0;
	/** Mark: the bend itself is moved */
	private static final byte FLAG_X = 1;
	/** Mark: the successor of the bend (next bend or target node) is moved */
	private static final byte FLAG_Y = 2;
	/** Mark: the predecessor of the bend (previous bend or source node) is moved */
	private static final byte FLAG_SOURCE = 0x4;
	/** Can move bend indicated by bendFlags in horizonal direction only */
	private static final byte FLAG_BEND_X = 1;
	/** Can move bend indicated by bendFlags in vertical direction only */
	private static final byte FLAG_BEND_Y = 2;
	
	/** Bend indicated by bendFlags is moved in both directions */
	private static final byte FLAG_MOVE = FLAG_X | FLAG_Y;

	/** The edges whose bends are changed by the move. */
	private EdgeList affectedEdges;

	/**
	 * Creates a MoveSelectionMode instance.
	 */
	public MoveSelectionMode(ViewContainer container)
	{
		super(container);
	}

	/**
	 * Creates a MoveSelectionMode instance.
	 */
	public MoveSelectionMode()
	{
		super();
	}

	/**
	 * Indicated that this mode is now activated. 
	 */
	public void activate(boolean ae)
	{
		super.activate(ae);
	}

	/**
	 * Called on Left Shift Press. Calls {@link #startMove(double, double)}
	 */
	public void mouseShiftPressedLeft(final double px, final double py)
	{
		startMove(px, py);
	}

	/**
	 * Called on Left Press. Calls {@link #startMove(double, double)}
	 */
	public void mousePressedLeft(final double px, final double py)
	{
		startMove(px, py);
	}

	/**
	 * Called on Shift Left Up. Calls {@link #finishSelectionMove(double, double, boolean)}
	 */
	public void mouseShiftReleasedLeft(final double px, final double py)
	{
		finishSelectionMove(px, py, true);
	}

	/**
	 * Called on Left Up. Calls {@link #finishSelectionMove(double, double, boolean)}
	 */
	public void mouseReleasedLeft(final double px, final double py)
	{
		finishSelectionMove(px, py, false);
	}

	/**
	 * Finishes moving. Calls {@link #selectionMovedAction(double, double, double, double)}
	 */
	void finishSelectionMove(final double px, final double py,
		final boolean shiftDown)
	{
		final double gridX = getGridX(px);
		final double gridY = getGridY(py);
		final Graph2D graph = getGraph2D();

		view.updateWorldRect();
		view.setDrawingMode(0);

		if (affectedEdges != null)
		{
			for (ListCell cell = affectedEdges.firstCell(); cell != null;
				cell = cell.succ())
			{
				final Edge e = (Edge) cell.getInfo();
				if (isOrthogonalRouting(e))
				{
					OrthogonalMoveBendsMode.normalizeBends(graph.getRealizer(e));
				}
			}
			affectedEdges = null;
		}
		selectionMovedAction(gridX - pressGridX, gridY - pressGridY, gridX, gridY);
		view.setViewCursor(previousCursor);
		previousCursor = null;
		graph.updateViews();
		setEditing(false);
		reactivateParent();
		movingNodes = null;
		movingBends = null;
	}

	/**
	 * Called on Left drag. Moves all selected components by delta.
	 */
	public void mouseDraggedLeft(final double px, final double py)
	{
		double dx;
		double dy;
		final double gridX = getGridX(px);
		final double gridY = getGridY(py);
		final Graph2D graph = getGraph2D();

		if (pressPending && isSingleMovedItem() && isGridMode())
		{
			if (movingNodes.size() > 0)
			{
				final NodeRealizer node = graph.getRealizer(movingNodes.firstNode());
				final double oldX = node.getCenterX();
				final double oldY = node.getCenterY();
				node.setCenter(getGridX(node.getCenterX()), getGridY(node.getCenterY()));
				updateIncidentEdges(node);
				if (oldX != node.getCenterX() || oldY != node.getCenterY())
				{
					selectionOnMove(node.getCenterX() - oldX, node.getCenterY() - oldY, gridX, gridY);
				}
			}
			if (movingBends.size() > 0)
			{
				final Bend bend = movingBends.firstBend();
				lastGridX = bend.getX();
				lastGridY = bend.getY();
				if (isOrthogonalRouting(bend.getEdge()))
				{
					final EdgeRealizer realz = graph.getRealizer(bend.getEdge());
					OrthogonalEdges.moveBend(realz, realz.bendPos(bend), gridX, gridY);  
				}
				else
				{
					bend.setLocation(gridX, gridY);
				}

				if (lastGridX != gridX || lastGridY != gridY)
				{
					selectionOnMove(gridX - lastGridX, gridY - lastGridY, gridX, gridY);
				}
			}
			pressPending = false;
			lastGridX = gridX;
			lastGridY = gridY;
		}
		else
		{
			pressGridX = getGridX(pressGridX);
			pressGridY = getGridY(pressGridY);
			lastGridX = getGridX(lastGridX);
			lastGridY = getGridY(lastGridY);
			
			final double sgridX = getGridX(gridX);
			final double sgridY = getGridY(gridY);
			dx = sgridX - lastGridX;
			dy = sgridY - lastGridY;
			if (dx != 0 || dy != 0)
			{
				lastGridX = sgridX;
				lastGridY = sgridY;
				moveSelectedBy(dx, dy);
				selectionOnMove(dx, dy, sgridX, sgridY);
			}
		}
		view.updateView();
	}

	private void moveSelectedBy(final double dx, final double dy)
	{
		final Graph2D graph = getGraph2D();

		for (ListCell cell = movingNodes.firstCell(); cell != null;
			cell = cell.succ())
		{
			graph.getRealizer((Node) cell.getInfo()).moveBy(dx, dy);
		}

		int idx = 0;
		for (ListCell cell = movingBends.firstCell(); cell != null;
			cell = cell.succ())
		{
			final Bend bend = (Bend) cell.getInfo();
			final byte flags = bendFlags[idx];

			if (flags == FLAG_MOVE)
			{
				bend.moveBy(dx, dy);
			}				
			else if ((flags & FLAG_BEND_X) == FLAG_BEND_X)
			{
				bend.setX(bend.getX() + dx);
			}				
			else if ((flags & FLAG_BEND_Y) == FLAG_BEND_Y)
			{
				bend.setY(bend.getY() + dy);
			}
			++idx;
		}
	}

	private void updateIncidentEdges(final NodeRealizer nr)
	{
		final Node n = nr.getNode();
		final Graph2D graph = getGraph2D();

		{
			Edge e = n.firstOutEdge();
			while (e != null)
			{
				if (isOrthogonalRouting(e))
				{
					OrthogonalEdges.makeEndSegmentOrthogonal(
						view,
						graph.getRealizer(e),
						true);
				}
				e = e.nextOutEdge();
			}

			e = n.firstInEdge();
			while (e != null)
			{
				if (isOrthogonalRouting(e))
				{
					OrthogonalEdges.makeEndSegmentOrthogonal(
						view,
						graph.getRealizer(e),
						false);
				}
				e = e.nextInEdge();
			}
		}
	}

	/**
	 * May be overwritten by subclasses.
	 * Called when the receiver starts moving.
	 * This method is implemented just do nothing.
	 */
	protected void selectionMoveStarted(final double x, final double y)
	{
		// may be overwritten by subclasses
	}

	/**
	 * May be overwritten by subclasses.
	 * Called whenever the moving selection has been moved by a delta.
	 * This method is implemented just do nothing.
	 */
	protected void selectionOnMove(final double dx, final double dy,
		final double x, final double y)
	{
		// may be overwritten by subclasses
	}

	/**
	 * May be overwritten by subclasses.
	 * Called when the receiver has done moving.
	 * This method is implemented just do nothing.
	 */
	protected void selectionMovedAction(final double dx, final double dy,
		final double x, final double y)
	{
		// may be overwritten by subclasses
	}

	/**
	 * Collect all selected nodes.
	 */
	protected NodeList getNodesToBeMoved()
	{
		final NodeList result = new NodeList();
		final Graph2D graph = getGraph2D();

        for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
            if (graph.isSelected(nc.node())) {
                result.add(nc.node());
			}
		}
		return result;
	}

	/**
	 * Collect the selected bends, returned as a list.
	 */
	protected BendList getBendsToBeMoved()
	{
		final Graph2D graph = getGraph2D();
		final BendList result = new BendList(graph.selectedBends());

        for(EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
            final EdgeRealizer er = graph.getRealizer(ec.edge());
            if(er.bendCount() > 0) {
            for(BendCursor bc = er.bends(); bc.ok(); bc.next()) {
                if(bc.bend().isSelected()) {
                    result.add(bc.bend());
            }
        }
			}
			}
		return result;
	}

	/**
	 * Initiates moving of the selected nodes and bends.
	 */
	void startMove(final double px, final double py)
	{
		Graph2D graph = getGraph2D();

		setEditing(true);
		
		this.pressPending = true;
		this.lastGridX = px;
		this.pressGridX = px;
		this.lastGridY = py;
		this.pressGridY = py;

		view.updateView();
		this.previousCursor = view.getViewCursor();
		view.setViewCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
		
		this.movingNodes = getNodesToBeMoved();
		this.movingBends = getBendsToBeMoved();

		graph.firePreEvent();
		graph.setLayerAll((byte)1);

		Set mNodeSet = new HashSet(this.movingNodes);

		for (ListCell cell = this.movingBends.firstCell(); cell != null;
			cell = cell.succ())
		{
			Bend bend = (Bend) cell.getInfo();
			Edge edge = bend.getEdge();
			if (isOrthogonalRouting(edge))
			{
				EdgeRealizer er = graph.getRealizer(edge);

				if (er.firstBend() == bend && !mNodeSet.contains(edge.source()))
				{
					YPoint sp = graph.getSourcePointAbs(edge);
					
					final double lf =
						getGridX((bend.getX() + sp.getX()) * 0.5d);
					final double lf2 =
						getGridY((bend.getY() + sp.getY()) * 0.5d);

					er.createBend(lf, lf2, bend, 1);
					er.createBend(lf, lf2, bend, 1);
				}
				if (er.lastBend() == bend && !mNodeSet.contains(edge.target()))
				{
					YPoint tp = graph.getTargetPointAbs(edge);
					final double le =
						getGridX((bend.getX() + tp.getX()) * 0.5d);
					final double le2 =
						getGridY((bend.getY() + tp.getY()) * 0.5d);

					er.createBend(le, le2, bend, 0);
					er.createBend(le, le2, bend, 0);
				}
			}
		}

		this.affectedEdges = new EdgeList();

		Set lSet = new HashSet(this.movingBends);

		// affected bends that are marked as moved or nearly moved
		byte[] mbMarks;

		// computes the total bend count, then marks the bends and
		// collects affected edges as a list
		{
			int con = 0;

			for (final EdgeCursor cur = graph.edges(); cur.ok(); cur.next())
			{
				EdgeRealizer er = graph.getRealizer(cur.edge());
				int bc = er.bendCount(); 

				if (bc == 0 && mNodeSet.contains(cur.edge().source()) != mNodeSet
					.contains(cur.edge().target()) && isOrthogonalRouting(cur.edge()))
				{
					// orthogonal routing: exactly one end node moves, so two bends are inserted
					YPoint sp = graph.getSourcePointAbs(cur.edge());
					YPoint tp = graph.getTargetPointAbs(cur.edge());
					final double lf =
						getGridX((sp.x + tp.x) * 0.5d);
					final double lf2 =
						getGridY((sp.y + tp.y) * 0.5d);

					er.appendBend(lf, lf2);
					er.appendBend(lf, lf2);
					bc = 2;
				}

				con += bc;
			}
			mbMarks = new byte[con];
			con = 0;
			for (final EdgeCursor cur = graph.edges(); cur.ok(); cur.next())
			{
				Edge edge = cur.edge();
				boolean or = isOrthogonalRouting(edge);
				int bcon = 0;

				for (BendCursor bco = graph.getRealizer(edge).bends();
					bco.ok(); con++, bcon++)
				{
					Bend bend = bco.bend();
					bco.next();
					if (lSet.contains(bend))
					{
						mbMarks[con] |= FLAG_X;
						if (or)
						{
							if (bcon > 0)
							{
								mbMarks[con - 1] |= FLAG_Y;
							}
							if (bco.ok())
							{
								mbMarks[con + 1] |= FLAG_SOURCE;
							}
						}
					}
					else
					{
						if (or)
						{
							if (bcon == 0 && mNodeSet.contains(edge.source()))
							{
								mbMarks[con] |= FLAG_SOURCE;
							}
							if (!bco.ok() && mNodeSet.contains(edge.target()))
							{
								mbMarks[con] |= FLAG_Y;
							}
						}
					}
					if (mbMarks[con] != 0)
					{
						affectedEdges.add(edge);
					}
				}
			}
		}

		int mubCount = 0;

		for (int i = 0; i < mbMarks.length; i++)
		{
			if (mbMarks[i] > 0)
			{
				++mubCount;
			}
		}

		// backup affected edges
		graph.backupRealizers(this.affectedEdges.edges());
		this.bendFlags = new byte[mubCount];
		this.movingBends.clear();

		{
			int bmcon = 0;
			int lcon = 0;
			for (final EdgeCursor ec = graph.edges(); ec.ok(); ec.next())
			{
				EdgeRealizer er = graph.getRealizer(ec.edge());

				// adds affected bends
				Bend predBend = null;
				for (final BendCursor bc = er.bends(); bc.ok(); ++bmcon)
				{
					Bend bend = bc.bend();
					bc.next();
					final byte mark = mbMarks[bmcon];

					if (mark != 0)
					{
						this.movingBends.add(bend);

						byte bendFlag = 0;

						// is moving
						if ((mark & FLAG_X) != 0)
						{
							bendFlag = FLAG_MOVE;
						}
						// is connected to a moving neighbour
						else 
						{
							// successor is moved
							if ((mark & FLAG_Y) == FLAG_Y)
							{
								// gets successor bend
								if (bc.ok())
								{
									final Bend succBend = bc.bend();
									if (succBend.getX() == bend.getX())
										bendFlag |= FLAG_BEND_X;
									else if (succBend.getY() == bend.getY())
										bendFlag |= FLAG_BEND_Y;									
								}
								// last bend, has target port as successor
								else
								{
									final NodeRealizer targetRealizer = er.getTargetRealizer();
									final Port targetPort = er.getTargetPort();
									
									final double tcx = targetPort.getX(targetRealizer);
									final double tcy = targetPort.getY(targetRealizer);

									if (tcx == bend.getX())
										bendFlag |= FLAG_BEND_X;
									else if (tcy == bend.getY())
										bendFlag |= FLAG_BEND_Y;
								}
							}

							// predecessor is moved
							if ((mark & FLAG_SOURCE) == FLAG_SOURCE)
							{
								// first bend, has source port as predecessor
								if (predBend == null)
								{
									final NodeRealizer sourceRealizer = er.getSourceRealizer();
									final Port sourcePort = er.getSourcePort();
									
									final double tcx = sourcePort.getX(sourceRealizer);
									final double tcy = sourcePort.getY(sourceRealizer);

									if (tcx == bend.getX())
										bendFlag |= FLAG_BEND_X;
									else if (tcy == bend.getY())
										bendFlag |= FLAG_BEND_Y;
								}								
								else 
								{
									if(predBend.getX() == bend.getX())
										bendFlag |= FLAG_BEND_X;
									else if(predBend.getY() == bend.getY())
										bendFlag |= FLAG_BEND_Y;									
								}
							}
						}
						this.bendFlags[lcon++] = bendFlag;
					}
					
					predBend = bend;
				}
			}
		}

		for (final EdgeCursor cur = this.affectedEdges.edges(); cur.ok();
			cur.next())
		{
			graph.getRealizer(cur.edge()).setLayer((byte) 0);
		}

		// backup all selected nodes
		getGraph2D().backupRealizers(this.movingNodes.nodes());

		for (NodeCursor nc = this.movingNodes.nodes(); nc.ok(); nc.next())
		{
			graph.getRealizer(nc.node()).setLayer((byte) 0, true);
		}

		view.setDrawingMode(3);
		graph.firePostEvent();

		this.selectionMoveStarted(this.lastGridX, this.lastGridY);
	}

	/**
	 * Indicates whether the given edge does routing in orthogonal style.
	 */
	protected boolean isOrthogonalRouting(final Edge edge)
	{
		final DataProvider orthEdges =
			getGraph2D().getDataProvider(EditMode.ORTHOGONAL_ROUTING_DPKEY);
		return (orthEdges != null && orthEdges.getBool(edge));
	}

	/**
	 * Indicates if only one bend or one node is moved.
	 */
	private boolean isSingleMovedItem()
	{
		return (movingBends.size() + movingNodes.size()) == 1;
	}
	
	public void cancelEditing() throws UnsupportedOperationException
	{
		if (isEditing())
		{
			selectionMovedAction(
				this.lastGridX - this.pressGridX,
				this.lastGridY - this.pressGridY,
				this.lastGridX, this.lastGridY);
			
			view.setDrawingMode(0);
			if (previousCursor != null)
			{
				view.setViewCursor(previousCursor);
				previousCursor = null;
			}		
			view.getGraph2D().updateViews();
			setEditing(false);
			reactivateParent();
			movingNodes = null;
			movingBends = null;
		}
	}
}
