package app.window;

import com.melsanex.platform.ui.draw.Figure;

/** What a chart action does to the selected figure. */
public interface FigureAction
{
  void exec(Figure figure);
}
