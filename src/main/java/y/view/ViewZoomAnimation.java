/*
 * Animates a Graph2DView from its current zoom and center to a target zoom and center by linear
 * interpolation, preferring 500 ms. initAnimation records the start values, so it must run before
 * any calcFrame call.
 */
package y.view;

import java.awt.geom.Point2D;

import y.anim.AnimationListener;
import y.anim.AnimationObject;

class ViewZoomAnimation implements AnimationObject {
    double startZoom, targetZoom;
    Point2D startCenter, targetCenter;
    Graph2DView view;

    public ViewZoomAnimation(Graph2DView view, double targetZoom, Point2D targetCenter) {
        this.targetZoom = targetZoom;
        this.targetCenter = targetCenter;
        this.view = view;
    }

    public AnimationListener getListener() {
        return view;
    }

    public long preferredDuration() {
        return 500;
    }

    public void initAnimation() {
        startZoom = view.getZoom();
        startCenter = view.getCenter();
    }

    public void calcFrame(double t) {
        // Example: t 0.25 from zoom 1 to 3 gives 0.75 + 0.75 = 1.5.
        double tc = 1.0 - t;

        view.setZoom(tc * startZoom + t * targetZoom);
        view.setCenter(
                tc * startCenter.getX() + t * targetCenter.getX(),
                tc * startCenter.getY() + t * targetCenter.getY());
    }

    public void disposeAnimation() {
    }
}
