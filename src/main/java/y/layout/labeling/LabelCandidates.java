/*
 * Generates sampled label candidates from geometry and turns each kept box into a parameter of the
 * label's own model. Node labels get rows of positions along all four sides of the node box. Edge
 * labels are sampled per segment of the path clipped to the end nodes. For each segment, the
 * placement bits choose a side array, and scalesFor, offsetsFor and sideFlags build arrays aligned
 * with it index by index. sampleOffsets, candidatePosition and sideVector then place each box.
 */
package y.layout.labeling;

import y.base.Edge;
import y.base.Node;
import y.base.YList;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;
import y.layout.EdgeLabelCandidate;
import y.layout.EdgeLabelLayout;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutTool;
import y.layout.NodeLabelCandidate;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;
import y.layout.NodeLayout;

class LabelCandidates 
{
	/**
	 * SIDE_NONE leaves the label on the segment (no side shift); SIDE_LOW and SIDE_HIGH shift it
	 * to opposite sides.
	 */
	public static final byte SIDE_LOW = 0; 
	public static final byte SIDE_NONE = 1; 
	public static final byte SIDE_HIGH = 3;
	public static final byte SIDE_BOTH = 4; 


	/**
	 * When placement is limited to the source or target, a box is kept only if its
	 * RectangleGeometry.distance to that node is below this value.
	 */
	private static final double OVERLAP_LIMIT = 100;

	static YList nodeLabelCandidates(NodeLabelLayout item, LayoutGraph graph)
	{
		return nodeLabelCandidates(item, graph, 4);
	}

	static YList nodeLabelCandidates(NodeLabelLayout item, LayoutGraph graph, double distance)
	{
		YList result = new YList();
		YRectangle labelBox = item.getBox();
		NodeLabelModel model = item.getLabelModel();
		Node node = graph.getFeature(item);
		NodeLayout l = graph.getNodeLayout(node);
		YRectangle nodeBox = graph.getRectangle(node);
		// Caps the left and right columns only: 15, then 10 above 100 nodes, then 5 above 500.
		int maxSamplePositions = 15;
		if(graph.nodeCount() > 500) 
			maxSamplePositions = 5;
		else if(graph.nodeCount() > 100)
			maxSamplePositions = 10;  
		// Left and right columns hold as many label heights as fit, but at least 3. Example: node
		// height 60 and label height 20 give 3 rows with step (60-20)/2 = 20, at y, y+20 and y+40,
		// the last flush with the node bottom.
		int horizontalSamples = Math.min((int) Math.max(3, nodeBox.height / labelBox.height), maxSamplePositions); 
		double stepWidth = (nodeBox.height - labelBox.height) / (horizontalSamples - 1); 
		double w = (nodeBox.getX() - distance - labelBox.width); 
		double e =  (nodeBox.getX() + nodeBox.width + distance); 
		double n = nodeBox.getY();

		for(int i = 0; i < horizontalSamples;i++) 
		{
			YPoint position = new YPoint(w,n); 		
			Object param = model.createModelParameter(new YRectangle(position,labelBox),l);
			NodeLabelCandidate candidate = new NodeLabelCandidate(position,labelBox, param,item);
			result.add(candidate);

			position = new YPoint(e,n); 
			param = model.createModelParameter(new YRectangle(position,labelBox),l);
			candidate = new NodeLabelCandidate(position,labelBox, param,item);
			result.add(candidate);

			n += stepWidth; 
		}		
		// Top and bottom rows run from a label ending at the left border to one starting at the
		// right border, capped at 15. Example: node width 60 and label width 30 give 4 positions
		// with step 90/3 = 30, at x-30, x, x+30 and x+60.
		int verticalSamples = Math.min((int) Math.max(3, nodeBox.width/ labelBox.width + 2), 15); 
		stepWidth = (nodeBox.width + labelBox.width) / (verticalSamples - 1); 
		double s = (nodeBox.getY() - distance - labelBox.height); 
		double z =  (nodeBox.getY() + nodeBox.height + distance); 
		double x = nodeBox.getX() - labelBox.width;
		for(int i = 0; i < verticalSamples;i++)
		{
			YPoint position = new YPoint(x,s); 		
			Object param = model.createModelParameter(new YRectangle(position,labelBox),l);
			NodeLabelCandidate candidate = new NodeLabelCandidate(position,labelBox, param,item);
			result.add(candidate);
			position = new YPoint(x,z); 		
			param = model.createModelParameter(new YRectangle(position,labelBox),l);
			candidate = new NodeLabelCandidate(position,labelBox, param,item);
			result.add(candidate);
			x += stepWidth; 

		}
		return result;
	}
	/**
	 * A repeated side yields one near row and one far row (see offsetsFor). Only 8, 16, 32 and
	 * their pairwise sums have their own case; 0 and 56 fall to the last branch, which uses both
	 * sides plus the segment itself.
	 */
	private static byte[] sidesFor(EdgeLabelLayout labelItem, byte preferredPlacement)
	{
		byte[] result;
		if (preferredPlacement == 8) {
			result = new byte[1];
			result[0] = SIDE_NONE;
		} else if (preferredPlacement == 32)
		{
			result = new byte[2];
			result[0] = SIDE_HIGH;
			result[1] = SIDE_HIGH;
		} 
		else if( preferredPlacement == 16) 
		{
			result = new byte[2]; 
			result[0] = SIDE_LOW;
			result[1] = SIDE_LOW; 
		}
		else if( preferredPlacement == 40)
		{
			result = new byte[3]; 		
			result[0] = SIDE_NONE;			
			result[1] = SIDE_HIGH; 
			result[2] = SIDE_HIGH; 
		}
		else if(preferredPlacement == 48)
		{
			result = new byte [4]; 
			result[0] = SIDE_LOW;
			result[1] = SIDE_LOW; 
			result[2] = SIDE_HIGH; 
			result[3] = SIDE_HIGH; 
		}
		else if( preferredPlacement == 24) 
		{
			result = new byte[3]; 
			result[0] = SIDE_NONE;
			result[1] = SIDE_LOW;
			result[2] = SIDE_LOW; 
		}
		else 
		{
			result = new byte[5];
			result[0] = SIDE_LOW; 
			result[1] = SIDE_LOW; 
			result[2] = SIDE_NONE;
			result[3] = SIDE_HIGH; 
			result[4] = SIDE_HIGH; 
		}
		return result; 
	}
	/**
	 * In the five-entry layout the outer two rows use scale 2, which halves their sample count;
	 * every other entry uses scale 1.
	 */
	private static double[] scalesFor(byte[] sides)
	{
		double[] result = new double[sides.length];
		if(sides.length < 5) {
			for (int i = 0; i < sides.length;i++) 
				result[i] = 1;
		} else if(sides.length == 5)
		{
			result[0] = 2;
			result[1] = 1;
			result[2] = 1;
			result[3] = 1;
			result[4] = 2;
		}
		return result;
	}
	/**
	 * The side vector is scaled by 1 + offset, giving factor 2 for a near row and 41 for a far
	 * one. For [LOW, LOW, HIGH, HIGH] the rows are far, near, near, far.
	 */
	private static int[] offsetsFor(byte[] sides)
	{
		int[] result = new int[sides.length];
		if(sides.length == 1)
		{
			result[0] = 1;
		} else if(sides.length == 2)
		{
			result[0] = 40;
			result[1] = 1;
		} else if(sides.length == 3)
		{
			result[0] = 1;
			result[1] = 1;
			result[2] = 40;
		} else if(sides.length == 4)
		{
			result[0] = 40;
			result[1] = 1;
			result[2] = 1;
			result[3] = 40;
		} else if(sides.length == 5)
		{
			result[0] = 40;
			result[1] = 1;
			result[2] = 1;
			result[3] = 1;
			result[4] = 40;

		} 
		return result;
	}
	/**
	 * A flag of 1 becomes the startpoint in sampleOffsets and keeps the samples off the segment
	 * ends; only the two inner near rows of the five-entry layout get it.
	 */
	private static int[] sideFlags(byte[] sides)
	{
		int[] result = new int[sides.length];

		if(sides.length < 5) 
		{
			for(int i = 0;i < sides.length;i++)
				result[i] = 0;
		} else if(sides.length == 5)
		{
			result[0] = 0;
			result[1] = 1;
			result[2] = 0;
			result[3] = 1;		
			result[4] = 0;
		}
		return result;
	}
	/**
	 * When updates are enabled and y does not decrease along the segment, the masked value 24
	 * becomes 40, while 48 stays 48.
	 */
	private static byte adjustedPlacement(EdgeLabelLayout labelItem, YPoint start, YPoint end, boolean enablePlacementUpdate)
	{		
		// keep only the placement bits 0x08, 0x10 and 0x20
		byte result = (byte) (labelItem.getPreferredPlacement() & 0x38);
		if(enablePlacementUpdate && start.getY() <= end.getY())
		{
			// swap the 0x10 and 0x20 bits
			int oldPos = (result & 0x10) != 0 ? 1 :0; 
			int newPos = (result & 0x20) != 0 ? 1 :0; 	
			if(oldPos != 0)
			{
				result |= 0x20;
			} else if(newPos != 0) {
				result ^= 0x20;
			} 
			if(newPos != 0) {
				result |= 0x10;
			} else if(oldPos != 0){
			  result ^= 0x10;
			}
		} 
		return result;
	}
	static YList edgeLabelCandidates(EdgeLabelLayout item, LayoutGraph graph) {
		return edgeLabelCandidates(item, graph, false);
	}

	static YList edgeLabelCandidates(EdgeLabelLayout item, LayoutGraph graph, boolean enablePlacementUpdate)
	{
		YDimension labelBox = item.getBox();
		double labelwidth = labelBox.getWidth();
		double labelheight = labelBox.getHeight();
		
		Edge edge = graph.getFeature(item);
		Node a = edge.source();
		Node b = edge.target();
	  
		EdgeLayout edgeLayout = graph.getEdgeLayout(edge);
		NodeLayout aLayout = graph.getNodeLayout(edge.source());
		NodeLayout bLayout = graph.getNodeLayout(edge.target());

		// Samples cover only the path outside the node boxes; if the clipped path has no points,
		// the result is an empty list.
		YPointPath path = LayoutTool.getEdgeClippedOnBB(edgeLayout, aLayout, bLayout, 0);
		YList result = new YList();
		YPointCursor yPointCursor =  path.points();
		if(!yPointCursor.ok()) return result; 
		
		// A budget of 30 (15 above 100 edges, 10 above 500) is divided by path.length() - 1, with
		// a minimum of 5. Example: a length of 4 gives floor(30/3) = 10.
		int maxSamplepoints = (int) Math.floor(30.0 / (path.length() - 1));
		if (graph.edgeCount() > 500) 
			maxSamplepoints = (int) Math.floor(10.0 / (path.length() - 1));
		else 
			if (graph.edgeCount() > 100) 
				maxSamplepoints = (int) Math.floor(15.0 / (path.length() - 1));
		maxSamplepoints = Math.max(maxSamplepoints, 5);

		YPoint prev = yPointCursor.point();
		YPoint current; 
		yPointCursor.next(); 
		
		// current is the segment start and prev its end, both absolute; the cursor advances at the
		// bottom of the loop.
		while (yPointCursor.ok()) {
			current = prev;
			prev = yPointCursor.point();

			double sourceToTargetVectorX = prev.getX() - current.getX();
			double sourceToTargetVectorY = prev.getY() - current.getY();

			// Recomputed for each segment because the bit swap depends on the segment's direction.
			byte placement = adjustedPlacement(item, current, prev, enablePlacementUpdate);

			byte[] sides = sidesFor(item, placement); 
			double[] scales = scalesFor(sides);
			int[] offsets  = offsetsFor(sides);
			int[] flags = sideFlags(sides); 
			double[] samples; 
			YPoint candidatePosition;
			// lowest three placement bits: 1 restricts to the source node, 2 to the target node
			int nodeDistance = item.getPreferredPlacement() & 7;
			YRectangle labelCandidateBounds;
			for(int i = 0; i < sides.length; i++) 
			{
				samples = sampleOffsets(sourceToTargetVectorX,sourceToTargetVectorY,labelwidth,labelheight,scales[i],flags[i], maxSamplepoints);
				YVector normal = YVector.getNormal(sideVector(sourceToTargetVectorX, sourceToTargetVectorY,labelwidth, labelheight, sides[i]));
				normal.scale(1.0 + offsets[i]);				
				for(int j = 0; j < samples.length; ++j) 
				{
					// The result is relative to current, so adding the scaled side vector and then
					// current gives the absolute top-left corner.
					candidatePosition = candidatePosition(samples[j], current, prev, labelBox, sides[i]); 
					YPoint addedNormal = YVector.add(candidatePosition, normal);
					YPoint position = YPoint.add(addedNormal, current);
					labelCandidateBounds = new YRectangle(position.getX(), position.getY(), item.getBox().getWidth(),item.getBox().getHeight());
					double overlap = 0;
					// For any low-bit value other than 1 or 2, overlap stays 0 and the sample is
					// kept.
					if(nodeDistance == 1)
					{
						overlap = RectangleGeometry.distance(graph.getRectangle(a), labelCandidateBounds);
					} else if(nodeDistance == 2)
					{
						overlap = RectangleGeometry.distance(graph.getRectangle(b), labelCandidateBounds);
					} 
					if(overlap < OVERLAP_LIMIT)
					{
						Object param = item.getLabelModel().createModelParameter(labelCandidateBounds, edgeLayout, aLayout, bLayout);					
						EdgeLabelCandidate candidate = new EdgeLabelCandidate(position,labelBox,param,item,false);
						result.add(candidate);
					}				 
				}			
			}
			yPointCursor.next(); 
		}	
		return result; 
	}

	/**
	 * Returns an axis-aligned shift that moves a label centred on the segment clear of it. The
	 * segment's slope is compared with the label's diagonal; a zero-length segment counts as slope
	 * 1. Example: for a 40x20 label and delta (100, 20), slope 0.2 is below 0.5, so the shift is
	 * vertical: 10 + 20*0.2 = 14, toward negative y for SIDE_LOW.
	 */
	private static YVector sideVector(double deltax, double deltay, double labelwidth, double labelheight, byte side )
	{
		if(side == SIDE_NONE) return new YVector(0,0);
		double absDx = Math.abs(deltax);
		double absDy = Math.abs(deltay);
		double m = deltay / deltax;
		if (Double.isNaN(m))
			m = 1;
		labelwidth = Math.max(0.01,labelwidth);
		labelheight = Math.max(0.01,labelheight);		
		double d = labelheight / labelwidth;
		double labelhalveswidth = labelwidth * 0.5;
		double labelhalveheight = labelheight * 0.5;

		if (absDy < absDx * d) {
			double dist = labelhalveheight + Math.abs(labelhalveswidth * m);
			if(isLeadingSide(side,deltax, deltay))
			{
				return new YVector(0, -dist);
			} else return new YVector(0, dist);
		} else {
			double dist = labelhalveswidth + Math.abs(labelhalveheight / m);
			if(isTrailingSide(side,deltax, deltay))
			{
				return new YVector(-dist, 0);
			} else return new YVector(dist, 0);
		}
	}
	/**
	 * Centres the label on the segment line, inset by 1 plus half its extent from each end along
	 * the dominant axis, applies the same side shift as sideVector, then interpolates by k.
	 * Example: source (0,0), target (100,20), a 40x20 label, SIDE_NONE and k 0.5 give start (21,
	 * 4.2), end (79, 15.8), centre (50, 10), top-left (30, 0).
	 */
	private static YPoint candidatePosition(double k, YPoint source, YPoint target, YDimension labelBox, byte side)
	{
		double deltax = target.getX() - source.getX();
		double deltay = target.getY() - source.getY();
		// The floor applies only to the shallow/steep test, so a vertical segment goes to the
		// steep branch, where the infinite m makes startX 0.
		double absDx = Math.max(0.0000001, Math.abs(deltax));
		double absDy = Math.abs(deltay);
		double m = deltay / deltax;
		if (Double.isNaN(m)) m = 1;
		double w = Math.max(0.01, labelBox.getWidth());
		double h = Math.max(0.01, labelBox.getHeight());		
		double c = h / w;
		double labelhalveswidth = w * 0.5;
		double labelhaveheight = h * 0.5;
		double startX, startY, endX,endY; 
		if (absDy < absDx * c)
		{
			if(deltax > 0)
			{
				startX = 1 + labelhalveswidth;
			} else {
				startX = -(1 + labelhalveswidth);
			}
			endX = deltax - startX;
			startY = startX * m;
			endY = deltay - startY;
			if(side != SIDE_NONE)
			{
				double dist = labelhaveheight + Math.abs(labelhalveswidth * m);
				if(isLeadingSide(side, deltax,deltay)) {
					startY -= dist;
					endY -= dist;
				} else {
					startY += dist;
					endY += dist;
				}				
			}
		}else {
			double inverseM = 1 / m;
			if(deltay > 0)
			{
				startY = 1 + labelhaveheight;
			} else {
				startY = -(1 + labelhaveheight);
			}
			endY = deltay - startY;
			startX = startY / m; 
			endX = deltax - startX;	
			if(side != SIDE_NONE)
			{
				double dist = labelhalveswidth + Math.abs(labelhaveheight * inverseM);
				if(isTrailingSide(side, deltax, deltay)) {
					startX -= dist;
					endX -= dist;
				} else {
					startX += dist;
					endX += dist;
				}				
			}
		}	
		double transitionX = (endX - startX);
	  double transitionY = (endY - startY);
		// Example: with the label above and target (30, 6), startX 21 passes endX 9, so the box
		// centres on (15, 3) whatever k is.
		if((transitionX * deltax < 0) || (transitionY  * deltay < 0)){
			// segment too short: use the midpoint
			transitionX = (startX + endX) * 0.5;
			transitionY = (startY + endY) * 0.5;
			return new YPoint(transitionX - labelhalveswidth, transitionY - labelhaveheight);
		}
		return new YPoint((startX + (transitionX * k)) - labelhalveswidth, startY + (transitionY * k)- labelhaveheight);
	}
	/**
	 * In shallow segments the leading side moves to negative y: SIDE_LOW when going right,
	 * SIDE_HIGH when going left.
	 */
	private static boolean isLeadingSide(byte side, double deltax, double deltay)
	{		
		if((deltax > 0) && (side == SIDE_LOW))
		{
			return true; 
		} else if((deltax < 0) && (side == SIDE_HIGH))
		{
			return true; 
		} else return false; 
	}
	/**
	 * In steep segments the trailing side moves to negative x: SIDE_HIGH when y grows, SIDE_LOW
	 * when it shrinks. This keeps SIDE_LOW on the same side of the travel direction in both
	 * branches.
	 */
	private static boolean isTrailingSide(byte side, double deltax, double deltay)
	{
		if((deltay > 0) && (side == SIDE_HIGH)) 
		{
			return true; 
		} else if( (deltay < 0) && (side == SIDE_LOW))
		{
			return true; 
		} else return false; 
	}
	/**
	 * The sample count is the dominant-axis length divided by the label extent times scale,
	 * clamped to 2..maxsamplepoints. With startpoint 0, 3 samples are 0, 0.5 and 1; with
	 * startpoint 1 they are 0.25, 0.5 and 0.75.
	 */
	private static double[] sampleOffsets(double deltax, double deltay, double labelwidth, double labelheight, double scale, int startpoint, int maxsamplepoints)
	{
		int samplepoints = 0;
		double absDx = Math.abs(deltax);
		double absDy = Math.abs(deltay);
		labelwidth = Math.max(0.01, labelwidth);

		if (absDy < absDx * labelheight / labelwidth) {
			samplepoints = Math.max(2, (int) Math.floor(absDx / (labelwidth * scale)));
		} else {
			samplepoints = Math.max(2, (int) Math.floor(absDy / (labelheight * scale)));
		}
		samplepoints = Math.min(samplepoints, maxsamplepoints);
		double step = 1.0 / (samplepoints - 1 + (2 * startpoint));
		double[] result = new double[samplepoints];
		int k = 0;
		for(int i = startpoint; i < samplepoints + startpoint;i++) 
			result[k++] = step * i; 
		// Sets the end exactly to 1, so rounding in step * i cannot stop short of it.
		if(startpoint == 0) 
			result[samplepoints-1] = 1;
		return result; 
	}
}
