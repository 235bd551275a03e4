package y.layout.grouping;

/**
 * Interface for keys used by stages of the grouping package.
 */
public interface GroupingKeys {
    /**
     * Key that represents the node id (set by stages).
     */
    public static final Object NODE_ID_DPKEY =
	"y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";

    /**
     * Key that represents the id of the parent (group) node (set by 
     * stages).
     */
    public static final Object PARENT_NODE_ID_DPKEY =
	"y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";

    /**
     * Key that represents the is-group-node info.
     */
    public static final Object GROUP_DPKEY =
	"y.layout.grouping.GroupingKeys.GROUP_DPKEY";

    /**
     * Key that represents the group insets information.
     */
    public static final Object GROUP_NODE_INSETS_DPKEY =
	"y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY"+".";

    /**
     * Key that represents the minimum size of a group node (set by stages).
     */
    public static final Object MINIMUM_NODE_SIZE_DPKEY =
	"y.layout.grouping.GroupingKeys.MINIMUM_BOUNDS_DPKEY";
}
