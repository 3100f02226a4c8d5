package action;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.PlatformAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;

/**
 * The actions of a window (or the program's shared ones) by id, with what each does. A window's
 * registry falls back to the registries added to it, so the shared actions run from every window.
 */
public class ActionRegistry
{
  private final Map<String, ActionEntry> entries = new LinkedHashMap<>();
  private final List<ActionRegistry> fallbacks = new ArrayList<>();
  /** Every registry knows the separator, which menus show as a separator line. */
  private static final ActionEntry SEPARATOR = new ActionEntry(Enums.Action.TB_SEPARATOR, (EventHandler) null);

  /** Adds the entry, replacing the one of the same action. */
  public ActionEntry add(ActionEntry entry)
  {
    entry.registry = this;
    entries.put(entry.getId(), entry);
    return entry;
  }

  public ActionEntry add(ActionItem action, EventHandler handler) { return add(new ActionEntry(action, handler)); }

  /** A toggle of the property. */
  public ActionEntry add(ActionItem action, BooleanProperty selected) { return add(new ActionEntry(action, selected)); }

  /** An action enabled by the condition (null: always). */
  public ActionEntry add(ActionItem action, ObservableValue enabled, EventHandler handler) { return add(new ActionEntry(action, enabled, null, null, handler)); }

  /** An action shown on tool bars by the factory's control. */
  public ActionEntry add(ActionItem action, NodeFactory factory, EventHandler handler) { return add(new ActionEntry(action, factory, handler)); }

  /**
   * An action enabled by the first condition (null: always) and shown selected by the second: the
   * handler runs it, or without one it toggles the selected property.
   */
  public ActionEntry add(ActionItem action, ObservableValue enabled, ObservableValue selected, EventHandler handler)
  {
    BooleanProperty toggled = handler == null && selected instanceof BooleanProperty ? (BooleanProperty) selected : null;
    return add(new ActionEntry(action, enabled, toggled, toggled == null ? selected : null, handler));
  }

  /** A group of this registry's actions under its own id. */
  public ActionEntry add(String groupId, ActionItem... members) { return add(new ActionEntry(new PlatformAction(groupId), Arrays.asList(members))); }

  public ActionEntry register(ActionEntry entry) { return add(entry); }
  /** The chart actions' own registry becomes one these fall back on */
  public void register(app.window.ChartActions chartActions) { addActions(chartActions.getActionSet()); }
  public ActionEntry register(ActionItem action, EventHandler handler) { return add(action, handler); }
  public ActionEntry register(ActionItem action, BooleanProperty selected) { return add(action, selected); }
  public ActionEntry register(ActionItem action, ObservableValue enabled, EventHandler handler) { return add(action, enabled, handler); }
  public ActionEntry bind(ActionItem action, BooleanProperty selected) { return add(action, selected); }
  public ActionEntry bindToggle(ActionItem action, BooleanProperty selected) { return add(action, selected); }

  /** Sets what the action does, keeping how it is enabled and shown when it is already here. */
  public ActionEntry setHandler(ActionItem action, EventHandler handler)
  {
    ActionEntry e = entries.get(action.getId());
    if (e == null) return add(action, handler);
    e.setHandler(handler);
    return e;
  }

  /** Looks the actions up in the other registry too, after this one's own. */
  public void addActions(ActionRegistry other) { if (other != null && other != this && !fallbacks.contains(other)) fallbacks.add(other); }

  /** The action's entry here, else in the registries added; null when none has it. */
  public ActionEntry get(ActionItem action)
  {
    if (action == null) return null;
    ActionEntry e = entries.get(action.getId());
    for (int i = 0; e == null && i < fallbacks.size(); i++) e = fallbacks.get(i).get(action);
    return e == null && action == Enums.Action.TB_SEPARATOR ? SEPARATOR : e;
  }

  public ActionEntry getAction(ActionItem action) { return get(action); }

  /** This registry's own entries, in the order they were added. */
  public List<ActionEntry> getEntries() { return new ArrayList<>(entries.values()); }

  public boolean isEnabled(ActionItem action)
  {
    ActionEntry e = get(action);
    return e != null && e.isEnabled();
  }

  /** Runs the action; false when none is registered for it. */
  public boolean perform(ActionItem action)
  {
    ActionEntry e = get(action);
    if (e == null) return false;
    e.fire();
    return true;
  }

  /** Releases what the entries watch and empties the registry. */
  public void dispose()
  {
    for (ActionEntry e : entries.values()) e.dispose();
    entries.clear();
    fallbacks.clear();
  }
}
