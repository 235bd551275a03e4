/*
 * Computes the drawn geometry of an edge: the polyline or curve between the source and target node
 * outlines, shortened so arrowheads fit at either end. computeEdgePath works directly on the bend
 * list and port positions. computeSelfLoopPath builds a circle and hands it to clipPathToArrows,
 * which does the same node and arrow trimming on any flattened path. computeArrowPath runs
 * computeEdgePath and then smoothEdgePath to round the corners. The byte results carry bit 4 when
 * the source end was shortened for its arrow and bit 8 for the target end, and the two Point2D
 * arguments receive where the edge meets the node outlines.
 */
package y.view;

import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import y.base.ListCell;
import y.geom.Geom;

class EdgePathUtils {

  private EdgePathUtils() {
    // non-instantiable
  }

  /**
   * Clips off the arrows from given edge path.
   */
  public static byte clipPathToArrows(EdgeRealizer er, GeneralPath path, GeneralPath clippedPath, Point2D srcPoint, Point2D tgtPoint) {
    // Works on a copy of the path's vertices in fcoords. It first drops leading vertices inside
    // the source node, then trailing vertices inside the target node, then trims the clip lengths
    // and finally the arrow lengths off both ends. Throughout, first and last are indices of x
    // coordinates that move toward each other. The result goes to clippedPath and is empty
    // whenever fewer than two vertices survive.
    byte clip = 0;

    // scale arrow length with the line width
    float factor = er.getLineType().getLineWidth();
    if (factor != 1) {
      // A line width of 9 gives 1 + 8/8 = 2, doubling the arrow length used below; a width of 1
      // keeps the factor at 1.
      factor = 1 + (factor - 1) / 8.0f;
    }  

    // Flattening with tolerance 0.5 turns curves into line segments, so each currentSegment call
    // fills only the two-float buffer.
    PathIterator pit = path.getPathIterator(null, 0.5d);

    NodeRealizer src = er.getSourceRealizer();
    NodeRealizer tgt = er.getTargetRealizer();

    // The source port position is only a fallback; it is replaced by the path's first vertex
    // whenever there is one.
    float lx = (float)er.getSourcePort().getX(src);
    float ly = (float)er.getSourcePort().getY(src);
    float[] coords = new float[2];
    
    if (!pit.isDone()) {       
      pit.currentSegment(coords);
      lx = coords[0];   
      ly = coords[1];
    }

    Point2D.Double ip = new Point2D.Double();
    // Advances past vertices inside the source node. On exit, coords holds the first vertex
    // outside (or the final vertex if all are inside) and lx, ly hold the vertex before it.
    while (!pit.isDone()) {
      pit.currentSegment(coords);
      pit.next();
      if (!src.contains(coords[0], coords[1])) {
        break;
      }
      lx = coords[0];
      ly = coords[1];        
    }

    float[] fcoords = new float[32];
    int fcoordsLength = 0;
    // The boundary crossing between the last inside vertex and the first outside vertex becomes
    // the new start; without a crossing, the outside vertex itself starts the path.
    if (src.findIntersection(lx, ly, coords[0], coords[1], ip))  {
      fcoords[fcoordsLength++] = (float)ip.getX();
      fcoords[fcoordsLength++] = (float)ip.getY();
      srcPoint.setLocation(ip);
    } else {
      fcoords[fcoordsLength++] = coords[0];
      fcoords[fcoordsLength++] = coords[1];                
      srcPoint.setLocation(coords[0], coords[1]);        
    }

    // If the iterator is already exhausted, coords keeps the target port position, which then also
    // becomes lx, ly below.
    coords[0] = (float)er.getTargetPort().getX(tgt);
    coords[1] = (float)er.getTargetPort().getY(tgt);

    while (!pit.isDone()) {
      pit.currentSegment(coords);
      pit.next();
      // The buffer doubles when full, so paths of any length fit.
      if (fcoordsLength == fcoords.length) {
        float[] ncoords = new float[fcoords.length * 2];
        System.arraycopy(fcoords, 0, ncoords, 0, fcoords.length);
        fcoords = ncoords;
      }      
      fcoords[fcoordsLength++] = coords[0];
      fcoords[fcoordsLength++] = coords[1];      
    }
    // lx, ly start as the path's final vertex; the backward walk moves them to the outermost
    // vertex still inside the target.
    lx = coords[0];
    ly = coords[1];    

    // walk backwards until leaving the target node
    int end = fcoordsLength;
    // Walks back in pairs, reading y before x. At the first vertex outside the target, the
    // crossing with the segment to lx, ly is written right after that vertex, and end is left on
    // its y so that last = end - 1 indexes the crossing. Without a crossing, last indexes the
    // outside vertex. If every vertex is inside, end reaches 0, last becomes -1 and the result is
    // empty.
    for(; end > 1;) {
      coords[1] = fcoords[--end];
      coords[0] = fcoords[--end];
      if (tgt.contains(coords[0], coords[1])) {
        lx = coords[0];
        ly = coords[1];
        continue;
      }

      if (tgt.findIntersection(lx, ly, coords[0], coords[1], ip)) {
        end++;
        if (end + 2 > fcoords.length) {
          float[] ncoords = new float[end + 4];
          System.arraycopy(fcoords, 0, ncoords, 0, fcoords.length);
          fcoords = ncoords;
        }
        fcoords[++end] = (float)ip.x;                
        fcoords[++end] = (float)ip.y;
        tgtPoint.setLocation(ip);
      } else {
        end++;        
        tgtPoint.setLocation(lx, ly);        
      }
      break;
    }

    int first = 0;
    int last =  end - 1;


    // Removes the source clip length measured along the path. Whole segments are skipped while
    // their summed length stays within the cutoff, and the segment that crosses it gets its start
    // vertex moved forward. Example: cutoff 5 with segments of length 3 and 4 skips the first,
    // then moves the second's start to 2 units before its end (3 + 4 - 5).
    if (first < last) {
      float srcCutoff = (float)(er.getSourceArrow().getClipLength());
      if (srcCutoff > 0) {
        float length = 0;
        while (first < last  && length < srcCutoff) {
          float dx = fcoords[first + 2] - fcoords[first];
          float dy = fcoords[first + 3] - fcoords[first + 1];
          float n = (float)Math.sqrt(dx * dx + dy * dy);
          length += n;
          if (length > srcCutoff) {
            fcoords[first] = fcoords[first + 2] - (length - srcCutoff) * dx / n;
            fcoords[first + 1] = fcoords[first + 3] - (length - srcCutoff) * dy / n;
            break;
          }
          first += 2;
        }
      }
    }

    // Mirror of the previous step from the target end: last moves backwards and the vertex at last
    // is shifted toward its predecessor.
    if (first < last) {
      float tgtCutoff = (float)(er.getTargetArrow().getClipLength());
      if (tgtCutoff > 0) {
        float length = 0;
        while (first < last && length < tgtCutoff) {
          float dx = fcoords[last - 2] - fcoords[last];
          float dy = fcoords[last - 1] - fcoords[last + 1];
          float n = (float)Math.sqrt(dx * dx + dy * dy);
          length += n;
          if (length > tgtCutoff) {
            fcoords[last] = fcoords[last - 2] - (length - tgtCutoff) * dx / n;
            fcoords[last + 1] = fcoords[last - 1] - (length - tgtCutoff) * dy / n;
            break;
          }
          last -= 2;
        }
      }
    }            

    // Shortens the start by the scaled arrow length as straight-line distance from the current
    // start point (px, py), not along the path. Vertices whose successor lies inside that circle
    // are dropped, and the segment leaving the circle is cut where it crosses it.
    if (first < last) {
      // check source arrow
      float limit = (float)er.getSourceArrow().getArrowLength();
      limit *= factor;
      if (limit > 0) {
        float px = fcoords[first];
        float py = fcoords[first + 1];
        float limit_squared = limit * limit;
        float dx, dy;
        // Bit 4 is set only once some segment reaches the circle; if every remaining vertex lies
        // inside it, first meets last and the path ends up empty.
        while (first < last) {
          float dx1 = fcoords[first] - px;
          float dy1 = fcoords[first + 1] - py;
          float d1 = dx1 * dx1 + dy1 * dy1;

          float dx2 = fcoords[first + 2] - px;
          float dy2 = fcoords[first + 3] - py;

          if (dx2*dx2 + dy2*dy2 < limit_squared) {
            first += 2;
            continue;
          }
          dx = fcoords[first + 2] - fcoords[first];
          dy = fcoords[first + 3] - fcoords[first + 1];

          // Solves da*t^2 + db*t + dc = 0 for the point vertex + t*(dx, dy) at distance limit from
          // (px, py); the larger root is where the segment exits the circle. Example: start (0,0),
          // vertex at the start, segment to (10,0), limit 4 gives da 100, db 0, dc -16 and t =
          // 0.4, i.e. (4,0).
          float da = dx * dx + dy * dy;
          float db = 2 * (dx1 * dx + dy1 * dy);
          float dc = (float)(d1 - limit_squared);

          float det = db * db - 4 * da * dc;
          if (det >= 0) {
            // intersection of the segment with the circle of arrow length, larger root
            float t = (-db + (float)Math.sqrt(det)) / (2 * da);
            if (t >= 0 && t <= 1) {
              fcoords[first] += t * dx;
              fcoords[first + 1] += t * dy;
              // When the vertex at first is not the tip itself and a slot precedes it, that slot
              // gets a point 0.1 units nearer the tip, along the direction from the tip to that
              // vertex, and becomes the new start.
              if (d1 > 0 && first >= 2) {
                // correct a tiny offset
                float nd = (float)Math.sqrt(d1);
                fcoords[first - 2] = fcoords[first] - 0.1f * dx1 / nd;
                fcoords[first - 1] = fcoords[first + 1] - 0.1f * dy1 / nd;
                first -= 2;
              }
            }
          }

          // source arrow clipped
          clip |= 4;

          break;
        }
      }
    }

    // Same circle cut from the target end, moving last backwards and setting bit 8; the extra
    // vertex 0.1 units toward the tip is appended after last.
    if (first < last) {              
      // check target arrow
      float limit = (float)er.getTargetArrow().getArrowLength();
      limit *= factor;
      if (limit > 0) {
        float px = fcoords[last];
        float py = fcoords[last + 1];
        float limit_squared = limit * limit;
        float dx, dy;
        while(first < last) {
          float dx1 = fcoords[last] - px;
          float dy1 = fcoords[last + 1] - py;
          float d1 = dx1 * dx1 + dy1 * dy1;

          float dx2 = fcoords[last - 2] - px;
          float dy2 = fcoords[last - 1] - py;

          if (dx2*dx2 + dy2*dy2 < limit_squared) {
            last -= 2;
            continue;
          }

          dx = fcoords[last - 2] - fcoords[last];
          dy = fcoords[last - 1] - fcoords[last + 1];

          float da = dx * dx + dy * dy;
          float db = 2 * (dx1 * dx + dy1 * dy);
          float dc = (float)(d1 - limit_squared);

          float det = db * db - 4 * da * dc;
          if (det >= 0) {
            // intersection of the segment with the circle of arrow length, larger root
            float t = (-db + (float)Math.sqrt(det)) / (2 * da);
            if (t >= 0 && t <= 1) {
              fcoords[last] += t * dx;
              fcoords[last + 1] += t * dy;
              if (d1 > 0 && last < (fcoords.length + 3)) {
                // correct a tiny offset
                float nd = (float)Math.sqrt(d1);
                fcoords[last + 2] = fcoords[last] - 0.1f * dx1 / nd;
                fcoords[last + 3] = fcoords[last + 1] - 0.1f * dy1 / nd;
                last += 2;
              }

            }
          } 
          // target arrow clipped
          clip |= 8;
          break;
        }
      }
    }

    // Reset even when nothing survives, so callers always get either the trimmed polyline or an
    // empty path.
    clippedPath.reset();
    if (first < last) {            
      // Java evaluates the arguments left to right, so this reads x then y and leaves first on the
      // next vertex's x.
      clippedPath.moveTo(fcoords[first++], fcoords[first++]);
      for(int i = first; i <= last;){
        clippedPath.lineTo(fcoords[i++], fcoords[i++]);
      }
    }
    return clip;
  }


  /**
   * @param er must not be <code>null</code>.
   * @param path must not be <code>null</code>. Will be resetted.
   * @param clh must not be <code>null</code>.
   * @param cht must not be <code>null</code>.
   */
  public static byte computeEdgePath(EdgeRealizer er, GeneralPath path, Point2D clh, Point2D cht) {
    // Works on the bend list rather than a flattened path, so only the straight segments near the
    // clip points change. Nothing is added to path until the final moveTo, so every early return
    // leaves it empty and returns 0.
    byte clip = 0;
    BendList bl = er.bends;
    // temporary coordinates.
    Point2D.Double cle = ScratchPoints.getInstance().tempPoint;  
    cle.y = 0;
    cle.x = 0;

    ////////////// SOURCE ARROW SETUP ///////////////

    boolean intersected =  false;
    // src control point
    double cpx, cpy;

    NodeRealizer src = er.getSourceRealizer();
    NodeRealizer tgt = er.getTargetRealizer();

    Port srcPort = er.getSourcePort();
    Port tgtPort = er.getTargetPort();

    path.reset();
    
    // temporary coordinates for src port intersection point: cpx, cpy
    cpx = srcPort.getX(src);
    cpy = srcPort.getY(src);
    ListCell sc = bl.firstCell();
    ListCell sccp = null;

    // An intersection is needed only when the port lies inside the node; otherwise the port is the
    // start and sc stays on the first bend. The walk follows port, then bends, until a segment
    // crosses the node outline. sc is left on the bend ending that segment, and sccp is that
    // bend's predecessor cell.
    if (src.contains(cpx, cpy)) {
      double cpx0, cpy0;
      cpx0 = cpx;
      cpy0 = cpy;
      for (; sc != null; sc = sc.succ()) {
        Bend b = (Bend)sc.getInfo(); 
        intersected = srcPort.findIntersection(src, cpx0, cpy0, b.getX(), b.getY(), cle);
        if (intersected) {
          // port segment intersection
          cpx = cle.x;
          cpy = cle.y;
          sccp = sc.pred();
          break;
        } else {
          cpx0 = b.getX();
          cpy0 = b.getY();
        }
      }

      // If no bend segment crosses, the final segment to the target port is tested and sccp
      // becomes the last cell.
      if (!intersected && sc == null) {
        // no more bends, check segment to target port
        intersected = srcPort.findIntersection(src, cpx0, cpy0, tgtPort.getX(tgt), tgtPort.getY(tgt), cle);
        if (intersected) {
          sccp = bl.lastCell();
          cpx = cle.x;
          cpy = cle.y;
        }
      }

      if (!intersected) {
        // did not intersect
        return clip;
      }            
    }
    // clh receives the source boundary point before any clip or arrow shortening.
    clh.setLocation(cpx, cpy);    

    ////////////// TARGET ARROW SETUP ///////////////

    // target control point
    double cpx1, cpy1;
    // temporary bend coordinates
    double cpx2, cpy2;

    intersected = false;
    // target intersection
    cpx1 = tgtPort.getX(tgt);
    cpy1 = tgtPort.getY(tgt);
    ListCell tc = bl.lastCell();
    ListCell ifbeforep = null;

    boolean isSrc = false;
    // Mirrors the source search from the last bend backwards. Reaching sccp means the crossing
    // segment is the one already cut at the source, so the target is intersected against cpx, cpy
    // and isSrc records that no bend lies between the ends. ifbeforep is the cell after the bend
    // starting the target's crossing segment, so bends from sc up to but excluding ifbeforep lie
    // between the clip points.
    if (tgt.contains(cpx1, cpy1)) {
      double cpx0, cpy0;
      cpx0 = cpx1;
      cpy0 = cpy1;
      for (; tc != null; tc = tc.pred()) {
        if (tc == sccp) {
          intersected = tgtPort.findIntersection(tgt, (double)cpx0, cpy0, cpx, cpy, cle);
          if (!intersected) {
            // did not intersect
            path.reset();
            return clip;
          }
          cpx1 = cle.x;
          cpy1 = cle.y;
          ifbeforep = tc.succ();
          isSrc = true;
          break;
        } else {
          Bend b = (Bend)tc.getInfo();
          cpx2 = b.getX();
          cpy2 = b.getY();
          intersected = tgtPort.findIntersection(tgt, (double)cpx0, cpy0, cpx2, cpy2, cle);
          if (intersected) {
            // port segment intersection
            cpx1 = cle.x;
            cpy1 = cle.y;
            ifbeforep = tc.succ();
            break;
          } else {
            cpx0 = cpx2;
            cpy0 = cpy2;
          }
        }
      }

      if (!isSrc) {
        // tc runs to null only when sccp is null, so the remaining segment goes from the first
        // bend back to the source point.
        if (tc == null) {

          // check segment to source point
          intersected = tgtPort.findIntersection(tgt, cpx0, cpy0, cpx, cpy, cle);
          if (intersected) {
            if (src.contains(cle.x, cle.y)) {
              intersected = false;
            }
            cpx1 = cle.x;
            cpy1 = cle.y;
            ifbeforep = sccp;
          }
        }
      }

      if (!intersected) {
        // did not intersect
        return clip;
      }            
    }
    // cht receives the target boundary point before shortening.
    cht.setLocation(cpx1, cpy1);

    double cutoff;
    // This factor scales the arrow lengths below; the clip lengths are used unscaled.
    double factor = (double)er.getArrowScaleFactor();
    cutoff = er.getSourceArrow().getClipLength();
    // Moves the start forward by the source clip length measured along the path. Example: start
    // (0,0), bends (4,0) and (4,20), cutoff 10. The first segment is only 4 long, so the walk adds
    // 20 for the next one and places the start 14 units back from (4,20), at (4,6), leaving sc on
    // that bend.
    if (cutoff > 0) {
      // clip the line behind source arrow
      double nx, ny;
      if (sc != ifbeforep && sc != null) {
        Bend b = (Bend)sc.getInfo();
        // determine segment endpoint

        nx = b.getX(); 
        ny = b.getY();
      } else {
        // segment endpoint is target intersection
        nx = cpx1; 
        ny = cpy1;
      }
      double dx = nx - cpx;
      double dy = ny - cpy;
      double rest = Math.sqrt(dx * dx + dy * dy);
      if (rest > cutoff) {
        // segment longer than cutoff
        cpx += (cutoff * dx) / rest;
        cpy += (cutoff * dy) / rest;
      } else {
        // move on to next segment
        if (sc == ifbeforep) {
          // we're done, already in the same segment
          return clip;
        }
        if (sc != ifbeforep) {
          double cpx0 = cpx;
          double cpy0 = cpy;
          double theta = 0;
          for (; sc != ifbeforep && theta < cutoff; sc = sc.succ()) {
            Bend b = (Bend)sc.getInfo();
            dx = b.getX() - cpx0;
            dy = b.getY() - cpy0;
            rest = Math.sqrt(dx * dx + dy * dy);
            theta += rest;
            if (theta >= cutoff) {
              cpx = b.getX() - (((theta - cutoff) * dx) / rest);
              cpy = b.getY() - (((theta - cutoff) * dy) / rest);
              break;
            }
            cpx0 = b.getX();
            cpy0 = b.getY();
          }
          // Bends exhausted: the rest is measured to the target point, and if the whole edge is
          // shorter than the cutoff the method returns with nothing drawn.
          if (sc == ifbeforep && theta < cutoff) {
            // last segment up to the target intersection
            dx = cpx1 - cpx0;
            dy = cpy1 - cpy0;
            rest = Math.sqrt(dx * dx + dy * dy);
            theta += rest;
            if (!(theta >= cutoff)) {
              // segment is inside cutoff
              return clip;
            }
            cpx = cpx1 - (((theta - cutoff) * dx) / rest);
            cpy = cpy1 - (((theta - cutoff) * dy) / rest);
          }
        }
      }
    }

    cutoff = er.getTargetArrow().getClipLength();
    // Same walk from the target end, going through tc.pred() toward sccp and leaving tc on the
    // bend right before the new end. The measurement runs to the already shortened start.
    if (cutoff > 0) {
      // clip the end part

      // next segment endpoint
      double ln0;
      double lk0;
      if (tc != sccp && tc != null) {
        Bend b = (Bend)tc.getInfo();
        ln0 = b.getX(); 
        lk0 = b.getY();
      } else {
        ln0 = cpx; 
        lk0 = cpy;
      }

      double dx = ln0 - cpx1;
      double dy = lk0 - cpy1;
      double rest = Math.sqrt(dx * dx + dy * dy);
      if (rest > cutoff) {
        // segment longer than cutoff
        cpx1 += (cutoff * dx) / rest;
        cpy1 += (cutoff * dy) / rest;
      } else {
        // move on to previous segment
        if (tc == sccp || tc == null) {
          return clip;
        }
        if (tc != sccp) {
          double cpx0 = cpx1;
          double cpy0 = cpy1;
          double theta = 0;
          for (; tc != sccp && theta < cutoff; tc = tc.pred()) {
            Bend b = (Bend)tc.getInfo();
            ln0 = b.getX();
            lk0 = b.getY();
            dx = ln0 - cpx0;
            dy = lk0 - cpy0;
            rest = Math.sqrt(dx * dx + dy * dy);
            theta += rest;
            if (theta >= cutoff) {
              cpx1 = ln0 - (((theta - cutoff) * dx) / rest);
              cpy1 = lk0 - (((theta - cutoff) * dy) / rest);
              break;
            }
            cpx0 = ln0;
            cpy0 = lk0;
          }
          if (tc == sccp && theta < cutoff) {
            // first segment up to the source intersection
            dx = cpx - cpx0;
            dy = cpy - cpy0;
            rest = Math.sqrt(dx * dx + dy * dy);
            theta += rest;
            if (!(theta >= cutoff)) {
              // segment is inside cutoff
              return clip;
            }
            cpx1 = cpx - (((theta - cutoff) * dx) / rest);
            cpy1 = cpy - (((theta - cutoff) * dy) / rest);
          }
        }
      }
    }
    // The scaled arrow length is cut only from the first segment, and only when that segment is
    // longer; otherwise the end stays and bit 4 stays clear. Example: arrow length 8, factor 1,
    // segment (0,0) to (20,0) moves the start to (8,0).
    cutoff = er.getSourceArrow().getArrowLength();
    cutoff *= factor;
    if (cutoff > 0) {

      // shorten path by the source arrow length

      double dx, dy;
      // next bendpoint after source
      if (sc == null) {
        cpx2 = cpx1;
        cpy2 = cpy1; 
      } else {
        Bend b = (Bend)sc.getInfo();
        cpx2 = b.getX();
        cpy2 = b.getY();
      }
      dx = cpx2 - cpx;
      dy = cpy2 - cpy;
      double rest = Math.sqrt(dx * dx + dy * dy);
      if (rest > cutoff) {
        cpx += (cutoff * dx) / rest;
        cpy += (cutoff * dy) / rest;
        // source arrow clipped
        clip |= 4;
        }
    }

    cutoff = er.getTargetArrow().getArrowLength();
    cutoff *= factor;

    // Same for the target end, measured against the bend at tc (or the start point), setting bit
    // 8.
    if (cutoff > 0) {

      // shorten path by the target arrow length
      double dx, dy;

      // next bendpoint before target
      if (tc == null) {
        cpx2 = cpx;
        cpy2 = cpy; 
      } else {
        Bend b = (Bend)tc.getInfo();
        cpx2 = b.getX();
        cpy2 = b.getY();
      }
      dx = cpx2 - cpx1;
      dy = cpy2 - cpy1;

      double rest = Math.sqrt(dx * dx + dy * dy);
      if (rest > cutoff) {
        cpx1 += (cutoff * dx) / rest;
        cpy1 += (cutoff * dy) / rest;
        // target arrow clipped
        clip |= 8;
      }
      
    }

    path.moveTo((float)cpx, (float)cpy);
    // Emits bends from sc through tc inclusive; isSrc means no bend lies between the ends, so the
    // path is a single segment.
    if (tc != null && sc != null && !isSrc) {
      ListCell scn = tc.succ();
      while(sc != scn) {
        Bend b = (Bend)sc.getInfo();
        path.lineTo((float)b.getX(), (float)b.getY());
        sc = sc.succ();
      }            
    }

    // connect last bendpoint
    path.lineTo((float)cpx1, (float)cpy1);
    return clip;
  }


  /**
   * Requires at least one bend. The port and bend 0 are the ends of a diameter: port (0,0) and
   * bend (20,0) give center (10,0) and radius 10. A 360-degree arc starting at the port's angle
   * circles back to the port. It is flattened with tolerance 0.2 and trimmed by clipPathToArrows,
   * which supplies the clip bits and both boundary points.
   */
  public static byte computeSelfLoopPath(EdgeRealizer e, GeneralPath path, Point2D clh, Point2D cht) {
    float flatness = 0.2f;

    NodeRealizer nr = e.getSourceRealizer();
    double x0 = e.getSourcePort().getX(nr), y0 = e.getSourcePort().getY(nr);
    Bend b = e.getBend(0);
    double cx = (b.getX() + x0) / 2, cy = (b.getY() + y0) / 2;
    double r = Point2D.distance(cx, cy, x0, y0);
    Arc2D.Float arc = new Arc2D.Float(Arc2D.OPEN);
    arc.setFrameFromCenter(cx, cy, cx - r, cy - r);
    arc.setAngleStart(new Point2D.Double(x0, y0));
    arc.setAngleExtent(360.0);
    PathIterator pit = arc.getPathIterator(null, flatness);
    GeneralPath arcpath = new GeneralPath(Path2D.WIND_NON_ZERO, 2);
    arcpath.append(pit, false);
    GeneralPath lpath = new GeneralPath(Path2D.WIND_NON_ZERO, e.bendCount() + 4);
    byte clip = clipPathToArrows(e, arcpath, lpath, clh, cht);
    pit = lpath.getPathIterator(null);
    path.reset();
    path.append(pit, false);
    return clip;
  }

  /**
   * Returns computeEdgePath's clip bits; smoothing keeps the first and last points, so the trimmed
   * ends stay in place.
   */
  public static byte computeArrowPath(EdgeRealizer e, GeneralPath path, Point2D clh, Point2D cht) {
    byte ret = computeEdgePath(e, path, clh, cht);
    smoothEdgePath(e, path);
    return ret;
  }

  /**
   * Smoothen edge path.
   */
  public static void smoothEdgePath(EdgeRealizer e, GeneralPath path) {
    // Edges without bends are left as they are. The path must consist of moveTo and lineTo
    // segments only, as computeEdgePath produces, because each coordinate buffer holds two floats.
    // Corners get a line to a point before them and a quadratic curve through them; the result is
    // flattened with tolerance 1.0 and written back into path.
    if (e.bendCount() > 0) {
      PathIterator pit = path.getPathIterator(null);
      if (pit.isDone()) {
        return; // empty path, nothing to smooth
      }

      GeneralPath cpath = new GeneralPath(Path2D.WIND_NON_ZERO, e.bendCount() + 2);

      float[] coords = new float[2];
      float[] back = new float[2];
      float[] current = new float[2];
      float[] next = new float[2];
      float[] c4 = new float[2];

      pit.currentSegment(back);
      pit.next();
      cpath.moveTo(back[0], back[1]);
      pit.currentSegment(current);
      pit.next();
      computeUnitOffset(back, current, c4);

      while (!pit.isDone()) {
        pit.currentSegment(next);
        pit.next();

        if (next[0] == current[0] && next[1] == current[1]) {
          // eliminate successive overlapping real bends.
          continue;
        }

        coords[0] = back[0];
        coords[1] = back[1];

        back[0] = current[0];
        back[1] = current[1];

        current[0] = next[0];
        current[1] = next[1];

        // Only a nonzero Geom.orientation of the previous, next and middle vertex produces a curve
        // at the middle vertex back; otherwise just the offset for the following segment is
        // updated.
        int or = Geom.orientation(coords[0], coords[1], current[0], current[1], back[0], back[1]);
        if (or != 0) {
          // c4 still holds the incoming segment's offset, so the line stops that far before the
          // corner; after c4 is recomputed for the outgoing segment, the curve ends that far past
          // it. With segments under 20 long both offsets are half-lengths, so neighbouring curves
          // meet at segment midpoints.
          cpath.lineTo(back[0] - c4[0], back[1] - c4[1]);
          computeUnitOffset(back, current, c4);
          cpath.quadTo(back[0], back[1], back[0] + c4[0], back[1] + c4[1]);
          continue;
        } else {
          computeUnitOffset(back, current, c4);
        }
      }
      cpath.lineTo(current[0], current[1]);
      path.reset();
      path.append(cpath.getPathIterator(null, 1.0d), false);
    }
  }

  /**
   * Example: a segment of length 8 gives an offset of length 4, and one of length 50 gives factor
   * 0.2 and length 10. A zero-length segment takes the half-length branch and yields a zero vector
   * without dividing by zero.
   */
  private static void computeUnitOffset(float[] from, float[] to, float[] offset) {
    float factor;
    offset[0] = to[0] - from[0];
    offset[1] = to[1] - from[1];
    float dist = (float)Math.sqrt(offset[0]*offset[0] + offset[1]*offset[1]);
    // short segments use half their length, longer ones a fixed length of 10
    if (dist < 20) {
      factor = 1 / 2f;
    } else {
      factor = 10 / dist; 
    }
    offset[0] = factor * offset[0];
    offset[1] = factor * offset[1];
  }

  public final static boolean lineIntersectsRect(java.awt.geom.Rectangle2D rect, double x1, double y1, double x2, double y2) {
    double minx = rect.getX();
    double maxx = rect.getX() + rect.getWidth();
    double miny = rect.getY();
    double maxy = rect.getY() + rect.getHeight();

    // Cohen–Sutherland style outcodes: bits 1, 2, 4 and 8 mark left, right, above and below, and
    // points on the border count as outside. A shared bit means both points lie beyond the same
    // side, so the result is false; both codes zero means both points are inside.
    int out1 = 0;
    int out2 = 0;
    if (x1 <= minx) {
      out1 |= 1; // left
    }
    if (x1 >= maxx) {
      out1 |= 2; // right
    }
    if (y1 <= miny) {
      out1 |= 4; // above
    }
    if (y1 >= maxy) {
      out1 |= 8; // below
    }

    if (x2 <= minx) {
      out2 |= 1; // left
    }
    if (x2 >= maxx) {
      out2 |= 2; // right
    }
    if (y2 <= miny) {
      out2 |= 4; // above
    }
    if (y2 >= maxy) {
      out2 |= 8; // below
    }
    if ((out1 & out2) != 0) {
      return false;
    }
    if ((out1 | out2) == 0) {
      // both inside
      return true;
    }

    // Otherwise tests where the line through the two points meets each side's line, accepting only
    // hits strictly within that side's span. Example: rect (0,0,10,10) with points (-5,5) and
    // (15,5) gives slope 0 and y = 5 at x = 10, which is inside, so the result is true.
    double dx = x2 - x1;
    double dy = y2 - y1;
    double m = dy / dx;
    double ny = y1 + m * (maxx - x1);
    if (ny > miny && ny < maxy) {
      // line crosses right side
      return true;
    }
    ny = y1 + m * (minx  - x1);
    if (ny > miny && ny < maxy) {
      // line crossed left side
      return true;
    }
    ny = x1 + (maxy - y1) / m;
    if (ny > minx && ny < maxx) {
      // line crosses bottom side
      return true;
    }
    ny = x1 + (miny - y1) / m;
    if (ny > minx && ny < maxx) {
      // line crosses top side
      return true;
    }
    // no intersection
    return false;
  }

  /**
   * Flattens with tolerance 0.1, collects each segment's end point and rebuilds them as one
   * polyline in reverse order.
   */
  public static GeneralPath reversePath(GeneralPath path) {
    PathIterator pit = path.getPathIterator(null, 0.1d);

    float[] coords = new float[60];
    int count = 0;
    float[] tmp = new float[2];
    while(!pit.isDone()) {
      pit.currentSegment(tmp);

      coords[count++] = tmp[0];
      coords[count++] = tmp[1];

      if (count == coords.length) {
        // grow by at most 300 elements.
        float[] ncoords = new float[Math.min(coords.length * 2, coords.length + 300)];
        System.arraycopy(coords, 0, ncoords, 0, coords.length);
        coords = ncoords;
      }
      pit.next();
    }

    GeneralPath np = new GeneralPath(Path2D.WIND_NON_ZERO, 5 + count / 2);

    // tmp still holds the last point read, so it starts the reversed path. The loop begins at
    // count - 3, the y of the second-to-last point, and reads y before x. Example: points A, B, C
    // give count 6, moveTo C, then lineTo B and lineTo A.
    np.moveTo(tmp[0], tmp[1]);
    for(int i = count - 3; i >= 0; ) {
      float y = coords[i--];
      np.lineTo(coords[i--], y);
    }
    return np;
  }
}
