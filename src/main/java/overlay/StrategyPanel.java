package overlay;

import app.ui.fonts.UIUtil;

import javafx.scene.control.Button;
import javafx.scene.control.Label;

import studies.StrategyStudy;

/**
 * A strategy's box over the chart: its name, whether it runs, its position and its profit, and the
 * button that activates or deactivates it. It is the strategy's order panel, brought up to date when
 * its orders fill or change.
 */
public class StrategyPanel extends OverlayPanel implements app.orders.OrderPanel
{
  private final StrategyStudy strategy;
  private final Label name = new Label(), state = new Label(), position = new Label(), pnl = new Label();
  private final Button activate = new Button();

  public StrategyPanel(StrategyStudy strategy)
  {
    this.strategy = strategy;
    activate.setOnAction(e -> {
      if (strategy.isStrategyActive()) strategy.deactivateStrategy();
      else strategy.activateStrategy();
      show();
    });
    getChildren().addAll(name, state, position, pnl, activate);
    if (strategy != null) strategy.setOrderPanel(this);
    show();
  }

  public StrategyStudy getStrategy() { return strategy; }

  /** Called from the order callbacks, on any thread. */
  @Override
  public void update()
  {
    UIUtil.runOnFxThread(this::show);
  }

  private void show()
  {
    if (strategy == null || strategy.isDestroyed()) return;
    name.setText(strategy.getHeader() == null ? "" : strategy.getHeader().getName());
    state.setText(strategy.isStrategyActive() ? "ACTIVE" : "INACTIVE");
    activate.setText(strategy.isStrategyActive() ? "DEACTIVATE" : "ACTIVATE");
    position.setText(String.valueOf(strategy.getPositionQuantity()));
    pnl.setText(String.format("%.2f", strategy.getTotalRealizedPnL()));
  }
}
