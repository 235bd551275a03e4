package y.layout.labeling;

import java.util.BitSet;

/**
 * The occupied cells of an occupancy grid, one bit per cell in row order.
 */
class CellBitSet extends BitSet {
  CellBitSet(int cellCount) {
    super(cellCount);
  }
}
