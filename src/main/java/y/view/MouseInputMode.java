package y.view;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import y.base.Edge;
import y.base.Node;
import y.base.YCursor;

/**
 * A convenience ViewMode implementation that forwards mouse events to
 * {@link MouseInputEditor} implementations for specific objects. The
 * <code>MouseInputEditor</code> instance to forward mouse events to is
 * determined by a list of queried {@link MouseInputEditorProvider}
 * implementations. The following providers are searched:
 * <ul>
 *   <li>
 *     All {@link MouseInputEditorProvider} instances registered explicitly by
 *     calling {@link #addMouseInputEditorProvider(MouseInputEditorProvider)}.
 *   </li>
 *   <li>
 *     The providers returned by the visited
 *     nodes' {@link y.view.NodeRealizer#getMouseInputEditorProvider() realizer}.
 *   </li>
 *   <li>
 *     The providers returned by the visited
 *     edges' {@link y.view.EdgeRealizer#getMouseInputEditorProvider() realizer}.
 *   </li>
 *   <li>
 *     All registered {@link Drawable} implementations that implement the
 *     {@link MouseInputEditorProvider} interface, i.e.
 *     {@link y.view.Graph2D#drawables() Graph2D.drawables()},
 *     {@link y.view.Graph2DView#getDrawables() Graph2DView.getDrawables()} and
 *     {@link y.view.Graph2DView#getBackgroundDrawables() Graph2DView.getBackgroundDrawables()}.
 *   </li>
 * </ul>
 * The search behavior for {@link NodeRealizer}, {@link EdgeRealizer}, and
 * {@link Drawable} can be en- and disabled by calling
 * {@link #setNodeSearchingEnabled(boolean)},
 * {@link #setEdgeSearchingEnabled(boolean)}, and
 * {@link #setDrawableSearchingEnabled(boolean)}.
 * Additional providers can be added by using
 * {@link #addMouseInputEditorProvider(MouseInputEditorProvider)}.
 * To change the query ordering as described above, it is recommended to
 * override the method
 * {@link #findMouseInputEditor(Graph2DView,double,double,HitInfo) findMouseInputEditor(Graph2DView, double, double, HitInfo)}.
 * <p>
 * Note that this ViewMode can only forward events to
 * MouseInputEditor instances. It cannot perform editing operations
 * directly. If you need a more powerful ViewMode, consider implementing your
 * own ViewMode strategy.
 * </p>
 * 
 * @see MouseInputEditor
 * @see MouseInputEditorProvider
 * @see y.view.NodeRealizer#getMouseInputEditorProvider()
 * @see y.view.EdgeRealizer#getMouseInputEditorProvider()
 */
public class MouseInputMode extends ViewMode {
  private MouseInputEditor activeEditor;
  private ChangeListener editorStateListener = new EditorStateListener();
  private List editorProviders = new ArrayList();
  private boolean drawableSearchingEnabled;
  private boolean nodeSearchingEnabled;
  private boolean edgeSearchingEnabled;
  private boolean reactivateParentOnEditingStopped = true;

  /**
   * Returns whether Drawables should be searched for a
   * MouseInputEditor that should handle the current mouse event.
   * 
   * @return whether Drawables should be searched for a
   *         MouseInputEditor that should handle the current mouse
   *         event
   */
  public boolean isDrawableSearchingEnabled() {
    return drawableSearchingEnabled;
  }

  /**
   * Returns whether the underlying mode will be reactivated when the
   * current editor finishes editing.
   * 
   * @return whether the underlying mode will be reactivated when the
   *         current editor finishes editing
   */
  public boolean isReactivateParentOnEditingStopped() {
    return reactivateParentOnEditingStopped;
  }

  /**
   * Sets whether the underlying mode will be reactivated when the
   * current editor finishes editing.
   * @param enabled whether the underlying mode will be reactivated when the
   *         current editor finishes editing
   */
  public void setReactivateParentOnEditingStopped(boolean enabled) {
    reactivateParentOnEditingStopped = enabled;
  }

  /**
   * Enables searching of Drawable implementations for a MouseInputEditor
   * that should handle the current mouse event.
   * By default this feature is disabled.
   * @param enabled whether the list of Drawable implementations should
   *        be searched to find a responsible MouseInputEditor or not
   */
  public void setDrawableSearchingEnabled(boolean enabled) {
    drawableSearchingEnabled = enabled;
  }

  /**
   * Returns whether searching of the hit {@link NodeRealizer} implementation
   * for a MouseInputEditor that should handle the current mouse event is
   * allowed or not.
   * @see #setNodeSearchingEnabled(boolean)
   */
  public boolean isNodeSearchingEnabled() {
    return nodeSearchingEnabled;
  }

  /**
   * Enables searching of the hit {@link NodeRealizer} implementation for a
   * MouseInputEditor that should handle the current mouse event.
   * By default this feature is disabled.
   * @param enabled whether node realizers
   *        should be searched for responsible MouseInputEditor instances.
   */
  public void setNodeSearchingEnabled(boolean enabled) {
    nodeSearchingEnabled = enabled;
  }

  /**
   * Returns whether searching of the hit {@link EdgeRealizer} implementation
   * for a MouseInputEditor that should handle the current mouse event is
   * allowed or not.
   * @see #setEdgeSearchingEnabled(boolean)
   */
  public boolean isEdgeSearchingEnabled() {
    return edgeSearchingEnabled;
  }

  /**
   * Enables searching of the hit {@link EdgeRealizer} implementation for a
   * MouseInputEditor that should handle the current mouse event.
   * By default this feature is disabled.
   * @param enabled whether edge realizers
   *        should be searched for responsible MouseInputEditor instances.
   */
  public void setEdgeSearchingEnabled(boolean enabled) {
    edgeSearchingEnabled = enabled;
  }

  /**
   * Adds the specified {@link MouseInputEditorProvider} instance permanently
   * to the internal proviver list.
   * Note that setting this provider has a higher precedence then the provider's
   * of the hit realizers and drawable.
   * @param provider the provider to add
   * @see #findMouseInputEditor(Graph2DView,double,double,HitInfo)
   */
  public void addMouseInputEditorProvider(MouseInputEditorProvider provider) {
    if(provider == null)
      throw new NullPointerException();
    editorProviders.add(provider);
  }

  /**
   * Removes the specified {@link MouseInputEditorProvider} instance permanently
   * from the internal proviver list.
   * Invoking this method is only useful if the instance was added by a prior
   * invocation of {@link #addMouseInputEditorProvider(MouseInputEditorProvider)}.
   * @param provider the provider to remove
   * @see #findMouseInputEditor(Graph2DView,double,double,HitInfo)
   */
  public void removeMouseInputEditorProvider(MouseInputEditorProvider provider) {
    editorProviders.remove(provider);
  }

  /**
   * Returns the currently active MouseInputEditor instance.
   * A new editor will
   * be searched lazily if the current one is <code>null</code>. The returned
   * editor is only active if {@link y.view.MouseInputEditor#isEditing()}
   * returns <code>true</code>.
   * @return the MouseInputEditor responsible for the latest mouse event
   *         or <code>null</code> if the events are not interesting for any
   *         MouseInputEditor instance.
   * @see MouseInputEditor#isEditing()
   */
  public MouseInputEditor getCurrentEditor(){
    return activeEditor;
  }

  /**
   * Delegates the given mouse action to the current MouseInputEditor.
   * This finds an appropriate MouseInputEditor instance lazily if the current
   * one is <code>null</code>. The editor must indicate the beginning of an
   * editing operation by returning <code>true</code> for
   * {@link MouseInputEditor#startsEditing(Mouse2DEvent)}. This is only invoked
   * if {@link MouseInputEditor#isInterestedInEvents()} returns <code>true</code>.
   * @return <code>true</code> if an editor is found and accepted the event
   *         by starting an edit operation.
   * @see MouseInputEditor#isEditing()
   * @see MouseInputEditor#startsEditing(Mouse2DEvent)
   * @see MouseInputEditor#isInterestedInEvents()
   */
  private boolean dispatchMouseEvent(MouseEvent me){
    if(activeEditor == null || !activeEditor.isEditing()){
      //look for a new editor
      double wx = view.toWorldCoordX(me.getX());
      double wy = view.toWorldCoordY(me.getY());
      activeEditor = findMouseInputEditor(view, wx, wy, null);
    }
    if(activeEditor != null){
      if(activeEditor.isEditing()){
        if(activeEditor.isInterestedInEvents()){
          activeEditor.mouse2DEventHappened(toMouse2DEvent(me));
        }
        return true;
      } else {
        if(activeEditor.isInterestedInEvents()){
          Mouse2DEvent me2D = toMouse2DEvent(me);
          if(activeEditor.startsEditing(me2D)){
            if(startEditor(activeEditor)){
              activeEditor.mouse2DEventHappened(me2D);
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /**
   * Stops the current editing operation if any.
   * The current editor is left untouched if the editor current not active,
   * i.e. {@link y.view.MouseInputEditor#isEditing()} returns <code>false</code>.
   * @see MouseInputEditor#stopEditing() 
   */
  public void stopEditing(){
    // check for a current editor. Do nothing if there is no editor.
    MouseInputEditor editor = activeEditor;
    if(editor != null && editor.isEditing()){
      editor.stopEditing();
      editor.removeChangeListener(editorStateListener);
      setEditing(false);
    }
  }

  /**
   * Starts editing with the specified editor. This editor becomes the
   * {@link #getCurrentEditor() current editor}.
   * @param editor the editor candidate to become the current one
   * @return <code>true</code> if and only if {@link MouseInputEditor#startEditing()}
   * was invoked on the specified <code>editor</code> and
   * {@link MouseInputEditor#isEditing()} returns <code>true</code>.
   */
  public boolean startEditor(MouseInputEditor editor) {
    if(activeEditor != null && activeEditor != editor){
      stopEditing();
    }
    activeEditor = editor;
    if(activeEditor != null){
      if(!activeEditor.isEditing()){
        activeEditor.startEditing();
      }
      boolean startedEditing = activeEditor.isEditing();
      if(startedEditing){
        activeEditor.addChangeListener(editorStateListener);
        setEditing(true);
      }
      return startedEditing;
    } else {
      return false;
    }
  }

  /**
   * Invoked when the currently active {@link MouseInputEditor} has stopped
   * editing.
   * This method will reactivate the underlying ViewMode by calling
   * {@link #reactivateParent()} if reactivating the parent on editing stopped
   * is enabled. Subclasses may override this method to do additional
   * processing. Invoking this method causes the internal reference to the
   * current editor to be removed.
   * @see MouseInputEditor#stopEditing()
   * @see #startEditor(MouseInputEditor)
   * @see #stopEditing()
   * @see #setReactivateParentOnEditingStopped(boolean)
   */
  protected void editingStopped() {
    activeEditor = null;
    setEditing(false);
    if(reactivateParentOnEditingStopped){
      reactivateParent();
    }
  }

  /**
   * Converts the specified MouseEvent instance to a Mouse2DEvent instance.
   */
  private Mouse2DEvent toMouse2DEvent(MouseEvent me) {
    return new Mouse2DEvent(view,translateX( me.getX() ), translateY( me.getY() ), me);
  }

  public void mousePressed(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mousePressed(e);
  }

  public void mouseReleased(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseReleased(e);
  }

  public void mouseClicked(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseClicked(e);
  }

  public void mouseDragged(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseDragged(e);
  }

  public void mouseMoved(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseMoved(e);
  }

  public void mouseEntered(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseEntered(e);
  }

  public void mouseExited(MouseEvent e) {
    if (!dispatchMouseEvent(e))
      super.mouseExited(e);
  }

  /**
   * Tries to find a MouseInputEditor instance responsible for the specified
   * world coordinates.
   * First the internal list of {@link MouseInputEditorProvider}s is queried in
   * the order of registration. The first instance that returns a non-null editor
   * instance triumphs.
   * If none of the providers returns a non-null result, the default precedence is:
   * <code>{@link NodeRealizer} &gt; {@link EdgeRealizer} &gt; {@link Drawable}</code>.
   * Any of those is only queried if hit information is available and the
   * corresponding search is enabled for this instance.
   * <p>
   * Note that the view's background drawables are queried last.
   * </p>
   * @param view the current Graph2DView
   * @param worldX the world coordinate x
   * @param worldY the world coordinate y
   * @param hi the hit information for the given coordinates or <code>null</code>
   *        to have it determined by this method
   * @return a MouseInputEditor instance or <code>null</code> if there
   *         is no appropriate editor for the given parameters
   */
  public MouseInputEditor findMouseInputEditor(
    Graph2DView view, double worldX, double worldY, HitInfo hi
  ){
    if(hi == null)
      hi = getHitInfo(worldX, worldY);
    // consider explicitly set editor providers first
    for (int i = 0; i < editorProviders.size(); ++i) {
      MouseInputEditor editor =
          ((MouseInputEditorProvider) editorProviders.get(i))
          .findMouseInputEditor(view, worldX, worldY, hi);
      if (editor != null) {
        return editor;
      }
    }
    // then consider specific item providers
    if(hi != null){
      // search within the hit node
      if(nodeSearchingEnabled){
        Node node = hi.getHitNode();
        if(node != null){
          MouseInputEditorProvider provider =
              view.getGraph2D().getRealizer(node).getMouseInputEditorProvider();
          if(provider != null){
            MouseInputEditor editor = provider.findMouseInputEditor(view, worldX, worldY, hi);
            if (editor != null) {
              return editor;
            }
          }
        }
      }
      // then search within the hit edge
      if(edgeSearchingEnabled){
        Edge edge = hi.getHitEdge();
        if(edge != null){
          MouseInputEditorProvider provider =
              view.getGraph2D().getRealizer(edge).getMouseInputEditorProvider();
          if(provider != null){
            MouseInputEditor editor = provider.findMouseInputEditor(view, worldX, worldY, hi);
            if (editor != null) {
              return editor;
            }
          }
        }
      }
      // then consider drawables
      if(drawableSearchingEnabled){
        // search all drawables of the graph
        YCursor cursor = view.getGraph2D().drawables();
        while(cursor.ok()){
          Drawable d = (Drawable)cursor.current();
          if(d instanceof MouseInputEditorProvider){
            MouseInputEditor editor =
                ((MouseInputEditorProvider)d).findMouseInputEditor(view, worldX, worldY, hi);
            if (editor != null) {
              return editor;
            }
          }
          cursor.next();
        }
        // search all drawables in the Graph2DView
        for(Iterator it = view.getDrawables().iterator();it.hasNext();){
          Drawable d = (Drawable)it.next();
          if(d instanceof MouseInputEditorProvider){
            MouseInputEditor editor =
                ((MouseInputEditorProvider)d).findMouseInputEditor(view, worldX, worldY, hi);
            if (editor != null) {
              return editor;
            }
          }
        }
        // search all background drawables in the Graph2DView
        for(Iterator it = view.getBackgroundDrawables().iterator();it.hasNext();){
          Drawable d = (Drawable)it.next();
          if(d instanceof MouseInputEditorProvider){
            MouseInputEditor editor =
                ((MouseInputEditorProvider)d).findMouseInputEditor(view, worldX, worldY, hi);
            if (editor != null) {
              return editor;
            }
          }
        }
      }
    }
    return null;
  }

  // --------------------------------------------------------------------------
  // nested classes
  // --------------------------------------------------------------------------

  /**
   * Listen to state changes in the different editors.
   */
  final class EditorStateListener implements ChangeListener {
    public void stateChanged(ChangeEvent e) {
      MouseInputEditor editor = (MouseInputEditor)e.getSource();
      if(!editor.isEditing()){
        editor.removeChangeListener(this);
        if(editor == activeEditor && !activeEditor.isEditing()){
          editingStopped();
        }
      }
    }
  }
}
