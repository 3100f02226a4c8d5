package window;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Scene;

/**
 * The scenes of the program's open windows, so a change of theme or font can be applied to all of
 * them.
 */
public class SceneRegistry
{
  private static final SceneRegistry instance = new SceneRegistry();

  private final List<Scene> scenes = new ArrayList<>();

  public static SceneRegistry getInstance() { return instance; }

  public synchronized void register(Scene scene)
  {
    if (scene != null && !scenes.contains(scene)) scenes.add(scene);
  }

  public synchronized void unregister(Scene scene)
  {
    scenes.remove(scene);
  }

  public synchronized List<Scene> getScenes() { return new ArrayList<>(scenes); }
}
