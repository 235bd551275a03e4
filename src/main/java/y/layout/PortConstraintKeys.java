package y.layout;

/**
 * DataProvider keys for port constraints and edge groups.
 */
public interface PortConstraintKeys
{
  /** Key for the {@link PortConstraint} at the source of each edge. */
  public static final Object SOURCE_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.SOURCE_PORT_CONSTRAINT_KEY";

  /** Key for the {@link PortConstraint} at the target of each edge. */
  public static final Object TARGET_PORT_CONSTRAINT_KEY = "y.layout.PortConstraintKeys.TARGET_PORT_CONSTRAINT_KEY";

  /** Key for an id per edge; edges with the same id at the same source share their source port. */
  public static final Object SOURCE_GROUPID_KEY = "y.layout.PortConstraintKeys.SOURCE_GROUPID_KEY";

  /** Key for an id per edge; edges with the same id at the same target share their target port. */
  public static final Object TARGET_GROUPID_KEY = "y.layout.PortConstraintKeys.TARGET_GROUPID_KEY";
}
