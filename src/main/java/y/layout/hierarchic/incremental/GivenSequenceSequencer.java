package y.layout.hierarchic.incremental;

import java.util.Comparator;

import y.base.YList;
import y.layout.LayoutGraph;

/**
 * Provides a <code>Sequencer</code> implementation that sorts the nodes of
 * each layer according to the provided sequence comparator.
 * The default sequence comparator is <code>null</code>.
 * @see    #setSequenceComparator(java.util.Comparator) 
 * @see    #sequenceNodeLayers(LayoutGraph, Layers, LayoutDataProvider, ItemFactory)
 */
public class GivenSequenceSequencer implements Sequencer {
  private Comparator sequenceComparator;
  
  /**
   * Instantiates a <code>GivenSequenceSequencer</code> without a
   * sequence comparator.
   * The default sequence comparator is <code>null</code>.
   */
  public GivenSequenceSequencer() {
    this(null);
  }
  
  /**
   * Instantiates a <code>GivenSequenceSequencer</code> for a given
   * sequence comparator.
   * @param sequenceComparator  the new sequence comparator
   */
  public GivenSequenceSequencer(Comparator sequenceComparator) {
    setSequenceComparator(sequenceComparator);
  }
  
  /**
   * Returns the associated sequence comparator.
   * @return the associated sequence comparator
   */
  public Comparator getSequenceComparator() {
    return sequenceComparator;
  }

  /**
   * Sets the associated sequence comparator.
   * @param sequenceComparator the sequence comparator to be set
   */
  public void setSequenceComparator(Comparator sequenceComparator) {
    this.sequenceComparator = sequenceComparator;
  }
  
  /**
   * Sorts the nodes of each layer in <code>layers</code> with the sequence
   * comparator and sets the resulting node order for each layer.
   * @param graph the graph under consideration
   * @param layers the <code>Layers</code> of the graph under consideration
   * @param data the <code>LayoutDataProvider</code> to obtain specific layout settings
   * @param itemFactory the <code>ItemFactory</code> for the graph
   */
  public void sequenceNodeLayers(LayoutGraph graph, Layers layers, LayoutDataProvider data, ItemFactory itemFactory) {
    for(int i=0; i<layers.size(); ++i) {
      YList sortedNodes = new YList(layers.getLayer(i).getList().cursor());
      sortedNodes.sort(sequenceComparator);
      layers.getLayer(i).setNodeOrder(sortedNodes);
    }
  }
}
