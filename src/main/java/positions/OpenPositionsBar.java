package positions;

import com.melsanex.platform.databean.Position;

import javafx.scene.control.TableView;

/** Open positions: the total is their unrealized profit and loss. */
public class OpenPositionsBar extends PositionsBar
{
  public OpenPositionsBar(TableView table) { super(table); }

  @Override
  protected double pnl(Object row) { return ((Position)row).getUnrealizedPnL(); }
}
