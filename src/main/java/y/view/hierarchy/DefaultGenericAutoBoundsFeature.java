package y.view.hierarchy;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;

import y.base.Node;
import y.base.NodeCursor;
import y.geom.YDimension;
import y.view.GenericNodeRealizer;
import y.view.Graph2D;
import y.view.NodeLabel;
import y.view.NodeRealizer;

/**
 * Convenience implementation of the {@link y.view.hierarchy.GenericGroupNodeRealizer.GenericAutoBoundsFeature}
 * interface that is used by the generic realizer implementations.
 */
public class DefaultGenericAutoBoundsFeature implements GenericGroupNodeRealizer.GenericAutoBoundsFeature, GenericNodeRealizer.LabelBoundsChangedHandler, GenericNodeRealizer.GenericSizeConstraintProvider {

	private boolean considerNodeLabelSize;

	/**
	 * Constructs a DefaultGenericAutoBoundsFeature that will only consider
	 * the values of {@link y.view.NodeRealizer#getMinimalInsets()} when
	 * calculating the frame of the generic realizer.
	 */
	public DefaultGenericAutoBoundsFeature() {
		this(false);
	}

	/**
	 * Constructs a DefaultGenericAutoBoundsFeature that will
	 * consider the bounds of all associated labels if this is <code>true</code>
	 * when calculating the frame of the generic node realizer.
	 * Otherwise only the values of {@link y.view.NodeRealizer#getMinimalInsets()}
	 * are used.
	 */
	public DefaultGenericAutoBoundsFeature(boolean considerNodeLabelSize) {
		this.considerNodeLabelSize = considerNodeLabelSize;
	}

	/**
	 * Returns <code>true</code> if the bounds of the associated labels are
	 * considered in the calculation of the preferred bounds for a
	 * {@link y.view.hierarchy.GenericGroupNodeRealizer}.
	 * @return <code>true</code> if the bounds of the associated labels are
	 * considered in the calculation of the preferred bounds, <code>false</code>
	 * otherwise.
	 */
	public boolean isConsiderNodeLabelSize() {
		return considerNodeLabelSize;
	}

	/**
	 * Specifies whether or not the node label bounds are considered
	 * in the calculation of the preferred realizer bounds.
	 * @param b the new constraint.
	 */
	public void setConsiderNodeLabelSize(boolean b) {
		this.considerNodeLabelSize = b;
	}

	private boolean hasNoChildren(NodeRealizer nr) {
		HierarchyManager hm = getHierarchyManager(nr);
		return hm == null ||
				!hm.getChildren(nr.getNode()).ok();
	}

	public void recalculateBounds(NodeRealizer nr) {
		if (nr instanceof GenericGroupNodeRealizer) {
			GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer) nr;
			if (!realizer.isAutoResize()) {
				// auto resize is turned off
				// don't have to do anything
				return;
			}
			// reset dirty state
			realizer.setBoundsDirty(false);

			if (!realizer.isGroupClosed() && !hasNoChildren(realizer)) {
				Rectangle2D minBounds = calcMinimumBounds(nr);
				nr.setSize(minBounds.getWidth(), minBounds.getHeight());
				nr.setLocation(minBounds.getX(), minBounds.getY());
			} else if(isConsiderNodeLabelSize()) {
				Dimension2D dim = calculateMinimalLabelSize(realizer);

				double width = realizer.getWidth();
				double height = realizer.getHeight();
				boolean changed = false;

				if (width < dim.getWidth()) {
					width = dim.getWidth();
					changed = true;
				}
				if (height < dim.getHeight()) {
					height = dim.getHeight();
					changed = true;
				}
				if (changed) {
					realizer.setFrame(realizer.getX(), realizer.getY(), width, height);
				}
			}
		}
	}

	/**
	 * Calculates a minimum size that will not produce any empty space between
	 * the contents and the border of the node.
	 */
	protected Rectangle2D calcMinimumBounds(NodeRealizer nr) {
		double x = nr.getX();
		double y = nr.getY();
		double w = nr.getWidth();
		double h = nr.getHeight();

		Rectangle2D bounds = new Rectangle2D.Double(x, y, w, h);
		if (nr instanceof GenericGroupNodeRealizer) {
			GenericGroupNodeRealizer rgg = (GenericGroupNodeRealizer) nr;

			Insets borderInsets = rgg.getBorderInsets();

			Rectangle2D minInset = calcMinimumInsetBounds(nr);

			x = minInset.getX() - borderInsets.left;
			y = minInset.getY() - borderInsets.top;
			if (considerNodeLabelSize) {
				Dimension2D dim = calculateMinimalLabelSize(rgg);
				w = Math.max(minInset.getWidth() + borderInsets.left + borderInsets.right, dim.getWidth());
				h = Math.max(minInset.getHeight() + borderInsets.top + borderInsets.bottom, dim.getHeight());
			} else {
				w = minInset.getWidth() + borderInsets.left + borderInsets.right;
				h = minInset.getHeight() + borderInsets.top + borderInsets.bottom;
			}
			minInset.setFrame(x, y, w, h);
			return minInset;
		}
		return bounds;
	}

	protected Dimension2D calculateMinimalLabelSize(NodeRealizer nr) {
		Dimension dim = new Dimension();
		if (nr.labelCount() > 0) {
			NodeLabel lbl = nr.getLabel();
			byte policy = lbl.getAutoSizePolicy();
			double width, height;
			if (policy == 4) {
				width = lbl.getContentWidth();
				height = lbl.getContentHeight();
			} else if (policy != 0) {
				// temporarily switch off auto sizing to measure the label, then restore it
				double contentWidth = lbl.getContentWidth();
				double contentHeight = lbl.getContentHeight();
				lbl.internalSetAutoSizePolicy((byte) 0);
				lbl.calculateSize();
				width = lbl.getContentWidth();
				height = lbl.getContentHeight();
				lbl.internalSetAutoSizePolicy(policy);
				lbl.setContentSize(contentWidth, contentHeight);
			} else {
				width = lbl.getContentWidth();
				height = lbl.getContentHeight();
			}
			double stateWidth = 0;
			double stateHeight = 0;
			// also consider state labels that may be reserved for certain configurations
			if (nr instanceof GenericGroupNodeRealizer) {
				String configuration = ((GenericGroupNodeRealizer)nr).getConfiguration();
				GenericNodeRealizer.Painter paint = (GenericNodeRealizer.Painter)
						GenericNodeRealizer.getFactory().getImplementation(configuration,
								GenericNodeRealizer.Painter.class);
				if (paint instanceof GroupNodePainter) {
					NodeLabel stateLabel = ((GroupNodePainter)paint).getStateLabel(nr);
					if (stateLabel != null) {
						stateWidth = stateLabel.getWidth();
						stateHeight = stateLabel.getHeight();
					}
				}
			}
			dim.setSize(width + stateWidth,
					Math.max(height, stateHeight));
		}
		return dim;
	}

	/**
	 * Returns the bounding box of all nodes in the group, enlarged by the
	 * auto bounds insets.
	 */
	public Rectangle2D calcMinimumInsetBounds(NodeRealizer nr) {
		Rectangle2D bounds = calcMinimumGroupBounds(nr);
		Insets insets = getAutoBoundsInsets(nr);

		if (bounds != null) {
			bounds.setFrame(
					bounds.getX() - insets.left,
					bounds.getY() - insets.top,
					bounds.getWidth() + insets.left + insets.right,
					bounds.getHeight() + insets.top + insets.bottom);
		}
		return bounds;
	}

	/**
	 * Gets the bounding box of all nodes in the group.
	 */
	public Rectangle2D calcMinimumGroupBounds(NodeRealizer nr) {
		if (!(nr instanceof GenericGroupNodeRealizer))
			return new Rectangle2D.Double(nr.getX(), nr.getY(), nr.getWidth(), nr.getHeight());

		GenericGroupNodeRealizer groupRealizer = (GenericGroupNodeRealizer) nr;
		Insets groupInsets = getAutoBoundsInsets(groupRealizer);

		if (groupRealizer.isGroupClosed() || hasNoChildren(groupRealizer)) {
			return new Rectangle2D.Double(nr.getX(), nr.getY(), groupInsets.left + groupInsets.right, groupInsets.top + groupInsets.bottom);
		} else {
			Rectangle2D unionRect = new Rectangle2D.Double(-1, -1, -1, -1);

			HierarchyManager hm = getHierarchyManager(nr);
			if (hm != null) {
				Node v = groupRealizer.getNode();
				Graph2D graph = (Graph2D) v.getGraph();

				if (!hm.isGroupNode(v)) {
					//A node that is not isGroupNode has no children. We can handle this
					//node as a normal node.
				} else {
					int childCount = hm.getChildren(v).size();
					if (childCount <= 0) {
						//A group node with no children is painted the same ways as a normal node.
					} else { // childcount >= 1     We have at least one subgraph.
						NodeCursor nc = hm.getChildren(v); // iterate through all children
						while (nc.ok()) {
							graph.getRealizer(nc.node()).calcUnionRect(unionRect);
							nc.next();
						}
						return unionRect;
					}
				}
			}

			Insets onlyBorderInsets = getAutoBoundsInsets(groupRealizer);

			return new Rectangle2D.Double(
					nr.getX() + onlyBorderInsets.left,
					nr.getY() + onlyBorderInsets.top,
					nr.getWidth() - onlyBorderInsets.left - onlyBorderInsets.right,
					nr.getHeight() - onlyBorderInsets.top - onlyBorderInsets.bottom);
		}
	}

	/**
	 * Returns the insets of the group node, including the space reserved for its label.
	 */
	public Insets getAutoBoundsInsets(NodeRealizer nr) {
		if (nr instanceof GenericGroupNodeRealizer) {
			GenericGroupNodeRealizer realizer = (GenericGroupNodeRealizer) nr;
			double top = 0;
			double bottom = 0;
			double left = 0;
			double right = 0;

			if (realizer.labelCount() > 0) {
				NodeLabel label = realizer.getLabel();
				if (label.isVisible()) {
					switch (label.getPosition()) {
						case 101:
						case 119:
						case 120:
							if (label.getAutoSizePolicy() != 2 &&
									label.getAutoSizePolicy() != 3) {
								bottom = label.getHeight();
							}
							break;

						case 102:
						case 117:
						case 118:
							if (label.getAutoSizePolicy() != 2 &&
									label.getAutoSizePolicy() != 3) {
								top = label.getHeight();
							}
							break;

						case 115:
							if (label.getAutoSizePolicy() != 1 &&
									label.getAutoSizePolicy() != 3) {
								left = label.getWidth();
							}
							break;

						case 116:
							if (label.getAutoSizePolicy() != 1 &&
									label.getAutoSizePolicy() != 3) {
								right = label.getWidth();
							}
							break;

						default:
							break;
					}
				}
			}

			Insets insets = realizer.getMinimalInsets();
			return new Insets((int) Math.rint(insets.top + top),
					(int) Math.rint(insets.left + left),
					(int) Math.rint(insets.bottom + bottom),
					(int) Math.rint(insets.right + right));
		}
		return new Insets(0, 0, 0, 0);
	}

	/**
	 * Returns the hierarchy manager associated with the graph that contains the given
	 * {@link y.view.NodeRealizer}.
	 * @param nr the node whose hierarchy manager is to be retrieved.
	 * @return the hierarchy manager or <code>null</code> if the given {@link y.view.NodeRealizer}
	 * does not know to which {@link y.base.Graph} the corresponding
	 * {@link y.base.Node} belongs to.
	 */
	protected HierarchyManager getHierarchyManager(NodeRealizer nr) {
		Node node = nr.getNode();
		if (node == null)
			return null;
		return HierarchyManager.getInstance(node.getGraph());
	}

	public void labelBoundsChanged(NodeRealizer nr, NodeLabel nl) {
		if (isConsiderNodeLabelSize()) {
			if (nr instanceof GenericGroupNodeRealizer) {
				// for group nodes only the main label and the "state label"
				// trigger a recalculation of the realizer bounds
				String configuration = ((GenericGroupNodeRealizer)nr).getConfiguration();
				GenericNodeRealizer.Painter paint = (GenericNodeRealizer.Painter)
						GenericNodeRealizer.getFactory().getImplementation(configuration,
								GenericNodeRealizer.Painter.class);
				NodeLabel stateLabel = null;
				if (paint instanceof GroupNodePainter) {
					stateLabel = ((GroupNodePainter)paint).getStateLabel(nr);
				}
				if (nl == nr.getLabel() ||
						(stateLabel != null && nl == stateLabel)) {
					nr.calcUnionRect(new Rectangle2D.Double());
				}
			} else {
				nr.calcUnionRect(new Rectangle2D.Double());
			}
		}
	}

	/**
	 * Returns the minimum bounds of the node.
	 *
	 * The default implementation considers the insets of the node and the size of the
	 * associated labels iff {@link #isConsiderNodeLabelSize} returns <code>true</code>.
	 */
	public YDimension getMinimumSize(NodeRealizer nr) {
		Insets insets = getAutoBoundsInsets(nr);
		double iw = insets.left + insets.right;
		double ih = insets.top + insets.bottom;
		YDimension size;
		if (isConsiderNodeLabelSize()) {
			Dimension2D dim = calculateMinimalLabelSize(nr);
			size = new YDimension(
					Math.max(iw, dim.getWidth()),
					Math.max(ih, dim.getHeight()));
		} else {
			if (nr instanceof GenericGroupNodeRealizer && ((GenericGroupNodeRealizer)nr).isGroupClosed()) {
				return new YDimension (1, 1);
			}
			size = new YDimension(iw, ih);
		}
		return size;
	}

	/**
	 * Returns <code>Integer.MAX_VALUE</code> for the width and height.
	 */
	public YDimension getMaximumSize(NodeRealizer nr) {
		// impose virtually no limits on how large the node can be
		return new YDimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

}
