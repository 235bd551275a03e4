package y.layout.tree;

/**
 * A subtree shape seen through the matrix of a node placer; see {@link SubtreeShapeView}.
 */
public class SubtreeContext extends SubtreeShapeView
{
    /**
     * Creates a view of the shape through the matrix.
     */
    public SubtreeContext(AbstractRotatableNodePlacer.Matrix matrix, GenericTreeLayouter.SubtreeShape shape)
    {
        super(matrix, shape);
    }
}
