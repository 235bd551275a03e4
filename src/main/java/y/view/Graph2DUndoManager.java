package y.view;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

import y.base.Command;
import y.base.CommandStream;
import y.base.Edge;
import y.base.EdgeCursor;
import y.base.Graph;
import y.base.GraphEvent;
import y.base.GraphListener;
import y.base.Node;
import y.base.NodeCursor;
import y.base.NodeList;
import y.base.YCursor;
import y.base.YList;

/**
 * Class that supports undo and redo of operations on <code>Graph2D</code>s.
 * An instance of this class can be connected to one graph via
 * {@link Graph2D#addGraphListener(y.base.GraphListener)}.
 * It uses a restricted <code>CommandStream</code>-implementation to bundle
 * topological changes that result from a single operation to potentially visually represent
 * several steps.
 * @see Graph2D#addGraphListener(y.base.GraphListener)
 */
public class Graph2DUndoManager implements GraphListener, Graph2D.BackupRealizersHandler
{
  private YList commands;
  private int postEventDepth;
  private int activeDepth;
  private CommandHistory history;
  private boolean exchangeRealizers = false;
  private List undoListeners;
  private Action undoAction;
  private Action redoAction;
  private ViewContainer viewContainer;
  private boolean selectionStateAdjusting = true;
  
  /**
   * Creates a new instance.
   */
  public Graph2DUndoManager()
  {
    this.commands = new YList();
    this.history = new CommandHistory();
    this.undoAction = new UndoAction(this);
    this.redoAction = new RedoAction(this);
    this.undoListeners = new ArrayList();
  }
  
  /**
   * Returns whether the save realizer command take care of the selection state
   * of the realizer. When this flag is set to true, the realizer swapped back 
   * into the graph has the selection state of the currently active realizer.
   * Hence, an undo or redo restore the selection of objects as it was laid at
   * the time the save realizer command has been issued.
   * The default is set to true.
   * 
   * @see #backupRealizers(Graph2D, NodeCursor)
   */
  public boolean isSelectionStateAdjusting() {
    return selectionStateAdjusting;
  }
  
  /**
   * Defines whether the save realizer command take care of the selection state
   * of the realizer. When this flag is set to true, the realizer swapped back 
   * into the graph has the selection state of the currently active realizer.
   * Hence, an undo or redo restore the selection of objects as it was laid at
   * the time the save realizer command has been issued.
   * The default is set to true.
   * 
   * @see #backupRealizers(Graph2D, NodeCursor)
   */
  public void setSelectionStateAdjusting(boolean selectionStateAdjusting) {
    this.selectionStateAdjusting = selectionStateAdjusting;
  }
  
  /**
   * Set the strategy used by the undo manager to handle undo for the backupRealizers(...)
   * methods.
   * If flag is set to true (default is false), then each backed up realizer is
   * replaced in the graph by a copy of itself, and a simple command is generated that
   * swaps the original and the copy back and forth.
   * If flag is set to false, a single command stores copies of the current realizers
   * in a hashtable. Undoing it puts the stored copies back into the graph and keeps
   * the replaced realizers for redoing.
   * @param exchangeRealizers whether realizers are exchanged on backup
   * @see #backupRealizers(Graph2D, NodeCursor)
   * @see #backupRealizers(Graph2D, EdgeCursor)
   */
  public void setExchangeRealizersOnBackup(boolean exchangeRealizers){
    this.exchangeRealizers = exchangeRealizers;
  }

  /**
   * Determine the strategy used by the undo manager to handle realizer swapping
   * initiated by calling Graph2D.backupRealizers(...).
   * @see #setExchangeRealizersOnBackup(boolean)
   */
  public boolean setExchangeRealizersOnBackup(){
    return exchangeRealizers;
  }

  /**
   * Returns whether or not an action can be undone.
   * This returns <code>true</code> if <code>{@link #undo}</code>
   * has at least one command to undo.
   * @return <code>true</code> if an undo is possible;
   *         <code>false</code> otherwise.
   */
  public boolean canUndo()
  {
    return this.history.canUndo2();
  }

  /**
   * Returns whether or not an action can be redone.
   * This returns <code>true</code> if <code>{@link #redo}</code>
   * has at least one command to redo.
   * @return <code>true</code> if a redo is possible;
   *         <code>false</code> otherwise.
   */
  public boolean canRedo()
  {
    return this.history.canRedo2();
  }

  /**
   * Adds a single <code>Command</code> to the stream.
   */
  public void push(Command c)
  {
    if (getMaximumUndoDepth() < 1) return;
    if(this.activeDepth == 0)
    {
      if(this.postEventDepth == 0)
      {
        this.history.push2(c);
        commandAdded(c);
        updateActions();
      }
      else
        this.commands.add(c);
    }
  }

  /**
   * Sets the maximum number of undoable operations that
   * is remembered when a new graph event occurs.
   *
   * @param maximumDepth The maximum number of commands for <code>undo()</code>.
   * A value less than one disables the recording of commands.
   */
  public void setMaximumUndoDepth(int maximumDepth)
  {
    this.history.setMaximumSize(maximumDepth);
    updateActions();
  }
  
  /**
   * Resets the internal command queue, i.e. removes all entries
   * without spoiling the maximum queue size. Undo can not be performed
   * after this operation and the undo and redo actions are disabled
   * thereafter until new commands are issued.
   */
  public void resetQueue(){
    int max = this.history.getMaximumSize();
    this.history.setMaximumSize(0);
    this.history.setMaximumSize(max);
    updateActions();
  }

  /**
   * Returns the maximum number of undoable operations that is remembered when a new
   * graph event occurs.
   * @return the maximum undo depth.
   */
  public int getMaximumUndoDepth()
  {
    return this.history.getMaximumSize();
  }

  /**
   * Undoes the last action.
   */
  public void undo()
  {
    sanatize();
    activeDepth++;
    this.history.undoLast();
    activeDepth--;
    updateActions();
  }

  /**
   * Redoes the action that was undone.
   */
  public void redo()
  {
    sanatize();
    activeDepth++;
    this.history.redoNext();
    activeDepth--;
    updateActions();
  }

  protected void sanatize(){
    this.postEventDepth = 0;
    commitQueue(null);
    updateActions();
  }

  public Object getActiveToken(){
    return this.history.getActiveToken2();
  }

  public boolean isActiveToken(Object token){
    return this.history.isActiveToken2(token);
  }

  public boolean isActive(){
    return activeDepth > 0;
  }

  /**
   * Handles <CODE>GraphEvent</CODE>'s from a <CODE>Graph2D</CODE>.
   * Keeps track of events to enable undo/redo functionality.
   * @see y.base.GraphListener
   */
  public void onGraphEvent(GraphEvent e)
  {
    if (getMaximumUndoDepth() < 1) return;

    // numeric GraphEvent type codes
    switch(e.getType())
    {
      case 0:
        push(new AddNodeCommand(e.getGraph(),(Node)e.getData()));
        break;
      case 6:
        push(new InsertNodeCommand(e.getGraph(),(Node)e.getData()));
        break;
      case 3:
        push(new RemoveNodeCommand(e.getGraph(),(Node)e.getData()));
        break;
      case 1:
        push(new AddEdgeCommand(e.getGraph(),(Edge)e.getData()));
        break;
      case 7:
        push(new InsertEdgeCommand(e.getGraph(),(Edge)e.getData()));
        break;
      case 5:
        push(new RemoveEdgeCommand(e.getGraph(),(Edge)e.getData()));
        break;
      case 8:
        push(new ChangeEdgeCommand(e.getGraph(),(Edge)e.getData()));
        break;
      case 11:
        push(new MoveNodesCommand(e.getGraph(),(NodeList)e.getData()));
        break;
      case 12:
        this.postEventDepth++;
        break;
      case 13:
        this.postEventDepth--;
        if(this.postEventDepth == 0)
          commitQueue(e.getGraph());
        else if (this.postEventDepth < 0)
          throw new IllegalStateException("Too many POST_EVENTs!");
        break;
     default:
    }
  }

  public Action getUndoAction()
  {
    return this.undoAction;
  }

  public Action getRedoAction()
  {
    return this.redoAction;
  }

  public void addUndoListener(UndoListener ul)
  {
    this.undoListeners.add(ul);
  }

  public void removeUndoListener(UndoListener ul)
  {
    this.undoListeners.remove(ul);
  }

  protected void commandAdded(Command c)
  {
    for(int i = 0; i < undoListeners.size();i++)
      ((UndoListener)this.undoListeners.get(i)).commandAdded(c);
  }

  private void updateActions()
  {
    this.undoAction.setEnabled(canUndo());
    this.redoAction.setEnabled(canRedo());
  }

  private void commitQueue(Graph g)
  {
    Command c = null;
    if(this.commands.size() == 1)
    {
      // exactly one event happened
      c = (Command)this.commands.pop();
    }
    else if (this.commands.size() > 1)
    {
      // more than one event happened
      // -> bundle all events in a compound command

      if(g != null)
      {
        // encapsulate whole operation with group
        // commands for correct undo/redo notifications.
        this.commands.addFirst(new GroupStartCommand(g));
        this.commands.addLast(new GroupEndCommand(g));
      }
      c = new CompoundCommand(this.commands);
      this.commands = new YList();
    }
    else if (this.commands.size() == 0)
    {
      // undo/redo operation in postEvent events
      // resulting in no commands.
      return;
    }
    this.history.push2(c);
    commandAdded(c);
    updateActions();
  }

  private void refreshViews()
  {
    if(this.viewContainer != null)
    {
      this.viewContainer.getCurrentView().getGraph2D().updateViews();
    }
  }

  public void setViewContainer(ViewContainer vc)
  {
    this.viewContainer = vc;
  }

  public ViewContainer getViewContainer()
  {
    return this.viewContainer;
  }

  public void backupRealizers(Graph2D graph, NodeCursor nc){
    if(getMaximumUndoDepth()==0){
      return;
    }
    if(exchangeRealizers){
      if(!nc.ok()){
       return;
      }
      Node startNode = nc.node();
      while(nc.ok()){
        Node n1 = nc.node();
        NodeRealizer oldRealizer = graph.getRealizer(nc.node());
        NodeRealizer newRealizer = oldRealizer.createCopy();
        graph.setRealizer(n1,newRealizer);
        push(new NodeRealizerCommand(oldRealizer,newRealizer,selectionStateAdjusting));
        nc.next();
      }
      for(nc.toFirst();nc.ok();nc.next()){
        if(nc.node()==startNode){
          break;
        }
      }
    }else{
      push(new RealizersCommand(graph, nc,null,selectionStateAdjusting));
    }
  }

  public void backupRealizers(Graph2D graph, EdgeCursor ec){
    if(getMaximumUndoDepth()==0){
      return;
    }
    if(exchangeRealizers){
      if(!ec.ok()){
       return;
      }
      Edge startE = ec.edge();
      while(ec.ok()){
        Edge e = ec.edge();
        EdgeRealizer oldRealizer = graph.getRealizer(ec.edge());
        EdgeRealizer newRealizer = oldRealizer.createCopy();
        graph.setRealizer(e,newRealizer);
        push(new EdgeRealizerCommand(oldRealizer,newRealizer,selectionStateAdjusting));
        ec.next();
      }
      for(ec.toFirst();ec.ok();ec.next()){
        if(ec.edge()==startE){
          break;
        }
      }
    }else{
      push(new RealizersCommand(graph, null, ec,selectionStateAdjusting));
    }

  }


  abstract static class UndoableCommand implements Command {
    public void execute() {}
  }

  static class CommandHistory {
    CommandStream stream = new CommandStream();
    public CommandHistory(){
      super();
      stream.setMaximumSize(40);
    }
    public void setMaximumSize(int max){
      this.stream.setMaximumSize(max);
    }
    public int getMaximumSize(){
      return this.stream.getMaximumSize();
    }
    public void push2(Command c){
      this.stream.push(c);
    }
    public boolean canUndo2(){
      return this.stream.backwardPossible();
    }
    public boolean canRedo2(){
      return this.stream.forwardPossible();
    }
    public void undoLast(){
      Command c = this.stream.backward();
      if (c!=null) c.undo();
    }
    public void redoNext(){
      Command c = this.stream.forward();
      if (c!=null) c.redo();
    }
    public Object getActiveToken2(){
      return this.stream.getActiveToken();
    }
    public boolean isActiveToken2(Object token){
      return this.stream.isActiveToken(token);
    }

  }

  private final static class UndoAction extends AbstractAction
  {
    private final Graph2DUndoManager m;

    UndoAction(Graph2DUndoManager m)
    {
      super("Undo");
      this.m = m;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
      m.undo();
      m.refreshViews();
    }
  }

  private final static class RedoAction extends AbstractAction
  {
    private final Graph2DUndoManager m;

    RedoAction(Graph2DUndoManager m)
    {
      super("Redo");
      this.m = m;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent e)
    {
      m.redo();
      m.refreshViews();
    }
  }

  public interface UndoListener
  {
    void commandAdded(Command c);
  }

  /**
   * Manages a <CODE>Command</CODE> concatenation .
   */
  private static class CompoundCommand extends UndoableCommand
  {
    YList commands;

    CompoundCommand(YList cList)
    {
      this.commands = cList;
    }
    /**
     * Undoes commands in reversed order.
     */
    public void undo()
    {
      YCursor yc = this.commands.cursor();
      yc.toLast();
      while(yc.ok())
      {
        Command c = (Command)yc.current();
        c.undo();
        yc.prev();
      }
    }
    /**
     * Redoes commands in the order they where added.
     */
    public void redo()
    {
      YCursor yc = this.commands.cursor();
      while(yc.ok())
      {
        Command c = (Command)yc.current();
        c.redo();
        yc.next();
      }
    }
  }

  private static class MoveNodesCommand extends UndoableCommand
  {
    NodeList nodes;
    Graph graph;
    // Each call moves the nodes into the remembered graph and remembers
    // the graph they left, so undo and redo are the same operation.
    MoveNodesCommand(Graph g, NodeList nodes)
    {
      this.graph = g;
      this.nodes = nodes;
    }
    public void undo()
    {
      if(this.nodes.size() > 0)
      {
        Graph g = nodes.firstNode().getGraph();
        g.moveSubGraph(this.nodes,this.graph);
        this.graph = g;
      }
    }
    public void redo()
    {
      undo();
    }
  }

  private static class ChangeEdgeCommand extends UndoableCommand
  {
    Edge edge;
    Node source;
    Node target;
    Graph graph;
    ChangeEdgeCommand(Graph g, Edge edge)
    {
      this.graph = g;
      this.edge = edge;
      this.source = edge.source();
      this.target = edge.target();
    }
    public void undo()
    {
      Node tmpSource = this.edge.source();
      Node tmpTarget = this.edge.target();
      this.graph.changeEdge(this.edge,this.source,this.target);
      this.source = tmpSource;
      this.target = tmpTarget;
    }
    public void redo(){
      undo();
    }
  }

  private static class ReverseEdgeCommand extends UndoableCommand
  {
    Edge edge;
    Graph graph;
    ReverseEdgeCommand(Graph g, Edge e)
    {
      this.edge = e;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.reverseEdge(this.edge);
    }
    public void redo(){
      this.graph.reverseEdge(this.edge);
    }
  }

  private static class InsertEdgeCommand extends UndoableCommand
  {
    Edge edge;
    Graph graph;
    InsertEdgeCommand(Graph g, Edge e)
    {
      this.edge = e;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.removeEdge(this.edge);
    }
    public void redo(){
      this.graph.reInsertEdge(this.edge);
    }
  }

  private static class RemoveNodeCommand extends UndoableCommand
  {
    Node node;
    Graph graph;
    RemoveNodeCommand(Graph g, Node n)
    {
      this.node = n;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.reInsertNode(this.node);
    }
    public void redo(){
      this.graph.removeNode(this.node);
    }
  }

  private static class RemoveEdgeCommand extends UndoableCommand
  {
    Edge edge;
    Graph graph;
    RemoveEdgeCommand(Graph g, Edge e)
    {
      this.edge = e;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.reInsertEdge(this.edge);
    }
    public void redo(){
      this.graph.removeEdge(this.edge);
    }
  }

  private static class AddNodeCommand extends UndoableCommand
  {
    Node node;
    Graph graph;
    AddNodeCommand(Graph g, Node n)
    {
      this.node = n;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.removeNode(this.node);
    }
    public void redo(){
      this.graph.reInsertNode(this.node);
    }
  }

  private static class AddEdgeCommand extends UndoableCommand
  {
    Edge edge;
    Graph graph;
    AddEdgeCommand(Graph g, Edge e)
    {
      this.edge = e;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.removeEdge(this.edge);
    }
    public void redo(){
      this.graph.reInsertEdge(this.edge);
    }
  }

  private static class InsertNodeCommand extends UndoableCommand
  {
    Node node;
    Graph graph;
    InsertNodeCommand(Graph g, Node n)
    {
      this.node = n;
      this.graph = g;
    }
    public void undo()
    {
      this.graph.removeNode(this.node);
    }
    public void redo(){
      this.graph.reInsertNode(this.node);
    }

  }

  private static class GroupStartCommand extends UndoableCommand {
    private Graph graph;

    GroupStartCommand(Graph g) {
      this.graph = g;
    }

    public void undo() {
      graph.firePostEvent();
    }

    public void redo() {
      graph.firePreEvent();
    }
    
  }

  private static class GroupEndCommand extends UndoableCommand {
    private Graph graph;

    GroupEndCommand(Graph g) {
      this.graph = g;
    }

    public void undo() {
      graph.firePreEvent();
    }

    public void redo() {
      graph.firePostEvent();
    }
    
  }

  private static class RealizersCommand extends UndoableCommand
  {
    Hashtable savedRealizers;
    Hashtable redoRealizers;
    Graph2D graph;
    private boolean adjustSelection;

    RealizersCommand(Graph2D graph, NodeCursor ncur, EdgeCursor ecur, boolean adjustSelection)
    {
      this.adjustSelection = adjustSelection;
      this.graph = graph;
      int max = (ncur==null)?0:ncur.size();
      int mex = (ecur==null)?0:ecur.size();
      savedRealizers = new Hashtable(2*(max+mex));
      if(ncur!=null){
        while(ncur.ok()){
          savedRealizers.put(ncur.node(),graph.getRealizer(ncur.node()).createCopy());
          ncur.next();
        }
      }
      if(ecur!=null){
        while(ecur.ok()){
          savedRealizers.put(ecur.edge(),graph.getRealizer(ecur.edge()).createCopy());
          ecur.next();
        }
      }
    }

    public void undo(){
      if(redoRealizers == null){
        redoRealizers = new Hashtable(savedRealizers.size());
      }
      for (Enumeration e = savedRealizers.keys(); e.hasMoreElements();){
        Object obj = e.nextElement();
        if(obj instanceof Node){
          NodeRealizer cur = graph.getRealizer((Node)obj);
          redoRealizers.put(obj,cur);
          NodeRealizer saved = (NodeRealizer)savedRealizers.get(obj);
          if(adjustSelection) {
            saved.setSelected(cur.isSelected());
          }
          graph.setRealizer((Node)obj,saved);
        }else if(obj instanceof Edge){
          EdgeRealizer cur = graph.getRealizer((Edge)obj);
          redoRealizers.put(obj,cur);
          EdgeRealizer saved = (EdgeRealizer)savedRealizers.get(obj);
          if(adjustSelection) {
            saved.setSelected(cur.isSelected());
          }
          graph.setRealizer((Edge)obj,saved);
        }
      }
    }

    public void redo(){

      for (Enumeration e = redoRealizers.keys(); e.hasMoreElements();){
        Object obj = e.nextElement();
        if(obj instanceof Node){
          NodeRealizer cur = graph.getRealizer((Node)obj);
          NodeRealizer saved = (NodeRealizer)redoRealizers.get(obj);
          if(adjustSelection) {
            saved.setSelected(cur.isSelected());
          }
          graph.setRealizer((Node)obj,saved);
        }else if(obj instanceof Edge){
          EdgeRealizer cur = graph.getRealizer((Edge)obj);
          EdgeRealizer saved = (EdgeRealizer)redoRealizers.get(obj);
          if(adjustSelection) {
            saved.setSelected(cur.isSelected());
          }
          graph.setRealizer((Edge)obj,saved);
        }
      }
    }
  }

  private static class NodeRealizerCommand extends UndoableCommand {

    NodeRealizer oldRealizer;
    NodeRealizer newRealizer;
    private boolean adjustSelection;

    NodeRealizerCommand(NodeRealizer oldRealizer, NodeRealizer newRealizer, boolean adjustSelection){
      this.adjustSelection = adjustSelection;
      this.oldRealizer=oldRealizer;
      this.newRealizer=newRealizer;
    }

    public void undo(){
      Node n = (Node)newRealizer.getNode();
      Graph2D graph = (Graph2D)n.getGraph();
      if(adjustSelection) {
        oldRealizer.setSelected(newRealizer.isSelected());
      }
      graph.setRealizer(n,oldRealizer);
    }

    public void redo(){
      Node n = (Node)oldRealizer.getNode();
      Graph2D graph = (Graph2D)n.getGraph();
      if(adjustSelection) {
        newRealizer.setSelected(oldRealizer.isSelected());
      }
      graph.setRealizer(n,newRealizer);
    }
  }

  private static class EdgeRealizerCommand extends UndoableCommand{

    EdgeRealizer oldRealizer;
    EdgeRealizer newRealizer;
    private boolean adjustSelection;

    EdgeRealizerCommand(EdgeRealizer oldRealizer, EdgeRealizer newRealizer, boolean adjustSelection){
      this.adjustSelection = adjustSelection;
      this.oldRealizer=oldRealizer;
      this.newRealizer=newRealizer;
    }

    public void undo(){
      Edge e = (Edge)newRealizer.getEdge();
      Graph2D graph = (Graph2D)e.getGraph();
      if(adjustSelection) {
        oldRealizer.setSelected(newRealizer.isSelected());
      }
      graph.setRealizer(e,oldRealizer);
    }

    public void redo(){
      Edge e = (Edge)oldRealizer.getEdge();
      Graph2D graph = (Graph2D)e.getGraph();
      if(adjustSelection) {
        newRealizer.setSelected(oldRealizer.isSelected());
      }
      graph.setRealizer(e,newRealizer);
    }

  }
}
