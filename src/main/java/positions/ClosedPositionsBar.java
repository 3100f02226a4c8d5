package positions;

import com.melsanex.platform.databean.Position;

import javafx.scene.control.TableView;

/** Closed positions: the total is their realized profit and loss. */
public class ClosedPositionsBar extends PositionsBar
{
  public ClosedPositionsBar(TableView table) { super(table); }

  @Override
  protected double pnl(Object row) { return ((Position)row).getPnl(); }
}
