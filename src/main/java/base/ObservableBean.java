package base;

import app.util.JsonPersistable;
import app.util.JsonText;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javafx.application.Platform;

/**
 * A bean that tells listeners about changes to its properties, answers for its properties by
 * name, as tables and themes read them, and is saved as JSON (JsonPersistable).
 */
public class ObservableBean implements JsonPersistable, JsonText
{
  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  /** Whether listeners are told on the JavaFX thread rather than on the thread of the change. */
  private final boolean fxThread;

  public ObservableBean() { this(false); }
  protected ObservableBean(boolean fxThread) { this.fxThread = fxThread; }

  public void addPropertyChangeListener(PropertyChangeListener l) { changes.addPropertyChangeListener(l); }
  public void addPropertyChangeListener(String property, PropertyChangeListener l) { changes.addPropertyChangeListener(property, l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { changes.removePropertyChangeListener(l); }
  public void removePropertyChangeListener(String property, PropertyChangeListener l) { changes.removePropertyChangeListener(property, l); }
  public boolean hasListeners() { return changes.getPropertyChangeListeners().length > 0; }
  public boolean hasListener(PropertyChangeListener l) { return java.util.Arrays.asList(changes.getPropertyChangeListeners()).contains(l); }
  public boolean hasListener(String property, PropertyChangeListener l) { return java.util.Arrays.asList(changes.getPropertyChangeListeners(property)).contains(l); }

  public void removeAllListeners()
  {
    for (PropertyChangeListener l : changes.getPropertyChangeListeners()) changes.removePropertyChangeListener(l);
  }

  public void firePropertyChange(PropertyChangeEvent event) { fire(event); }
  public void firePropertyChange(String property, Object oldValue, Object newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }
  public void firePropertyChange(String property, boolean oldValue, boolean newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }
  public void firePropertyChange(String property, int oldValue, int newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }
  public void firePropertyChange(String property, long oldValue, long newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }
  public void firePropertyChange(String property, float oldValue, float newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }
  public void firePropertyChange(String property, double oldValue, double newValue) { fire(new PropertyChangeEvent(this, property, oldValue, newValue)); }

  private void fire(PropertyChangeEvent event)
  {
    if (fxThread && !Platform.isFxApplicationThread()) Platform.runLater(() -> changes.firePropertyChange(event));
    else changes.firePropertyChange(event);
  }

  /** Tells the listeners that the property changed, with its current value as the new value. */
  public void notifyProperty(Object source, String property)
  {
    changes.firePropertyChange(new PropertyChangeEvent(source, property, null, getProperty(property)));
  }

  /** The value of a property by name; null when the bean has no such property. */
  public Object getProperty(String property) { return null; }
  public boolean hasProperty(String property) { return false; }

  /** The property as text for a table column; "" when it has no value. */
  public String format(String property)
  {
    Object v = getProperty(property);
    return v == null ? "" : String.valueOf(v);
  }

  public void destroy() { removeAllListeners(); }
}
