package action;

import app.util.Destroyable;

import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToolBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

/**
 * An action with what it does: the handler it runs, the property it toggles, what it is enabled and
 * shown selected by, or the control a tool bar shows for it; a group names other actions of its
 * registry. It makes the menu items and tool bar buttons of the action, which follow its state
 * until they are disposed.
 */
public class ActionItem2
{
  /** The node property holding what releases a menu item's or button's listeners. */
  private static final String DISPOSER = "action.dispose";

  private final ActionItem action;
  private EventHandler handler;
  private ObservableValue enabled;
  private BooleanProperty selected;
  private ObservableValue selectedState;
  private NodeFactory factory;
  private List<ActionItem> members;
  ActionRegistry registry;

  public ActionItem2(ActionItem action, EventHandler handler) { this.action = action; this.handler = handler; }

  /** A toggle: the action flips the property, and shows it. */
  public ActionItem2(ActionItem action, BooleanProperty selected) { this.action = action; this.selected = selected; }

  /**
   * @param enabled whether the action can run; null for always (while the licence allows it)
   * @param selected what the action toggles and shows; may be null
   * @param selectedState what the action shows as selected when it is not the toggled property
   */
  public ActionItem2(ActionItem action, ObservableValue enabled, BooleanProperty selected, ObservableValue selectedState, EventHandler handler)
  {
    this.action = action;
    this.enabled = enabled;
    this.selected = selected;
    this.selectedState = selectedState;
    this.handler = handler;
  }

  /** An action whose tool bar control the factory makes. */
  public ActionItem2(ActionItem action, NodeFactory factory, EventHandler handler) { this.action = action; this.factory = factory; this.handler = handler; }

  /** A group of the registry's actions, shown side by side on a bar and as a sub-menu. */
  public ActionItem2(ActionItem action, List<ActionItem> members) { this.action = action; this.members = members; }

  public ActionItem getAction() { return action; }
  public String getId() { return action.getId(); }
  public EventHandler getHandler() { return handler; }
  public void setHandler(EventHandler handler) { this.handler = handler; }
  public boolean isGroup() { return members != null; }

  /** What the action shows as selected, or null for an action that is not a toggle. */
  public ObservableValue<Boolean> selectedProperty() { return selected != null ? selected : selectedState; }

  public boolean isSelected()
  {
    ObservableValue p = selectedProperty();
    return p != null && Boolean.TRUE.equals(p.getValue());
  }

  /** Allowed by the licence and, when it has a condition, enabled by it. */
  public boolean isEnabled() { return action.isAllowed() && (enabled == null || Boolean.TRUE.equals(enabled.getValue())); }

  /** Runs the action as its menu item or button would: its handler, else it flips its property. */
  public void fire()
  {
    if (!isEnabled()) return;
    if (handler != null) handler.handle(new ActionEvent());
    else if (selected != null) selected.set(!selected.get());
  }

  public MenuItem createMenuItem() { return createMenuItem(null); }

  /**
   * The menu item of the action, under the text given or else the action's name: a sub-menu for a
   * group, a check item for a toggle, the name beside the control for an action that only has a tool bar control.
   */
  public MenuItem createMenuItem(String text)
  {
    if (action == Enums.Action.TB_SEPARATOR) return new SeparatorMenuItem();
    String name = text != null ? text : action.getName();
    if (isGroup()) {
      Menu menu = new Menu(name, action.getGraphic());
      for (ActionItem2 e : members()) {
        MenuItem item = e.createMenuItem(null);
        if (item != null) menu.getItems().add(item);
      }
      return menu;
    }
    if (factory != null && handler == null) return new CustomMenuItem(new HBox(5, new Label(name), factory.createNode(null)), false);
    List<Runnable> release = new ArrayList<>();
    MenuItem item;
    ObservableValue state = selectedProperty();
    if (state != null) {
      CheckMenuItem check = new CheckMenuItem(name, action.getGraphic());
      check.setSelected(isSelected());
      follow(state, (o, ov, nv) -> check.setSelected(isSelected()), release);
      check.setOnAction(e -> { fire(); check.setSelected(isSelected()); });
      item = check;
    }
    else {
      item = new MenuItem(name, action.getGraphic());
      item.setOnAction(e -> fire());
    }
    KeyCombination key = KeyShortcuts.get(action);
    if (key != null) item.setAccelerator(key);
    item.setDisable(!isEnabled());
    if (enabled != null) follow(enabled, (o, ov, nv) -> item.setDisable(!isEnabled()), release);
    item.getProperties().put(DISPOSER, (Runnable) () -> release.forEach(Runnable::run));
    return item;
  }

  /**
   * The tool bar control of the action: the factory's control, the members' buttons for a group,
   * else a button (a toggle button for a toggle) with the action's icon, or its name when it has none.
   */
  public Node createNode(Node parent)
  {
    if (factory != null) return factory.createNode(parent);
    if (isGroup()) {
      boolean vertical = parent instanceof ToolBar && ((ToolBar) parent).getOrientation() == Orientation.VERTICAL;
      Pane box = vertical ? new VBox() : new HBox();
      for (ActionItem2 e : members()) {
        Node n = e.createNode(parent);
        if (n != null) box.getChildren().add(n);
      }
      return box;
    }
    List<Runnable> release = new ArrayList<>();
    ButtonBase button;
    ObservableValue state = selectedProperty();
    if (state != null) {
      ToggleButton toggle = new ToggleButton();
      toggle.setSelected(isSelected());
      follow(state, (o, ov, nv) -> toggle.setSelected(isSelected()), release);
      toggle.setOnAction(e -> { fire(); toggle.setSelected(isSelected()); });
      button = toggle;
    }
    else {
      button = new Button();
      button.setOnAction(e -> fire());
    }
    Node graphic = action.getGraphic();
    if (graphic != null) button.setGraphic(graphic); else button.setText(action.getName());
    KeyCombination key = KeyShortcuts.get(action);
    button.setTooltip(new Tooltip(key == null ? action.getName() : action.getName() + " (" + key.getDisplayText() + ")"));
    button.setDisable(!isEnabled());
    if (enabled != null) follow(enabled, (o, ov, nv) -> button.setDisable(!isEnabled()), release);
    button.getProperties().put(DISPOSER, (Runnable) () -> release.forEach(Runnable::run));
    return button;
  }

  /** Stops the menu item or control made by an action from following it. */
  public static void dispose(Node node)
  {
    if (node == null) return;
    Object d = node.getProperties().remove(DISPOSER);
    if (d instanceof Runnable) ((Runnable) d).run();
    if (node instanceof Destroyable) ((Destroyable) node).destroy();
    if (node instanceof Pane) for (Node child : ((Pane) node).getChildren()) dispose(child);
  }

  public static void dispose(MenuItem item)
  {
    Object d = item == null ? null : item.getProperties().remove(DISPOSER);
    if (d instanceof Runnable) ((Runnable) d).run();
    if (item instanceof Menu) for (MenuItem child : ((Menu) item).getItems()) dispose(child);
  }

  /** Stops what the action is enabled or selected by from watching, when it watches anything. */
  public void dispose()
  {
    for (Object o : new Object[] { enabled, selectedState })
      if (o instanceof Destroyable) ((Destroyable) o).destroy();
  }

  private List<ActionItem2> members()
  {
    List<ActionItem2> list = new ArrayList<>();
    if (registry != null) for (ActionItem a : members) {
      ActionItem2 e = registry.get(a);
      if (e != null) list.add(e);
    }
    return list;
  }

  private static void follow(ObservableValue value, ChangeListener l, List<Runnable> release)
  {
    value.addListener(l);
    release.add(() -> value.removeListener(l));
  }
}
