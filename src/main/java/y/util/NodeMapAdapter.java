package y.util;

import y.base.NodeMap;

/**
 * A node map whose methods all refuse; subclasses give the ones they support.
 */
public class NodeMapAdapter extends DataMapAdapter implements NodeMap {
}
