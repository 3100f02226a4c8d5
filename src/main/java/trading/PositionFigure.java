package trading;

import com.melsanex.platform.databean.Position;
import com.melsanex.platform.ui.draw.FigureHost;
import com.melsanex.platform.ui.draw.Figure;

/**
 * A figure on the price graph that stands for an open position.
 */
public abstract class PositionFigure extends Figure
{
  public PositionFigure(FigureHost service) { super(service); }

  public abstract Position getPosition();
}
