/*
 * Keeps one model graph and any number of registered view graphs structurally in step, in both
 * directions. Each view carries four data providers that map its nodes and edges to model elements
 * and back, and ChangeListener turns graph events into GraphUpdate objects: model events are
 * replayed on every view, while view events are applied to the model and the resulting inverse is
 * replayed on the other views. Copies run through FilteredCopier, which honours each view's
 * Filter, and TrackingCopyFactory, which records copied elements and writes the mapping providers
 * after each copy. getInstance keeps one manager per model graph, and dispose detaches its
 * listeners and providers.
 */
package y.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.WeakHashMap;

import y.base.DataProvider;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.EdgeList;
import y.base.EdgeMap;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.NodeMap;
import y.util.DataProviders;
import y.util.GraphCopier;
import y.util.GraphCopier.CopyFactory;
import y.util.Maps;

public class ModelViewManager {
    /**
     * Key under which getInstance stores this manager on the model graph; a second getInstance
     * call on the same graph finds it there instead of building another manager.
     */
    private final static Object MANAGER_KEY = ModelViewManager.class
            .getName() + ".MANAGER_KEY";
    /**
     * Stored on each view as a constant provider returning the model; addViewGraph rejects any
     * graph that already has it, so a graph is attached to at most one model through this class.
     */
    private final static Object MODEL_KEY = ModelViewManager.class
            .getName() + ".MODEL_KEY";
    /**
     * The four mapping keys below live only on view graphs, never on the model, so every lookup
     * involving the model reads the maps of the view side of the pair.
     */
    private final static Object MODEL_2_VIEW_EDGES = ModelViewManager.class
            .getName() + ".MODEL_2_VIEW_EDGES";
    private final static Object MODEL_2_VIEW_NODES = ModelViewManager.class
            .getName() + ".MODEL_2_VIEW_NODES";
    private final static Object VIEW_2_MODEL_EDGES = ModelViewManager.class
            .getName() + ".VIEW_2_MODEL_EDGES";
    private final static Object VIEW_2_MODEL_NODES = ModelViewManager.class
            .getName() + ".VIEW_2_MODEL_NODES";
    
    /**
     * The graph whose changes are pushed to all views and which receives changes from views
     * registered with updateOnChange.
     */
    private final Graph model;
    /**
     * Returned by copyFactoryFor whenever the model is the copy target; it wraps the model's own
     * copy factory as it was at construction time.
     */
    private final TrackingCopyFactory modelCopyFactory;
    /**
     * Registered on the model for the manager's whole lifetime; it is switched off while the
     * manager itself writes into the model, so those writes are not echoed back to the views as
     * new events.
     */
    private final ChangeListener modelListener = new ChangeListener(new UpdateHandler() {
        public void handle(final GraphUpdate update) {
            applyToViews(update);
        }
    });
    /**
     * One shared listener instance is added to every view that updates the model, so its enabled
     * flag silences all views at once, which applyToViews relies on while it writes into the
     * views.
     */
    private final ChangeListener viewListener = new ChangeListener(new UpdateHandler() {
        public void handle(final GraphUpdate update) {
            applyToModel(update);
        }
    });
    /**
     * Registration order of the views; applyToViews and ViewIterator walk views in this order.
     */
    private final List viewGraphList;
    /**
     * Maps each view graph to its ViewState; its key set is the membership test used by checkView
     * and by ChangeListener.isManaged.
     */
    private final Map viewStates;
    /**
     * Fallback tracking factory for views created without a factory and for graphs that have no
     * ViewState factory.
     */
    private TrackingCopyFactory defaultCopyFactory;
    
    /**
     * Only reachable through getInstance, which guarantees a single manager per model; the model
     * listener is attached at once, so every later model change is forwarded.
     */
    private ModelViewManager(final Graph model) {
        this.model = model;
        this.model.addGraphListener(modelListener);
        
        this.modelCopyFactory = new TrackingCopyFactory(this.model.getGraphCopyFactory());
        
        this.viewGraphList = new ArrayList(2);
        this.viewStates = new HashMap();
        // A null wrapped factory makes TrackingCopyFactory fall back to createDefaultFactory.
        this.defaultCopyFactory = new TrackingCopyFactory(null);
    }
    
    public Graph getModel() {
        return model;
    }
    
    /**
     * Builds a new graph from the given factory, or from the default one when it is null, fills it
     * with the filtered model contents and registers it as a view.
     */
    public Graph createViewGraph(final CopyFactory factory,
                                 final Filter filter,
                                 final boolean updateOnChange) {
        return initViewGraph(null, factory, filter, updateOnChange, true);
    }
    
    /**
     * Registers an existing graph without copying anything into it, so its elements start unbound;
     * bindModelToView or synchronizeModelToViewGraph are needed to relate them to model elements.
     */
    public void addViewGraph(final Graph graph,
                             final Filter filter,
                             final boolean updateOnChange) {
        if (graph == null)
            throw new IllegalArgumentException("null");
        
        if (graph.getDataProvider(MODEL_KEY) != null)
            throw new IllegalArgumentException("view already associated to a model");
        
        initViewGraph(graph, graph.getGraphCopyFactory(), filter, updateOnChange, false);
    }
    
    /**
     * Shared setup for both registration paths: pick a tracking factory, create the graph if
     * needed, install the mapping providers, optionally copy the model, then record the view.
     */
    private Graph initViewGraph(Graph graph,
                                final CopyFactory factory,
                                final Filter filter,
                                final boolean updateOnChange,
                                final boolean copyModel) {
        // A null factory shares the current defaultCopyFactory instance; a later
        // setDefaultCopyFactory replaces the field but not the reference already stored in this
        // view's ViewState.
        final TrackingCopyFactory copyFactory = factory != null
                ? new TrackingCopyFactory(factory) : defaultCopyFactory;
        
        if (graph == null) {
            graph = copyFactory.createGraph();
        }
        
        // The graph's own copy factory is set to the unwrapped factory, so copies the graph makes
        // by itself do not touch the mapping providers.
        graph.setGraphCopyFactory(copyFactory.getWrapped());
        
        // The providers must exist before the copy below, because
        // TrackingCopyFactory.postCopyGraphData reads them from the target graph to record
        // model-to-view bindings.
        graph.addDataProvider(MODEL_KEY, DataProviders.createConstantDataProvider(model));
        graph.addDataProvider(MODEL_2_VIEW_EDGES, Maps.createEdgeMap(new WeakHashMap()));
        graph.addDataProvider(MODEL_2_VIEW_NODES, Maps.createNodeMap(new WeakHashMap()));
        graph.addDataProvider(VIEW_2_MODEL_EDGES, Maps.createEdgeMap(new WeakHashMap()));
        graph.addDataProvider(VIEW_2_MODEL_NODES, Maps.createNodeMap(new WeakHashMap()));
        
        // The model is the copy source here, so the tracking factory binds every copied node and
        // edge to its model original.
        if (copyModel)
            new FilteredCopier(copyFactory, filter).copy(model, graph);
        
        // Without the listener, edits to this view stay local unless a create or remove call asks
        // for an update.
        if (updateOnChange)
            graph.addGraphListener(viewListener);
        
        viewGraphList.add(graph);
        // The ViewState is added last, so during the initial copy the graph is not yet managed and
        // ChangeListener ignores its events.
        viewStates.put(graph, new ViewState(copyFactory, filter, updateOnChange));
        
        return graph;
    }
    
    /**
     * A null graph is ignored, while a graph that is not a view throws; the view keeps its
     * elements, but loses its listener and all mapping providers.
     */
    public void removeViewGraph(final Graph graph) {
        if (graph == null)
            return;
        
        checkView(graph);
        
        unregisterView(graph);
        
        viewStates.remove(graph);
        viewGraphList.remove(graph);
    }
    
    /**
     * Wraps the list iterator so callers cannot remove views through it; views can only leave
     * through removeViewGraph or dispose.
     */
    public Iterator viewGraphs() {
        return new Iterator() {
            private final Iterator graphs = viewGraphList.iterator();
            public boolean hasNext() {
                return graphs.hasNext();
            }
            public Object next() {
                return graphs.next();
            }
            public void remove() {throw new UnsupportedOperationException();}
        };
    }
    
    /**
     * Lazily yields, per view in registration order, the edge bound to modelEdge, skipping views
     * where no binding exists or the bound edge is no longer in that view.
     */
    public Iterator viewEdges(final Edge modelEdge) {
        return new ViewIterator() {
            Object viewFor(final Graph graph) {
                return mapEdge(model, modelEdge, graph);
            }
        };
    }
    
    /**
     * Same walk as viewEdges but for nodes; findNodeInGraph drops bindings whose node has been
     * removed from its view.
     */
    public Iterator viewNodes(final Node modelNode) {
        return new ViewIterator() {
            Object viewFor(final Graph graph) {
                return findNodeInGraph(model, modelNode, graph);
            }
        };
    }
    
    /**
     * Returns the factory the default tracking wrapper delegates to, not the wrapper itself.
     */
    public CopyFactory getDefaultCopyFactory() {
        return defaultCopyFactory.getWrapped();
    }
    
    /**
     * Only affects views created afterwards without a factory and graphs with no ViewState
     * factory; existing views keep the wrapper they were given.
     */
    public void setDefaultCopyFactory(final CopyFactory factory) {
        defaultCopyFactory = new TrackingCopyFactory(factory);
    }
    
    /**
     * Returns null when the edge has no binding in that view or its bound edge was removed from
     * it.
     */
    public Edge getViewEdge(final Edge edge, final Graph view) {
        checkView(view);
        return mapEdge(model, edge, view);
    }
    
    /**
     * The view is taken from the edge itself, so an edge that has been removed from its graph is
     * rejected rather than looked up.
     */
    public Edge getModelEdge(final Edge viewEdge) {
        final Graph view = viewEdge.getGraph();
        if (view != null) {
            checkView(view);
            return mapEdge(view, viewEdge, model);
        } else
            throw new IllegalArgumentException("view does not belong to a graph");
    }
    
    /**
     * Returns null when the model node has no binding in the view or the bound view node is no
     * longer in it.
     */
    public Node getViewNode(final Node node, final Graph view) {
        checkView(view);
        return findNodeInGraph(model, node, view);
    }
    
    /**
     * As with getModelEdge, the owning graph is read from the node, so a removed node throws.
     */
    public Node getModelNode(final Node viewNode) {
        final Graph view = viewNode.getGraph();
        if (view != null) {
            checkView(view);
            return findNodeInGraph(view, viewNode, model);
        } else
            throw new IllegalArgumentException("view does not belong to a graph");
    }
    
    /**
     * With notifyViews false the model listener is disabled only for the call and then reset to
     * its previous flag, so a caller that had already disabled it keeps it disabled.
     */
    public Node createModelNode(final boolean notifyViews) {
        if (notifyViews) {
            return model.createNode();
        } else {
            final boolean listeningEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);
                return model.createNode();
            } finally {
                modelListener.setEnabled(listeningEnabled);
            }
        }
    }
    
    /**
     * Nulls are rejected before touching the model; the notify handling matches createModelNode.
     */
    public Edge createModelEdge(final Node source, final Node target, final boolean notifyViews) {
        if (source == null || target == null)
            throw new IllegalArgumentException("null");
        
        if (notifyViews) {
            return model.createEdge(source, target);
        } else {
            final boolean listeningEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);
                return model.createEdge(source, target);
            } finally {
                modelListener.setEnabled(listeningEnabled);
            }
        }
    }
    
    /**
     * Only when updateModel differs from the view's setting is the listener state changed around
     * the node creation, and it is reset afterwards.
     */
    public Node createViewNode(final Graph view, final boolean updateModel) {
        if (view == null)
            throw new IllegalArgumentException("null");
        
        checkView(view);
        
        // Example: a view registered with updateOnChange false and updateModel true gets the
        // listener added and enabled for this one creation, so a NodeCopy reaches the model and
        // the other views, then the listener is removed again.
        if (((ViewState)viewStates.get(view)).updateOnChange != updateModel) {
            final boolean listeningEnabled = viewListener.isEnabled();
            if (updateModel) {
                try {
                    view.addGraphListener(viewListener);
                    viewListener.setEnabled(true);
                    return view.createNode();
                } finally {
                    viewListener.setEnabled(listeningEnabled);
                    view.removeGraphListener(viewListener);
                }
            } else {
                try {
                    // Disabling the shared listener keeps this creation from reaching the model
                    // even though the view is normally listened to.
                    viewListener.setEnabled(false);
                    return view.createNode();
                } finally {
                    viewListener.setEnabled(listeningEnabled);
                }
            }
        } else
            return view.createNode();
    }
    
    /**
     * Unlike createViewNode, a differing setting is handled by adding or removing the listener on
     * this view rather than by switching its enabled flag; the view is taken from the source node.
     */
    public Edge createViewEdge(final Node source, final Node target, final boolean updateModel) {
        if (source == null || target == null)
            throw new IllegalArgumentException("null");
        
        final Graph view = source.getGraph();
        if (view != null) {
            checkView(view);
            
            // When the requested behaviour already matches the view's setting, a plain creation
            // gives the desired effect.
            if (((ViewState)viewStates.get(view)).updateOnChange == updateModel)
                return view.createEdge(source, target);
            else if (updateModel) {
                try {
                    view.addGraphListener(viewListener);
                    return view.createEdge(source, target);
                } finally {
                    view.removeGraphListener(viewListener);
                }
            } else {
                try {
                    view.removeGraphListener(viewListener);
                    return view.createEdge(source, target);
                } finally {
                    view.addGraphListener(viewListener);
                }
            }
        } else
            throw new IllegalArgumentException("source node does not belong to a graph");
    }
    
    /**
     * With updateViews false the model listener is muted for the removal and reset to its prior
     * flag afterwards, leaving the bound view edges in place.
     */
    public void removeModelEdge(final Edge modelEdge, final boolean updateViews) {
        if (updateViews)
            model.removeEdge(modelEdge);
        else {
            final boolean listeningEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);
                model.removeEdge(modelEdge);
            } finally {
                modelListener.setEnabled(listeningEnabled);
            }
        }
    }
    
    /**
     * Same pattern as removeModelEdge; with updateViews true the removal is forwarded to the views
     * as a NodeRemoval.
     */
    public void removeModelNode(final Node modelNode, final boolean updateViews) {
        if (updateViews)
            model.removeNode(modelNode);
        else {
            final boolean listeningEnabled = modelListener.isEnabled();
            try {
                modelListener.setEnabled(false);
                model.removeNode(modelNode);
            } finally {
                modelListener.setEnabled(listeningEnabled);
            }
        }
    }
    
    /**
     * The view comes from the edge; when updateModel differs from the view's setting, the listener
     * is attached or detached only for the duration of the removal.
     */
    public void removeViewEdge(final Edge viewEdge, final boolean updateModel) {
        final Graph view = viewEdge.getGraph();
        if (view != null) {
            checkView(view);
            
            if (((ViewState)viewStates.get(view)).updateOnChange == updateModel)
                view.removeEdge(viewEdge);
            else if (updateModel) {
                try {
                    view.addGraphListener(viewListener);
                    view.removeEdge(viewEdge);
                } finally {
                    view.removeGraphListener(viewListener);
                }
            } else {
                try {
                    view.removeGraphListener(viewListener);
                    view.removeEdge(viewEdge);
                } finally {
                    view.addGraphListener(viewListener);
                }
            }
        } else
            throw new IllegalArgumentException("edge does not belong to a graph");
    }
    
    /**
     * Mirrors removeViewEdge for nodes, so a forwarded removal reaches the model and then the
     * other views through applyToModel.
     */
    public void removeViewNode(final Node viewNode, final boolean updateModel) {
        final Graph view = viewNode.getGraph();
        if (view != null) {
            checkView(view);
            
            if (((ViewState)viewStates.get(view)).updateOnChange == updateModel)
                view.removeNode(viewNode);
            else if (updateModel) {
                try {
                    view.addGraphListener(viewListener);
                    view.removeNode(viewNode);
                } finally {
                    view.removeGraphListener(viewListener);
                }
            } else {
                try {
                    view.removeGraphListener(viewListener);
                    view.removeNode(viewNode);
                } finally {
                    view.addGraphListener(viewListener);
                }
            }
        } else
            throw new IllegalArgumentException("node does not belong to a graph");
    }
    
    /**
     * Writes both directions of the binding into the view's node maps; only the entries keyed by
     * these two nodes change, and any other element previously bound to either keeps its own
     * entry.
     */
    public void bindModelToView(final Node modelNode, final Node viewNode) {
        if (modelNode.getGraph() != model)
            throw new IllegalArgumentException("model node not in model graph");
        
        final Graph view = viewNode.getGraph();
        if (view != null) {
            checkView(view);
            
            ((NodeMap)view.getDataProvider(MODEL_2_VIEW_NODES)).set(modelNode, viewNode);
            ((NodeMap)view.getDataProvider(VIEW_2_MODEL_NODES)).set(viewNode, modelNode);
        } else
            throw new IllegalArgumentException("view node does not belong to a graph");
    }
    
    /**
     * Edge counterpart of the node binding; the model edge must belong to the model and the view
     * edge to a registered view.
     */
    public void bindModelToView(final Edge modelEdge, final Edge viewEdge) {
        if (modelEdge.getGraph() != model)
            throw new IllegalArgumentException("model edge not in model graph");
        
        final Graph view = viewEdge.getGraph();
        if (view != null) {
            checkView(view);
            
            ((EdgeMap)view.getDataProvider(MODEL_2_VIEW_EDGES)).set(modelEdge, viewEdge);
            ((EdgeMap)view.getDataProvider(VIEW_2_MODEL_EDGES)).set(viewEdge, modelEdge);
        } else
            throw new IllegalArgumentException("view edge does not belong to a graph");
    }
    
    /**
     * A synchronizer whose source is the model applies to every view, since appliesTo excludes
     * only the model, so every view is pruned and refilled against the model.
     */
    public void synchronizeModelToViewGraphs() {
        applyToViews(new ModelSynchronizer(model));
    }
    
    /**
     * Synchronizes just one view; the shared view listener is muted so the removals and copies
     * made here are not pushed back to the model.
     */
    public void synchronizeModelToViewGraph(final Graph view) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        viewListener.setEnabled(false);
        final ModelSynchronizer synchronizer = new ModelSynchronizer(model);
        if (synchronizer.appliesTo(view))
            synchronizer.apply(view);
        viewListener.setEnabled(true);
    }
    
    /**
     * Passed through applyToModel: creating the inverse on the model syncs the model to this view,
     * and the returned model-sourced synchronizer, tagged with this view as origin, then syncs
     * every other view.
     */
    public void synchronizeViewGraphToModel(final Graph view) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        applyToModel(new ModelSynchronizer(view));
    }
    
    /**
     * Reports whether edits to this view are pushed to the model, as stored in its ViewState.
     */
    public boolean isUpdateModelOnStructuralChangeEnabled(final Graph view) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        return ((ViewState)viewStates.get(view)).updateOnChange;
    }
    
    /**
     * Adds or removes the shared listener only when the flag actually changes, so the listener is
     * never registered twice on the same view.
     */
    public void setUpdateModelOnStructuralChangeEnabled(final Graph view, final boolean updateOnChange) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        final ViewState viewState = (ViewState)viewStates.get(view);
        if (viewState.updateOnChange != updateOnChange) {
            if (updateOnChange)
                view.addGraphListener(viewListener);
            else
                view.removeGraphListener(viewListener);
            
            viewState.updateOnChange = updateOnChange;
        }
    }
    
    /**
     * Returns the filter stored for the view, possibly null, which means every element is
     * accepted.
     */
    public Filter getFilter(final Graph view) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        return ((ViewState)viewStates.get(view)).filter;
    }
    
    /**
     * The new filter affects only later updates and copies; elements already in the view are not
     * re-checked until a synchronization runs.
     */
    public void setFilter(final Graph view, final Filter filter) {
        if (view == null)
            throw new IllegalArgumentException("null");
        checkView(view);
        
        ((ViewState)viewStates.get(view)).filter = filter;
    }
    
    /**
     * Detaches the manager from the model and every view; afterwards getInstance on the model
     * builds a fresh manager because MANAGER_KEY is gone.
     */
    public void dispose() {
        model.removeGraphListener(modelListener);
        model.removeDataProvider(MANAGER_KEY);
        
        for (final Iterator viewIter = viewGraphList.iterator(); viewIter.hasNext();)
            unregisterView((Graph)viewIter.next());
        
        viewStates.clear();
        viewGraphList.clear();
    }
    
    /**
     * Removes the listener and providers from one view but leaves viewStates and viewGraphList to
     * the caller, so dispose can clear them after its loop without modifying the list
     * mid-iteration.
     */
    private void unregisterView(final Graph view) {
        view.removeGraphListener(viewListener);
        view.removeDataProvider(MODEL_KEY);
        view.removeDataProvider(MODEL_2_VIEW_EDGES);
        view.removeDataProvider(MODEL_2_VIEW_NODES);
        view.removeDataProvider(VIEW_2_MODEL_EDGES);
        view.removeDataProvider(VIEW_2_MODEL_NODES);
    }
    
    /**
     * Applies a view-originated update to the model and then forwards the result to the views.
     */
    private void applyToModel(final GraphUpdate update) {
        // Muting the model listener keeps the model events raised here from being turned into a
        // second round of updates.
        modelListener.setEnabled(false);
        model.firePreEvent();
        // createInverse both performs the change on the model and returns an update holding the
        // affected model elements; wrapping it with the originating view as its graph makes
        // appliesTo skip that view when the inverse is replayed.
        final DelegatingChange inverse = new DelegatingChange(
                ((GraphChange)update).graph, update.createInverse(model));
        model.firePostEvent();
        modelListener.setEnabled(true);
        
        // The inverse has model elements as its sources, so replaying it to views resolves through
        // the model-to-view maps.
        applyToViews(inverse);
    }
    
    /**
     * Replays an update on every view that is not its origin, each inside a pre and post event
     * pair, with the view listener muted so none of these writes flows back to the model.
     */
    private void applyToViews(final GraphUpdate update) {
        viewListener.setEnabled(false);
        for (final Iterator viewIter = viewGraphList.iterator(); viewIter.hasNext();) {
            final Graph view = (Graph)viewIter.next();
            if (update.appliesTo(view)) {
                view.firePreEvent();
                update.apply(view);
                view.firePostEvent();
            }
        }
        viewListener.setEnabled(true);
    }
    
    /**
     * Picks the tracking factory for a copy target: the model's own wrapper, the view's stored
     * factory, or the default one.
     */
    private CopyFactory copyFactoryFor(final Graph graph) {
        if (graph == model)
            return modelCopyFactory;
        
        final ViewState viewState = (ViewState)viewStates.get(graph);
        return (viewState != null && viewState.copyFactory != null)
                ? (CopyFactory)viewState.copyFactory : defaultCopyFactory;
    }
    
    /**
     * Filters apply only to views; changes copied into the model, or into a graph without a
     * ViewState, are never filtered.
     */
    private Filter filterFor(final Graph graph) {
        if (graph == model)
            return null;
        
        final ViewState viewState = (ViewState)viewStates.get(graph);
        return viewState != null ? viewState.filter : null;
    }
    
    /**
     * Unlike mapNode, this also requires the mapped node to belong to toGraph right now, so a node
     * that has been removed yields null.
     */
    private Node findNodeInGraph(final Graph fromGraph, final Node fromNode, final Graph toGraph) {
        final Node toNode = mapNode(fromGraph, fromNode, toGraph);
        return toNode != null && toNode.getGraph() == toGraph ? toNode : null;
    }
    
    /**
     * Raw lookup that may return a node removed from its graph, which the restore paths need in
     * order to reinsert it. View-to-view lookups pass through the model, for example view A node a
     * maps to model node m through A's reverse map, then m maps to view B node b through B's
     * forward map.
     */
    private Node mapNode(final Graph fromGraph, final Node fromNode, final Graph toGraph) {
        if (fromGraph == model)
            return (Node)toGraph.getDataProvider(MODEL_2_VIEW_NODES).get(fromNode);
        if (toGraph == model)
            return (Node)fromGraph.getDataProvider(VIEW_2_MODEL_NODES).get(fromNode);
        
        return (Node)toGraph.getDataProvider(MODEL_2_VIEW_NODES).get(
                fromGraph.getDataProvider(VIEW_2_MODEL_NODES).get(fromNode));
    }
    
    /**
     * For edges the naming is reversed against nodes: this method adds the membership check, while
     * findEdgeInGraph is the raw lookup.
     */
    private Edge mapEdge(final Graph fromGraph, final Edge fromEdge, final Graph toGraph) {
        final Edge toEdge = findEdgeInGraph(fromGraph, fromEdge, toGraph);
        return toEdge != null && toEdge.getGraph() == toGraph ? toEdge : null;
    }
    
    /**
     * Same three cases as mapNode: from the model, into the model, or between two views through
     * their shared model element.
     */
    private Edge findEdgeInGraph(final Graph fromGraph, final Edge fromEdge, final Graph toGraph) {
        if (fromGraph == model)
            return (Edge)toGraph.getDataProvider(MODEL_2_VIEW_EDGES).get(fromEdge);
        if (toGraph == model)
            return (Edge)fromGraph.getDataProvider(VIEW_2_MODEL_EDGES).get(fromEdge);
        
        return (Edge)toGraph.getDataProvider(MODEL_2_VIEW_EDGES).get(
                fromGraph.getDataProvider(VIEW_2_MODEL_EDGES).get(fromEdge));
    }
    
    /**
     * Guards every public per-view method; a graph counts as a view only while it has a ViewState.
     */
    private void checkView(final Graph graph) {
        if (!viewStates.containsKey(graph))
            throw new IllegalArgumentException("not a view of model");
    }
    
    
    /**
     * Returns the manager already stored on the graph or creates one and stores it, so the graph
     * passed first becomes the model.
     */
    public static ModelViewManager getInstance(final Graph graph) {
        if (graph == null)
            throw new IllegalArgumentException("null");
        
        final DataProvider managerProvider = graph.getDataProvider(MANAGER_KEY);
        if (managerProvider != null)
            return (ModelViewManager)managerProvider.get(graph);
        
        final ModelViewManager manager = new ModelViewManager(graph);
        graph.addDataProvider(MANAGER_KEY, DataProviders.createConstantDataProvider(manager));
        return manager;
    }
    
    /**
     * Lets an update built against one graph be replayed with a different origin, which controls
     * which view appliesTo skips.
     */
    private static final class DelegatingChange extends GraphChange {
        private final GraphUpdate change;
        
        DelegatingChange(final Graph graph, final GraphUpdate change) {
            super(graph);
            this.change = change;
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            return change.createInverse(graph);
        }
        
        public void apply(final Graph graph) {
            change.apply(graph);
        }
    }
    
    /**
     * Mutable per-view settings; setFilter and setUpdateModelOnStructuralChangeEnabled change them
     * in place.
     */
    private static final class ViewState {
        TrackingCopyFactory copyFactory;
        Filter filter;
        boolean updateOnChange;
        
        ViewState(final TrackingCopyFactory copyFactory,
                  final Filter filter,
                  final boolean updateOnChange) {
            this.copyFactory = copyFactory;
            this.filter = filter;
            this.updateOnChange = updateOnChange;
        }
    }
    
    /**
     * acceptInsertion is consulted when elements are copied into a view and during
     * synchronization; acceptRemoval is asked, with the source element, before a mapped element is
     * removed from a view.
     */
    public interface Filter {
        public boolean acceptInsertion(final Node node);
        public boolean acceptInsertion(final Edge edge);
        public boolean acceptRemoval(final Node node);
        public boolean acceptRemoval(final Edge edge);
    }
    
    
    /**
     * Replicates created edges from the origin graph onto each target graph.
     */
    private final class EdgeCopy extends EdgeChange {
        EdgeCopy(final Graph graph) {
            super(graph);
        }
        
        EdgeCopy(final Graph graph, final Edge edge) {
            super(graph, edge);
        }
        
        /**
         * Copies into the given graph and records the new edges in the inverse, whose origin is
         * that graph, so the same edges can then be replayed onward.
         */
        public GraphUpdate createInverse(final Graph graph) {
            final EdgeCopy inverse = new EdgeCopy(graph);
            copyEdgesTo(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            copyEdgesTo(graph, null);
        }
        
        /**
         * Endpoints are resolved through FilteredCopier.mapEndpoint, so an edge whose source or
         * target has no counterpart in the target graph is not copied.
         */
        private void copyEdgesTo(final Graph graph, final EdgeCopy inverse) {
            final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
            final Filter filter = ModelViewManager.this.filterFor(graph);
            new FilteredCopier(copyFactory, filter).copyEdges(
                    this.graph, edges.edges(), graph, inverse != null ? inverse.edges : null);
        }
    }
    
    /**
     * Replicates edge removals onto other graphs by looking up each edge's counterpart.
     */
    private final class EdgeRemoval extends EdgeChange {
        EdgeRemoval(final Graph graph) {
            super(graph);
        }
        
        EdgeRemoval(final Graph graph, final Edge edge) {
            super(graph, edge);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final EdgeRemoval inverse = new EdgeRemoval(graph);
            removeEdges(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            removeEdges(graph, null);
        }
        
        /**
         * The filter is asked about the source edge; a mapped edge that is missing or already gone
         * is skipped, and each edge actually removed is recorded for the inverse.
         */
        private void removeEdges(final Graph graph, final EdgeRemoval inverse) {
            final Filter userFilter = ModelViewManager.this.filterFor(graph);
            
            for (final EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                if (userFilter == null || userFilter.acceptRemoval(edgeCursor.edge())) {
                    final Edge edge = ModelViewManager.this.mapEdge(this.graph, edgeCursor.edge(), graph);
                    if (edge != null) {
                        graph.removeEdge(edge);
                        if (inverse != null)
                            inverse.recordEdge(edge);
                    }
                }
            }
        }
    }
    
    /**
     * Replicates reinsertion of previously removed edges, reusing removed counterparts where
     * possible.
     */
    private final class EdgeRestore extends EdgeChange {
        EdgeRestore(final Graph graph) {
            super(graph);
        }
        
        EdgeRestore(final Graph graph, final Edge edge) {
            super(graph, edge);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final EdgeRestore inverse = new EdgeRestore(graph);
            restoreEdges(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            restoreEdges(graph, null);
        }
        
        /**
         * Each source edge takes one of three paths: a removed counterpart whose endpoints are
         * both present in the target is reinserted, a counterpart already there is left alone, and
         * all other cases, including no counterpart or a missing endpoint, are gathered for a
         * fresh copy.
         */
        private void restoreEdges(final Graph graph, final EdgeRestore inverse) {
            final EdgeList validEdges = new EdgeList();
            for (final EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge viewEdge = edgeCursor.edge();
                final Edge edge = ModelViewManager.this.findEdgeInGraph(this.graph, viewEdge, graph);
                if (edge != null) {
                    if (edge.getGraph() == null) {
                        final Node source = edge.source();
                        final Node target = edge.target();
                        if (source != null && source.getGraph() == graph
                                && target != null && target.getGraph() == graph)
                            graph.reInsertEdge(edge);
                        else
                            validEdges.add(viewEdge);
                    } else if (edge.getGraph() == graph)
                        ;//no-op
                    else
                        validEdges.add(viewEdge);
                } else
                    validEdges.add(viewEdge);
            }
            
            // Fresh copies run through the tracking factory, which binds them, so the recording
            // loop below can find them through mapEdge.
            if (!validEdges.isEmpty()) {
                final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
                final Filter filter = ModelViewManager.this.filterFor(graph);
                new FilteredCopier(copyFactory, filter).copyEdges(
                        this.graph, validEdges.edges(), graph, null);
            }
            
            // The inverse is built after both reinsertion and copying, so it covers every edge
            // that now has a live counterpart, however it got there.
            if (inverse != null) {
                for (final EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                    final Edge edge = ModelViewManager.this.mapEdge(this.graph, edgeCursor.edge(), graph);
                    if (edge != null)
                        inverse.recordEdge(edge);
                }
            }
        }
    }
    
    /**
     * Replicates created nodes onto other graphs through the filtered copier.
     */
    private final class NodeCopy extends NodeChange {
        NodeCopy(final Graph graph) {
            super(graph);
        }
        
        NodeCopy(final Graph graph, final Node node) {
            super(graph, node);
        }
        
        /**
         * Copied nodes are collected in the inverse's list, giving an update whose origin is the
         * target graph.
         */
        public GraphUpdate createInverse(final Graph graph) {
            final NodeCopy inverse = new NodeCopy(graph);
            copyNodesTo(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            copyNodesTo(graph, null);
        }
        
        private void copyNodesTo(final Graph graph, final NodeCopy inverse) {
            final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
            final Filter filter = ModelViewManager.this.filterFor(graph);
            new FilteredCopier(copyFactory, filter).copyNodes(
                    this.graph, nodes.nodes(), graph, inverse != null ? inverse.nodes : null);
        }
    }
    
    /**
     * Replicates reinsertion of removed nodes, reviving the earlier counterpart when it has no
     * graph.
     */
    private final class NodeRestore extends NodeChange {
        NodeRestore(final Graph graph) {
            super(graph);
        }
        
        NodeRestore(final Graph graph, final Node node) {
            super(graph, node);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final NodeRestore inverse = new NodeRestore(graph);
            restoreNodes(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            restoreNodes(graph, null);
        }
        
        /**
         * A counterpart with no graph is reinserted, one already in the target is kept, and one
         * belonging to another graph or missing entirely leads to a fresh filtered copy.
         */
        private void restoreNodes(final Graph graph, final NodeRestore inverse) {
            final NodeList validNodes = new NodeList();
            for (final NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node viewNode = nodeCursor.node();
                final Node node = ModelViewManager.this.mapNode(this.graph, viewNode, graph);
                if (node != null) {
                    if (node.getGraph() == null)
                        graph.reInsertNode(node);
                    else if (node.getGraph() == graph)
                        ;//no-op
                    else
                        validNodes.add(viewNode);
                } else
                    validNodes.add(viewNode);
            }
            
            if (!validNodes.isEmpty()) {
                final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
                final Filter filter = ModelViewManager.this.filterFor(graph);
                new FilteredCopier(copyFactory, filter).copyNodes(
                        this.graph, validNodes.nodes(), graph, null);
            }
            
            // findNodeInGraph only yields nodes present in the target, so the inverse holds just
            // the nodes that are live there after the restore.
            if (inverse != null) {
                for (final NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                    final Node node = ModelViewManager.this.findNodeInGraph(this.graph, nodeCursor.node(), graph);
                    if (node != null)
                        inverse.recordNode(node);
                }
            }
        }
    }
    
    /**
     * Replicates node removals; the list constructor serves events whose data is a whole NodeList.
     */
    private final class NodeRemoval extends NodeChange {
        NodeRemoval(final Graph graph) {
            super(graph);
        }
        
        NodeRemoval(final Graph graph, final Node node) {
            super(graph, node);
        }
        
        NodeRemoval(final Graph graph, final NodeList nodes) {
            super(graph, nodes);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final NodeRemoval inverse = new NodeRemoval(graph);
            removeNodes(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            removeNodes(graph, null);
        }
        
        /**
         * For each source node accepted by the filter, its live counterpart is removed and
         * recorded for the inverse; nodes with no counterpart in the target are skipped.
         */
        private void removeNodes(final Graph graph, final NodeRemoval inverse) {
            final Filter userFilter = ModelViewManager.this.filterFor(graph);
            
            for (final NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                if (userFilter == null || userFilter.acceptRemoval(nodeCursor.node())) {
                    final Node node = ModelViewManager.this.findNodeInGraph(this.graph, nodeCursor.node(), graph);
                    if (node != null) {
                        graph.removeNode(node);
                        if (inverse != null)
                            inverse.recordNode(node);
                    }
                }
            }
        }
    }
    
    /**
     * Rebuilds the part of a target graph induced by a set of source nodes: the nodes themselves
     * and every edge whose endpoints are both in the set.
     */
    private final class ViewRefresh extends NodeChange {
        ViewRefresh(final Graph graph) {
            super(graph);
        }
        
        ViewRefresh(final Graph graph, final NodeList nodes) {
            super(graph, nodes);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final ViewRefresh inverse = new ViewRefresh(graph);
            rebuild(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            rebuild(graph, null);
        }
        
        /**
         * Nodes are handled first, so reinserted nodes are present when the edge pass checks
         * endpoints.
         */
        private void rebuild(final Graph graph, final ViewRefresh inverse) {
            final Set roots = new HashSet();
            final NodeList missingNodes = new NodeList();
            for (final NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node viewRoot = nodeCursor.node();
                roots.add(viewRoot);
                final Node node = ModelViewManager.this.mapNode(this.graph, viewRoot, graph);
                if (node != null) {
                    if (node.getGraph() == null)
                        graph.reInsertNode(node);
                    else if (node.getGraph() == graph)
                        ;//no-op
                    else
                        missingNodes.add(viewRoot);
                } else
                    missingNodes.add(viewRoot);
            }
            
            // The set makes each edge be handled once even though it is met from both endpoints,
            // for example edge u-v is seen from u and again from v.
            final Set visitedBackedges = new HashSet();
            final EdgeList missingEdges = new EdgeList();
            for (final NodeCursor nodeCursor = nodes.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                final Node node = nodeCursor.node();
                for (final EdgeCursor edgeCursor = node.edges(); edgeCursor.ok(); edgeCursor.next()) {
                    final Edge viewEdge = edgeCursor.edge();
                    // Only edges whose opposite end is also a root are considered, so edges
                    // leading outside the set are not restored.
                    if (!visitedBackedges.contains(viewEdge)
                            && roots.contains(viewEdge.opposite(node))) {
                        visitedBackedges.add(viewEdge);
                        final Edge edge = ModelViewManager.this.findEdgeInGraph(this.graph, viewEdge, graph);
                        if (edge != null) {
                            if (edge.getGraph() == null) {
                                final Node uncheckedSource = edge.source();
                                final Node uncheckedTarget = edge.target();
                                if (uncheckedSource != null && uncheckedSource.getGraph() == graph
                                        && uncheckedTarget != null && uncheckedTarget.getGraph() == graph)
                                    graph.reInsertEdge(edge);
                                else
                                    missingEdges.add(viewEdge);
                            } else if (edge.getGraph() == graph)
                                ;//no-op
                            else
                                missingEdges.add(viewEdge);
                        } else
                            missingEdges.add(viewEdge);
                    }
                }
            }
            
            // Nodes and edges are copied in one call so a missing edge can attach to a node copied
            // in the same pass through the copier's node map; only newly copied nodes go into the
            // inverse.
            final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
            final Filter filter = ModelViewManager.this.filterFor(graph);
            new FilteredCopier(copyFactory, filter).copyNodesAndEdges(
                    this.graph, missingNodes.nodes(), missingEdges.edges(),
                    graph, inverse != null ? inverse.nodes : null, null);
        }
    }
    
    /**
     * Replicates endpoint changes of edges onto the counterpart edges in other graphs.
     */
    private final class EdgeRetarget extends EdgeChange {
        EdgeRetarget(final Graph graph) {
            super(graph);
        }
        
        EdgeRetarget(final Graph graph, final Edge edge) {
            super(graph, edge);
        }
        
        public GraphUpdate createInverse(final Graph graph) {
            final EdgeRetarget inverse = new EdgeRetarget(graph);
            retarget(graph, inverse);
            return inverse;
        }
        
        public void apply(final Graph graph) {
            retarget(graph, null);
        }
        
        /**
         * New endpoints are the live counterparts of the source edge's current ends; if either has
         * none in the target, the counterpart edge is removed instead of retargeted.
         */
        private void retarget(final Graph graph, final EdgeRetarget inverse) {
            for (final EdgeCursor edgeCursor = edges.edges(); edgeCursor.ok(); edgeCursor.next()) {
                final Edge viewEdge = edgeCursor.edge();
                final Edge edge = ModelViewManager.this.mapEdge(this.graph, viewEdge, graph);
                if (edge != null) {
                    final Node source = ModelViewManager.this.findNodeInGraph(this.graph, viewEdge.source(), graph);
                    final Node target = ModelViewManager.this.findNodeInGraph(this.graph, viewEdge.target(), graph);
                    if (source != null && target != null) {
                        graph.changeEdge(edge, source, target);
                        if (inverse != null)
                            inverse.recordEdge(edge);
                    } else
                        graph.removeEdge(edge);
                }
            }
        }
    }
    
    /**
     * Makes a target graph match its source: removes target elements that have no counterpart or
     * that the filter rejects, then copies source elements that lack one.
     */
    private final class ModelSynchronizer extends GraphChange {
        ModelSynchronizer(final Graph graph) {
            super(graph);
        }
        
        /**
         * Synchronizes the given graph first, then returns a synchronizer with that graph as
         * source, so replaying it makes the other graphs match it.
         */
        public GraphUpdate createInverse(final Graph graph) {
            synchronize(graph);
            return new ModelSynchronizer(graph);
        }
        
        public void apply(final Graph graph) {
            synchronize(graph);
        }
        
        private void synchronize(final Graph graph) {
            // The filter applies only when the source is the model and is the target view's
            // filter; syncing the model to a view uses none.
            final Filter filter = this.graph == ModelViewManager.this.model
                    ? ModelViewManager.this.filterFor(graph) : null;
            
            {
                // Nodes to remove are collected first and removed afterwards, so the cursor over
                // graph.nodes() is not walked while the graph changes.
                final NodeList unmatchedNodes = new NodeList();
                for (final NodeCursor nodeCursor = graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                    final Node otherNode = ModelViewManager.this.findNodeInGraph(
                            graph, nodeCursor.node(), this.graph);
                    if (otherNode == null || (filter != null && !filter.acceptInsertion(otherNode)))
                        unmatchedNodes.add(nodeCursor.node());
                }
                for (final NodeCursor nodeCursor = unmatchedNodes.nodes(); nodeCursor.ok(); nodeCursor.next())
                    graph.removeNode(nodeCursor.node());
            }
            {
                // Edge pruning runs after node pruning, so it walks only the edges still in the
                // graph.
                final EdgeList unmatchedEdges = new EdgeList();
                for (final EdgeCursor edgeCursor = graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
                    final Edge otherEdge = ModelViewManager.this.mapEdge(
                            graph, edgeCursor.edge(), this.graph);
                    if (otherEdge == null || (filter != null && !filter.acceptInsertion(otherEdge)))
                        unmatchedEdges.add(edgeCursor.edge());
                }
                for (final EdgeCursor edgeCursor = unmatchedEdges.edges(); edgeCursor.ok(); edgeCursor.next())
                    graph.removeEdge(edgeCursor.edge());
            }
            {
                // Missing source nodes and edges are gathered before copying, so elements created
                // by the copy are not revisited during the scan.
                final NodeList unmatchedNodes = new NodeList();
                for (final NodeCursor nodeCursor = this.graph.nodes(); nodeCursor.ok(); nodeCursor.next()) {
                    final Node otherNode = ModelViewManager.this.findNodeInGraph(
                            this.graph, nodeCursor.node(), graph);
                    if (otherNode == null && (filter == null || filter.acceptInsertion(nodeCursor.node())))
                        unmatchedNodes.add(nodeCursor.node());
                }
                final EdgeList unmatchedEdges = new EdgeList();
                for (final EdgeCursor edgeCursor = this.graph.edges(); edgeCursor.ok(); edgeCursor.next()) {
                    final Edge otherEdge = ModelViewManager.this.mapEdge(
                            this.graph, edgeCursor.edge(), graph);
                    if (otherEdge == null && (filter == null || filter.acceptInsertion(edgeCursor.edge())))
                        unmatchedEdges.add(edgeCursor.edge());
                }
                final CopyFactory copyFactory = ModelViewManager.this.copyFactoryFor(graph);
                
                // Nodes and edges go in one copy so edges can use the nodes copied in the same
                // call; an edge with an endpoint that was neither copied nor already bound is
                // skipped by the copier.
                new FilteredCopier(copyFactory, filter).copyNodesAndEdges(
                        this.graph, unmatchedNodes.nodes(), unmatchedEdges.edges(), graph, null, null);
            }
        }
    }
    
    
    /**
     * Wraps a CopyFactory, records the source elements it copies, and after the copy writes the
     * mapping providers between source and target according to which side is the model.
     */
    private final class TrackingCopyFactory implements CopyFactory {
        private final CopyFactory wrapped;
        /**
         * Both lists are non-null only between preCopyGraphData and postCopyGraphData, so copyNode
         * and copyEdge need a preceding preCopyGraphData call.
         */
        private EdgeList copiedEdges;
        private NodeList copiedNodes;
        
        TrackingCopyFactory(final CopyFactory wrapped) {
            this.wrapped = wrapped != null ? wrapped : createDefaultFactory();
            this.copiedEdges = null;
            this.copiedNodes = null;
        }
        
        public Node copyNode(final Graph target, final Node n) {
            copiedNodes.add(n);
            return wrapped.copyNode(target, n);
        }
        
        public Edge copyEdge(final Graph target, final Node source, final Node target2, final Edge e) {
            copiedEdges.add(e);
            return wrapped.copyEdge(target, source, target2, e);
        }
        
        public Graph createGraph() {
            return wrapped.createGraph();
        }
        
        public void preCopyGraphData(final Graph source, final Graph target) {
            wrapped.preCopyGraphData(source, target);
            copiedEdges = new EdgeList();
            copiedNodes = new NodeList();
        }
        
        /**
         * Writes the bindings from nodeMap and edgeMap. From the model, model node a copied to
         * view node b sets the view's maps a to b and b to a; into the model, the source view's
         * maps are written; view to view, each source element is first resolved to its model
         * element, which is then bound to the new target element.
         */
        public void postCopyGraphData(final Graph source, final Graph target, final Map nodeMap, final Map edgeMap) {
            final boolean sourceIsModel = source == model;
            final boolean targetIsModel = target == model;
            
            if (!copiedNodes.isEmpty()) {
                if (sourceIsModel) {//model -> view
                    final NodeMap model2ViewMap = (NodeMap)target.getDataProvider(MODEL_2_VIEW_NODES);
                    final NodeMap view2ModelMap = (NodeMap)target.getDataProvider(VIEW_2_MODEL_NODES);
                    for (final NodeCursor sourceNodes = copiedNodes.nodes(); sourceNodes.ok(); sourceNodes.next()) {
                        final Node n = sourceNodes.node(), m = (Node)nodeMap.get(n);
                        model2ViewMap.set(n, m);
                        view2ModelMap.set(m, n);
                    }
                } else if (targetIsModel) {//view -> model
                    final NodeMap model2ViewMap = (NodeMap)source.getDataProvider(MODEL_2_VIEW_NODES);
                    final NodeMap view2ModelMap = (NodeMap)source.getDataProvider(VIEW_2_MODEL_NODES);
                    for (final NodeCursor sourceNodes = copiedNodes.nodes(); sourceNodes.ok(); sourceNodes.next()) {
                        final Node n = sourceNodes.node(), m = (Node)nodeMap.get(n);
                        model2ViewMap.set(m, n);
                        view2ModelMap.set(n, m);
                    }
                } else {//view -> view
                    final DataProvider view2ModelSource = source.getDataProvider(VIEW_2_MODEL_NODES);
                    final NodeMap model2ViewTarget = (NodeMap)target.getDataProvider(MODEL_2_VIEW_NODES);
                    final NodeMap view2ModelTarget = (NodeMap)target.getDataProvider(VIEW_2_MODEL_NODES);
                    
                    for (final NodeCursor sourceNodes = copiedNodes.nodes(); sourceNodes.ok(); sourceNodes.next()) {
                        final Node m = (Node)view2ModelSource.get(sourceNodes.node()), n = (Node)nodeMap.get(sourceNodes.node());
                        model2ViewTarget.set(m, n);
                        view2ModelTarget.set(n, m);
                    }
                }
            }
            
            if (!copiedEdges.isEmpty()) {
                if (sourceIsModel) {//model -> view
                    final EdgeMap model2ViewMap = (EdgeMap)target.getDataProvider(MODEL_2_VIEW_EDGES);
                    final EdgeMap view2ModelMap = (EdgeMap)target.getDataProvider(VIEW_2_MODEL_EDGES);
                    for (final EdgeCursor sourceEdges = copiedEdges.edges(); sourceEdges.ok(); sourceEdges.next()) {
                        final Edge e = sourceEdges.edge(), f = (Edge)edgeMap.get(e);
                        model2ViewMap.set(e, f);
                        view2ModelMap.set(f, e);
                    }
                } else if (targetIsModel) {//view -> model
                    final EdgeMap model2ViewMap = (EdgeMap)source.getDataProvider(MODEL_2_VIEW_EDGES);
                    final EdgeMap view2ModelMap = (EdgeMap)source.getDataProvider(VIEW_2_MODEL_EDGES);
                    for (final EdgeCursor sourceEdges = copiedEdges.edges(); sourceEdges.ok(); sourceEdges.next()) {
                        final Edge e = sourceEdges.edge(), f = (Edge)edgeMap.get(e);
                        model2ViewMap.set(f, e);
                        view2ModelMap.set(e, f);
                    }
                } else {//view -> view
                    final EdgeMap view2ModelSource = (EdgeMap)source.getDataProvider(VIEW_2_MODEL_EDGES);
                    final EdgeMap model2ViewTarget = (EdgeMap)target.getDataProvider(MODEL_2_VIEW_EDGES);
                    final EdgeMap view2ModelTarget = (EdgeMap)target.getDataProvider(VIEW_2_MODEL_EDGES);
                    
                    for (final EdgeCursor sourceEdges = copiedEdges.edges(); sourceEdges.ok(); sourceEdges.next()) {
                        final Edge m = (Edge)view2ModelSource.get(sourceEdges.edge()), n = (Edge)edgeMap.get(sourceEdges.edge());
                        model2ViewTarget.set(m, n);
                        view2ModelTarget.set(n, m);
                    }
                }
            }
            // Resetting the lists closes this copy session before the wrapped factory's own post
            // step runs.
            copiedNodes = null;
            copiedEdges = null;
            
            wrapped.postCopyGraphData(source, target, nodeMap, edgeMap);
        }
        
        CopyFactory getWrapped() {
            return wrapped;
        }
        
        /**
         * Used when no factory is supplied; the view copy then comes from the hierarchic graph
         * copy factory.
         */
        private CopyFactory createDefaultFactory() {
            return new Graph2DCopyFactory.HierarchicGraph2DCopyFactory();
        }
    }
    
    /**
     * GraphCopier that drops elements rejected by acceptInsertion; the overridden source hooks
     * filter full copies made through copy, while the package methods copy only the elements given
     * by a cursor.
     */
    private final class FilteredCopier extends GraphCopier {
        private final Filter filter;
        
        FilteredCopier(final CopyFactory copyFactory, final Filter filter) {
            super(copyFactory);
            this.filter = filter;
        }
        
        /**
         * Collects every accepted node in graph order, so rejected nodes never reach the full
         * copy.
         */
        protected NodeCursor getSourceNodes(final Graph graph) {
            final NodeList copyList = new NodeList();
            for (final NodeCursor graphNodes = graph.nodes(); graphNodes.ok(); graphNodes.next()) {
                final Node node = graphNodes.node();
                if (filter == null || filter.acceptInsertion(node))
                    copyList.add(node);
            }
            return copyList.nodes();
        }
        
        /**
         * Same for edges; with a null filter every edge is returned.
         */
        protected EdgeCursor getSourceEdges(final Graph graph) {
            final EdgeList copyList = new EdgeList();
            for (final EdgeCursor graphEdges = graph.edges(); graphEdges.ok(); graphEdges.next()) {
                final Edge edge = graphEdges.edge();
                if (filter == null || filter.acceptInsertion(edge))
                    copyList.add(edge);
            }
            return copyList.edges();
        }
        
        /**
         * Copies only the given nodes, optionally collecting the created copies into
         * insertedNodes.
         */
        void copyNodes(final Graph source,
                       final NodeCursor nodeList,
                       final Graph target,
                       final NodeList insertedNodes) {
            copyGraphElements(getCopyFactory(),
                    source, nodeList, null,
                    target, insertedNodes, null);
        }
        
        void copyEdges(final Graph source,
                       final EdgeCursor edgeList,
                       final Graph target,
                       final EdgeList insertedEdges) {
            copyGraphElements(getCopyFactory(),
                    source, null, edgeList,
                    target, null, insertedEdges);
        }
        
        void copyNodesAndEdges(final Graph source,
                               final NodeCursor nodeList,
                               final EdgeCursor edgeList,
                               final Graph target,
                               final NodeList insertedNodes,
                               final EdgeList insertedEdges) {
            copyGraphElements(getCopyFactory(),
                    source, nodeList, edgeList,
                    target, insertedNodes, insertedEdges);
        }
        
        /**
         * Runs one copy session: the pre step with the factory, the nodes, then the edges, then
         * the post step with both maps, so the tracking factory sees all copied elements before it
         * writes bindings.
         */
        private void copyGraphElements(final CopyFactory copyFactory,
                                       final Graph source,
                                       final NodeCursor nodeList,
                                       final EdgeCursor edgeList,
                                       final Graph target,
                                       final NodeList insertedNodes,
                                       final EdgeList insertedEdges) {
            preCopyGraphData(copyFactory, source, target);
            final Map nodeMap = createNodeMap();
            if (nodeList != null) {
                for (; nodeList.ok(); nodeList.next()) {
                    final Node node = nodeList.node();
                    if (filter == null || filter.acceptInsertion(node)) {
                        final Node newNode = copyNode(copyFactory, target, node);
                        // A null copy from the factory is simply left out of nodeMap, so edges
                        // attached to that node find no endpoint in it.
                        if (newNode != null) {
                            nodeMap.put(node, newNode);
                            if (insertedNodes != null)
                                insertedNodes.add(newNode);
                        }
                    }
                }
            }
            
            final Map edgeMap = createEdgeMap();
            if (edgeList != null) {
                for (; edgeList.ok(); edgeList.next()) {
                    final Edge edge = edgeList.edge();
                    if (filter == null || filter.acceptInsertion(edge)) {
                        final Node uncheckedSourceNode = edge.source();
                        final Node uncheckedTargetNode = edge.target();
                        
                        // Endpoints come from nodes copied in this session or, failing that, from
                        // a live counterpart already bound in the target; an edge with either end
                        // unresolved is skipped.
                        final Node copiedSourceNode = mapEndpoint(source, uncheckedSourceNode, target, nodeMap);
                        final Node copiedTargetNode = mapEndpoint(source, uncheckedTargetNode, target, nodeMap);
                        
                        if (copiedSourceNode != null && copiedTargetNode != null) {
                            final Edge newEdge = copyEdge(copyFactory,
                                    target, copiedSourceNode, copiedTargetNode, edge);
                            if (newEdge != null) {
                                edgeMap.put(edge, newEdge);
                                if (insertedEdges != null)
                                    insertedEdges.add(newEdge);
                            }
                        }
                    }
                }
            }
            postCopyGraphData(copyFactory, source, target, nodeMap, edgeMap);
        }
        
        /**
         * Prefers this session's node map, then falls back to findNodeInGraph, which returns only
         * nodes present in the target.
         */
        private Node mapEndpoint(final Graph source, final Node sourceNode, final Graph target, final Map nodeMap) {
            final Node endpoint = (Node)nodeMap.get(sourceNode);
            return endpoint != null
                    ? endpoint : findNodeInGraph(source, sourceNode, target);
        }
    }
    
    /**
     * Base update carrying its origin graph; it applies to every graph except that origin.
     */
    private static abstract class GraphChange implements GraphUpdate {
        final Graph graph;
        
        GraphChange(final Graph graph) {
            this.graph = graph;
        }
        
        public boolean appliesTo(final Graph graph) {
            return graph != this.graph;
        }
    }
    
    
    /**
     * Node-based update; the list holds elements of the origin graph, and inverse updates fill it
     * through recordNode as they work.
     */
    private static abstract class NodeChange extends GraphChange {
        final NodeList nodes;
        
        NodeChange(final Graph graph) {
            super(graph);
            nodes = new NodeList();
        }
        
        NodeChange(final Graph graph, final Node node) {
            super(graph);
            nodes = new NodeList(node);
        }
        
        NodeChange(final Graph graph, final NodeList nodes) {
            super(graph);
            this.nodes = nodes;
        }
        
        void recordNode(final Node node) {
            nodes.add(node);
        }
    }
    
    /**
     * Edge-based counterpart of NodeChange.
     */
    private static abstract class EdgeChange extends GraphChange {
        final EdgeList edges;
        
        EdgeChange(final Graph graph) {
            super(graph);
            edges = new EdgeList();
        }
        
        EdgeChange(final Graph graph, final Edge edge) {
            super(graph);
            edges = new EdgeList(edge);
        }
        
        void recordEdge(final Edge edge) {
            edges.add(edge);
        }
    }
    
    
    /**
     * apply replicates the update onto a graph; createInverse does the same and returns an update
     * whose origin is that graph and whose elements belong to it, so it can be replayed onward.
     */
    private interface GraphUpdate {
        public boolean appliesTo(final Graph graph);
        public GraphUpdate createInverse(final Graph graph);
        public void apply(final Graph graph);
    }
    
    private interface UpdateHandler {
        public void handle(final GraphUpdate update);
    }
    
    
    /**
     * Turns graph events on managed graphs into GraphUpdate objects and hands them to its handler,
     * unless it is disabled.
     */
    private final class ChangeListener implements GraphListener {
        private final UpdateHandler handler;
        private boolean enabled;
        
        ChangeListener(final UpdateHandler handler) {
            this.handler = handler;
            this.enabled = true;
        }
        
        public void onGraphEvent(final GraphEvent event) {
            if (!enabled || !isManaged(event.getGraph()))
                return;
            
            // dispatch on the numeric GraphEvent type code
            switch(event.getType()) {
                case 0:
                    handler.handle(new NodeCopy(
                            event.getGraph(), (Node)event.getData()));
                    break;
                case 6:
                    handler.handle(new NodeRestore(
                            event.getGraph(), (Node)event.getData()));
                    break;
                case 3:
                    handler.handle(new NodeRemoval(
                            event.getGraph(), (Node)event.getData()));
                    break;
                case 11:
                    handler.handle(new NodeRemoval(
                            event.getGraph(), (NodeList)event.getData()));
                    break;
                case 1:
                    handler.handle(new EdgeCopy(
                            event.getGraph(), (Edge)event.getData()));
                    break;
                case 7:
                    handler.handle(new EdgeRestore(
                            event.getGraph(), (Edge)event.getData()));
                    break;
                case 5:
                    handler.handle(new EdgeRemoval(
                            event.getGraph(), (Edge)event.getData()));
                    break;
                case 9:
                    handler.handle(new EdgeRetarget(
                            event.getGraph(), (Edge)event.getData()));
                    break;
                case 10:
                    handler.handle(new ViewRefresh(
                            event.getGraph(), (NodeList)event.getData()));
                    break;
                default:
                    break;
            }
        }
        
        boolean isEnabled() {
            return enabled;
        }
        
        void setEnabled(final boolean enabled) {
            this.enabled = enabled;
        }
        
        /**
         * Managed graphs are the model and registered views; events from a graph that has not been
         * registered yet, or has been removed, are ignored.
         */
        private boolean isManaged(final Graph graph) {
            return graph == model || viewStates.containsKey(graph);
        }
    }
    
    /**
     * Look-ahead iterator over views: viewFor maps each view to an element or null, and nulls are
     * skipped.
     */
    private abstract class ViewIterator implements Iterator {
        /**
         * True while next holds a value found by advance but not yet returned.
         */
        private boolean ready;
        private Object next;
        private final Iterator views;
        
        ViewIterator() {
            this.views = viewGraphList.iterator();
        }
        
        public boolean hasNext() {
            if (!ready)
                advance();
            return ready;
        }
        
        /**
         * Throws NoSuchElementException once no remaining view yields a non-null element.
         */
        public Object next() {
            if (!ready)
                advance();
            if (ready) {
                ready = false;
                return next;
            } else
                throw new NoSuchElementException();
        }
        
        abstract Object viewFor(final Graph view);
        
        public void remove() {throw new UnsupportedOperationException();}
        
        /**
         * Pulls views until one gives a non-null element or the views run out, leaving ready false
         * in the latter case.
         */
        private void advance() {
            while (views.hasNext() && !ready) {
                final Object view = viewFor((Graph)views.next());
                if (view != null) {
                    next = view;
                    ready = true;
                }
            }
        }
    }
}
