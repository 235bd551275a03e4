/*
 * Keeps named properties in a map created on first write and reports their changes to
 * property-change listeners through a SwingPropertyChangeSupport made when the first listener
 * arrives. It also keeps vetoable listeners, either for all properties or per property name, and
 * dispatches vetoable events to a snapshot of them. When one listener vetoes, every listener in
 * the snapshot receives a reversing event before the veto is rethrown. Until a listener of the
 * matching kind is registered, firing does nothing.
 */
package app.option;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Base class for utility that is able to hold properties and inform
 * registered {@link java.beans.PropertyChangeListener PropertyChangeListener}
 * instances about changes to these properties.
 */
class PropertyHolder implements PropertyChangeReporter, VetoableChangeReporter {
  /**
   * Null until the first property-change listener is added; firing checks for this.
   */
  protected PropertyChangeSupport propertyChangeSupport;
  protected Map properties;
  /**
   * Source of every event this holder creates.
   */
  private final Object source;
  private List vetoableListeners;
  /**
   * Maps a property name to the list of vetoable listeners registered for it.
   */
  private Map vetoableListenersByName;

  public PropertyHolder(Object source) {
    this.source = source;
    this.propertyChangeSupport = null;
    this.properties = null;
  }

  public Object getProperty(String name) {
    if (properties == null)
      return null;
    else
      return properties.get(name);
  }

  public void removeProperty(String name) {
    if (properties != null) {
      Object oldValue = properties.remove(name);
      // Fires even when the name was absent, since PropertyChangeSupport does not suppress an
      // event whose values are both null.
      firePropertyChange(name, oldValue, null);
    }
  }

  public void setProperty(String name, Object value) {
    if (properties == null)
      properties = new HashMap();
    Object oldValue = properties.get(name);
    if (TooltipKeys.valuesDiffer(oldValue, value)) {
      // Null values are removed rather than stored, so getProperty returns null for both absent
      // and cleared names.
      if (value != null)
        properties.put(name, value);
      else
        properties.remove(name);
      firePropertyChange(name, oldValue, value);
    }
  }

  //-------------------------------------------------------------------------
  // PropertyChangeReporter implementation
  //-------------------------------------------------------------------------

  public void addPropertyChangeListener(PropertyChangeListener l) {
    if (l != null) {
      // Created lazily with the holder's source, so events carry that object rather than the
      // holder.
      if (propertyChangeSupport == null)
        propertyChangeSupport = new SwingPropertyChangeSupport(source);
      propertyChangeSupport.addPropertyChangeListener(l);
    }
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    if (l != null) {
      if (propertyChangeSupport != null)
        propertyChangeSupport.removePropertyChangeListener(l);
    }
  }

  public void addPropertyChangeListener(String key, PropertyChangeListener l) {
    if (l != null) {
      if (propertyChangeSupport == null)
        propertyChangeSupport = new SwingPropertyChangeSupport(source);
      propertyChangeSupport.addPropertyChangeListener(key, l);
    }
  }

  public void removePropertyChangeListener(String key, PropertyChangeListener l) {
    if (l != null) {
      if (propertyChangeSupport != null)
        propertyChangeSupport.removePropertyChangeListener(key, l);
    }
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (propertyChangeSupport != null)
      propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
  }

  protected void firePropertyChangeEvent(PropertyChangeEvent e) {
    if (propertyChangeSupport != null)
      propertyChangeSupport.firePropertyChange(e);
  }

  //-------------------------------------------------------------------------
  // VetoableChangeReporter implementation
  //-------------------------------------------------------------------------

  public void addVetoableChangeListener(VetoableChangeListener l) {
    if (l != null) {
      if (vetoableListeners == null)
        vetoableListeners = new ArrayList();
      vetoableListeners.add(l);
    }
  }

  public void removeVetoableChangeListener(VetoableChangeListener l) {
    if (l != null) {
      if (vetoableListeners != null)
        vetoableListeners.remove(l);
    }
  }

  public void addVetoableChangeListener(String key, VetoableChangeListener l) {
    if (l != null) {
      if (vetoableListenersByName == null)
        vetoableListenersByName = new HashMap();
      // A listener added twice for the same name is kept twice and notified twice.
      if (vetoableListenersByName.containsKey(key)) {
        List listeners = (List)vetoableListenersByName.get(key);
        listeners.add(l);
      }
      else {
        List listeners = new ArrayList();
        listeners.add(l);
        vetoableListenersByName.put(key, listeners);
      }
    }
  }

  public void removeVetoableChangeListener(String key, VetoableChangeListener l) {
    if (l != null) {
      if (vetoableListenersByName != null) {
        if (vetoableListenersByName.containsKey(key)) {
          List listeners = (List)vetoableListenersByName.get(key);
          // Empty lists stay in the map after their last listener is removed.
          listeners.remove(l);
        }
      }
    }
  }

  protected void fireVetoableChange(String propertyName, Object oldValue, Object newValue)
      throws PropertyVetoException {
    PropertyChangeEvent e = new PropertyChangeEvent(source, propertyName, oldValue, newValue);
    fireVetoableChangeEvent(e);
  }

  protected void fireVetoableChangeEvent(PropertyChangeEvent e) throws PropertyVetoException {
    dispatchVetoableChange(e, true);
  }

  /**
   * Equal non-null values end dispatch without notifying anyone; if either value is null, dispatch
   * always goes ahead.
   */
  void dispatchVetoableChange(PropertyChangeEvent pce, boolean reverseOnVeto) throws PropertyVetoException {
    Object oldValue = pce.getOldValue();
    Object newValue = pce.getNewValue();
    Object source = pce.getSource();
    String propertyName = pce.getPropertyName();

    if (oldValue != null && newValue != null && oldValue.equals(newValue))
      return;

    // A copy is taken so listeners added or removed during dispatch do not affect this round.
    // Global listeners come first, then those for the event's name, so a listener registered both
    // ways is called twice.
    List listeners = new ArrayList();
    synchronized (this) {
      if (vetoableListeners != null)
        listeners.addAll(vetoableListeners);
      if (vetoableListenersByName != null && propertyName != null) {
        if (vetoableListenersByName.containsKey(propertyName))
          listeners.addAll((List)vetoableListenersByName.get(propertyName));
      }
    }

    if (!listeners.isEmpty()) {
      try {
        for (Iterator i = listeners.iterator(); i.hasNext(); ) {
          VetoableChangeListener vcl = (VetoableChangeListener)i.next();
          vcl.vetoableChange(pce);
        }
      }
      catch (PropertyVetoException e) {
        if (reverseOnVeto) {
          // The reverse swaps the values and uses the event's source, not the holder's. After a
          // veto of a to b, every listener in the copy, including those not yet reached, receives
          // b to a. Vetoes of the reversal are ignored and the original exception is rethrown.
          PropertyChangeEvent reverse = new PropertyChangeEvent(source, propertyName, newValue, oldValue);
          for (Iterator i = listeners.iterator(); i.hasNext(); ) {
            VetoableChangeListener vcl = (VetoableChangeListener)i.next();
            try {
              vcl.vetoableChange(reverse);
            }
            catch (PropertyVetoException ex) {
            }
          }
        }
        throw e;
      }
    }
  }
}
