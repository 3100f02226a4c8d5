package app.window;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * The colors the user picked last, newest first, offered again by the color choosers and saved
 * with the settings.
 */
public class RecentColors
{
  /** How many colors are kept. */
  static final int MAX = 12;

  private static final List<Color> colors = new ArrayList<>();

  public static synchronized List<Color> getColors() { return new ArrayList<>(colors); }

  public static synchronized void setColors(List<Color> list)
  {
    colors.clear();
    if (list == null) return;
    for (Color c : list) if (c != null && !colors.contains(c) && colors.size() < MAX) colors.add(c);
  }

  /** Puts the color first; one already in the list moves to the front, and the oldest drops off. */
  public static synchronized void add(Color c)
  {
    if (c == null) return;
    colors.remove(c);
    colors.add(0, c);
    while (colors.size() > MAX) colors.remove(colors.size() - 1);
  }
}
