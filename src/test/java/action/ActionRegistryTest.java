/*
 * Checks ActionRegistry, its menu items and KeyShortcuts. The tests cover four areas: actions
 * resolved from a window's registry with a shared one behind it, toggles bound to a property and
 * an enabling condition, licence gating, and menu items and key shortcuts built from the actions.
 * Handlers count their runs in the runs counter, so each assertion on runs shows how often a
 * registered handler actually ran.
 */
package action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.license.License;

import com.melsanex.platform.common.Enums.Action;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ActionRegistryTest
{
  /**
   * JUnit creates a new test instance for each test method by default, so every test starts this
   * counter at zero.
   */
  private final AtomicInteger runs = new AtomicInteger();
  private final EventHandler count = e -> runs.incrementAndGet();

  @BeforeEach
  void noShortcutsNoLicence() throws Exception
  {
    // The licence and keymap are static and shared, and tests here change both, so they are reset
    // before each test.
    License.setCurrent(null);
    KeyShortcuts.load(null);
  }

  @Test
  void aWindowRunsItsOwnActionsThenTheSharedOnes()
  {
    ActionRegistry shared = new ActionRegistry(), window = new ActionRegistry();
    shared.register(Action.PREFERENCES, count);
    // The window's registry takes in the shared actions. perform then finds PREFERENCES through
    // them and runs the shared handler once.
    window.addActions(shared);
    assertTrue(window.perform(Action.PREFERENCES));
    assertEquals(1, runs.get());

    AtomicInteger own = new AtomicInteger();
    // A handler set on the window takes over: own counts the run, and the shared counter stays at
    // 1.
    window.setHandler(Action.PREFERENCES, e -> own.incrementAndGet());
    window.perform(Action.PREFERENCES);
    assertEquals(1, own.get());
    assertEquals(1, runs.get());

    assertNull(window.get(Action.HELP_ABOUT));
    assertFalse(window.perform(Action.HELP_ABOUT));
    // After dispose, the window no longer resolves even the actions it got from the shared
    // registry.
    window.dispose();
    assertNull(window.get(Action.PREFERENCES));
  }

  @Test
  void togglesFlipTheirPropertyWhileTheirConditionAllows()
  {
    ActionRegistry r = new ActionRegistry();
    BooleanProperty grid = new SimpleBooleanProperty(false), enabled = new SimpleBooleanProperty(false);
    r.add(Action.SHOW_GRID, enabled, grid, null);
    // While enabled is false, perform leaves grid false. Once enabled is true, the same call flips
    // grid to true and the action reports itself selected.
    r.perform(Action.SHOW_GRID);
    assertFalse(grid.get());
    enabled.set(true);
    r.perform(Action.SHOW_GRID);
    assertTrue(grid.get());
    assertTrue(r.get(Action.SHOW_GRID).isSelected());

    // With a handler the selected state is only shown: the handler decides.
    BooleanProperty volume = new SimpleBooleanProperty(true);
    r.add(Action.SHOW_VOLUME, (BooleanProperty)null, volume, count);
    r.perform(Action.SHOW_VOLUME);
    assertEquals(1, runs.get());
    assertTrue(volume.get());
  }

  @Test
  void anActionOfAnUnlicensedFeatureDoesNotRun()
  {
    ActionRegistry r = new ActionRegistry();
    // BUY_MARKET has a handler, but with no licence set it is not enabled and its handler never
    // runs.
    r.register(Action.BUY_MARKET, count);
    r.perform(Action.BUY_MARKET);
    assertFalse(r.isEnabled(Action.BUY_MARKET));
    assertEquals(0, runs.get());
  }

  @Test
  void menuItemsFollowTheActionUntilDisposed()
  {
    ActionRegistry r = new ActionRegistry();
    BooleanProperty lock = new SimpleBooleanProperty(false), enabled = new SimpleBooleanProperty(true);
    r.add(Action.LOCK_SCROLL, enabled, lock, null);
    r.register(Action.UNDO, count);
    r.register(Action.REDO, count);

    // While bound, the check item follows both the property and the condition. After
    // ActionItem2.dispose, a change of lock no longer reaches it, so it stays selected.
    CheckMenuItem item = (CheckMenuItem) r.get(Action.LOCK_SCROLL).createMenuItem();
    lock.set(true);
    assertTrue(item.isSelected());
    enabled.set(false);
    assertTrue(item.isDisable());
    ActionItem2.dispose(item);
    lock.set(false);
    assertTrue(item.isSelected());

    // A group built from a name and two actions becomes a Menu with one item per action. Firing
    // the second item (REDO) runs the counting handler once.
    Menu group = (Menu) r.add("UNDO_REDO", Action.UNDO, Action.REDO).createMenuItem();
    assertEquals(2, group.getItems().size());
    group.getItems().get(1).fire();
    assertEquals(1, runs.get());
  }

  @Test
  void keyShortcutsComeFromTheKeymapAndRunEnabledActions() throws Exception
  {
    File keymap = Files.createTempFile("keymap", ".json").toFile();
    Files.writeString(keymap.toPath(), "{\"UNDO\":\"Ctrl+Z\"}");
    KeyShortcuts.load(keymap);
    assertEquals(KeyCombination.valueOf("Ctrl+Z"), KeyShortcuts.get(Action.UNDO));
    assertNull(KeyShortcuts.get(Action.REDO));

    ActionRegistry r = new ActionRegistry();
    r.register(Action.UNDO, count);
    MenuItem item = r.get(Action.UNDO).createMenuItem();
    assertEquals(KeyShortcuts.get(Action.UNDO), item.getAccelerator());

    // The four flags are shift, control, alt and meta, so this is Ctrl+Z. It runs UNDO, consumes
    // the event and returns true. Ctrl+Y has no binding, so it returns false.
    KeyEvent ctrlZ = new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Z, false, true, false, false);
    assertTrue(KeyShortcuts.handleActionShortcut(ctrlZ, r));
    assertTrue(ctrlZ.isConsumed());
    assertEquals(1, runs.get());
    assertFalse(KeyShortcuts.handleActionShortcut(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.Y, false, true, false, false), r));

    // Saving the keymap to a new file and loading that file back must keep UNDO on Ctrl+Z.
    File saved = Files.createTempFile("keymap", ".json").toFile();
    KeyShortcuts.save(saved);
    KeyShortcuts.load(saved);
    assertEquals(KeyCombination.valueOf("Ctrl+Z"), KeyShortcuts.get(Action.UNDO));
  }
}
