/*
 * Keeps a path as a doubly linked list of segment nodes that callers can insert before or after,
 * remove and splice, and exposes it as a java.awt Shape. Every insert funnels through
 * appendSegment, insertAfter or insertBefore, which relink head and tail and bump segmentCount and
 * modCount, while the public builders keep curveCount, moveCount and closeCount in step. Removed
 * and cleared nodes go to per-kind free lists and the allocate methods hand them out again, so a
 * Segment handle kept after removal may come back as another segment. Reading goes through
 * SegmentIterator or TransformedIterator, which walk the live list from head; the Shape queries
 * build an Area from such an iterator.
 */
package y.view;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A <code>GeneralPath</code>-like <code>Shape</code> whose segments can be
 * inserted and removed, and which provides an efficient way to
 * concatenate paths.
 * <br><code>MutableGeneralPath</code> can hold lines, quadratic curves, and
 * cubic curves.
 */
public class MutableGeneralPath implements Shape {

    /**
     * Total number of linked nodes of every kind, close segments included; size() reports it.
     */
    private int segmentCount;
    /**
     * First and last node of the doubly linked list; both are null exactly when the path is empty.
     */
    private AbstractSegment head;
    private AbstractSegment tail;
    /**
     * Number of quad and cubic nodes; isFlat and the flattening iterator both test it against
     * zero.
     */
    private int curveCount;
    /**
     * Counts moveTo nodes and close nodes; contains(double, double) answers false at once when
     * closeCount is zero.
     */
    private int moveCount;
    private int closeCount;
    // abused to hold the segments that are not used anymore.
    private AbstractSegment freeLines;
    /**
     * Pools of recycled nodes chained through nextNode; allocateQuad and allocateCubic cast the
     * pool head, so each pool may hold only its own kind.
     */
    private AbstractSegment freeQuads;
    private AbstractSegment freeCubics;
    /**
     * Private copy of the constructor's transform, applied to every coordinate by getPathIterator;
     * null means coordinates are reported as stored.
     */
    private AffineTransform transform;
    /**
     * Reported by the iterators this path creates; setWindingRule does not check the value.
     */
    private int windingRule = GeneralPath.WIND_EVEN_ODD;
    /**
     * Incremented on every structural change; starts at Long.MIN_VALUE.
     */
    private long modCount = Long.MIN_VALUE;

    /**
     * Creates an empty general path.
     */
    public MutableGeneralPath() {
        // Delegates with a null transform, so coordinates are reported unchanged.
        this((AffineTransform) null);
    }

    /**
     * Gets the segment that is the first of this path.
     * @return the first segment. If this path is empty <code>null</code> will be
     * returned.
     */
    public Segment firstSegment() {
        // Callers can walk forward from here with next() until it returns null.
        return head;
    }

    /**
     * Gets the segment that is the last of this path.
     * @return the last segment. If this path is empty  <code>null</code> will be
     * returned.
     */
    public Segment lastSegment() {
        // Callers can walk backward from here with prev() until it returns null.
        return tail;
    }

    /**
     * Creates an empty general path w/ an assigned transform.
     */
    public MutableGeneralPath(AffineTransform transform) {
        // The transform is cloned so later changes to the caller's object do not move this path.
        if (transform != null) {
            this.transform = (AffineTransform)transform.clone();
        }
    }

    /**
     * Creates a path from a PathIterator.
     */
    public MutableGeneralPath(PathIterator iter) {
        this((AffineTransform)null);
        // Builds the list through the public builders, so the counters match the iterator's
        // contents.
        append(iter);
        // Resetting the counter makes a path built from an iterator start at the same value as a
        // freshly created empty one.
        modCount = Long.MIN_VALUE;
    }

    /**
     * return The x coordinate of the last segment added.
     */
    public double getLastX() {
        // Walks back from the tail past close nodes, which hold no point, to the last node with an
        // end point. For moveTo(1,2), lineTo(3,4), close() it returns 3; an empty path or one
        // holding only close nodes gives 0.
        AbstractSegment seg = tail;
        while (seg != null) {
            if (seg instanceof LineSegment2) {
                return ((LineSegment2) seg).x;
            } else if (seg instanceof QuadSegment) {
                return ((QuadSegment) seg).x2;
            } else if (seg instanceof CubicSegment) {
                return ((CubicSegment) seg).x3;
            }
            seg = seg.prevNode;
        }
        return 0;
    }

    /**
     * return The y coordinate of the last segment added.
     */
    public double getLastY() {
        // Same backward walk as getLastX; for moveTo(1,2), lineTo(3,4), close() it returns 4, and
        // 0 when no node has an end point.
        AbstractSegment seg = tail;
        while (seg != null) {
            if (seg instanceof LineSegment2) {
                return ((LineSegment2) seg).y;
            } else if (seg instanceof QuadSegment) {
                return ((QuadSegment) seg).y2;
            } else if (seg instanceof CubicSegment) {
                return ((CubicSegment) seg).y3;
            }
            seg = seg.prevNode;
        }
        return 0;
    }

    /**
     * appends to the path the given PathIterator.
     * The current last of this path and its successors may not be valid
     * any longer.
     */
    public void append(PathIterator pi) {
        // One buffer of six doubles serves every segment, as a cubic needs at most six
        // coordinates.
        double[] data = new double[6];
        while (!pi.isDone()) {
            // Each iterator segment becomes one appended node through the matching builder, so the
            // counters stay correct; kinds outside the five cases are skipped.
            switch (pi.currentSegment(data)) {
                case PathIterator.SEG_MOVETO:
                    moveTo(data[0], data[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    lineTo(data[0], data[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    quadTo(data[0], data[1], data[2], data[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    cubicTo(data[0], data[1], data[2], data[3], data[4], data[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    close();
                    break;
            }
            pi.next();
        }
    }

    /**
     * Returns the number of segments of this path.
     */
    public int size() {
        return segmentCount;
    }

    /**
     * Returns true if this path has no curve segments.
     */
    public boolean isFlat() {
        return curveCount == 0;
    }

    /**
     * Returns true if this path is finally closed.
     */
    public boolean isClosed() {
        return tail instanceof CloseSegment;
    }

    /**
     * Appends to this path the contents of given path.
     * The given path is cleared after this operation.
     * The current last of this path and its successors may not be valid
     * any longer.
     */
    public void appendAndClear(MutableGeneralPath path) {
        // An empty source is left untouched, and without this guard path.head would be null below.
        if (path.segmentCount == 0) {
            return;
        }
        // Splices the other list onto the tail in constant time without copying nodes; the nodes
        // now belong to this path, while the other path keeps its own free pools.
        modCount++;
        if (tail != null) {
            tail.nextNode = path.head;
        } else {
            head = path.head;
        }
        // Links the spliced head back to this tail, or to null when this path was empty.
        path.head.prevNode = tail;
        tail = path.tail;
        path.tail = path.head = null;
        segmentCount += path.segmentCount;
        curveCount += path.curveCount;
        closeCount += path.closeCount;
        moveCount += path.moveCount;
        // The source is left empty but usable, with all its counters back at zero.
        path.curveCount = path.moveCount = path.closeCount = path.segmentCount = 0;
    }

    /**
     * Appends a moveTo(double, double) after the specified segment.
     */
    public Segment moveTo(Segment segment, double p1, double p2) {
        // moveCount is raised before the node is linked; a null anchor puts the node at the head.
        ++moveCount;
        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_MOVETO;
        seg.x = p1;
        seg.y = p2;
        insertAfter(seg, (AbstractSegment) segment);
        return seg;
    }

    /**
     * Appends a lineTo(double, double) after the specified segment.
     */
    public Segment lineTo(Segment segment, double p1, double p2) {
        // A null segment makes insertAfter put the new line at the head of the path.
        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_LINETO;
        seg.x = p1;
        seg.y = p2;
        insertAfter(seg, (AbstractSegment) segment);
        return seg;
    }

    /**
     * Appends a quadTo(double, double, double, double) after the specified
     * segment.
     */
    public Segment quadTo(Segment segment, double p1, double p2, double p3, double p4) {
        QuadSegment seg = allocateQuad();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        insertAfter(seg, (AbstractSegment) segment);
        // Only quad and cubic nodes count as curves, which is what isFlat and
        // getPathIterator(AffineTransform, double) rely on.
        curveCount++;
        return seg;
    }

    /**
     * Appends a cubicTo(double, double, double, double, double, double) after
     * the specified segment.
     */
    public Segment cubicTo(Segment segment, double p1, double p2, double p3, double p4, double p5, double p6) {
        CubicSegment seg = allocateCubic();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        seg.x3 = p5;
        seg.y3 = p6;
        insertAfter(seg, (AbstractSegment) segment);
        curveCount++;
        return seg;
    }

    /**
     * Appends a quadTo(double, double, double, double) before the specified
     * segment.
     */
    public Segment quadTo(double p1, double p2, double p3, double p4, Segment segment) {
        // A null segment makes insertBefore append at the tail, the reverse of the insert-after
        // variants.
        QuadSegment seg = allocateQuad();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        insertBefore(seg, (AbstractSegment) segment);
        curveCount++;
        return seg;
    }

    /**
     * Appends a cubicTo(double, double, double, double, double, double) before
     * the specified segment.
     */
    public Segment cubicTo(double p1, double p2, double p3, double p4, double p5, double p6, Segment segment) {
        CubicSegment seg = allocateCubic();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        seg.x3 = p5;
        seg.y3 = p6;
        insertBefore(seg, (AbstractSegment) segment);
        curveCount++;
        return seg;
    }

    /**
     * Appends a moveTo(double, double) before the specified segment.
     */
    public Segment moveTo(double p1, double p2, Segment segment) {
        // With a null segment the moveTo goes to the tail, as with the other insert-before
        // variants.
        ++moveCount;
        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_MOVETO;
        seg.x = p1;
        seg.y = p2;
        insertBefore(seg, (AbstractSegment) segment);
        return seg;
    }

    /**
     * Appends a lineTo(double, double) before the specified segment.
     */
    public Segment lineTo(double p1, double p2, Segment segment) {
        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_LINETO;
        seg.x = p1;
        seg.y = p2;
        insertBefore(seg, (AbstractSegment) segment);
        return seg;
    }

    /*
     * Appends a moveTo(double, double) after the specified current last of the
     * path.
     */
    public Segment moveTo(double p1, double p2) {
        // Raises moveCount and links the new node after the current tail.
        ++moveCount;

        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_MOVETO;
        seg.x = p1;
        seg.y = p2;
        appendSegment(seg);
        return seg;
    }

    /**
     * Appends a lineTo(double, double)  after the specified current last of the
     * path.
     */
    public Segment lineTo(double p1, double p2) {
        LineSegment2 seg = allocateLine();
        seg.kind = PathIterator.SEG_LINETO;
        seg.x = p1;
        seg.y = p2;
        appendSegment(seg);
        return seg;
    }

    /**
     * Appends a close() after the specified current last of the
     * path.
     */
    public Segment close() {
        // Close nodes are always freshly created and never taken from a pool.
        ++closeCount;
        CloseSegment seg = new CloseSegment();
        appendSegment(seg);
        return seg;
    }

    /**
     * Appends a cubicTo(double, double, double, double, double, double) after
     * the specified current last of the path.
     */
    public Segment cubicTo(double p1, double p2, double p3, double p4, double p5, double p6) {
        CubicSegment seg = allocateCubic();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        seg.x3 = p5;
        seg.y3 = p6;
        appendSegment(seg);
        // Counted as a curve only after it is linked, like quadTo.
        curveCount++;
        return seg;
    }

    /**
     * Appends a quadTo(double, double, double, double) after the specified
     * current last of the path.
     */
    public Segment quadTo(double p1, double p2, double p3, double p4) {
        QuadSegment seg = allocateQuad();
        seg.x1 = p1;
        seg.y1 = p2;
        seg.x2 = p3;
        seg.y2 = p4;
        appendSegment(seg);
        curveCount++;
        return seg;
    }

    /**
     * Lines and moveTos share the LineSegment2 type and one pool. Because clear() dumps a whole
     * list of mixed kinds into freeLines, this method first moves any quad or cubic it finds at
     * the front into its own pool and drops close nodes, which fall through both branches, then
     * takes the first LineSegment2 if one is left.
     */
    private LineSegment2 allocateLine() {
        if (freeLines != null) {
            // move recycled curves found in the line pool to their own pools
            while (freeLines != null && !(freeLines instanceof LineSegment2)) {
                AbstractSegment s = freeLines;
                freeLines = freeLines.nextNode;
                // Links are cleared on every node moved, so pooled nodes never keep pointers into
                // the live path.
                s.nextNode = s.prevNode = null;
                if (s instanceof QuadSegment) {
                    s.nextNode = freeQuads;
                    freeQuads = s;
                } else if (s instanceof CubicSegment) {
                    s.nextNode = freeCubics;
                    freeCubics = s;
                }
            }
            if (freeLines != null) {
                LineSegment2 s = (LineSegment2) freeLines;
                freeLines = s.nextNode;
                // A reused node still carries its old kind and coordinates; every caller
                // overwrites them before linking.
                s.nextNode = s.prevNode = null;
                return s;
            }
        }

        return new LineSegment2();
    }

    /**
     * Reuses a pooled quad when there is one, with links cleared, else creates a new one.
     */
    private QuadSegment allocateQuad() {
        QuadSegment seg;
        if (freeQuads != null) {
            seg = (QuadSegment) freeQuads;
            freeQuads = seg.nextNode;
            seg.nextNode = seg.prevNode = null;
        } else {
            seg = new QuadSegment();
        }
        return seg;
    }

    /**
     * Reuses a pooled cubic when there is one, with links cleared, else creates a new one.
     */
    private CubicSegment allocateCubic() {
        CubicSegment seg;
        if (freeCubics != null) {
            seg = (CubicSegment) freeCubics;
            freeCubics = seg.nextNode;
            seg.nextNode = seg.prevNode = null;
        } else {
            seg = new CubicSegment();
        }
        return seg;
    }

    /**
     * Unlinks this segment from the path. The segment that is unlinked will not
     * be valid any longer.
     */
    public void remove(Segment segment) {
        // The cast expects a node created by a MutableGeneralPath; this method does not check that
        // it belongs to this path.
        unlink((AbstractSegment) segment);
    }

    /**
     * Unlinks this segment from the path. The segment that is unlinked will not
     * be valid any longer.
     */
    private void unlink(AbstractSegment seg) {
        // Bridges the neighbours first, then moves head or tail when the node was at either end.
        if (seg.prevNode != null) seg.prevNode.nextNode = seg.nextNode;
        if (seg.nextNode != null) seg.nextNode.prevNode = seg.prevNode;
        if (seg == head) {
            if ((head = seg.nextNode) != null) head.prevNode = null;
        }
        if (seg == tail) {
            if ((tail = seg.prevNode) != null) tail.nextNode = null;
        }
        // The node then goes to its kind's pool and the matching counter drops; a moveTo is told
        // apart from a lineTo by its kind. Close nodes are not pooled, only counted down.
        --segmentCount;
        if (seg instanceof LineSegment2) {
            // Only nextNode is reset here; prevNode keeps its old value until the node is
            // allocated again.
            seg.nextNode = freeLines;
            freeLines = seg;
            if (seg.getType() == PathIterator.SEG_MOVETO) {
                moveCount--;
            }
        } else if (seg instanceof QuadSegment) {
            seg.nextNode = freeQuads;
            freeQuads = seg;
            curveCount--;
        } else if (seg instanceof CubicSegment) {
            seg.nextNode = freeCubics;
            freeCubics = seg;
            curveCount--;
        } else {
            --closeCount;
        }
        ++modCount;
    }

    /**
     * Empties this path.
     * All segments that were owned by this path are not valid any longer.
     */
    public void clear() {
        // An empty path is left alone, so modCount does not change.
        if (tail == null) return;

        // The whole chain, curves and close nodes included, goes onto the line pool only when at
        // least one node is a line or moveTo. For 3 segments of which 1 curve and 1 close, 3 > 2
        // and the chain is kept; with only curves and close nodes it is not pooled.
        if (segmentCount > curveCount + closeCount) {
            // Joining the old tail to the pool and making head the new pool top keeps the chain in
            // order in front of the earlier free lines.
            tail.nextNode = freeLines;
            freeLines = head;
        }

        ++modCount;
        // Outside handles to the old nodes now point into the pool and must not be used.
        head = tail = null;
        segmentCount = curveCount = closeCount = moveCount = 0;
    }

    /**
     * Inserts the given segment after the other.
     */
    private void insertAfter(AbstractSegment seg, AbstractSegment anchor) {
        ++modCount;
        // A null anchor means the node becomes the new head; if the list was empty it is also the
        // tail.
        if (anchor == null) {
            //append at head
            seg.nextNode = head;
            if (head != null) head.prevNode = seg;
            else tail = seg;
            head = seg;
        } else {
            // Splices between the anchor and its successor; with no successor the new node becomes
            // the tail.
            AbstractSegment succ = anchor.nextNode;
            anchor.nextNode = seg;
            seg.prevNode = anchor;
            seg.nextNode = succ;
            if (succ != null) succ.prevNode = seg;
            else tail = seg;
        }
        ++segmentCount;
    }

    /**
     * Inserts the given segment before the other.
     */
    private void insertBefore(AbstractSegment seg, AbstractSegment anchor) {
        // A null anchor appends at the tail, and appendSegment then raises modCount and
        // segmentCount itself.
        if (anchor == null) {
            appendSegment(seg);
        } else {
            ++modCount;
            // Splices between the anchor and its predecessor; with no predecessor the new node
            // becomes the head.
            AbstractSegment pred = anchor.prevNode;
            anchor.prevNode = seg;
            seg.nextNode = anchor;
            seg.prevNode = pred;
            if (pred != null) pred.nextNode = seg;
            else head = seg;
            ++segmentCount;
        }
    }

    /**
     * Appends a segment to the path.
     */
    private void appendSegment(AbstractSegment seg) {
        ++modCount;
        // nextNode is cleared because a pooled node may still hold a stale link.
        seg.nextNode = null;
        if (tail == null) {
            head = seg;
            // Setting the count to 1 rather than incrementing relies on an empty list always
            // having a count of zero.
            segmentCount = 1;
        } else {
            ++segmentCount;
            tail.nextNode = seg;
            seg.prevNode = tail;
        }
        tail = seg;
    }


    /**
     * returns the winding rule.
     */
    public int getWindingRule() {
        return windingRule;
    }

    /**
     * Sets the winding rule of this path.
     */
    public void setWindingRule(int rule) {
        // Changes only the rule that later iterators report, not any stored geometry.
        windingRule = rule;
    }

    static final boolean DEBUG = false;

    /**
     * provides an uniform interface for all segments.
     */
    public static interface Segment {

        /**
         * Handles returned by the builders implement this interface; next and prev walk the live
         * list, and the currentSegment methods fill an array as PathIterator does.
         */
        public int getType();
        public Segment next();
        public Segment prev();
        public int currentSegment(double[] data);
        public int currentSegment(float[] data);
        public void appendTo(GeneralPath path);
    }

    /**
     * Creates a simple <code>GeneralPath</code> with mostly the same
     * contents.
     */
    public GeneralPath toGeneralPath(AffineTransform transform) {
        // The copy always uses the even-odd rule, whatever this path's rule is; the capacity is
        // the segment count plus two.
        GeneralPath gp = new GeneralPath(GeneralPath.WIND_EVEN_ODD, size() + 2);
        gp.append(getPathIterator(transform), false);
        return gp;
    }

    /**
     * Creates a simple <code>GeneralPath</code> with mostly the same
     * contents.
     */
    public GeneralPath toGeneralPath() {
        return toGeneralPath(null);
    }

    // implementations

    public PathIterator getPathIterator(AffineTransform transform) {
        // Four cases: no transform at all gives a plain walk, otherwise the stored transform, the
        // argument, or both combined are applied to each point.
        if (transform == null) {
            if (this.transform != null) {
                return new TransformedIterator(head, this.transform, windingRule);
            } else {
                return new SegmentIterator(head, windingRule);
            }
        } else {
            if (this.transform != null) {
                // The stored transform is cloned before combining so it is not changed.
                // preConcatenate applies it first and the argument second: with a stored scale of
                // 2 and an argument translating by 10, the point (1,1) becomes (2,2) and then
                // (12,12).
                AffineTransform at = (AffineTransform) this.transform.clone();
                at.preConcatenate(transform);
                return new TransformedIterator(head, at, windingRule);

            } else {
                return new TransformedIterator(head, transform, windingRule);
            }
        }
    }

    public PathIterator getPathIterator(AffineTransform transform, double flatness) {
        // Only paths with curves are wrapped for flattening; line-only paths are returned as is,
        // since their segments are already straight.
        if (this.curveCount > 0) {
            return new FlatteningPathIterator(getPathIterator(transform), flatness);
        } else {
            return getPathIterator(transform);
        }
    }

    /**
     * Walks the live list from the given head and maps each node's points through the transform as
     * it is read; changing the path during a walk changes what it returns.
     */
    static final class TransformedIterator implements PathIterator {

        private AbstractSegment current;
        private final AffineTransform transform;
        private final int windingRule;

        TransformedIterator(AbstractSegment head, AffineTransform transform, int rule) {
            this.current = head;
            this.transform = transform;
            this.windingRule = rule;
        }

        public int currentSegment(float[] p1) {
            // Delegates to the node, which writes its points and then transforms them in place.
            return current.writeTransformed(p1, transform);
        }

        public int currentSegment(double[] p1) {
            return current.writeTransformed(p1, transform);
        }

        public int getWindingRule() {
            return windingRule;
        }

        public boolean isDone() {
            return current == null;
        }

        public void next() {
            // No check for the end; next() must not be called once isDone() is true.
            current = current.nextNode;
        }
    }

    /**
     * Walks the live list from the given head and copies each node's coordinates unchanged.
     */
    static final class SegmentIterator implements PathIterator {

        private final int windingRule;
        private AbstractSegment current;

        SegmentIterator(AbstractSegment head, int rule) {
            this.windingRule = rule;
            this.current = head;
        }

        public int currentSegment(float[] p1) {
            return current.currentSegment(p1);
        }

        public int currentSegment(double[] p1) {
            return current.currentSegment(p1);
        }

        public int getWindingRule() {
            return windingRule;
        }

        public boolean isDone() {
            return current == null;
        }

        public void next() {
            current = current.nextNode;
        }

    }

    /**
     * Base of every node; the two links are shared by the live list and the free pools, which
     * chain only through nextNode.
     */
    static abstract class AbstractSegment implements Segment {

        AbstractSegment nextNode;
        AbstractSegment prevNode;

        /**
         * Writes the node's points into the array, transforms them in place and returns the
         * PathIterator segment kind.
         */
        abstract int writeTransformed(double[] p1, AffineTransform transform);
        abstract int writeTransformed(float[] p1, AffineTransform transform);

        public Segment next() {
            return nextNode;
        }

        public Segment prev() {
            return prevNode;
        }

    }

    /**
     * Holds one point and serves both moveTo and lineTo; kind stores which PathIterator constant
     * it stands for.
     */
    static final class LineSegment2 extends AbstractSegment {
        byte kind;
        double x, y;

        public int getType() {
            return kind;
        }

        public void appendTo(GeneralPath path) {
            if (kind == PathIterator.SEG_MOVETO) {
                // Coordinates are narrowed to float because GeneralPath takes floats here.
                path.moveTo((float) x, (float) y);
            } else {
                path.lineTo((float) x, (float) y);
            }
        }

        public int currentSegment(double[] data) {
            data[0] = x;
            data[1] = y;
            return kind;
        }

        public int currentSegment(float[] data) {
            data[0] = (float) x;
            data[1] = (float) y;
            return kind;
        }

        /**
         * The float variant narrows the coordinates before transforming, so the result carries
         * float precision.
         */
        int writeTransformed(float[] data, AffineTransform transform) {
            data[0] = (float) x;
            data[1] = (float) y;
            // Transforms one point in place, reading and writing the same array positions.
            transform.transform(data, 0, data, 0, 1);
            return kind;
        }

        int writeTransformed(double[] data, AffineTransform transform) {
            data[0] = x;
            data[1] = y;
            transform.transform(data, 0, data, 0, 1);
            return kind;
        }
    }

    /**
     * Holds the control point (x1,y1) and the end point (x2,y2) of a quadratic curve.
     */
    static final class QuadSegment extends AbstractSegment {
        double x1, y1;
        double x2, y2;

        public int getType() {
            return PathIterator.SEG_QUADTO;
        }

        public int currentSegment(double[] data) {
            data[0] = x1;
            data[1] = y1;
            data[2] = x2;
            data[3] = y2;
            return PathIterator.SEG_QUADTO;
        }

        public int currentSegment(float[] data) {
            data[0] = (float) x1;
            data[1] = (float) y1;
            data[2] = (float) x2;
            data[3] = (float) y2;
            return PathIterator.SEG_QUADTO;
        }

        int writeTransformed(float[] data, AffineTransform transform) {
            data[0] = (float) x1;
            data[1] = (float) y1;
            data[2] = (float) x2;
            data[3] = (float) y2;
            // Two points, the control and end points, are transformed in place.
            transform.transform(data, 0, data, 0, 2);
            return PathIterator.SEG_QUADTO;
        }

        public void appendTo(GeneralPath path) {
            path.quadTo((float) x1, (float) y1, (float) x2, (float) y2);
        }

        int writeTransformed(double[] data, AffineTransform transform) {
            data[0] = x1;
            data[1] = y1;
            data[2] = x2;
            data[3] = y2;
            transform.transform(data, 0, data, 0, 2);
            return PathIterator.SEG_QUADTO;
        }
    }

    /**
     * Holds two control points and the end point (x3,y3) of a cubic curve.
     */
    static final class CubicSegment extends AbstractSegment {
        double x1, y1;
        double x2, y2;
        double x3, y3;

        public int getType() {
            return PathIterator.SEG_CUBICTO;
        }

        public int currentSegment(double[] coords) {
            coords[0] = x1;
            coords[1] = y1;
            coords[2] = x2;
            coords[3] = y2;
            coords[4] = x3;
            coords[5] = y3;
            return PathIterator.SEG_CUBICTO;
        }

        public void appendTo(GeneralPath path) {
            path.curveTo((float) x1, (float) y1, (float) x2, (float) y2, (float) x3, (float) y3);
        }

        public int currentSegment(float[] data) {
            data[0] = (float) x1;
            data[1] = (float) y1;
            data[2] = (float) x2;
            data[3] = (float) y2;
            data[4] = (float) x3;
            data[5] = (float) y3;
            return PathIterator.SEG_CUBICTO;
        }

        int writeTransformed(float[] data, AffineTransform transform) {
            data[0] = (float) x1;
            data[1] = (float) y1;
            data[2] = (float) x2;
            data[3] = (float) y2;
            data[4] = (float) x3;
            data[5] = (float) y3;
            // Three points, both control points and the end point, are transformed in place.
            transform.transform(data, 0, data, 0, 3);
            return PathIterator.SEG_CUBICTO;
        }

        int writeTransformed(double[] data, AffineTransform transform) {
            data[0] = x1;
            data[1] = y1;
            data[2] = x2;
            data[3] = y2;
            data[4] = x3;
            data[5] = y3;
            transform.transform(data, 0, data, 0, 3);
            return PathIterator.SEG_CUBICTO;
        }
    }

    /**
     * Carries no coordinates; every read returns SEG_CLOSE and leaves the array untouched.
     */
    static final class CloseSegment extends AbstractSegment {
        public int currentSegment(double[] u1) {
            return PathIterator.SEG_CLOSE;
        }
        public int currentSegment(float[] u1) {
            return PathIterator.SEG_CLOSE;
        }
        int writeTransformed(double[] p1, AffineTransform at) {
            return PathIterator.SEG_CLOSE;
        }
        int writeTransformed(float[] p1, AffineTransform at) {
            return PathIterator.SEG_CLOSE;
        }
        public void appendTo(GeneralPath path) {
            path.closePath();
        }
        public int getType() {
            return PathIterator.SEG_CLOSE;
        }
    }

    //
    // Shape implementations
    //

    /**
     * Tests if the specified <code>Rectangle2D</code> is
     * entirely contained within the interior of this path according
     * to the path's winding rule.
     * @param rec The specified <code>Rectangle2D</code>
     * @return <code>true</code> if the interior of this path entirely
     *          contains the specified <code>Rectangle2D</code>;
     *          <code>false</code> otherwise.
     */
    public boolean contains(Rectangle2D rec) {
        // Unpacks the rectangle and defers to the coordinate overload, which builds an Area.
        return contains(rec.getX(), rec.getY(), rec.getWidth(), rec.getHeight());
    }

    /**
     * Tests if the specified <code>Point2D</code> is inside the interior of this
     * path according to the path's winding rule.
     * @param p The specified <code>Point2D</code>
     * @return <code>true</code> if the interior of this path contains the
     *          specified <code>Point2D</code>; <code>false</code> otherwise.
     */
    public boolean contains(Point2D p) {
        return contains(p.getX(), p.getY());
    }

    /**
     * Tests if the specified coordinates are inside the interior of this path
     * according to the this path's winding rule.
     * A path without any close segment contains no point.
     * @param x the x-coordinate of the specified point to be tested.
     * @param y the y-coordinate of the specified point to be tested.
     * @return <code>true</code> if the interior of this path contains the
     *          specified point; <code>false</code> otherwise.
     */
    public boolean contains(double x, double y) {
        // A path without any close node is treated as enclosing nothing, so no Area needs to be
        // built.
        if (closeCount == 0) {
            return false;
        }
        // A new Area is built from this path on each call, which iterates and processes every
        // segment.
        return new Area(this).contains(x, y);
    }

    /**
     * Tests if the interior of this path entirely contains the specified set of
     * rectangular coordinates according to the this path's winding rule.
     * @param x the x-coordinate of the upper-left corner of the specified
     *          rectangular area.
     * @param y the y-coordinate of the upper-left corner of the specified
     *          rectangular area.
     * @param w the width of the specified rectangular area.
     * @param h the height of the specified rectangular area.
     * @return <code>true</code> if the interior of this path entirely contains
     *          the specified rectangular area;
     *          <code>false</code> otherwise.
     */
    public boolean contains(double x, double y, double w, double h) {
        // Unlike the point test this has no shortcut for paths without a close node.
        return new Area(this).contains(x, y, w, h);
    }

    /**
     * Returns an integer {@link Rectangle} that completely encloses the
     * area of this <code>Shape</code>.
     * @see #getBounds2D
     */
    public Rectangle getBounds() {
        // Rounds the Area-based bounds outward to whole numbers through Rectangle2D.getBounds.
        return getBounds2D().getBounds();
    }

    /**
     * Returns the bounding box of the area of this path.
     * The bounds are computed through an <code>Area</code>, which may be slow.
     * @see #getBounds
     */
    public Rectangle2D getBounds2D() {
        // The box comes from an Area of this path, not from the stored coordinates, so each call
        // walks the whole list.
        return new Area(this).getBounds2D();
    }

    /**
     * Returns <code>true</code> if the interior of the specified
     * <code>Rectangle2D</code> intersects the interior of this path.
     */
    public boolean intersects(Rectangle2D r) {
        // Unpacks the rectangle and defers to the coordinate overload.
        return intersects(r.getX(), r.getY(), r.getWidth(), r.getHeight());
    }

    /**
     * Returns <code>true</code> if the interior of the specified
     * rectangular area intersects the interior of this path.
     */
    public boolean intersects(double x, double y, double width, double height) {
        // Builds a new Area from this path on each call and asks it for the intersection test.
        return new Area(this).intersects(x, y, width, height);
    }
}
