package y.layout;

import y.base.YList;
import y.geom.LineSegment;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.geom.YRectangle;
import y.geom.YVector;

/**
 * Edge label model that slides labels along the segments of an edge.
 * In {@link #CENTER_SLIDER} mode the labels are placed on the edge path,
 * in {@link #SIDE_SLIDER} mode they are placed to the left or to the right of the edge,
 * possibly at several increasing distances.
 */

public class SliderEdgeLabelModel implements EdgeLabelModel
{
	public static final byte CENTER_SLIDER = 0;
	public static final byte SIDE_SLIDER = 1;

	/**
	 * Specifies that the label is placed on the edge.
	 */
	public static final byte CENTER_RATIO = 0;
	/**
	 * Specifies that the label is placed below or to the right of the edge.
	 */
	public static final byte TAIL_RATIO = 1;
	
	/**
	 * Specifies that the label is placed above or to the left of the edge.
	 */
	public static final byte HEAD_RATIO = 2;
	
	
	/**
	 * Specifies that the label is located left of the edge when traversing the edge
	 * from its source to its target.
	 */
	public static final byte LEFT_RATIO = 3;
	
	/**
	 * Specifies that the label is located right of the edge when traversing the edge
	 * from its source to its target.
	 */
	public static final byte RIGHT_RATIO = 4;
	//distance between label and edge
	private double edgeDistance = 1.0;
	
	private double distanceThreshold = 1.0;

	private double density = 1.0;
	private double nodeBorderDistance = 2.5+6.625;
	private byte mode;
	
	private static final ModelParameter sideDefaultParameter =
		new ModelParameter(0,0.0, new YVector(0.0, 0.0),
	 	HEAD_RATIO,0.0);

	private static final ModelParameter centerDefaultParameter =
			new ModelParameter(0,0.0, new YVector(0.0, 0.0),
			CENTER_RATIO,0.0);

	/**
	 * Creates a label model for either the slider on the center of an edge or the side.
	 */
	public SliderEdgeLabelModel(byte mode)
	{
		this.mode = mode;
	}

	/**
	 * Specifies the distance between label and edge, and the distance up to which
	 * further candidates are created beside the edge.
	 */
	public void setDistances(double edgeDistance, double distanceThreshold)
	{
		this.edgeDistance = edgeDistance;
		this.distanceThreshold = distanceThreshold;
	}
	/**
	 * specifies how densely candidate positions are placed along a segment (default 1.0)
	 */
	public void setDensity(double density)
	{
		this.density = density;
	}
	
	public void setNodeBorderDistance(double distance)
	{
		this.nodeBorderDistance = distance;
	}
	
	public Object getDefaultParameter() {
		if (this.mode == SIDE_SLIDER){
			return sideDefaultParameter;
		}else{
			return centerDefaultParameter;
		}
	}

	public YPoint getLabelPlacement(
		YDimension labelSize,
		EdgeLayout edgeLayout,
		NodeLayout sourceLayout,
		NodeLayout targetLayout,
		Object modelParam)
	{
		ModelParameter param =
			(modelParam != null ? (ModelParameter) modelParam : (ModelParameter) getDefaultParameter());

		//this specifies a segment
		int segment = param.getSegmentNumber();
		byte labelPos = param.getLabelPosition();
		double ratio = param.getRatio();
		YVector offset = param.getOffsetVector();


		YPointPath edge = LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceLayout, targetLayout,this.nodeBorderDistance);

		LineSegment l = edge.getLineSegment(segment);

		if (l == null)
			{
				//no such segment
				return new YPoint(sourceLayout.getX(), sourceLayout.getY());
			}

		//Get start and endpoint
		YPoint startPoint = l.getFirstEndPoint();
		YPoint endPoint = l.getSecondEndPoint();

		//Segment length is zero
		if (l.length() == 0.0)
			{
				//use the direction between the node centers including the port offsets
				double dx =
					(sourceLayout.getX()
						+ (sourceLayout.getWidth() * 0.5)
						+ edgeLayout.getSourcePoint().x)
						- (targetLayout.getX()
							+ (targetLayout.getWidth() * 0.5)
							+ edgeLayout.getTargetPoint().x);
				double dy =
					(sourceLayout.getY()
						+ (sourceLayout.getHeight() * 0.5)
						+ edgeLayout.getSourcePoint().y)
						- (targetLayout.getY()
							+ (targetLayout.getHeight() * 0.5)
							+ edgeLayout.getTargetPoint().y);

				if (dx == 0.0 && dy == 0.0)
					endPoint = new YPoint(startPoint.x + 0.000001, startPoint.y);
				else
					{
						//direction vector -dx,-dy (source to target) scale to vector with length of 0.000001
						double distanceTo0 = Math.sqrt(dx * dx + dy * dy);
						endPoint =
							new YPoint(
								startPoint.x - 0.000001 * dx / distanceTo0,
								startPoint.y - 0.000001 * dy / distanceTo0);
					}
			}

		YPoint labelCenter =
			computeLabelCenter(ratio, startPoint, endPoint, labelSize, labelPos);

		YPoint location =
			YPoint.add(YVector.add(labelCenter, offset), startPoint);
		return location;
	}

	
	public YList getLabelCandidates(
		EdgeLabelLayout edgeLabelLayout,
		EdgeLayout edgeLayout,
		NodeLayout sourceLayout,
		NodeLayout targetLayout)
	{


		byte candidatePositions[] = getCandidatePositions(this.mode);


		YDimension ldim = edgeLabelLayout.getBox();

		
		double ldimW = ldim.getWidth();
		double ldimH = ldim.getHeight();

		YList candidates = new YList();
		YPointPath edgeCutted = LayoutTool.getEdgeClippedOnBB(edgeLayout, sourceLayout, targetLayout,this.nodeBorderDistance);

		YPointCursor segmentPoints = edgeCutted.points();
		if (!segmentPoints.ok()){
			YPoint location = new YPoint(sourceLayout.getX(), sourceLayout.getY());
			candidates.add(new EdgeLabelCandidate(location, ldim, getDefaultParameter(), edgeLabelLayout));
			return candidates;
		}

		//compute the line segments
		double [] segmentRatios = new double[edgeCutted.length()-1];
		double [] lengthOfSegmentPrefixes = new double[edgeCutted.length()-1];
		double edgeLength = computePathRatios(edgeCutted,segmentRatios,lengthOfSegmentPrefixes);
		
		YPoint endPoint = segmentPoints.point();
		segmentPoints.next();
		int segment = 0;
		//place labels for each line segment
		while (segmentPoints.ok()){
			
			//Get start and endpoint
			YPoint startPoint = endPoint;
			endPoint = segmentPoints.point();
			
			//create direction vector
			double dx = endPoint.getX() - startPoint.getX();
			double dy = endPoint.getY() - startPoint.getY();
			
			double [] candidateRatios = computeCandidateRatios(dx,dy,ldimW,ldimH);
			
			for (int j = 0; j < candidatePositions.length; j++){
				
				boolean highPrio = false;
				if (candidatePositions[j] == CENTER_RATIO){
					highPrio = true;
				}
				YVector originalOffset = getOffsetVec(dx,dy,ldimW,ldimH,candidatePositions[j]);
	
				//place the first layer at edgeDistance in the direction of the offset
				YVector offsetVector = YVector.getNormal(originalOffset);
				offsetVector.scale(this.edgeDistance);
				int count = 0;
				while (true){
					count++;
					//add one layer of candidates
					
					for (int k = 0; k < candidateRatios.length; k++){
						
						double candidateRatio = candidateRatios[k];
						YPoint displacement =
							computeLabelCenter(
								candidateRatio,
								startPoint,
								endPoint,
								ldim,
								candidatePositions[j]);
	
						YPoint location =
							YPoint.add(
								YVector.add(displacement, offsetVector),
								startPoint);
						double absRatio = lengthOfSegmentPrefixes[segment]/edgeLength + candidateRatio * segmentRatios[segment];
				    	ModelParameter param =
				    		new ModelParameter(
				    				segment,
				    				candidateRatio,
				    				offsetVector,
									candidatePositions[j],absRatio);
	
				    	LabelCandidate candidate =
				    		new EdgeLabelCandidate(location,ldim,param,edgeLabelLayout,highPrio);
				    	candidates.add(candidate);
					}
				
					offsetVector.add(originalOffset);
	
					
					YVector loopStopVector = YVector.add(offsetVector,originalOffset);
					if (loopStopVector.length() < this.distanceThreshold && mode != CENTER_SLIDER && count < 5){
						continue;
					}
					break;
				}
			} 
			segmentPoints.next();
			segment++;
		}

		return candidates;
	}

	public Object createModelParameter(YRectangle newLabelBox,
			EdgeLayout edgeLayout, NodeLayout source, NodeLayout target) {
		
		EdgeLabelLayoutImpl dummy = new EdgeLabelLayoutImpl();
		dummy.setBox(newLabelBox);
		
		YList candidates = getLabelCandidates(dummy,edgeLayout,source,target);
		
		if (candidates.isEmpty()){
			return getDefaultParameter();
		}else{
			LabelCandidate result = LabelModelHelper.findNearestCandidate(candidates,newLabelBox.getLocation());
			
			if (result == null){
				return getDefaultParameter();
			}else{
				return result.getModelParameter();
			}
		}
	}

	

	public YVector getOffsetVec(
		double dx,
		double dy,
		double referenceW,
		double referenceH,
		byte candidatePos) {
			if (candidatePos == CENTER_RATIO){
				//no offsetvector at all
				return new YVector(0.0,0.0);
			}else{
				double absDx = Math.abs(dx);
				double absDy = Math.abs(dy);
				
				double hinch = dy / dx;
				if (Double.isNaN(hinch)){
					hinch = 1.0;
				}
				
				double b = Math.max(0.01,referenceW);
				double h = Math.max(0.01,referenceH);

				double ratio = h/b;

				// reference to the top or bottom
				if (absDy < absDx * ratio){
					double result = .5 * h + Math.abs(.5 * b * hinch);

					if (isNegativeVertical(candidatePos, dx, dy)){
						return new YVector(0.0,-result);
					}else{
						return new YVector(0.0,result);
					}
				}
				//reference to the left or right side
				else{
					double result = .5*b + Math.abs(.5 * h / hinch);
					if (isNegativeHorizontal(candidatePos, dx, dy)){
						return new YVector(-result,0.0);
					}else{
						return new YVector(result,0.0);
					}
				}
		}
	}
	
	
	private static final byte [] getCandidatePositions(byte mode){
		if(mode == SliderEdgeLabelModel.CENTER_SLIDER){
			byte [] candidatePos= {SliderEdgeLabelModel.CENTER_RATIO}; 
			return candidatePos;
		}else if (mode == SliderEdgeLabelModel.SIDE_SLIDER){
			byte [] candidatePos = {SliderEdgeLabelModel.LEFT_RATIO,SliderEdgeLabelModel.RIGHT_RATIO};
			return candidatePos;
		}else{
			throw new IllegalArgumentException("Unknown model mode " + mode);
		}
	}
	private double[] computeCandidateRatios(double dx, double dy, double ldimW, double ldimH) {
		
		if (dx < 0.0){
			dx = -dx;
		}
		
		if (dy < 0.0){
			dy = -dy;
		}
		
		double b = Math.max(0.01,ldimW);
		
		double sqSize = 0;
		if (dy < dx * ldimH / b){
			//decide how many fit in x direction
			sqSize = Math.max(2,(int) Math.floor(dx/b));
		}else{
			//how many fit in y direction
			sqSize = Math.max(2,(int) Math.floor(dy/ldimH));
		}

		sqSize = sqSize + (this.density-1.0)*(sqSize-1);

		//make sure we have no more than 20 candidates per segment
		sqSize = Math.min((int)sqSize,20);
		
		double delta = 1.0 / (sqSize - 1);
		
		double[] candidates = new double[(int)sqSize];
		
		for (int i = (int)sqSize -2; i >0; i--){
			candidates[i] = delta * i;
		}

		//always check with startpoint and endpoint of the segment!
		candidates[(int)sqSize -1] = 1.0;
		return candidates;
	}
			
	private YPoint computeLabelCenter(
			double ratio, YPoint startPoint, YPoint endPoint, YDimension ldim,byte modelDirection) {
			
			//direction vector
			double dx = endPoint.getX() - startPoint.getX();
			double dy = endPoint.getY() - startPoint.getY();
			
			//suppose edge to be non orthogonal in order to avoid zero division
			double edgeLenX = Math.max(0.0000001,Math.abs(dx));

			double edgeLenY = Math.abs(dy);
			
			double hinch = dy / dx;
			if (Double.isNaN(hinch)){
				hinch = 1.0;
			}
				//avoid division by zero!

			double b = Math.max(0.01,ldim.getWidth()); 
			double h = Math.max(0.01,ldim.getHeight());
			
			double ratioHtoW = h / b;

			double xdiffStart = 0.0;
			double xdiffEnd = 0.0;
			double ydiffStart = 0.0;
			double ydiffEnd = 0.0;
			
			if (edgeLenY < edgeLenX * ratioHtoW){
				//reference to the top or bottom
				
				if (dx > 0.0){
					xdiffStart = 1.0 + .5 * b;
				}else{
					xdiffStart = -(1.0+.5 * b);
				}
				xdiffEnd = dx - xdiffStart;

				ydiffStart = hinch*xdiffStart;
				ydiffEnd = dy - ydiffStart;
				
				if (modelDirection != CENTER_RATIO){
					
					
					double result = .5 *h + Math.abs(.5 * b * hinch);
					if (isNegativeVertical(modelDirection, dx, dy)){
						ydiffStart = ydiffStart - result;
						ydiffEnd = ydiffEnd-result;
					}else{
						ydiffStart = ydiffStart+result;
						ydiffEnd = ydiffEnd+result;
					}
					
				}
			
				
			}else{
				//reference to the left or right side
				double inverseHinch = 1.0 / hinch;
				
				if (dy>0.0){
					ydiffStart = 1.0 + .5 * h;
				}else{
					ydiffStart = -(1.0+.5 * h);
				}
				ydiffEnd = dy - ydiffStart;
				xdiffStart = ydiffStart/hinch;
				xdiffEnd = dx - xdiffStart;
				
				if (modelDirection != CENTER_RATIO){
					double result = .5 * b + Math.abs(.5 * h * inverseHinch);
					if (isNegativeHorizontal(modelDirection, dx, dy)){
						xdiffStart = xdiffStart - result;
						xdiffEnd = xdiffEnd-result;
					}else{
						xdiffStart = xdiffStart+result;
						xdiffEnd = xdiffEnd+result;
					}
					
				}
				
			}


			double xdiff = xdiffEnd - xdiffStart;
			double ydiff = ydiffEnd - ydiffStart;
			if (xdiff * dx < 0.0 || ydiff * dy < 0.0){
				//invalid diff so take  the  center
				return new YPoint((xdiffStart+xdiffEnd)*0.5- b*0.5,(ydiffStart+ydiffEnd)*0.5- h*0.5);
			}
			return new YPoint(xdiffStart + xdiff * ratio-b*0.5,ydiffStart + ydiff * ratio- h*0.5);
		}

	/**
	 * Returns whether a label at the given position is moved in negative y direction.
	 */
	private static boolean isNegativeVertical(byte labelPosition, double dx, double dy){
		if (labelPosition == HEAD_RATIO){
			return true;
		}
		if (labelPosition == TAIL_RATIO){
			return false;
		}
		if (dx > 0.0 && labelPosition == LEFT_RATIO){
			return true;
		}
		if (dx < 0.0 && labelPosition == RIGHT_RATIO){
			return true;
		}
		return false;
	}

	/**
	 * Returns whether a label at the given position is moved in negative x direction.
	 */
	private static boolean isNegativeHorizontal(byte labelPosition, double dx, double dy){
		if (labelPosition == HEAD_RATIO){
			return true;
		}
		if (labelPosition == TAIL_RATIO){
			return false;
		}
		if (dy > 0.0 && labelPosition == RIGHT_RATIO){
			return true;
		}
		if (dy < 0.0 && labelPosition == LEFT_RATIO){
			return true;
		}
		return false;
	}

	private double computePathRatios(YPointPath path, double[] outSegmentRatios, double[] outPrefixLengths){
		YPoint last = null;
		
		YPointCursor segmentPoints = path.points();
		
		
		double length = 0.0;
				// Is there any point at all?
				if (segmentPoints.ok())
					{

						last = segmentPoints.point();
						segmentPoints.next();
					}
				else{
					//does not hold any points!
					return length;
				}
			
				while (segmentPoints.ok())
					{
						//Get two points
						YPoint p0 = last;
						YPoint p1 = segmentPoints.point();
						//Calc the length of the two coords
						double dx = p0.getX() - p1.getX();
						double dy = p0.getY() - p1.getY();
						length += Math.sqrt(dx * dx + dy * dy);
						last = p1;
						
						segmentPoints.next();

				}
				
				YPoint p0 = null;
				YPoint p1 = null;
				segmentPoints = path.points();
				
				if (segmentPoints.ok())
				{
					//move the cursor one step!
						p1 = segmentPoints.point();
						segmentPoints.next();
				}
				else{
					//does not hold any points!
					return length;
				}
				
				double prefixLength = 0;
				int position = 0;
				while (segmentPoints.ok()){
					p0 = p1;
					p1 = segmentPoints.point();
					double dx = p0.getX() - p1.getX();
					double dy = p0.getY() - p1.getY();
					double newPrefixLength = Math.sqrt(dx * dx + dy * dy);
					outPrefixLengths[position] = prefixLength;
					outSegmentRatios[position] = newPrefixLength / length;
					prefixLength += newPrefixLength;
					position++;
					segmentPoints.next();
				}
			
				return length;
	
	}
	
	/**
	 * Model parameter describing the segment, the ratio along it, the offset
	 * and the label position.
	 */
	public static class ModelParameter
	{
		private int segmentNumber; 
		private double ratio;
		private double absRatio;
		private YVector offsetVector;
		private byte labelPosition;

		public ModelParameter(int segmentNumber,double ratio, YVector offset,byte labelPosition, double absRatio)
		{
			this.segmentNumber = segmentNumber;
			this.ratio = ratio;
			this.offsetVector = new YVector(offset);
			this.labelPosition = labelPosition;
			this.absRatio = absRatio;
		}

		public int getSegmentNumber()
		{
			return this.segmentNumber;
		}
		public double getRatio()
		{
			return this.ratio;
		}

		public YVector getOffsetVector()
		{
			return this.offsetVector;
		}
		
		public byte getLabelPosition() {
			return labelPosition;
		}
		
		public double getAbsRatio() {
			return absRatio;
		}
	}

}
