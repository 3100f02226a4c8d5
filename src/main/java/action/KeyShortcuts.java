package action;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.databean.Workspace;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import org.json.JSONObject;

/**
 * The key shortcuts of the actions, by action id, as the workspace's keymap.json keeps them (each a
 * key combination's name, such as "Shortcut+Shift+S"). A key that matches an enabled action of the
 * window, or else of the program, runs it.
 */
public class KeyShortcuts
{
  public static final String FILE_NAME = "keymap.json";

  private static Map<String, KeyCombination> keys;

  /** The action's shortcut, or null when it has none. */
  public static KeyCombination get(ActionItem action)
  {
    return action == null ? null : keys().get(action.getId());
  }

  public static KeyCombination getKeyCombination(ActionItem action) { return get(action); }

  /** Runs the enabled action of the registry whose shortcut the key is; true when one ran. */
  public static boolean handleActionShortcut(KeyEvent event, ActionRegistry registry)
  {
    if (event == null || registry == null || event.isConsumed()) return false;
    for (Map.Entry<String, KeyCombination> k : keys().entrySet()) {
      if (!k.getValue().match(event)) continue;
      ActionEntry entry = null;
      for (ActionEntry e : registry.getEntries()) if (e.getId().equals(k.getKey())) entry = e;
      if (entry == null || !entry.isEnabled()) continue;
      entry.fire();
      event.consume();
      return true;
    }
    return false;
  }

  /** Runs the program's shared action whose shortcut the key is; true when one ran. */
  public static boolean handleGlobalShortcut(KeyEvent event) { return handleActionShortcut(event, GlobalActions.getActions()); }

  /** Reads the shortcuts from the file; none when it is missing or not valid. */
  public static synchronized void load(File file)
  {
    Map<String, KeyCombination> map = new LinkedHashMap<>();
    if (file != null && file.exists()) {
      try {
        JSONObject json = new JSONObject(CollectionUtil.readFile(file));
        for (String id : json.keySet()) {
          try { map.put(id, KeyCombination.valueOf(json.str(id))); }
          catch (Exception e) { CollectionUtil.logger.warning("KeyShortcuts::load() ignoring " + id + ": " + e); }
        }
      }
      catch (Exception e) { CollectionUtil.logger.warning("KeyShortcuts::load() " + file + ": " + e); }
    }
    keys = map;
  }

  /** Writes the shortcuts to the file, as load reads them. */
  public static synchronized void save(File file)
  {
    JSONObject json = new JSONObject();
    for (Map.Entry<String, KeyCombination> k : keys().entrySet()) json.put(k.getKey(), k.getValue().getName());
    CollectionUtil.writeFile(file, json.toString());
  }

  private static synchronized Map<String, KeyCombination> keys()
  {
    if (keys == null) load(new File(Workspace.findDir(FILE_NAME), FILE_NAME));
    return keys;
  }
}
