/*
 * Lets a graph view host Swing components placed by affine transforms: it routes the view's mouse
 * events to those components and sends their repaints to the right screen area. Most mouse
 * callbacks first recompute the hovered component with findTarget, which inverts each registered
 * transform and descends to the deepest child under the pointer. They then forward a re-targeted
 * copy of the event through dispatchMouseEvent and update the view cursor. The delegate mode
 * usually gets the event only if no component consumed it. The hover target, press target and
 * press count form shared state that activate(false) resets, and pressCount keeps drags and
 * releases with the component that got the first press. CustomRepaintManager is installed on
 * activation and restored on deactivation; it wraps the current RepaintManager and redirects dirty
 * regions of overlay-hosted components to the view in view coordinates.
 */
package y.view;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.RepaintManager;

import y.view.Graph2DCanvas.OverlayPanel;

/**
 * A {@link y.view.ViewMode}that enables a {@link y.view.Graph2DView}to host more
 * than one swing component at the same time. Mouse events that are not consumed
 * by a hosted component are passed on to an optional delegate mode.
 */
final class FloatingComponentMode extends ViewMode implements MouseWheelListener {
    /**
     * Number of presses delivered to a component and not yet released; while it is above zero,
     * pressTarget stays fixed, so drags and releases reach the component that received the first
     * press.
     */
    private int pressCount;
    /**
     * Cursor last pushed to the view; updateCursor compares against it so that setViewCursor runs
     * only when the cursor actually changes.
     */
    private Cursor lastCursor;
    /**
     * Target under the pointer, or null; updateHoverTarget replaces it and sends the old and new
     * components synthesized exit and enter events.
     */
    private ComponentMouseTarget hoverTarget;
    /**
     * Target that received the first outstanding press; it takes priority over hoverTarget for
     * drags, clicks and the cursor.
     */
    private ComponentMouseTarget pressTarget;
    /**
     * Mode that receives events no hosted component consumed; may be null.
     */
    private ViewMode delegate;
    /**
     * Manager installed by activate(true), kept so that activate(false) can restore the manager it
     * wraps.
     */
    private CustomRepaintManager repaintManager;
    /**
     * Registered FloatingComponent entries; findTarget searches them in insertion order, so the
     * earliest registered entry containing the pointer wins where entries overlap.
     */
    private List floatingComponents = new ArrayList();
    /**
     * True while dispatchMouseEvent delivers a copied event; mouseExited and mouseWheelMoved
     * ignore calls that arrive during that time, so events raised by the forwarded dispatch are
     * not handled a second time.
     */
    private boolean dispatching;

    /**
     * Creates a new instance of this mode.
     */
    public FloatingComponentMode() {
        // Without a delegate, events that no component consumes go nowhere.
        this(null);
    }

    /**
     * Creates a new instance of this mode.
     * 
     * @param delegate a mode used for dispatching of non-component events.
     */
    public FloatingComponentMode(ViewMode delegate) {
        this.delegate = delegate;

        // The delegate gets the same focus setting as this mode, so neither of the two grabs
        // focus.
        if (this.delegate != null) {
            this.delegate.setGrabFocusEnabled(false);
        }

        this.setGrabFocusEnabled(false);
    }

    /**
     * Registers a component as floating component.
     * 
     * @param comp the component.
     * @param transform an affine transform that describes the transformation of
     *        <code>comp</code> from local component space to view (coords)
     *        space.
     */
    public void addFloatingComponent(JComponent comp, AffineTransform transform) {
        // The FloatingComponent constructor stores the new entry as a client property on comp,
        // which is how removeFloatingComponent and the repaint manager find it again; registering
        // one component twice leaves the property pointing at the later entry only.
        floatingComponents.add(new FloatingComponent(comp, transform));
    }

    /**
     * Removes the registration of a floating component.
     * 
     * @param comp the component.
     */
    public void removeFloatingComponent(JComponent comp) {
        // For a component that was never registered this is null, remove returns false and nothing
        // changes.
        FloatingComponent current = (FloatingComponent)comp.getClientProperty(FloatingComponent.KEY);

        if (floatingComponents.remove(current)) {
            // The property is cleared only after the entry was really removed from the list.
            comp.putClientProperty(FloatingComponent.KEY, null);
        }
    }

    /**
     * Installs the custom repaint manager on activation and removes it
     * and resets the mouse state on deactivation.
     */
    public void activate(boolean add) {
        super.activate(add);

        if (add) {
            // install returns an already current CustomRepaintManager instead of wrapping it, so
            // repeated activation does not stack wrappers.
            repaintManager = CustomRepaintManager.install(view.getCanvasComponent());
        } else {
            // Clearing targets and the press count means the next activation starts with no
            // component hovered or pressed.
            hoverTarget = null;
            pressTarget = null;
            lastCursor = null;
            pressCount = 0;

            // The null check covers deactivation without a matching activation.
            if (repaintManager != null) {
                repaintManager.uninstall(view.getCanvasComponent());
                repaintManager = null;
            }
        }
    }

    /**
     * Handles the <code>mouseMoved</code> event.
     */
    public void mouseMoved(MouseEvent ev) {
        // Hover is updated first, so a newly entered component gets its enter event before the
        // move itself.
        updateHoverTarget(ev);

        if (hoverTarget != null) {
            hoverTarget.handleEvent(ev);
        }

        // Runs after the component handled the event, so a cursor the component set in response is
        // shown at once.
        updateCursor();

        // dispatchMouseEvent copies consumption from the forwarded copy back to ev, so the
        // delegate only sees moves no component used.
        if ((delegate != null) && !ev.isConsumed()) {
            delegate.mouseMoved(ev);
        }
    }

    /**
     * Handles the <code>mouseReleased</code> event.
     */
    public void mouseReleased(MouseEvent ev) {
        updateHoverTarget(ev);

        // Presses over empty space never raise pressCount, so their releases skip this block; with
        // two buttons pressed the count goes 2, then 1 (target kept), then 0 (target cleared).
        if (pressCount > 0) {
            if (pressTarget != null) {
                pressTarget.handleEvent(ev);
            }

            pressCount--;

            if (pressCount == 0) {
                pressTarget = null;
            }
        }

        updateCursor();

        if ((delegate != null) && !ev.isConsumed()) {
            delegate.mouseReleased(ev);
        }
    }

    /**
     * Handles the <code>mouseDragged</code> event.
     */
    public void mouseDragged(MouseEvent ev) {
        updateHoverTarget(ev);

        // Drags go only to the press target, even after the pointer left that component; with no
        // press target nothing is forwarded and the delegate gets the drag.
        if (pressTarget != null) {
            pressTarget.handleEvent(ev);
        }

        updateCursor();

        if ((delegate != null) && !ev.isConsumed()) {
            delegate.mouseDragged(ev);
        }
    }

    /**
     * Handles the <code>mousePressed</code> event.
     */
    public void mousePressed(MouseEvent ev) {
        updateHoverTarget(ev);

        if (hoverTarget != null) {
            // Only the first of overlapping presses chooses the target; a second button pressed
            // over another component is still sent to the first one.
            if (pressCount == 0) {
                pressTarget = hoverTarget;
            }

            pressCount++;
            // pressTarget is non-null here, set either just above or by an earlier outstanding
            // press.
            pressTarget.handleEvent(ev);
        }

        updateCursor();

        if ((delegate != null) && !ev.isConsumed()) {
            delegate.mousePressed(ev);
        }
    }

    /**
     * Handles the <code>mouseClicked</code> event.
     */
    public void mouseClicked(MouseEvent ev) {
        updateHoverTarget(ev);

        // A click arrives after its release, when pressTarget is usually already null; it is used
        // only while another button is still held.
        if (pressTarget != null) {
            pressTarget.handleEvent(ev);
        } else if (hoverTarget != null) {
            hoverTarget.handleEvent(ev);
        }

        updateCursor();

        if ((delegate != null) && !ev.isConsumed()) {
            delegate.mouseClicked(ev);
        }
    }

    /**
     * Handles the <code>mouseEntered</code> event.
     */
    public void mouseEntered(MouseEvent ev) {
        updateHoverTarget(ev);
        updateCursor();

        // Enter is passed on without a consumption check, since no component receives this event
        // itself; updateHoverTarget may already have sent one a synthesized enter.
        if (delegate != null) {
            delegate.mouseEntered(ev);
        }
    }

    /**
     * Handles the <code>mouseExited</code> event.
     */
    public void mouseExited(MouseEvent ev) {
        // Exits raised while a copied event is being dispatched are ignored.
        if (!dispatching) {
            if (hoverTarget != null) {
                hoverTarget.handleEvent(ev);
                // The tooltip is cleared so that it does not stay once the pointer leaves the
                // view.
                view.setToolTipText(null);
                hoverTarget = null;
            }

            updateCursor();

            if (delegate != null) {
                delegate.mouseExited(ev);
            }
        }
    }

    /**
     * The press target's cursor wins over the hover target's; over no component the result is
     * null, which updateCursor passes to setViewCursor.
     */
    private void updateCursor() {
        Cursor c;

        if (pressTarget != null) {
            c = pressTarget.getCursor2();
        } else if (hoverTarget != null) {
            c = hoverTarget.getCursor2();
        } else {
            c = null;
        }

        // Cursors are compared by identity, not by equals.
        if (c != lastCursor) {
            view.setViewCursor(c);
            lastCursor = c;
        }
    }

    /**
     * Returns the given target when the pointer is still over its component, so updateHoverTarget
     * sees no change and sends no exit and enter pair; otherwise it returns a new
     * FloatingMouseTarget, or null when no entry contains the point.
     */
    private ComponentMouseTarget findTarget(MouseEvent ev, ComponentMouseTarget target) {
        if (!floatingComponents.isEmpty()) {
            for (int i = 0; i < floatingComponents.size(); i++) {
                FloatingComponent floatingComp = (FloatingComponent)floatingComponents.get(i);

                // translateX and translateY turn the event's view pixels into world coordinates,
                // the space the registered transforms map into.
                JComponent child = floatingComp.findComponent(
                        translateX(ev.getX()),
                        translateY(ev.getY()));

                if (child != null) {
                    if ((target instanceof FloatingMouseTarget) &&
                            (target.getComponent() == child)) {
                        return target;
                    } else {
                        return new FloatingMouseTarget(floatingComp, child);
                    }
                }
            }
        }

        return null;
    }

    /* Finds the deepest component at the given location inside comp. */
    final static JComponent findComponentAt(JComponent comp, int x, int y) {
        // getComponentAt returns c itself when the point lies in c but in none of its children,
        // and null when the point is outside c. Example: a child at (10, 20) and point (15, 25)
        // return the child, the point becomes (5, 5) in the child's space and the loop repeats on
        // it. A deepest hit that is not a JComponent gives null.
        Component c = comp;

        while (true) {
            Component child = c.getComponentAt(x, y);

            if (c == child) {
                return (c instanceof JComponent) ? ((JComponent)c) : null;
            } else if (child == null) {
                return null;
            } else {
                x -= child.getX();
                y -= child.getY();
                c = child;
            }
        }
    }

    private void updateHoverTarget(MouseEvent ev) {
        // Passing the current target lets findTarget hand back the same object when nothing
        // changed.
        ComponentMouseTarget newTarget = findTarget(ev, hoverTarget);

        if (newTarget != hoverTarget) {
            if (hoverTarget != null) {
                // Synthesized exit and enter reuse ev's coordinates, time and modifiers and only
                // override the event type.
                hoverTarget.handleEventType(ev, java.awt.event.MouseEvent.MOUSE_EXITED);
            }

            // The tooltip is reset on each change of target; dispatching the enter to the new
            // component sets it again in dispatchMouseEvent.
            view.setToolTipText(null);
            hoverTarget = newTarget;

            if (hoverTarget != null) {
                hoverTarget.handleEventType(ev, java.awt.event.MouseEvent.MOUSE_ENTERED);
            }
        }
    }

    /**
     * Handles the <code>mouseWheelMoved</code> event.
     */
    public void mouseWheelMoved(MouseWheelEvent ev) {
        // Wheel events use the last known hover target without recomputing it and are never passed
        // to the delegate.
        if (!dispatching && (hoverTarget != null)) {
            hoverTarget.handleEvent(ev);
        }
    }

    /**
     * Set the active view.
     */
    public void setActiveView(Graph2DView view) {
        // The delegate works on the same view, so its coordinate conversions match those of this
        // mode.
        super.setActiveView(view);

        if (delegate != null) {
            delegate.setActiveView(view);
        }
    }

    /**
     * Dispatches a copy of the given event with the given type and local
     * coordinates to the given component.
     */
    protected void dispatchMouseEvent(Component comp, MouseEvent ev, int x, int y, int type) {
        // The previous value is restored, not plain false, so nested dispatches leave the flag
        // right for the outer call.
        boolean oldDispatching = this.dispatching;
        this.dispatching = true;

        try {
            MouseEvent newEvent;

            // Wheel copies keep scroll type, amount and rotation; other events become plain
            // MouseEvent copies.
            if (ev instanceof MouseWheelEvent) {
                MouseWheelEvent wheelEvent = (MouseWheelEvent)ev;
                // The copy has comp as its source and coordinates local to comp, as its listeners
                // expect.
                newEvent = new MouseWheelEvent(comp, type, ev.getWhen(), ev.getModifiers(), x, y,
                        ev.getClickCount(), ev.isPopupTrigger(), wheelEvent.getScrollType(),
                        wheelEvent.getScrollAmount(), wheelEvent.getWheelRotation());
            } else {
                newEvent = new MouseEvent(comp, type, ev.getWhen(), ev.getModifiers(), x, y,
                        ev.getClickCount(), ev.isPopupTrigger());
            }

            // Component.dispatchEvent delivers the copy synchronously, so its consumed state can
            // be read right after.
            comp.dispatchEvent(newEvent);

            // For moves and enters the tooltip shown in the view is taken from the component at
            // the copy's position.
            if (((type == MouseEvent.MOUSE_MOVED) || (type == MouseEvent.MOUSE_ENTERED)) &&
                    (comp instanceof JComponent)) {
                String toolTipText = ((JComponent)comp).getToolTipText(newEvent);
                view.setToolTipText(toolTipText);
            }

            // Passing consumption back to ev is what keeps the mouse handlers from also giving the
            // event to the delegate.
            if (newEvent.isConsumed() && !ev.isConsumed()) {
                ev.consume();
            }
        } finally {
            // The finally block restores the flag even if a component listener throws.
            this.dispatching = oldDispatching;
        }
    }

    /**
     * A component that can receive forwarded mouse events; subclasses map the event's view
     * position into that component's own coordinates before dispatching.
     */
    abstract class ComponentMouseTarget {
        private JComponent component;

        ComponentMouseTarget(JComponent component) {
            this.component = component;
        }

        public JComponent getComponent() {
            return component;
        }

        /**
         * Cursor shown while this target is hovered or pressed.
         */
        public abstract Cursor getCursor2();

        /**
         * Uses the event's own type; handleEventType with an explicit type is how synthesized exit
         * and enter events are sent.
         */
        public void handleEvent(MouseEvent ev) {
            handleEventType(ev, ev.getID());
        }

        public abstract void handleEventType(MouseEvent ev, int type);

        protected void dispatchTo(Component comp, MouseEvent ev, int x, int y, int type) {
            dispatchMouseEvent(comp, ev, x, y, type);
        }
    }

    final class FloatingMouseTarget extends ComponentMouseTarget {
        private final FloatingComponent floating;

        FloatingMouseTarget(FloatingComponent floating, JComponent component) {
            super(component);
            this.floating = floating;
        }

        public void handleEventType(MouseEvent event, int type) {
            Rectangle2D.Double localB = new Rectangle2D.Double();
            floating.computeBounds(localB);

            // View pixels become world coordinates; toLocalPoint then inverts the transform and
            // subtracts child offsets.
            double x = translateX(event.getX());
            double y = translateY(event.getY());

            Point p = new Point();

            // If the child is not inside the registered component, nothing is dispatched.
            if (floating.toLocalPoint(getComponent(), x, y, p)) {
                super.dispatchTo(getComponent(), event, p.x, p.y, type);
            }
        }

        public Cursor getCursor2() {
            return getComponent().getCursor();
        }
    }

    final class NodeMouseTarget extends ComponentMouseTarget {
        private final NodeRealizer node;
        private final JComponent root;

        NodeMouseTarget(JComponent root, JComponent nodeChild, NodeRealizer node) {
            super(nodeChild);
            this.root = root;
            this.node = node;
        }

        public void handleEventType(MouseEvent ev, int type) {
            // Position relative to the node's top-left corner in world coordinates; ancestor
            // offsets are removed below. Example: node at (100, 50), world point (130, 70) and a
            // child at (10, 5) in root give (20, 15).
            int x = (int)(translateX(ev.getX()) - node.getX());
            int y = (int)(translateY(ev.getY()) - node.getY());

            Component cur = getComponent();

            // Invisible components receive nothing.
            if (!cur.isVisible()) {
                return;
            }

            while ((cur != root) && (cur != null)) {
                x -= cur.getX();
                y -= cur.getY();
                cur = cur.getParent();
            }

            // cur is null when the component is not inside root; the event is then dropped.
            if (cur != null) {
                super.dispatchTo(getComponent(), ev, x, y, type);
            }
        }

        public Cursor getCursor2() {
            return getComponent().getCursor();
        }
    }

    /**
     * Pairs a hosted component with the transform from its local space to world coordinates, and
     * stores itself on the component under KEY.
     */
    final static class FloatingComponent {
        private JComponent component;
        private AffineTransform transform;
    static final String KEY = "FloatingJComponent.Instance";

        public FloatingComponent(JComponent component, AffineTransform transform) {
            this.component = component;
            // Makes the entry reachable from the component for removeFloatingComponent and for the
            // repaint manager's dirty-region redirect.
            this.component.putClientProperty(KEY, this);
            this.transform = transform;
        }

        public AffineTransform getTransform() {
            return transform;
        }

        public JComponent getComponent() {
            return component;
        }

        /**
         * Axis-aligned box of the whole component in world coordinates.
         */
        public void computeBounds(Rectangle2D.Double rect) {
            transformRect(
                new Rectangle2D.Double(0, 0, component.getWidth(), component.getHeight()),
                rect);
        }

        /**
         * Transforms the four corners and returns their enclosing box, so a rotated rectangle
         * yields a larger upright box. Example: scale 2 plus translation (10, 0) maps (0, 0, 5, 3)
         * to (10, 0, 10, 6).
         */
        public void transformRect(Rectangle2D source, Rectangle2D target) {
            double[] points = new double[8];

            // Corner order is (x, y), (x, maxY), (maxX, y), (maxX, maxY), stored as x/y pairs.
            points[0] = points[2] = source.getX();
            points[1] = points[5] = source.getY();

            points[3] = points[7] = source.getMaxY();

            points[4] = points[6] = source.getMaxX();

            transform.transform(points, 0, points, 0, 4);

            double maxX = Math.max(
                    Math.max(points[0], points[2]),
                    Math.max(points[4], points[6]));

            double minX = Math.min(
                    Math.min(points[0], points[2]),
                    Math.min(points[4], points[6]));

            double maxY = Math.max(
                    Math.max(points[1], points[3]),
                    Math.max(points[5], points[7]));

            double minY = Math.min(
                    Math.min(points[1], points[3]),
                    Math.min(points[5], points[7]));

            target.setFrame(minX, minY, maxX - minX, maxY - minY);
        }

        /**
         * Adds the offsets of from and its ancestors up to the registered component, then applies
         * the forward transform; from must lie inside that component.
         */
        public void toComponentPoint(JComponent from, int x, int y, Point2D.Double target) {
            Component c = from;

            while (c != component) {
                x += c.getX();
                y += c.getY();
                c = c.getParent();
            }

            target.setLocation(x, y);

            transform.transform(target, target);
        }

        public JComponent findComponent(double x, double y) {
            double[] points = new double[2];

            points[0] = x;
            points[1] = y;

            try {
                // A non-invertible transform, such as a zero scale, means no point can be mapped
                // back, so nothing is hit.
                transform.inverseTransform(points, 0, points, 0, 1);
            } catch (NoninvertibleTransformException nite) {
                return null;
            }

            // Casting truncates toward zero, so a local coordinate of -0.5 becomes 0 and still
            // counts as inside.
            int px = (int)points[0];
            int py = (int)points[1];

            // The bounds test is made in the registered component's own unscaled pixels.
            if ((px < 0) || (py < 0) || (px >= component.getWidth()) ||
                    (py >= component.getHeight())) {
                return null;
            }

            return findComponentAt(component, px, py);
        }

        /**
         * Like findComponent, but with no bounds check, so points outside still map; it then
         * subtracts the offsets of source and its ancestors. Returns false if the transform is not
         * invertible or source is not inside the registered component.
         */
        public boolean toLocalPoint(JComponent source, double x, double y, Point point) {
            double[] points = new double[2];

            points[0] = x;
            points[1] = y;

            try {
                transform.inverseTransform(points, 0, points, 0, 1);
            } catch (NoninvertibleTransformException nite) {
                return false;
            }

            int px = (int)points[0];
            int py = (int)points[1];

            Component c = source;

            while ((c != component) && (c != null)) {
                px -= c.getX();
                py -= c.getY();
                c = c.getParent();
            }

            if (c == null) {
                return false;
            }

            point.x = px;
            point.y = py;

            return true;
        }
    }

    /**
     * Wraps the manager that was current at install time and forwards every call to it, except
     * that components whose "JCOMPONENT_PARENT_KEY" client property names an overlay panel get
     * their dirty regions redirected to the view.
     */
    final static class CustomRepaintManager extends RepaintManager {
        private final RepaintManager wrapped;
    static final String INSTANCE_KEY = "CustomRepaintManager.Instance";

        protected CustomRepaintManager(RepaintManager current) {
            this.wrapped = current;
        }

        /**
         * setCurrentManager replaces the manager used by all Swing components, not only comp; an
         * exact class test finds an already installed wrapper.
         */
        public static CustomRepaintManager install(JComponent comp) {
            RepaintManager current = RepaintManager.currentManager(comp);

            if (current.getClass() != CustomRepaintManager.class) {
                CustomRepaintManager mgr = new CustomRepaintManager(current);
                comp.putClientProperty(INSTANCE_KEY, mgr);
                RepaintManager.setCurrentManager(mgr);
                return mgr;
            } else {
                return (CustomRepaintManager)current;
            }
        }

        public void uninstall(JComponent comp) {
            // The wrapped manager is restored only while this one is still current, so a manager
            // installed later by other code is kept.
            if (RepaintManager.currentManager(comp) == this) {
                comp.putClientProperty(INSTANCE_KEY, null);
                RepaintManager.setCurrentManager(wrapped);
            }
        }

        /**
         * @see RepaintManager#getOffscreenBuffer
         */
        public Image getOffscreenBuffer(Component c, int proposedWidth, int proposedHeight) {
            return wrapped.getOffscreenBuffer(c, proposedWidth, proposedHeight);
        }

        /**
         * @see RepaintManager#getVolatileOffscreenBuffer
         */
        public Image getVolatileOffscreenBuffer(
            Component c,
            int proposedWidth,
            int proposedHeight) {
            return wrapped.getVolatileOffscreenBuffer(c, proposedWidth, proposedHeight);
        }

        /**
         * @see RepaintManager#setDoubleBufferingEnabled
         */
        public void setDoubleBufferingEnabled(boolean enabled) {
            wrapped.setDoubleBufferingEnabled(enabled);
        }

        /**
         * @see RepaintManager#setDoubleBufferMaximumSize
         */
        public void setDoubleBufferMaximumSize(Dimension d) {
            wrapped.setDoubleBufferMaximumSize(d);
        }

        /**
         * Removes the component <code>d</code> from the list of components
         * that need validation.
         */
        public void removeInvalidComponent(JComponent d) {
            wrapped.removeInvalidComponent(d);
        }

        /**
         * Marks the component <code>d</code> as completely dirty.
         * <p>
         * For components hosted by an overlay panel, the whole component
         * bounds are added as dirty region instead.
         * </p>
         * 
         * @see javax.swing.RepaintManager#markCompletelyDirty(JComponent)
         */
        public void markCompletelyDirty(JComponent d) {
        // The client property names the hosting overlay panel; a completely dirty hosted component
        // becomes a full-size dirty region, so the redirect in addDirtyRegion applies.
        JComponent opanel = (OverlayPanel)d.getClientProperty("JCOMPONENT_PARENT_KEY");

            if (opanel != null) {
                addDirtyRegion(d, 0, 0, d.getWidth(), d.getHeight());
            } else {
                wrapped.markCompletelyDirty(d);
            }
        }

        public void addInvalidComponent(JComponent invalidComponent) {
            JComponent opanel = (OverlayPanel)invalidComponent.getClientProperty("JCOMPONENT_PARENT_KEY");

            if (opanel != null) {
                while ((invalidComponent.getParent() != opanel) && !invalidComponent.isValidateRoot()) {
                    invalidComponent = (JComponent)invalidComponent.getParent();
                }

                // For hosted components the overlay panel is queued for validation in place of the
                // component.
                wrapped.addInvalidComponent(opanel);
            } else {
                wrapped.addInvalidComponent(invalidComponent);
            }
        }

        public Rectangle getDirtyRegion(JComponent aComponent) {
        OverlayPanel opanel = (OverlayPanel)aComponent.getClientProperty("JCOMPONENT_PARENT_KEY");

            if (opanel != null) {
                // Hosted components never record dirty regions of their own, since addDirtyRegion
                // adds them to the view panel instead.
                return new Rectangle();
            } else {
                return wrapped.getDirtyRegion(aComponent);
            }
        }

        /**
         * Returns true if the region of <code>aComponent</code> is completely
         * dirty.
         * <p>
         * <b>Warning:</b> This method always returns <code>false</code> for
         * components hosted by an overlay panel.
         * </p>
         * 
         * @see javax.swing.RepaintManager#isCompletelyDirty(JComponent)
         */
        public boolean isCompletelyDirty(JComponent aComponent) {
        OverlayPanel opanel = (OverlayPanel)aComponent.getClientProperty("JCOMPONENT_PARENT_KEY");

            if (opanel != null) {
                return false;
            } else {
                return wrapped.isCompletelyDirty(aComponent);
            }
        }

        /**
         * Marks the component <code>aComponent</code> as completely clean.
         * <p>
         * <b>Warning:</b> This method has no effect for components hosted
         * by an overlay panel.
         * </p>
         * 
         * @see javax.swing.RepaintManager#markCompletelyClean(JComponent)
         */
        public void markCompletelyClean(JComponent aComponent) {
        OverlayPanel opanel = (OverlayPanel)aComponent.getClientProperty("JCOMPONENT_PARENT_KEY");

            if (opanel == null) {
                wrapped.markCompletelyClean(aComponent);
            }
        }

        /**
         * Adds the given region to the known dirty region for
         * <code>aComponent</code>. Regions with a width or height less than 1
         * and overlay panels themselves are ignored. For components hosted by
         * an overlay panel, the region is transformed to view coordinates
         * and added as dirty region of the overlay panel's parent.
         */
        public void addDirtyRegion(JComponent aComponent, int x, int y, int w, int h) {
            // Regions with zero or negative width or height are dropped.
            if ((w >= 1) && (h >= 1)) {
                if (aComponent instanceof OverlayPanel) {
                    return;
                } else {
                    OverlayPanel opanel = (OverlayPanel)aComponent.getClientProperty("JCOMPONENT_PARENT_KEY");

                    if (opanel != null) {
                        // rewrite coordinates for the following painting code.

                        FloatingComponent floatingcomp = (FloatingComponent)aComponent.getClientProperty(FloatingComponent.KEY);

                        // Climbs to the nearest ancestor that carries a FloatingComponent, adding
                        // each offset so (x, y) becomes relative to it; it stops at the overlay
                        // panel, and if no entry was found by then nothing is repainted.
                        while ((floatingcomp == null) && (aComponent != opanel)) {
                            x += aComponent.getX();
                            y += aComponent.getY();
                            aComponent = (JComponent)aComponent.getParent();
                            floatingcomp = (FloatingComponent)aComponent.getClientProperty(FloatingComponent.KEY);
                        }

                        if (floatingcomp != null) {
                            Rectangle2D.Double bounds = new Rectangle2D.Double();
                            // The region is mapped into world coordinates by the entry's
                            // transform.
                            floatingcomp.transformRect(new Rectangle(x, y, w, h), bounds);

                            // Expects the hierarchy overlay panel, then its parent panel, then the
                            // Graph2DView.
                            JComponent dictPanel = (JComponent)opanel.getParent();

                            Graph2DView view = (Graph2DView)dictPanel.getParent();

                            // World coordinates become view pixels; sizes are scaled by the zoom
                            // and rounded up, so a width of 10.2 at zoom 2 gives 21.
                            int viewX = view.toViewCoordX(bounds.getX());
                            int viewY = view.toViewCoordY(bounds.getY());
                            int viewW = (int)Math.ceil(bounds.getWidth() * view.getZoom());
                            int viewH = (int)Math.ceil(bounds.getHeight() * view.getZoom());

                            // keep the region's origin at least at (1, 1)
                            if (viewX < 1) {
                                // Example: viewX -5 with viewW 30 becomes viewX 1 with viewW 25;
                                // the margin below then gives x 0 and width 27.
                                viewW += viewX;
                                viewX = 1;
                            }

                            if (viewY < 1) {
                                viewH += viewY;
                                viewY = 1;
                            }

                            // use a slightly bigger dirty region to avoid clipping
                            wrapped.addDirtyRegion(
                                dictPanel,
                                viewX - 1,
                                viewY - 1,
                                viewW + 2,
                                viewH + 2);
                        }
                    } else {
                        // relay the region to the wrapped RepaintManager
                        wrapped.addDirtyRegion(aComponent, x, y, w, h);
                    }
                }
            }
        }

        /**
         * Calls validate on all of the invalid components by delegating to
         * the wrapped RepaintManager.
         */
        public void validateInvalidComponents() {
            // Validation and painting are left entirely to the wrapped manager, which already
            // holds the redirected regions.
            wrapped.validateInvalidComponents();
        }

        public String toString() {
            return "Wrapped : " + wrapped.toString();
        }

        /**
         * Paints all the dirty regions by delegating to the wrapped
         * RepaintManager.
         */
        public void paintDirtyRegions() {
            wrapped.paintDirtyRegions();
        }

        /**
         * @see javax.swing.RepaintManager#getDoubleBufferMaximumSize
         */
        public Dimension getDoubleBufferMaximumSize() {
            return wrapped.getDoubleBufferMaximumSize();
        }

        /**
         * @see javax.swing.RepaintManager#isDoubleBufferingEnabled
         */
        public boolean isDoubleBufferingEnabled() {
            return wrapped.isDoubleBufferingEnabled();
        }
    }
}
