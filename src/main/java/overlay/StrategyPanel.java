package overlay;

import javafx.scene.control.Label;

import studies.StrategyStudy;

/** A strategy's box over the chart: its name, whether it runs, its position and its profit. */
public class StrategyPanel extends OverlayPanel
{
  private final StrategyStudy strategy;
  private final Label name = new Label(), state = new Label(), position = new Label(), pnl = new Label();

  public StrategyPanel(StrategyStudy strategy)
  {
    this.strategy = strategy;
    getChildren().addAll(name, state, position, pnl);
    refresh();
  }

  public StrategyStudy getStrategy() { return strategy; }

  public void refresh()
  {
    if (strategy == null || strategy.isDestroyed()) return;
    name.setText(strategy.getHeader() == null ? "" : strategy.getHeader().getName());
    state.setText(strategy.isStrategyActive() ? "ACTIVE" : "INACTIVE");
    position.setText(String.valueOf(strategy.getPositionQuantity()));
    pnl.setText(String.format("%.2f", strategy.getTotalRealizedPnL()));
  }
}
