package y.layout;

/**
 * DataProvider keys under which labels are handed to layouters as
 * {@link LabelLayoutData} arrays (see {@link LabelLayoutTranslator}).
 */
public interface LabelLayoutKeys
{
  /** Key for a LabelLayoutData[] per edge. */
  public static final Object EDGE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.EDGE_LABEL_LAYOUT_KEY";

  /** Key for a LabelLayoutData[] per node. */
  public static final Object NODE_LABEL_LAYOUT_KEY = "y.layout.LabelLayoutKeys.NODE_LABEL_LAYOUT_KEY";
}
