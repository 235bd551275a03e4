package y.layout.hierarchic.incremental;

import y.base.ListCell;
import y.base.Node;
import y.layout.LayoutGraph;

/**
 * Merges layerings layer by layer. The policy aligns the first layers (18, the default),
 * the last layers (34) or the middle layers (66) of both layerings.
 */
public class DefaultLayeredComponentsMerger implements LayeredComponentsMerger {
  private final byte policy;

  /**
   * Creates a merger that aligns the first layers.
   */
  public DefaultLayeredComponentsMerger() {
    this((byte) 18);
  }

  /**
   * Creates a merger with the given alignment policy.
   */
  public DefaultLayeredComponentsMerger(byte policy) {
    this.policy = policy;
  }

  public void merge(LayoutGraph graph, LayoutDataProvider ldp, Layers srcLayers, Layers targetLayers) {
    int offset;
    switch (policy) {
      case 34:
        offset = targetLayers.size() - srcLayers.size();
        break;
      case 66:
        offset = (targetLayers.size() - srcLayers.size()) / 2;
        break;
      default:
        offset = 0;
    }
    for (; offset < 0; offset++) {
      targetLayers.insert(srcLayers.getLayer(-offset - 1).getType(), 0);
    }
    for (int i = 0; i < srcLayers.size(); i++) {
      Layer src = srcLayers.getLayer(i);
      if (offset + i == targetLayers.size()) {
        targetLayers.insert(src.getType(), offset + i);
      }
      Layer target = targetLayers.getLayer(offset + i);
      for (ListCell cell = src.getList().firstCell(); cell != null; cell = cell.succ()) {
        target.add((Node) cell.getInfo());
      }
    }
  }
}
