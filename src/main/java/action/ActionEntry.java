/*
 * Gives the actions a registry stores their own type, with no state or behaviour beyond
 * ActionItem2; each constructor passes its arguments unchanged to the matching ActionItem2
 * constructor.
 */
package action;

import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;

/**
 * An action as a registry holds it, looked up by the windows' menus and tool bars.
 */
public class ActionEntry extends ActionItem2
{
  public ActionEntry(ActionItem action, EventHandler handler) { super(action, handler); }
  public ActionEntry(ActionItem action, BooleanProperty selected) { super(action, selected); }
  /**
   * When selected is non-null it wins over selectedState for what the entry shows as selected.
   */
  public ActionEntry(ActionItem action, ObservableValue enabled, BooleanProperty selected, ObservableValue selectedState, EventHandler handler) { super(action, enabled, selected, selectedState, handler); }
  public ActionEntry(ActionItem action, NodeFactory factory, EventHandler handler) { super(action, factory, handler); }
  /**
   * Members resolve only through the registry this entry is added to; before that, the group shows
   * none.
   */
  public ActionEntry(ActionItem action, List<ActionItem> members) { super(action, members); }
}
