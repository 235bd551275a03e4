/*
 * Stores an edge end point as an offset from the center of a node realizer, so its absolute
 * position always follows the node. The owning edge realizer is set through setOwner. Each offset
 * setter marks the owner dirty so the edge is recomputed. When the owner is selected, paint and
 * contains use the same 6 by 6 square around the point. The stream format is a version byte
 * followed by the two offsets as floats.
 */
package y.view;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import y.io.BadVersionException;

public class Port
{
  protected double xoff;
  protected double yoff;

  protected EdgeRealizer realizer;

	public Port()
	{
		this(0,0);
	}

  public Port(double xo, double yo)
  {
    xoff = xo;
    yoff = yo;
  }

  public Port(Port port)
  {
    this(port.xoff, port.yoff);
	}
  
  public Port createCopy()
  {
  	return new Port(xoff, yoff);
  }
  
  public Port createRotatedPort()
  {
  	// Rotates the offset a quarter turn; for example (4, 2) becomes (2, -4).
  	return new Port(getOffsetY(), -getOffsetX());
  }

  void setOwner(EdgeRealizer realizer)
  {
    this.realizer = realizer;
  }

  /**
   * The edge realizer.
   *
   */
  public EdgeRealizer getOwner()
  {
    return realizer;
  }


  /**
   * @return   true, if there have been an intersection between the border of <code>nr</code>
   * and the line (lx,ly) to (sx,sy)
   */
  public boolean findIntersection(NodeRealizer nr, double lx, double ly, double sx, double sy, Point2D r)
  {
    return nr.findIntersection(lx, ly, sx, sy, r);
  }

  public void paint(Graphics2D gfx, NodeRealizer nr)
  {
    if (realizer.isSelected())
    {
      // One shared rectangle is reused, and its fields are overwritten on every call.
      Rectangle2D.Double rect = SharedShapes.getInstance().rectangle;
      rect.height = 6;
      rect.width = 6;
      rect.x = getX(nr) - 3;
      rect.y = getY(nr) - 3;
      gfx.setColor(Color.black);
      gfx.fill(rect);
    }
  }

  protected void setDirty()
  {
    if (realizer != null)
      realizer.setDirty();
  }


  /**
   * @return   true, if the point (x,y) is inside a port.
   */
  public boolean contains(double x, double y)
  {
    if (realizer.isSelected())
    {
      NodeRealizer nr;
      // The port only knows its owner, so identity against the source port decides which end node
      // gives the center.
      if (realizer.getSourcePort() == this)
      {
        nr = realizer.getSourceRealizer();
      } else
      {
        nr = realizer.getTargetRealizer();
      }
      double px = this.getX(nr);
      double py = this.getY(nr);
      // The bounds are inclusive: a port at (100, 50) contains (103, 47) but not (103.5, 50).
      return (px - 3 <= x && px + 3 >= x && py - 3 <= y && py + 3 >= y);
    }
    return false;
  }

  /**
   * Extends the rectangle to include the port
   */
  public void calcUnionRect(Rectangle2D r, NodeRealizer nr)
  {
    r.add(getX(nr),getY(nr));
  }

  public double getOffsetX()
  {
    return xoff;
  }

  public double getOffsetY()
  {
    return yoff;
  }

  public double getX(NodeRealizer realizer)
  {
    return realizer.getCenterX() + xoff;
  }

  public double getY(NodeRealizer realizer)
  {
    return realizer.getCenterY() + yoff;
  }

  public void setOffsetX(double x)
  {
    // Marks the owner dirty; when there is no owner yet, setDirty does nothing.
    setDirty();
    xoff = x;
  }

  public void setOffsetY(double y)
  {
    setDirty();
    yoff = y;
  }

  public void setOffsets(double x, double y)
  {
    setDirty();
    xoff = x;
    yoff = y;
  }

	public void write(ObjectOutputStream out) throws IOException
	{
		out.writeByte(1); // version
		// Offsets are narrowed to float, so a write and read round trip can lose precision.
		out.writeFloat((float)xoff);
		out.writeFloat((float)yoff);
	}

	public void read(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		byte version = in.readByte();
		switch(version)
		{
			// Version 0 reads one byte before the offsets and ignores it; any version other than 0
			// or 1 throws BadVersionException.
			case 0: // version 0 has an extra byte that is skipped
				in.readByte(); 
				xoff = in.readFloat();
				yoff = in.readFloat();
				break;
			case 1:
				xoff = in.readFloat();
				yoff = in.readFloat();
				break;
			default:
				throw new BadVersionException();
		}
	}

	public String toString()
	{
    return "Port: (" + getOffsetX() + ',' + getOffsetY() + ')';
	}
}
