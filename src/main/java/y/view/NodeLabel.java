package y.view;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import y.base.Graph;
import y.base.Node;
import y.geom.YDimension;
import y.geom.YPoint;
import y.geom.YRectangle;
import y.io.BadVersionException;
import y.layout.DiscreteNodeLabelModel;
import y.layout.EdgeOppositeNodeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.NodeLabelLayout;
import y.layout.NodeLabelModel;

/**
 * Represents a label that is attached to a node.
 *
 * <p>
 * The labels use the {@link y.layout.NodeLabelModel} instances to
 * calculate the resulting positions of a label. The
 * most convenient way to set a modelParameter is to use the corresponding
 * setPosition method.
 * </p>
 *
 * @see    y.layout.NodeLabelModel
 * @see    y.view.Graph2D
 * @see    y.view.YLabel
 * @see    y.view.NodeRealizer
 */
public class NodeLabel extends YLabel implements NodeLabelLayout
{

  public static final byte CENTER = 100;
  public static final byte BOTTOM = 101;
  public static final byte TOP    = 102;
  public static final byte TOP_LEFT     = 117;
  public static final byte TOP_RIGHT    = 118;
  public static final byte BOTTOM_LEFT  =    119;
  public static final byte BOTTOM_RIGHT =    120;

  public static final byte LEFT   = 115;
  public static final byte RIGHT  = 116;
  public static final byte CENTER_X = 103;
  
  public static final byte NW     = 104;
  public static final byte NE = 105;
  public static final byte SE =     106;
  public static final byte SW = 107;
  public static final byte N  = 108;
  public static final byte S  = 109;
  public static final byte E  = 110;
  public static final byte W  = 111;
  public static final byte DYNAMIC       = 112;
  public static final byte ANYWHERE      = 114;
  
  public static final byte UNDEFINED     = 113;
  public static final byte CORNERS       = 0;
  public static final byte INTERNAL      = 1;
  public static final byte SANDWICH      = 2;
  public static final byte SIDES        = 3;
  public static final byte FREE          = 4;
  public static final byte EIGHT_POS     = 5;
  public static final byte EDGE_OPPOSITE = 6;
  public static final byte AUTOSIZE_NODE_WIDTH  = 1;
  public static final byte AUTOSIZE_NODE_SIZE   = 3;
  public static final byte AUTOSIZE_NODE_HEIGHT = 2;
  private static final byte MAX_MODEL = EDGE_OPPOSITE;

  private static final byte[][] modelPositions = {
  	// CORNER
  	{NW, NE, SE, SW },
	// INTERNAL
  	{CENTER, TOP, BOTTOM, LEFT, RIGHT, TOP_LEFT,TOP_RIGHT,BOTTOM_LEFT, BOTTOM_RIGHT},
  	// SANDWICH
	{N, S }, 
	// SIDES
  	{ N, S, W, E},
	// FREE
	{ ANYWHERE },	
  	// EIGHT_POS
   	{ N, S, E, W, NW, NE, SW,SE},
	// EDGE_OPPOSITE
	{ DYNAMIC }};	

  NodeRealizer realizer;  // The associated realizer instance.
  private NodeLabelModel labelModel;
  private Object modelParameter = new Integer(1);

  private double distance = 4; // for position
  
  
  public void setAutoSizePolicy(byte autoSizePolicy) 
  {
    super.setAutoSizePolicy(autoSizePolicy);
  }
  
  public void setConfiguration(String configuration)
  {
	getFactory().configure(this, configuration);
  }
  
  public static YLabel.Factory getFactory()
  {
    return factory;
  }

  public NodeLabel(String text, byte model) {
    labelModel = new DiscreteNodeLabelModel(130816, distance);
    modelParameter = labelModel.getDefaultParameter();
    setModel(model);
    setText(text);
  }
  
  
  /**
   * Initializes a label with the model {@link y.view.NodeLabel#INTERNAL}.
   * 
   * @param text The text that will be displayed
   */
  public NodeLabel(String text)
  {
	this(text,INTERNAL);
  }

  void fireSelectionEvent()
  {
    if(realizer != null && realizer.getNode() != null)
    {
      Graph g = realizer.getNode().getGraph();
      if(g instanceof Graph2D)
        ((Graph2D)g).fireGraph2DSelectionEvent(this);
    }
  }

  /**
   * Creates an empty label.
   * The label model will be set to INTERNAL.
   */
  public NodeLabel()
  {
	this("");
  }

  public Object clone()
  {
    NodeLabel nl = new NodeLabel();
    nl.adoptValues(this);
    return nl;
  }

  public void adoptValues(YLabel yl)
  {
    super.adoptValues(yl);
    if(yl instanceof NodeLabel)
    {
      NodeLabel nl = (NodeLabel)yl;
      setDistance(nl.getDistance());
      if(nl.getRealizer() != null)
        setModelParameter(nl.getLabelModel().createModelParameter(nl.getBox(),nl.getRealizer()));
    }
  }

  /**
   * Sets the offset of the label relative to the location of its realizer.
   * A free label model is moved to the new offset as well.
   * @see YLabel#setOffset(double,double)
   */
  public void setOffset(double xOffset, double yOffset)
  {
    super.setOffset(xOffset, yOffset);
    if(labelModel instanceof FreeNodeLabelModel)
      ((FreeNodeLabelModel)labelModel).setLocation(getOffsetX(), getOffsetY());
  }
  
  public void setOffsetDirty() 
  {
    if((autoSizePolicy == AUTOSIZE_NODE_HEIGHT)
       || (autoSizePolicy == AUTOSIZE_NODE_WIDTH)
       || (autoSizePolicy == AUTOSIZE_NODE_SIZE))
    {
      setSizeDirty();
    }
    super.setOffsetDirty();
  }
  
  public void setSizeDirty()
  {
    super.setSizeDirty();
    if(realizer != null)
      realizer.labelBoundsChanged(this);
  }
  
  Configuration getDefaultConfiguration()
  {
    return defaultConfiguration;
  }

  /**
   *	Sets the text of this label.
   *
   * @param text the new text for the label
   */
  public void setText(String text)
  {
    String oldText = this.getText();
    if(text.equals(oldText))
      return;
    super.setText(text);
    Graph2D g2d = getGraph2D();
    if(g2d != null)
      g2d.fireGraph2DEvent(this, "text", oldText, this.getText());
  }

  /**
   * Sets the distance of the label to the node boundaries to a certain value.
   *
   * Calls to this method have no effect in models {@link #FREE} and
   * {@link #EDGE_OPPOSITE}.
   *
   * @param distance is a value describing the (minimum) distance of the label from the
   * node's bounding box.
   */
  public void setDistance(double distance)
  {
    this.distance = distance;
    if( labelModel instanceof DiscreteNodeLabelModel )
      ((DiscreteNodeLabelModel)labelModel).setDistance(this.distance);
    
    setOffsetDirty();
  }

  /**
   * Returns the distance of the label from the node bounds.
   * @see #setDistance(double)
   */
  public double getDistance()
  {
    return this.distance;
  }
  
  public NodeLabelModel getLabelModel()
  {
    return this.labelModel;
  }

  public void setLabelModel(NodeLabelModel labelModel)
  {
    this.labelModel = labelModel;
    setOffsetDirty();
  }
  
  /**
   * Get model parameter of this label instance.
   */
  public Object getModelParameter() { return modelParameter; }

  /**
   * Sets the model parameter of this label instance.
   */
  public void setModelParameter(Object modelParameter)
  {
    this.modelParameter = modelParameter;
    this.placement      = this.getPosition();
    setOffsetDirty();
  }

  
  /**
   * Sets the model of the label to a particular value.
   * Values outside the range from {@link #CORNERS} to {@link #EDGE_OPPOSITE}
   * are ignored.
   * Note that setting some models may cause position changes.
   */
  public void setModel( byte model )     {
    if (model < CORNERS || model > MAX_MODEL) return;
    
	this.model = model;
	NodeLabelModel oldModel = this.labelModel;
	
	setOffsetDirty();
    
	switch(this.model)
    	{
    	    case FREE:
				labelModel = new FreeNodeLabelModel();
				break;
     
	    case CORNERS:
                labelModel = new DiscreteNodeLabelModel(198,distance);
    	    		break;
        
    	    case SANDWICH:
                labelModel = new DiscreteNodeLabelModel(33,distance);
    	    		break;
    	
    	    case INTERNAL:
                labelModel = new DiscreteNodeLabelModel(130816,distance );
    	    		break;
        
        case SIDES:
                labelModel = new DiscreteNodeLabelModel(57,distance);
    	    		break;

                case EIGHT_POS:
                labelModel = new DiscreteNodeLabelModel(255,distance);
		    break;
        case EDGE_OPPOSITE: 
                labelModel = new EdgeOppositeNodeLabelModel((Graph2D)this.getGraph2D(),this.getNode());
            break;
    	}

        if((oldModel instanceof DiscreteNodeLabelModel)
           && (labelModel instanceof DiscreteNodeLabelModel)
           && ((DiscreteNodeLabelModel)labelModel).isParameterValid(modelParameter))
        {
          return;
        }

        if( labelModel instanceof FreeNodeLabelModel )
          ((FreeNodeLabelModel)labelModel).setLocation(offsetX,offsetY);
        modelParameter = labelModel.getDefaultParameter();
        placement      = this.getPosition();

  }
  
  /**
   * Returns true if the label uses the {@link #FREE} model.
   */
  public boolean hasFreePositioning() { return model == FREE; }
  
  /**
   * Sets the position of this label when using a discrete
   * label model like {@link #INTERNAL}.
   * To determine which position requests are valid for a particular model,
   * use {@link #getModelPositions(byte)}.
   */
  public void setPosition(byte pos)       {
    if (!(labelModel instanceof DiscreteNodeLabelModel)) return;
    DiscreteNodeLabelModel model = (DiscreteNodeLabelModel) labelModel;
    
    // Konvertieren...
    int id = 0;
    switch (pos) {
        case CENTER  : id = 256; break;
        case BOTTOM  : id = 512; break;
        case TOP     : id = 1024; break;
        case TOP_LEFT: id = 8192; break;
        case TOP_RIGHT: id = 16384; break;
        case BOTTOM_LEFT: id = 32768; break;
        case BOTTOM_RIGHT: id = 65536; break;
        
        case LEFT    : id = 2048; break;
        case RIGHT   : id = 4096; break;
        case NW      : id = 2; break;
        case NE      : id = 4; break;
        case SE      : id = 128; break;
        case SW      : id = 64; break;
        case N       : id = 1; break;
        case S       : id = 32; break;
        case E       : id = 8; break;
        case W       : id = 16; break;
    }
    
    Integer i = new Integer(id);
    // ..und setzen.
    if (model.isParameterValid(i)) {
        modelParameter = i;
        setOffsetDirty();
    } else System.err.println("NLabel::setPos: ERROR: pos "+pos+" not valid for model "+this.model);
  }
  
  /**
   * Returns the label's position when using a discrete label model like
   * {@link #INTERNAL} or some undefined position if the label uses either
   * {@link #FREE} or {@link #EDGE_OPPOSITE} label models.  To determine
   * whether there is a discrete position use
   * {@link #getModelPositions(byte)}.
   */
  public byte getPosition()     {
    
    if (labelModel instanceof DiscreteNodeLabelModel) {
        switch(((Integer)modelParameter).intValue()) {
            case 256: return CENTER;
            
            case 512: return BOTTOM;

            case 1024: return TOP;
            
            case 8192: return TOP_LEFT;

            case 16384: return TOP_RIGHT;

            case 32768: return BOTTOM_LEFT;

            case 65536: return BOTTOM_RIGHT;

            
            case 2048: return LEFT;
            
            case 4096: return RIGHT;
            
            case 2: return NW;
            
            case 4: return NE;
            
            case 128: return SE;
            
            case 64: return SW;
            
            case 1: return N;
            
            case 32: return S;
            
            case 8: return E;
            
            case 16: return W;
            
            default: break;
        }
    }
    
    if(labelModel instanceof FreeNodeLabelModel)
        return ANYWHERE;
    
    if(labelModel instanceof EdgeOppositeNodeLabelModel)
        return DYNAMIC;
       
    return UNDEFINED;
  }

 
  /**
   * Move this label to a specific offset relative to its default position
   * in the model. Note that this method only has an effect if the label model is free,
   * i.e., <code> model == FREE</code>.
   */
  public void setFreeOffset(double xOffset, double yOffset)
  {
    if(model != NodeLabel.FREE)
      System.err.println("WARNING: cannot set label offset directly. Label is not freely positionable.");
    else {
        FreeNodeLabelModel labelModel = (FreeNodeLabelModel)this.labelModel;
        ((FreeNodeLabelModel.ModelParameter)modelParameter).setPoint(xOffset,yOffset);
        setOffsetDirty();
    }
  }

   
  /**
   * Returns the current location of the label computed from the model,
   * which can be either {@link NodeLabel#FREE} or any other available.
   *
   * @see #getBox()
   */
  public YPoint getLocation() {
    return new YPoint(this.realizer.getX()+this.getOffsetX(),
				  this.realizer.getY()+this.getOffsetY());
  }
  
  /**
   * Returns a map from Byte to String representing
   * the available label models.
   */
  public static Map modelToStringMap() {
    Map map = new HashMap( 11 );
    map.put( new Byte( INTERNAL ), "Internal" ); 
    map.put( new Byte( CORNERS ), "Corners" );
    map.put( new Byte( SANDWICH ), "Sandwich" );
    map.put( new Byte( SIDES ), "Sides" );
    map.put( new Byte( FREE ), "Free" );
    map.put( new Byte( EIGHT_POS ), "8-Pos" );
    map.put( new Byte( EDGE_OPPOSITE ), "Edge Opposite" );
    return map;
  }

  /**
   * Returns a map from Byte to String representing
   * the reference positions.
   */
  public static Map positionToStringMap() {
    Map map = new Hashtable( 21 );
    map.put( new Byte( CENTER ),    "Center"      );
    map.put( new Byte( BOTTOM ),    "Bottom"      );
    map.put( new Byte( TOP ),       "Top"         );
    map.put( new Byte( TOP_LEFT ),  "Topleft"     );
    map.put( new Byte( TOP_RIGHT ), "Topright"    );
    map.put( new Byte( BOTTOM_LEFT ),    "Bottomleft"  );
    map.put( new Byte( BOTTOM_RIGHT ),    "Bottomright"  );

    map.put( new Byte( LEFT ),      "Left"        );
    map.put( new Byte( RIGHT ),     "Right"       );
    map.put( new Byte( CENTER_X ),  "Center X"  );
    map.put( new Byte( NW ),        "NorthWest"        );
    map.put( new Byte( NE ),        "NorthEast"        );
    map.put( new Byte( SE ),        "SouthEast"        );
    map.put( new Byte( SW ),        "SouthWest"        );
    map.put( new Byte( N ),         "North"         );
    map.put( new Byte( S ),         "South"         );
    map.put( new Byte( E ),         "East"         );
    map.put( new Byte( W ),         "West"         );
    map.put( new Byte( UNDEFINED ), "Undefined"   );
    map.put( new Byte( DYNAMIC ),   "Dynamic"     );
    map.put( new Byte( ANYWHERE ),  "Anywhere"    );
    return map;
  }


  /**
   * Returns the reference positions that are valid for the specified model.
   */
  public static byte[] getModelPositions( byte model ) {
  	return modelPositions[model];
  }

  /**
   * Returns all available positions for the specified model.
   */
  public static Vector availablePositions( Byte model ) {
    Vector v = new Vector( 10 );
    if ( model != null ) {
      byte[] pos = getModelPositions((byte)model.byteValue());
      for ( int i = 0; i < pos.length; i++ ) v.add( new Byte( pos[i] ) );
    } else v.add( new Byte( UNDEFINED ) );
    return v;
  }

  
  public boolean isOffsetDirty()
  {
      if(model == NodeLabel.EDGE_OPPOSITE)
          return true;
      else
          return offsetDirty;
  }
  
  public void calculateOffset()
  { 
    {
    
    NodeRealizer r = this.realizer;
    
    YPoint p = this.getLabelModel().getLabelPlacement(
		new YDimension(this.getWidth(), this.getHeight()),
		r,
		this.getModelParameter());
    
      this.setOffset(p.getX() - r.getX(), p.getY() - r.getY());
    }
  }

  /**
   * Retrieves the underlying node instance of this label. 
   */
  public Node getNode() {
		
  	if (realizer != null)
  		return realizer.getNode();
  	else
  		return null;
	}
  
  /**
   * Retrieves the underlying node realizer instance.
   * This may be <code>null</code>.
   */
  public NodeRealizer getRealizer()
  {
    return realizer;
  }

  /**
   * Retrieves the hierarchically managed Graph2D associated with the underlying
   * node for which this label has been created.
   */
  public Graph2D getGraph2D() {
	Node n = this.getNode();
  	if (n != null)
  		return (Graph2D) n.getGraph();
  	else
  		return null;
	}
  
  /**
   * Associates this label with the specified node realizer.
   *
   * @see #getRealizer()
   */
  public void bindRealizer(NodeRealizer context) {
	this.realizer = context;
	this.setOffsetDirty();
  }

  public YRectangle getBox() {	
   return new YRectangle(getOffsetX() + realizer.getX(),
						 getOffsetY() + realizer.getY(),
						 this.getWidth(), this.getHeight());
  }

  public void repaint() {
	YRectangle b;
    if (realizer != null && realizer.getViewGraph() != null) {
		b = this.getBox();
		realizer.getViewGraph().updateViews(
			b.getX(), b.getY(), b.getWidth(), b.getHeight());
    }
  }  

    
  public boolean intersects(double x, double y, double w, double h) {
  	if (isSizeDirty()) {
          calculateSize();
      }
  	if (isOffsetDirty()) {
          calculateOffset();
      }
  	double left = offsetX + realizer.getX();
  	double top = offsetY + realizer.getY();
  	return left + width >= x && left <= x + w
		&& top + height >= y && top <= y + h;
  }
  
  public void calcUnionRect(Rectangle2D rect) {
  	if (isSizeDirty()) {
          calculateSize();
      }
  	if (isOffsetDirty()) {
          calculateOffset();
      }
  	double left = offsetX + realizer.getX();
  	double top = offsetY + realizer.getY();
  	if (rect.getWidth() < 0)
            rect.setFrame(left, top, width, height);
	else
	  rect.setFrameFromDiagonal( Math.min(left, rect.getX()), 
								 Math.min(top, rect.getY()), 
								 Math.max(left + width, rect.getX() + rect.getWidth()),
								 Math.max(top + height, rect.getY() + rect.getHeight())
								 );
  }

  public void write(ObjectOutputStream out) throws IOException{
    out.writeByte(2);
    super.write(out);
    out.writeDouble(getDistance());
  }
  
  public void read(ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    int version = in.readByte();
    switch(version)
    {
      case 0:
        super.read(in);
        break;
      case 1:
        super.read(in);
        setDistance(in.readDouble());
        setAutoSizePolicy(in.readByte());
        break;
      case 2:
        super.read(in);
        setDistance(in.readDouble());
      break;
      default:
        throw new BadVersionException();
    }
  }
 
  private static final Configuration defaultConfiguration;
  private static final Factory factory;
  static
  {
    Map map = new HashMap();
    map.put(YLabel.Painter.class, DefaultPainter.INSTANCE);
    map.put(YLabel.BoundsProvider.class, DefaultPainter.INSTANCE);
    map.put(YLabel.Layout.class, new MinimumSizeLayout());
    map.put(YLabel.UserDataHandler.class, new SimpleUserDataHandler((byte) 0));
    defaultConfiguration = new Configuration(map,map,null);
    factory = new Factory(map);
    
    Map map2 = new HashMap();
    map2.put(Layout.class, new RealizerSizeLayout());
    map2.put(Painter.class, new CroppingPainter());
    factory.addConfiguration("CroppingLabel",map2);
  }
  
  /**
   * Uses the realizer's size as content size, depending on the auto size policy.
   */
  static final class RealizerSizeLayout implements Layout
  {
    public void calculateContentSize(YLabel label, FontRenderContext frc)
    {
      if(label instanceof NodeLabel)
      {
        NodeLabel l = (NodeLabel)label;
        l.sizeDirty = false;
        CroppingPainter.contentSizer.calculateCroppedSize(label, frc, l.autoSizePolicy);
        double h = l.contentHeight;
        double w = l.contentWidth;
        
        switch(l.autoSizePolicy)
        {
          case NodeLabel.AUTOSIZE_NODE_SIZE:
            {
              NodeRealizer r = l.getRealizer();
              if(r != null)
              {
                w = r.getWidth();
                h = r.getHeight();
              }
            }
            break;
          case NodeLabel.AUTOSIZE_NODE_HEIGHT:
            {
              NodeRealizer r = l.getRealizer();
              if(r != null)
              {
                h = r.getHeight();
              }
            }
            break;
          case NodeLabel.AUTOSIZE_NODE_WIDTH:
            {
              NodeRealizer r = l.getRealizer();
              if(r != null)
              {
                w = r.getWidth();
              }
            }
            break;
        }
        l.setContentSize(w, h);
      }
    }
    public boolean contains(YLabel label, double x, double y)
    {
      YRectangle box = label.getBox();
      return (x >= box.getX() && y >= box.getY() && x <= box.getX()+box.getWidth() && y <= box.getY()+box.getHeight());
    }
  }
  
  /**
   * Enlarges the content size to at least the realizer's size, depending on
   * the auto size policy.
   */
  static final class MinimumSizeLayout implements Layout 
  {
    public void calculateContentSize(YLabel label, FontRenderContext frc) 
    {
      if(label instanceof NodeLabel)
      {
        NodeLabel l = (NodeLabel)label;
        DefaultPainter.INSTANCE.calculateContentSize(label, frc);
        l.sizeDirty = false;
        double h = l.contentHeight;
        double w = l.contentWidth;
        NodeRealizer r;
        
        switch(l.autoSizePolicy)
        {
          case NodeLabel.AUTOSIZE_NODE_SIZE:
            {
              r = l.getRealizer();
              if(r != null)
              {
                w = Math.max(w,r.getWidth());
                h = Math.max(h,r.getHeight());
              }
            }
          break;
          case NodeLabel.AUTOSIZE_NODE_HEIGHT:
            {
              r = l.getRealizer();
              if(r != null)
              {
                h = Math.max(h,r.getHeight());
              }
            }
            break;
          case NodeLabel.AUTOSIZE_NODE_WIDTH:
            {
              r = l.getRealizer();
              if(r != null)
              {
                w = Math.max(w,r.getWidth());
              }
            }
            break;
        }
        l.setContentSize(w, h);
      }
    }
    
    /**
     * Determines whether the specified coordinates lie
     * inside the label's bounding box.
     * @return <code>true</code> if the coordinates are inside the label's bounding box;
     * <code>false</code> otherwise.
     */
    public boolean contains(YLabel label, double x, double y) 
    {
  	  YRectangle box = label.getBox();
      return (x >= box.getX() && y >= box.getY() && x <= box.getX()+box.getWidth() && y <= box.getY()+box.getHeight());
    }
  }
}
