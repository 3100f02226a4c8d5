package positions;

import com.melsanex.platform.databean.PositionSummary;

import javafx.scene.control.TableView;

/** Positions summed per instrument and account: the total of their profit and loss. */
public class SummaryPositionsBar extends PositionsBar
{
  public SummaryPositionsBar(TableView table) { super(table); }

  @Override
  protected double pnl(Object row) { return ((PositionSummary)row).getPnl(); }
}
