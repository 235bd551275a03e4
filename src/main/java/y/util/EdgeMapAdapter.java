package y.util;

import y.base.EdgeMap;

/**
 * An edge map whose methods all refuse; subclasses give the ones they support.
 */
public class EdgeMapAdapter extends DataMapAdapter implements EdgeMap {
}
