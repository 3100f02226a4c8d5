package com.melsanex.platform.ui.component;

import app.ui.fonts.UIUtil;
import com.melsanex.platform.databean.TickListener;
import com.melsanex.platform.sdk.common.Tick;
import app.util.Destroyable;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.Enums;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.themes.Colors;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.service.ServiceHome;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

/**
 * Shows a ticker's symbol, price and change in one row, repainted on tick events at most every 200
 * ms.
 */
class PriceBox extends HBox implements Destroyable, TickListener
{
	final TickerBar owner;

	private Label priceLabel, changeLabel;
	private Ticker ticker;

	PriceBox(TickerBar owner, Ticker ticker)
	{
		super();
		this.owner = owner;
		this.ticker = ticker;
		priceLabel = new Label();
		priceLabel.setFont(UIUtil.toFxFont(AppSettings.getTickerFont()));
		changeLabel = new Label();
		changeLabel.setGraphicTextGap(0);
		changeLabel.setFont(UIUtil.toFxFont(AppSettings.getTickerFont()));
		getChildren().addAll(priceLabel, owner.createSpacer(2), changeLabel);
		setAlignment(Pos.CENTER);
		// Registers for ticks here; destroy() must be called to remove the listener, or the ticker
		// keeps this box reachable.
		ticker.addTickListener(this);
		// Fills the labels once so the box isn't empty before the first tick arrives.
		updateText();
	}

	@Override
	public void destroy()
	{
		ticker.removeTickListener(this);
	}

	@Override
	public void tick(Tick tick)
	{
		// Update at most 5 times per second
		if (System.currentTimeMillis() - lastTickTime < 200) return;
		// Ticks arriving inside the 200 ms window are dropped rather than queued, so the last tick
		// in a burst may not show until the next one.
		lastTickTime = System.currentTimeMillis();
		// Tick callbacks may come off the FX thread, and the labels may only be touched on it.
		UIUtil.runOnFxThread(() -> updateText());
	}

	/**
	 * Must run on the FX thread. A change of exactly 0 shows no change text and no arrow, whatever
	 * the settings say.
	 */
	void updateText()
	{
		String s = ticker.getSymbol()+" ";
		// Instruments whose service reports last prices show lastPrice; all others show the
		// bid/ask midpoint.
		if (ServiceHome.usesLastPrice(ticker.getInstrument())) s += ticker.format("lastPrice");
		else s += ticker.format("midpoint");
		float change = ticker.getChange();
		String changeText = "";
		if (change != 0)
		{
			if (AppSettings.isShowChange())
			{
				changeText = ticker.format("change");
				if (AppSettings.isShowChangePercent())
					changeText += " ("+ticker.format("changePer")+")";
			}
			else if (AppSettings.isShowChangePercent())
				changeText = ticker.format("changePer");
		}

		if (change > 0)
		{
			Color c = null;
			if (AppSettings.isGreenBuyLine())
				c = UIUtil.toFxColor(UIUtil.useLightIcons ? Colors.getBuyLineGreenLight() : Colors.getBuyLineGreen());
			else
				c = UIUtil.toFxColor(UIUtil.useLightIcons ? Colors.getBuyLineBlueLight() : Colors.getBuyLineBlue());
			changeLabel.setGraphic(Enums.Icon.ARROW_UP.getGraphic(c));
			changeLabel.setTextFill(c);
		}
		else if (change < 0)
		{
			Color c = UIUtil.toFxColor(UIUtil.useLightIcons ? Colors.getSellLineLight() : Colors.getSellLine());
			changeLabel.setGraphic(Enums.Icon.ARROW_DOWN.getGraphic(c));
			changeLabel.setTextFill(c);
		}
		else
		{
			changeLabel.setGraphic(null);
			// An unchanged price uses the price label's colour so the two labels match.
			changeLabel.setTextFill(priceLabel.getTextFill());
		}
		priceLabel.setText(s);
		changeLabel.setText(changeText);
		// Pinning the min width to the current width keeps the label from shrinking as digits
		// change, which would make the bar jitter.
		priceLabel.setMinWidth(priceLabel.getWidth());
		if (CollectionUtil.isBlank(changeText))
			changeLabel.setMinWidth(0);
		else
			changeLabel.setMinWidth(changeLabel.getWidth());
	}

	private long lastTickTime = 0;
}
