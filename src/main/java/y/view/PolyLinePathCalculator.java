/*
 * Builds an edge's polyline path, first giving a bendless self loop one bend so that a self loop
 * with exactly one bend goes to the dedicated self-loop routine.
 */
package y.view;

import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class PolyLinePathCalculator implements GenericEdgeRealizer.PathCalculator
{
	public byte calculatePath(final EdgeRealizer er, final BendList bendList, final GeneralPath path, final Point2D src, final Point2D tgt)
	{
		boolean loopWithBend = false;
		if(er.getEdge().isSelfLoop() ) 
		{
			// a self loop without bends gets one bend above the source node
			if(bendList.isEmpty()) 
			{
				final NodeRealizer nr = er.getSourceRealizer();
				er.appendBend( er.getSourcePort().getX(nr), er.getSourcePort().getY(nr) - 10 - nr.getHeight());
			}
			// Self loops with two or more bends use the ordinary polyline routine.
			loopWithBend = bendList.size() == 1;
		}
		if(loopWithBend)
		{
			return PolyLinePaths.calculateSelfLoopPath(er, path, src, tgt);
		}
		else
		{
			return PolyLinePaths.calculatePolyLinePath(er, path, src, tgt);
		}
	}
}
