package y.layout.labeling;

import y.base.DataProvider;
import y.base.EdgeCursor;
import y.base.NodeCursor;
import y.base.YList;
import y.layout.AbstractLayoutStage;
import y.layout.EdgeLabelLayout;
import y.layout.FreeEdgeLabelModel;
import y.layout.FreeNodeLabelModel;
import y.layout.LabelCandidate;
import y.layout.LabelLayout;
import y.layout.LayoutGraph;
import y.layout.NodeLabelLayout;
import y.layout.ProfitModel;

/**
 * The base of the label placement algorithms. As a layout stage it first runs its core
 * layouter, then places the labels of the graph: it collects them, computes the candidate
 * positions of each from its label model, lets the subclass choose one candidate per label,
 * and writes the chosen candidate back to the label's model parameter.
 */
public abstract class AbstractLabelingAlgorithm extends AbstractLayoutStage {
  private boolean placeNodeLabels = true;
  private boolean placeEdgeLabels = true;
  private Object selectionKey;
  private ProfitModel profitModel;

  public boolean canLayout(LayoutGraph graph) {
    return canLayoutCore(graph);
  }

  /** Runs the core layouter, then places the labels. */
  public void doLayout(LayoutGraph graph) {
    doLayoutCore(graph);
    label(graph);
  }

  /**
   * Places the labels of the graph. Labels that are not to be placed (node or edge labels
   * switched off, or not selected) keep their place and act as obstacles.
   */
  public void label(LayoutGraph graph) {
    DataProvider selection = selectionKey == null ? null : graph.getDataProvider(selectionKey);
    YList items = new YList();
    for (NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
      NodeLabelLayout[] labels = graph.getLabelLayout(nc.node());
      for (int i = 0; i < labels.length; i++) {
        LabelItem item = new NodeLabelItem(items.size(), labels[i]);
        item.setSinglePlacement(!isPlaced(labels[i], placeNodeLabels, selection));
        items.add(item);
      }
    }
    for (EdgeCursor ec = graph.edges(); ec.ok(); ec.next()) {
      EdgeLabelLayout[] labels = graph.getLabelLayout(ec.edge());
      for (int i = 0; i < labels.length; i++) {
        LabelItem item = new EdgeLabelItem(items.size(), labels[i]);
        item.setSinglePlacement(!isPlaced(labels[i], placeEdgeLabels, selection));
        items.add(item);
      }
    }
    LabelItem[] itemArray = (LabelItem[]) items.toArray(new LabelItem[items.size()]);
    configureSettings(graph, itemArray.length);
    for (int i = 0; i < itemArray.length; i++) {
      computeCandidates(graph, itemArray[i]);
    }
    runLabeling(graph, itemArray);
  }

  private static boolean isPlaced(LabelLayout label, boolean kindPlaced, DataProvider selection) {
    return kindPlaced && (selection == null || selection.getBool(label));
  }

  /** Free labels get candidates sampled around their owner; the others those of their model. */
  private void computeCandidates(LayoutGraph graph, LabelItem item) {
    if (!item.isSinglePlacement() && item instanceof NodeLabelItem
        && ((NodeLabelItem) item).layout.getLabelModel() instanceof FreeNodeLabelModel) {
      item.setCandidates(LabelCandidates.nodeLabelCandidates(((NodeLabelItem) item).layout, graph));
    } else if (!item.isSinglePlacement() && item instanceof EdgeLabelItem
        && ((EdgeLabelItem) item).layout.getLabelModel() instanceof FreeEdgeLabelModel) {
      item.setCandidates(LabelCandidates.edgeLabelCandidates(((EdgeLabelItem) item).layout, graph));
    } else {
      item.computeCandidates(graph);
    }
  }

  /** Prepares the placement for a graph with the given number of labels. */
  abstract void configureSettings(LayoutGraph graph, int moreObjects);

  /** Chooses a candidate for each item and applies it. */
  abstract void runLabeling(LayoutGraph graph, LabelItem[] items);

  /** The profit of a candidate by the profit model; 1 without a model. */
  double getProfit(LabelCandidate candidate) {
    return profitModel == null ? 1 : profitModel.getProfit(candidate);
  }

  public ProfitModel getProfitModel() {
    return profitModel;
  }

  /** Sets the model that rates the candidates. */
  public void setProfitModel(ProfitModel profitModel) {
    this.profitModel = profitModel;
  }

  public boolean isPlaceNodeLabels() {
    return placeNodeLabels;
  }

  /** Whether node labels are placed (default true). */
  public void setPlaceNodeLabels(boolean placeNodeLabels) {
    this.placeNodeLabels = placeNodeLabels;
  }

  public boolean isPlaceEdgeLabels() {
    return placeEdgeLabels;
  }

  /** Whether edge labels are placed (default true). */
  public void setPlaceEdgeLabels(boolean placeEdgeLabels) {
    this.placeEdgeLabels = placeEdgeLabels;
  }

  public Object getSelection() {
    return selectionKey;
  }

  /**
   * Sets the key of a data provider that answers for each label layout whether it is placed;
   * null places all labels.
   */
  public void setSelection(Object key) {
    this.selectionKey = key;
  }
}
