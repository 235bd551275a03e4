package y.layout.transformer;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Node;
import y.base.NodeCursor;
import y.base.YCursor;
import y.base.YList;
import y.geom.Geom;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YPointCursor;
import y.geom.YPointPath;
import y.layout.CanonicMultiStageLayouter;
import y.layout.EdgeLayout;
import y.layout.LayoutGraph;
import y.layout.LayoutStage;
import y.layout.LayoutTool;
import y.layout.Layouter;
import y.layout.NodeLayout;
import y.layout.grouping.Grouping;
import y.layout.grouping.RecursiveGroupLayouter;

/**
 * This class applies a layout algorithm and 
 * can transform the graph after layout calculation. 
 * E.g. it can rotate or mirror the layout. 
 */
public class GraphTransformer
    extends CanonicMultiStageLayouter
    implements LayoutStage
{
    /**
     * If the value <code>MIRROR_XAXIS</code> is set as transformation operation 
     * then the whole graph layout is mirrored across its X axis.  
     */
    public static final int MIRROR_XAXIS = 0;
    /**
     * If the value <code>MIRROR_YAXIS</code> is set as transformation operation 
     * then the whole graph layout is mirrored across its Y axis.  
     */
    public static final int MIRROR_YAXIS = 1;
    /**
     * If the value <code>ROTATE</code> is set as transformation operation 
     * then the whole graph layout is rotated around its center.  
     */
    public static final int ROTATE = 2;
    /**
     * If the value <code>SCALE</code> is set as transformation operation 
     * then the whole graph is scaled w.r.t. the specified
     * scale factors. 
     */
    public static final int SCALE = 3;

    ////////////////////////////////////////////////////////////////////////////

    /**
     * the transformation operation
     */
    private int operation = SCALE;
    /** the angle in degrees to rotate the graph layout around its center. */
    private double rotationAngle = 0;

    private boolean scaleNodeSize = false;
    // the factors in X and Y dimension if SCALE is specified
    private double scaleX = 1;
    private double scaleY = 1;

    private boolean bestFitRotationEnabled = false;
    //the preferred width and height used for the best fit rotation
    private double preferredWidth  = 1.41;
    private double preferredHeight = 1.0;

    // the core layout algorithm to apply
    private Layouter coreLayouter;
    
    /**
     * initializes disabled component layouters
     */
    public GraphTransformer ()
    {
        setComponentLayouterEnabled (false);
        setSelfLoopLayouterEnabled (false);
        setParallelEdgeLayouterEnabled (false);
        setGroupNodeHidingEnabled (false); //because we handle groups via the Grouping class
    }

    /**
     * Set the core layouter that performs the actual layout of the graph. 
     * @param coreLayouter the core layouter that performs the actual layout
     * of the graph.
     * @see #getCoreLayouter
     */
    public void setCoreLayouter (Layouter coreLayouter)
    {
        this.coreLayouter = coreLayouter;
    }

    /**
     * Returns the core layouter that performs the actual layout of the graph.
     * @see #setCoreLayouter
     */
    public Layouter getCoreLayouter ()
    {
        return coreLayouter;
    }
    
    /**
     * Specifies the operation to be performed on the core-layouted graph
     * @param operation the operation to perform
     * @see #getOperation
     */
    public void setOperation(int operation) {
        this.operation = operation;
        if(operation != ROTATE) {
            bestFitRotationEnabled = false;
        }
    }

    /**
     * Returns the operation likely to be performed on the core-layouted graph
     * @see #setOperation
     */
    public int getOperation() {
        return this.operation;
    }

    /**
     * Sets the rotation angle specifying w.r.t. which angle the 
     * core-layouted graph should be rotated to. Only relevant if 
     * the ROTATE operation was specified. 
     * @param rotationAngle the new angle for rotation
     * @see #setOperation
     * @see #getRotationAngle
     */
    public void setRotationAngle(double rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    /**
     * Returns the angle for rotation.
     * @see #setRotationAngle
     */
    public double  getRotationAngle() {
        return this.rotationAngle;
    }

    /**
     * This functionality can only be used with the <code>ROTATE</code>
     * operation.  Sets whether the core-layouted graph should be rotated
     * to the angle in the range of [0..360) with fits best into the 
     * enclosing rectangle specified by <code>setPreferedLayoutSize</code>.
     *
     * Note that the rotation angle specified by 
     * <code>setRotationAngle</code> is ignored while this is enabled.
     *
     * @param bestFit whether the layout should be rotated to
     * the best fitting angle
     * @see #setOperation
     * @see #setPreferedLayoutSize
     * @see #setRotationAngle
     */
    public void setBestFitRotationEnabled(boolean bestFit) {
        this.bestFitRotationEnabled = bestFit;
    }

    /**
     * Returns whether the rotation angle is used to rotate the drawing 
     * to fit best into a layout area whose width and height ratio
     * is specified by <code>setPreferedLayoutSize</code>.
     * @see #setPreferedLayoutSize
     * @see #setBestFitRotationEnabled
     * @see #setOperation
     */
    public boolean isBestFitRotationEnabled() {
        return this.bestFitRotationEnabled;
    }

    /**
     * Sets the preferred width and height of a rectangle to fit the 
     * core-layouted graph in.
     * Only used for the best fit rotation.
     * @see #setOperation
     * @see #setBestFitRotationEnabled
     */
    public void setPreferedLayoutSize(double width, double height) {
        this.preferredWidth  = width;
        this.preferredHeight = height;
    }

    /**
     * Sets whether the node dimensions should be scaled after a scale
     * operation.
     * SCALE only.
     * @param scaleNodeSize whether the node dimensions should be scaled
     * @see #setOperation
     * @see #getScaleNodeSize
     */
    public void setScaleNodeSize(boolean scaleNodeSize) {
        this.scaleNodeSize = scaleNodeSize;
    }

    /**
     * Returns whether the node dimensions should be scaled after a scale
     * operation.
     * @see #setScaleNodeSize
     * @see #setOperation
     */
    public boolean getScaleNodeSize() {
        return this.scaleNodeSize;
    }

    /**
     * Sets the x/y factor to scale the graph size uniformly, i.e. uses
     * same scale factor for both, x and y direction.
     * SCALE only.
     * @param scaleFactor the uniform scale factor
     *
     * @see #setOperation
     * @see #setScaleFactors
     */
    public void setScaleFactor(double scaleFactor) {
        //should be set to identical values
        scaleX = scaleY = scaleFactor;
    }

    /**
     * Sets the x/y factors to scale the graph size.
     * SCALE only.
     * @param scaleX the scale factor in x direction
     * @param scaleY the scale factor in y direction
     * @see #setOperation
     * @see #getScaleFactorX
     * @see #getScaleFactorY
     */
    public void setScaleFactors(double scaleX, double scaleY)
    {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Returns the Y factor to scale the graph.
     * @see #setScaleFactors
     * @see #setOperation
     */
     public double  getScaleFactorY() {
         return this.scaleY;
     }

    /**
     * Returns the X factor to scale the graph.
     * @see #setScaleFactors
     * @see #setOperation
     */
     public double  getScaleFactorX() {
         return this.scaleX;
     }

    public boolean canLayoutCore (LayoutGraph graph) { return true; }

    /**
     * Applies the core layout to the graph
     * and performs the operation for this graph transformer.
     */
    public void doLayoutCore(LayoutGraph graph) {

        if (getCoreLayouter() != null) {
            getCoreLayouter().doLayout(graph);
        }
        Rectangle bbox =  graph.getBoundingBox();
        if(bbox.width <= 0 || bbox.height <= 0) {
            //exit if the graph has no size
            return;
        }
        YPoint p = null;
        NodeCursor nc;
        EdgeCursor ec;

        switch(operation) {
            case MIRROR_XAXIS:
                nc = graph.nodes();
                while (nc.ok()) {
                    Node v = nc.node();
                    graph.setCenter(v, mirrorAcrossXAxis(graph.getCenter(v), bbox));
                    nc.next();
                }
                ec = graph.edges();
                while (ec.ok()) {
                    Edge e = ec.edge();
                    p = graph.getSourcePointRel(e);
                    graph.setSourcePointRel (e, new YPoint (p.getX(), -p.getY()));
                    p = graph.getTargetPointRel(e);
                    graph.setTargetPointRel (e, new YPoint (p.getX(), -p.getY()));
                    Vector path = new Vector();
                    YPointCursor pc = graph.getPoints(e).points();
                    while(pc.ok()) {
                        path.addElement (mirrorAcrossXAxis(pc.point(), bbox));
                        pc.next();
                    }
                    graph.setPoints(e, new YPointPath (path));
                    ec.next();
                }
                break;

            case MIRROR_YAXIS:
                nc = graph.nodes();
                while (nc.ok()) {
                    Node v = nc.node();
                    graph.setCenter(v, mirrorAcrossYAxis(graph.getCenter(v), bbox));
                    nc.next();
                }
                Vector path = new Vector();
                ec = graph.edges();
                while( ec.ok()) {
                    Edge e = ec.edge();
                    p = graph.getSourcePointRel(e);
                    graph.setSourcePointRel(e, new YPoint (-p.getX(), p.getY()));
                    p = graph.getTargetPointRel(e);
                    graph.setTargetPointRel(e, new YPoint (-p.getX(), p.getY()));
                    path.removeAllElements();
                    YPointCursor pc = graph.getPoints(e).points();
                    while(pc.ok()) {
                        path.addElement(mirrorAcrossYAxis(pc.point(), bbox));
                        pc.next();
                    }
                    graph.setPoints(e, new YPointPath(path));
                    ec.next();
                }
                break;

            case ROTATE:
                //apply the rotation or try to fit the graph to best size
                if (bestFitRotationEnabled) {
                    applyBestFitRotationAngle(graph, preferredWidth, preferredHeight);
                } else {
                    rotateGraph(graph, rotationAngle, bbox);
                }
                break;

            case SCALE: {
                AffineTransform trans = new AffineTransform();

                // Translate center of rectangle to origin.
                double cx = bbox.x + bbox.width / 2;
                double cy = bbox.y + bbox.height / 2;
                Point2D p2D = new Point2D.Double();
                trans.translate(cx, cy);
                trans.scale(scaleX, scaleY);
                trans.translate(-cx, -cy);

                nc = graph.nodes ();
                while(nc.ok()) {
                    Node v = nc.node ();
                    p2D.setLocation(graph.getCenterX(v), graph.getCenterY(v));
                    trans.transform(p2D, p2D);

                    //if the node size should change...
                    if(scaleNodeSize) {
                        //..set new node size, node center is set in the
                        //next step anyways
                        graph.setSize(v,
                                        graph.getWidth(v)  * scaleX,
                                        graph.getHeight(v) * scaleY);

                        //..set new anchoring location of adjacent edges
                        ec = v.edges();
                        while(ec.ok()) {
                            Edge e = ec.edge();
                            if(e.source() == v) {
                                p = graph.getSourcePointRel(e);
                                graph.setSourcePointRel(e,
                                        new YPoint (p.x  * scaleX,
                                                    p.y  * scaleY) );
                            }
                            if(e.target() == v) {
                                p = graph.getTargetPointRel(e);
                                graph.setTargetPointRel(e,
                                        new YPoint (p.x * scaleX,
                                                    p.y * scaleY) );
                            }
                            ec.next();
                        }
                    }
                    graph.setCenter(v, p2D.getX(), p2D.getY());
                    nc.next ();
                }

                //Edge pathes w.r.t. absolute coordinates
                ec = graph.edges();
                path = new Vector();
                while(ec.ok()) {
                    Edge e = ec.edge();
                    path.removeAllElements();
                    YPointCursor pc = graph.getPoints(e).points();
                    while(pc.ok()) {
                        YPoint pp = pc.point();
                        p2D.setLocation(pp.getX(), pp.getY());
                        trans.transform(p2D, p2D);
                        path.addElement(new YPoint(p2D.getX(), p2D.getY()));
                        pc.next();
                    }
                    graph.setPoints(e, new YPointPath(path));
                    ec.next();
                }
                break;
            }
        } //end swith

        //if there are graph groups within the graph,
        //arrange them if desired
        if(!Grouping.isFlat(graph)) {
            new RecursiveGroupLayouter().doLayout(graph);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //static helper methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Rotates the given graph by the specified angle.
     * @param graph the graph to rotate
     * @param angle the angle to rotate the graph
     * @param bbox the bounding box whose center is the center of rotation
     */
    private static void rotateGraph(LayoutGraph graph, double angle, Rectangle bbox)
    {
        AffineTransform trans = new AffineTransform();

        // Translate center of rectangle to origin.
        double cx = bbox.x + bbox.width / 2;
        double cy = bbox.y + bbox.height / 2;
        Point2D p2D = new Point2D.Double();
        trans.translate(cx, cy);
        trans.rotate(Geom.toRadians(angle));
        trans.translate(-cx, -cy);

        NodeCursor nc = graph.nodes ();
        while(nc.ok()) {
            Node v = nc.node ();
            p2D.setLocation (graph.getCenterX(v), graph.getCenterY(v));
            trans.transform(p2D, p2D);
            graph.setCenter(v, p2D.getX(), p2D.getY());
            nc.next ();
        }

        //Edge pathes w.r.t. absolute coordinates
        EdgeCursor ec = graph.edges();
        Vector path = new Vector();
        while(ec.ok()) {
            Edge e = ec.edge();
            path.removeAllElements();
            YPoint sp = graph.getSourcePointRel(e);
            p2D.setLocation(sp.getX(), sp.getY());
            trans.deltaTransform(p2D, p2D);
            graph.setSourcePointRel(e, new YPoint(p2D.getX(), p2D.getY()));
            YPoint tp = graph.getTargetPointRel(e);
            p2D.setLocation(tp.getX(), tp.getY());
            trans.deltaTransform(p2D, p2D);
            graph.setTargetPointRel(e, new YPoint(p2D.getX(), p2D.getY()));
            YPointCursor pc = graph.getPoints(e).points();
            while (pc.ok()) {
                YPoint pp = pc.point();
                p2D.setLocation(pp.getX(), pp.getY());
                trans.transform(p2D, p2D);
                path.addElement(new YPoint(p2D.getX(), p2D.getY()));
                pc.next();
            }
            graph.setPoints (e, new YPointPath (path));
            ec.next();
        }
    }

    /**
     * Rotates the given graph by the best fitting angle to fit into the 
     * rectangle defined by the preferred width and height and returns the
     * best fitting rotation angle.
     * @param graph the graph to rotate
     * @param preferredWidth the preferred width
     * @param preferredHeight the preferred height
     * @return the rotation angle which represents the angle that has been applied.
     */
    public static double applyBestFitRotationAngle (LayoutGraph graph,
                                             double preferredWidth, double preferredHeight)
    {
        double angle = findBestFitRotationAngle(graph, preferredWidth, preferredHeight);
        rotateGraph(graph, angle, graph.getBoundingBox());
        return angle;
    }

    /**
     * Returns the best fitting rotation angle for the given graph to 
     * fit into the rectagle defined by the preferred width and height.
     *
     * @param graph the graph to rotate
     * @param preferredWidth the preferred width
     * @param preferredHeight the preferred height
     * @return the rotation angle.
     */
    public static double findBestFitRotationAngle(LayoutGraph graph,
                                                 double preferredWidth, double preferredHeight)
    {
        double bestAngle = 0;
        // needs at least two nodes in graph
        if(graph.nodeCount() > 1) {
            //calculate the convex hull
            //of the layout
            YList nodeCenters = convexHull(graph);

            double rotationIncrement = 10;
            double minDiff = Double.MAX_VALUE;
            YDimension dim;
            double diff;
            double angle;

            //iterating over every rotation angle between 0 and 360 (exclusive)
            //using increments of rotationIncrement
            for(angle = 0; angle < 360; angle = angle + rotationIncrement) {
                dim = rotatedExtent(nodeCenters, angle);
                diff = Math.abs(dim.getWidth() * preferredHeight -
                                preferredWidth * dim.getHeight());
                if (diff < minDiff) {
                    minDiff = diff;
                    bestAngle = angle;
                }
            }
        }
        return bestAngle;
    }

    /**
     * This method scales the current graph to fit into the <code>Rectangle</code>
     * specified as parameter. In addition, the whole graph is moved to the
     * origin of this rectangle and will be scaled so that
     * one of the rectangle's dimensions fits exactly into the specified rectangle.
     * @param graph the graph to scale
     * @param rect the <code>Rectangle</code> to scale the graph to
     * @return the two scaling factors for x and y coordinates.
     */
    public static double[] scaleToRect(LayoutGraph graph, Rectangle rect)
    {
        double[] factors = new double[2];
        if(graph.nodeCount() == 0) {
            return factors;
        }
        Node left, right, top, bottom;
        left = right = top = bottom = null;
        double smallestX = Double.MAX_VALUE;
        double smallestY = Double.MAX_VALUE;
        double greatestX = -Double.MAX_VALUE;
        double greatestY = -Double.MAX_VALUE;

        //determine extent of the bounding box
        NodeCursor nc = graph.nodes ();
        while (nc.ok()) {
            Node v = nc.node ();
            NodeLayout vLayout = graph.getLayout (v);
            if ((vLayout.getX ()) < smallestX) {
                smallestX = vLayout.getX ();
                left = v;
            }
            if ((vLayout.getX ()+vLayout.getWidth ()) > greatestX) {
                greatestX = vLayout.getX ()+vLayout.getWidth ();
                right = v;
            }
            if ((vLayout.getY ()) < smallestY) {
                smallestY = vLayout.getY ();
                top = v;
            }
            if ((vLayout.getY ()+vLayout.getHeight ()) > greatestY) {
                greatestY = vLayout.getY ()+vLayout.getHeight ();
                bottom = v;
            }
            nc.next ();
        }
        //bounding box for nodecenters
        Rectangle ourRect =
            new Rectangle((int)graph.getCenterX(left),
                          (int)graph.getCenterY(top),
                          (int)(graph.getCenterX(right) - graph.getCenterX(left)),
                          (int)(graph.getCenterY(bottom) - graph.getCenterY(top)));

        //resize bounding box to fit exactly into rect
        //but additionally use half of the extent of
        //the boundary nodes so that no nodes
        //are partly outside the target rect
        double leftW = graph.getWidth(left)/2;
        double rightW = graph.getWidth(right)/2;
        double topH = graph.getHeight(top)/2;
        double bottomH = graph.getHeight(bottom)/2;
        Rectangle tRect =
            new Rectangle((int)(rect.x + leftW),
                          (int)(rect.y + rightW),
                          (int)(rect.width - leftW - rightW),
                          (int)(rect.height - topH - bottomH));

        if(ourRect.width > 1 && ourRect.height > 1) {
            //ScaleX and ScaleY Factors
            double scaleX = ((double) tRect.width)/((double) ourRect.width);
            double scaleY = ((double) tRect.height)/((double) ourRect.height);
            factors[0] = scaleX;
            factors[1] = scaleY;

            //scale nodes
            nc = graph.nodes();
            while(nc.ok()) {
                Node v = nc.node();
                graph.setCenter(v, graph.getCenterX(v) * scaleX,
                                   graph.getCenterY(v) * scaleY);
                nc.next();
            }

            //Scale EdgePathes
            EdgeCursor ec = graph.edges ();
            YPoint p, pp;
            YPointCursor pc;
            Vector path = new Vector();
            while (ec.ok ()) {
                Edge e = ec.edge ();
                path.removeAllElements ();
                pc = graph.getPoints(e).points ();
                while (pc.ok ()) {
                    p = pc.point ();
                    pp = new YPoint (p.x*scaleX, p.y*scaleY);
                    path.addElement (pp);
                    pc.next ();
                }
                graph.setPoints (e, new YPointPath (path));
                ec.next ();
            }

            //move graph into rect w.r.t. origin
            Rectangle curRect = graph.getBoundingBox ();
            translate (graph, rect.x - curRect.x, rect.y- curRect.y);
        } else {
            factors[0] = 1;
            factors[1] = 1;
        }
        return factors;
    }


    /**
     * Scales the whole graph to fit in the rectangle defined by the given values,
     * without scaling nodes. This method additionally moves the resulting drawing
     * to the center of the rectangle if it does not lie within the rectangle.
     * Nothing is done if a node is larger than the rectangle.
     * @param graph the graph to transform
     * @param xc the X coordinate of the upper left corner of the rectangle
     * @param yc the Y coordinate of the upper left corner of the rectangle
     * @param width the largest possible width
     * @param height the largest possible height
     */
    public static void setMaximalBounds(LayoutGraph graph,
                                        double xc, double yc,
                                        double width, double height){
        Rectangle2D.Double bounds = new Rectangle2D.Double(xc, yc, width, height);
        if(graph.N() == 0) {
            return;
        }
        double minX = Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        //first, make sure that no node is larger than the rectangle to scale to
        //if this is the case, there is no way to completely fit the graph there
        NodeCursor nc = graph.nodes();
        while(nc.ok()) {
            Node n = nc.node();
            if(graph.getWidth(n) > width || graph.getHeight(n) > height) {
                return;
            }
            minX = Math.min(minX, graph.getCenterX(n));
            minY = Math.min(minY, graph.getCenterY(n));
            maxX = Math.max(maxX, graph.getCenterX(n));
            maxY = Math.max(maxY, graph.getCenterY(n));
            nc.next();
        }

        //center of all nodes
        double centerX = minX + (maxX - minX)/2;
        double centerY = minY + (maxY - minY)/2;

        //half of the maximum bounds specified by width and height
        double rectCx = width/2;
        double rectCy = height/2;
        double scaleX = 1.0;
        double scaleY = 1.0;

        nc = graph.nodes();

        while(nc.ok()) {
            Node v = nc.node();
            double x = Math.abs(centerX - graph.getCenterX(v));
            double y = Math.abs(centerY - graph.getCenterY(v));

            //determine scaling factor for X as the ratio between the distance
            //available for the node center within the largest possible rectangle
            //and the distance of the node to the drawing center
            double dist = rectCx;
            double diff = ((double)graph.getWidth(v))/2;
            dist = dist - diff;
            scaleX = Math.min(scaleX, dist/x);

            //now the same for Y
            dist = rectCy;
            diff = ((double)graph.getHeight(v))/2;
            dist = dist - diff;
            scaleY = Math.min(scaleY, dist/y);

            nc.next();
        }

        //only SCALE the graph if at least one scaling factor is lesser than 1
        if(scaleX < 1 || scaleY < 1) {
            GraphTransformer st2graph = new GraphTransformer();
            st2graph.setOperation(GraphTransformer.SCALE);
            st2graph.setScaleFactors(scaleX, scaleY);
            st2graph.setScaleNodeSize(false);
            st2graph.doLayoutCore(graph);
        }

        Rectangle2D bbox = LayoutTool.getBoundingBox(graph, graph.nodes(), graph.edges());
        if (!bounds.contains(bbox)){
            //the bounding box of the graph could be placed above or to the
            //left / right / below, so translate it accordingly
            LayoutTool.moveSubgraph(graph, graph.nodes(),
                               bounds.getCenterX() - bbox.getCenterX(),
                               bounds.getCenterY() - bbox.getCenterY());
        }
    }

    /**
     * Translates the graph  by the distances tx and ty parallel to the x and y axes.
     * @param graph the graph to transform
     * @param tx the distance to move the graph parallel to the x axis
     * @param ty the distance to move the graph parallel to the y axis
     */
    public static void translate(LayoutGraph graph, double tx, double ty) {
        NodeCursor nc = graph.nodes ();
        while(nc.ok()) {
            Node v = nc.node ();
            graph.setCenter(v, graph.getCenterX(v) + tx,
                                graph.getCenterY(v) + ty);
            nc.next ();
        }
        YPoint p;
        Vector path = new Vector ();
        YPointCursor pc;
        EdgeCursor ec = graph.edges ();
        while (ec.ok()) {
            Edge e = ec.edge();
            path.removeAllElements ();
            pc = graph.getPoints(e).points ();
            while (pc.ok()) {
                p = pc.point ();
                path.addElement (new YPoint (p.x + tx, p.y + ty));
                pc.next();
            }
            graph.setPoints (e, new YPointPath (path));
            ec.next();
        }
    }


    /**
     * The methods mirroring the node and edge positions w.r.t. the center X axis.
     */
    private static YPoint mirrorAcrossXAxis(YPoint p, Rectangle bbox) {
        return new YPoint(p.x, 2*bbox.y + bbox.height - p.y);
    }

    /**
     * The methods mirroring the node and edge positions w.r.t. the center Y axis.
     */
    private static YPoint mirrorAcrossYAxis(YPoint p, Rectangle bbox) {
        return new YPoint(2*bbox.x + bbox.width - p.x, p.y);
    }

    /**
     * Returns the convex hull for the node <em>centers</em> and edge bends
     * in the specified graph.
     * @param graph the graph to calculate the convex hull for
     */
    private static YList convexHull(LayoutGraph graph) {
        YList l = new YList();
        NodeCursor nc = graph.nodes();
        while(nc.ok()) {
            NodeLayout nl = graph.getLayout(nc.node());
            l.add(new YPoint(nl.getX() + nl.getWidth()/2,
                             nl.getY() + nl.getHeight()/2));
            nc.next();
        }

        EdgeCursor ec = graph.edges();
        while(ec.ok()) {
            EdgeLayout el = graph.getLayout(ec.edge());
            for(int i = 0; i < el.pointCount(); i++) {
                l.add(el.getPoint(i));
            }
            ec.next();
        }
        return Geom.calcConvexHull(l);
    }

    /**
     * Returns the YDimension for an extent of a bounding box
     * which has been rotated by the specified angle.
     * @param l the points to measure
     * @param degree degree of rotation
     */
    private static YDimension rotatedExtent(YList l,
                                            double degree) {
        double radianant = Geom.toRadians(degree);
        double minX =  Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY =  Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        double nrufX;
        double nrufY;
        double sin = Math.sin(radianant);
        double cos = Math.cos(radianant);

        YPoint yp;
        for(YCursor cur = l.cursor(); cur.ok();cur.next())
        {
            yp = (YPoint) cur.current();

            nrufX = yp.getX() * cos - yp.getY() * sin;
            nrufY = yp.getX() * sin + yp.getY() * cos;

            minX = nrufX < minX ? nrufX : minX;
            minY = nrufY < minY ? nrufY : minY;
            maxX = nrufX > maxX ? nrufX : maxX;
            maxY = nrufY > maxY ? nrufY : maxY;
        }
        return new YDimension(maxX - minX, maxY - minY);
    }
}
