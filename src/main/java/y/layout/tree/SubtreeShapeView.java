package y.layout.tree;

import java.util.List;

import y.geom.BorderLine;
import y.layout.tree.AbstractRotatableNodePlacer.Matrix;

/**
 * A subtree shape seen through the matrix of a node placer: all coordinates are local, in which
 * children lie below their parent. The bounds are kept here; moves update them, merges do not,
 * {@link #updateBounds()} reads them anew from the shape.
 * {@link SubtreeContext} gives the same view under readable names.
 */
public class SubtreeShapeView
{
    final Matrix matrix;
    final GenericTreeLayouter.SubtreeShape shape;
    /** The port constraints not applied yet. */
    final PendingConstraints constraints = new PendingConstraints();
    private double minX, minY, maxX, maxY;

    SubtreeShapeView(Matrix matrix, GenericTreeLayouter.SubtreeShape shape)
    {
        this.matrix = matrix;
        this.shape = shape;
        updateBounds();
    }

    /** Returns the local bounds of the shape as they are now: min x, min y, max x, max y. */
    double[] currentBounds()
    {
        double x1 = matrix.localX(shape.getMinX(), shape.getMinY()), y1 = matrix.localY(shape.getMinX(), shape.getMinY());
        double x2 = matrix.localX(shape.getMaxX(), shape.getMaxY()), y2 = matrix.localY(shape.getMaxX(), shape.getMaxY());
        return new double[]{Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2)};
    }

    /** Reads the bounds anew from the shape. */
    public void updateBounds()
    {
        double[] b = currentBounds();
        minX = b[0];
        minY = b[1];
        maxX = b[2];
        maxY = b[3];
    }

    /** Same as {@link #updateBounds()}. */
    public void refreshBounds()
    {
        updateBounds();
    }

    /** Adds the connector path to the outline and reads the bounds anew. */
    public void update()
    {
        shape.updateConnectorShape();
        updateBounds();
    }

    /** Applies the pending port constraints. */
    public void applyConstraints()
    {
        constraints.apply();
    }

    /** Applies the pending port constraints, then {@link #update()}. */
    public void refreshShape()
    {
        applyConstraints();
        update();
    }

    /** Same as {@link #refreshShape()}. */
    public void applyConstraintsAndUpdate()
    {
        refreshShape();
    }

    public double getMinX()
    {
        return minX;
    }

    /** Same as {@link #getMinX()}. */
    public double getLeftX()
    {
        return minX;
    }

    public double getMaxX()
    {
        return maxX;
    }

    /** Same as {@link #getMaxX()}. */
    public double getRightX()
    {
        return maxX;
    }

    public double getMinY()
    {
        return minY;
    }

    public double getMaxY()
    {
        return maxY;
    }

    /** Same as {@link #getMaxY()}. */
    public double getBottomY()
    {
        return maxY;
    }

    /** Returns the height. */
    public double getHeight()
    {
        return maxY - minY;
    }

    public double getCenterX()
    {
        return (minX + maxX) / 2;
    }

    public double getCenterY()
    {
        return (minY + maxY) / 2;
    }

    /** Returns the local x of the end of the connector. */
    public double getConnectorPosition()
    {
        return matrix.localX(shape.getConnectorX(), shape.getConnectorY());
    }

    /** Same as {@link #getConnectorPosition()}. */
    public double getConnectorX()
    {
        return getConnectorPosition();
    }

    /** Returns the local y of the end of the connector. */
    public double getConnectorY()
    {
        return matrix.localY(shape.getConnectorX(), shape.getConnectorY());
    }

    public void moveX(double dx)
    {
        shape.move(matrix.realX(dx, 0), matrix.realY(dx, 0));
        minX += dx;
        maxX += dx;
    }

    /** Same as {@link #moveX(double)}. */
    public void translateX(double dx)
    {
        moveX(dx);
    }

    public void moveY(double dy)
    {
        shape.move(matrix.realX(0, dy), matrix.realY(0, dy));
        minY += dy;
        maxY += dy;
    }

    /** Same as {@link #moveY(double)}. */
    public void translateY(double dy)
    {
        moveY(dy);
    }

    /** Moves the shape by d towards smaller x. */
    public void shift(double d)
    {
        moveX(-d);
    }

    /** Moves the shape by d towards smaller y. */
    public void shiftUp(double d)
    {
        moveY(-d);
    }

    /**
     * Returns the local border line of the given local side (0 north, 1 east, 2 south, 3 west).
     */
    public BorderLine getBorder(int side)
    {
        int real = matrix.toReal(side);
        return transform(shape.getBorderLine(real), side, real);
    }

    /** Maps a line between the local side and the real side, both ways. */
    private BorderLine transform(BorderLine line, int side, int real)
    {
        boolean flipArg = matrix.coefficient(side % 2, real % 2) < 0;
        boolean flipValue = matrix.coefficient(1 - side % 2, 1 - real % 2) < 0;
        if (!flipArg && !flipValue) {
            return line;
        }
        BorderLine result = null;
        for (BorderLine.Segment s = line.firstSegment(); s != null; s = line.next(s)) {
            double a = flipArg ? -line.getMax(s) : line.getMin(s);
            double b = flipArg ? -line.getMin(s) : line.getMax(s);
            double v = flipValue ? -line.getValue(s) : line.getValue(s);
            if (result == null) {
                result = new BorderLine(a, b, v);
            } else {
                result.setValue(a, b, v);
            }
        }
        return result;
    }

    /** Returns how far the given local side may move towards greater values before it meets the line. */
    public double getDistanceTo(int side, BorderLine line)
    {
        return line.getDistanceTo(getBorder(side));
    }

    /** Moves the shape down until its north border keeps distance d below the line. */
    public void placeBeyond(BorderLine line, double d)
    {
        moveAway(0, line, d);
    }

    /** Same as {@link #placeBeyond(BorderLine, double)}. */
    public void placeBelow(BorderLine line, double d)
    {
        placeBeyond(line, d);
    }

    /** Moves the shape sideways until its west border keeps distance d right of the line. */
    public void placeBeside(BorderLine line, double d)
    {
        moveAway(3, line, d);
    }

    /** Moves the north (0) or west (3) side of the shape to distance d from the line. */
    private void moveAway(int side, BorderLine line, double d)
    {
        double dist = getDistanceTo(side, line);
        if (dist != Double.MAX_VALUE) {
            if (side == 0) {
                moveY(d - dist);
            } else {
                moveX(d - dist);
            }
        }
    }

    /** Same as {@link #placeBeside(BorderLine, double)}. */
    public void placeRightOf(BorderLine line, double d)
    {
        placeBeside(line, d);
    }

    /** Moves the shape sideways until its east border keeps distance d left of the line. */
    public void placeLeftOf(BorderLine line, double d)
    {
        double dist = getBorder(1).getDistanceTo(line);
        if (dist != Double.MAX_VALUE) {
            moveX(dist - d);
        }
    }

    /** Raises the line (a function of y) to the east border of the shape. */
    public void addToContour(BorderLine line)
    {
        line.mergeWithMax(getBorder(1));
    }

    /** Same as {@link #addToContour(BorderLine)}. */
    public void addToRightContour(BorderLine line)
    {
        addToContour(line);
    }

    /** Raises the line (a function of x) over its whole axis to the bottom of the shape. */
    public void addToUpperContour(BorderLine line)
    {
        extendContour(line, 0);
    }

    /** Same as {@link #addToUpperContour(BorderLine)}. */
    public void extendContour(BorderLine line)
    {
        addToUpperContour(line);
    }

    /** Raises the line (a function of x) over its whole axis to d below the shape. */
    public void extendContour(BorderLine line, double d)
    {
        line.setMaxValue(-Double.MAX_VALUE, Double.MAX_VALUE, maxY + d);
    }

    /** Adds a horizontal local line, for example a bus, to the north and south borders. */
    public void mergeBorderLine(BorderLine line)
    {
        for (int side = 0; side <= 2; side += 2) {
            int real = matrix.toReal(side);
            BorderLine border = shape.getBorderLine(real);
            if (real == 0 || real == 3) {
                border.mergeWithMin(transform(line, side, real));
            } else {
                border.mergeWithMax(transform(line, side, real));
            }
        }
    }

    /** Same as {@link #mergeBorderLine(BorderLine)}. */
    public void addHorizontalLine(BorderLine line)
    {
        mergeBorderLine(line);
    }

    /** Adds the other shape to this one; the bounds stay until {@link #updateBounds()}. */
    public void mergeWith(SubtreeShapeView other)
    {
        shape.mergeWith(other.shape);
    }

    /** Same as {@link #mergeWith(SubtreeShapeView)}. */
    public void merge(SubtreeShapeView other)
    {
        mergeWith(other);
    }

    /** Merges all given contexts into this one. */
    public void mergeAll(List others)
    {
        for (int i = 0; i < others.size(); i++) {
            mergeWith((SubtreeShapeView) others.get(i));
        }
    }

    public GenericTreeLayouter.SubtreeShape getShape()
    {
        return shape;
    }

    /** Applies the pending port constraints and returns the shape. */
    public GenericTreeLayouter.SubtreeShape toSubtreeShape()
    {
        applyConstraints();
        return shape;
    }
}
