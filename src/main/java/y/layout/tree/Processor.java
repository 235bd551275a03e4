package y.layout.tree;

import y.base.DataMap;

/**
 * Changes the graph before the {@link GenericTreeLayouter} places the subtrees and undoes the
 * change afterwards.
 */
public interface Processor
{
    /**
     * Called before the layout with the maps of node placers, child connectors and subtree shapes.
     */
    void preProcess(DataMap nodePlacerMap, DataMap connectorMap, DataMap subtreeShapeMap);

    /**
     * Called after the layout.
     */
    void postProcess();
}
