/*
 * Shows one configured chart label as a TextBox on a price chart and keeps its text current from
 * ticker, account, position, P&L and bar events. The constructor registers with the chart and with
 * PositionDirectory according to the label kind. Each event leads through scheduleRefresh or
 * refresh into updateText, which builds the string with buildText and getValue, resizes and
 * recolors the box, and repaints the union of the old and new bounds. Cursor labels take their
 * text from onDrawn as the mouse moves, and buy and sell buttons place orders from onClick.
 * destroy undoes the registrations and nulls chart and definition, after which most methods return
 * early.
 */
package com.melsanex.platform.ui.draw.component.graph;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.MWException;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.DayOfWeek;
import com.melsanex.common.Enums.Text.Outline;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.BarType;
import com.melsanex.platform.common.Enums;
import com.melsanex.platform.common.Enums.MouseClick;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.databean.Account;
import com.melsanex.platform.databean.DailyHours;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.MWOrder;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.OrderPreset;
import com.melsanex.platform.databean.Position;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.Ticker;
import com.melsanex.platform.databean.TradingHours;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarData;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.component.TradeToolbar;
import com.melsanex.platform.ui.draw.Anchor;
import com.melsanex.platform.ui.draw.ChartComponent;
import com.melsanex.platform.ui.draw.ChartSettings;
import com.melsanex.platform.ui.draw.DrawableArea;
import com.melsanex.platform.ui.draw.Figure;
import com.melsanex.platform.ui.draw.FigureListener;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;
import com.melsanex.platform.ui.draw.TextBox;
import com.melsanex.platform.databean.Bar;
import bars.CountdownBar;
import app.chart2.PriceGraph;
import app.dom.OrderTicket;
import app.ui.fonts.UIUtil;
import fx.FxUtil;
import app.listeners.PLListener;
import app.listeners.PositionListener;
import app.selsarix.InstrumentOverlay;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.beans.value.ChangeListener;

/**
 * A chart label that renders one app.config.ChartLabelDefinition as a text box, kept current from ticker,
 * account, position and bar events; cursor labels follow the mouse and button labels place orders.
 */
public class ChartLabel extends GraphFigure implements FigureListener, ChartComponent, PropertyChangeListener, PositionListener {
	private TextBox textBox;
	/**
	 * Filled only by onDrawn; buildText returns it unchanged for cursor labels, so it keeps the
	 * last hovered value until the mouse moves again.
	 */
	private String cursorText = ""; //Used when label is of type cursor_XXX
	private app.config.ChartLabelDefinition definition;
	/**
	 * One flag shared by plListener and scheduleRefresh: while a queued refresh is pending,
	 * further events from either source are dropped rather than queued, and the finally block in
	 * each task clears it.
	 */
	private boolean updating = false;
	/**
	 * Start of the last accepted 200 ms quote bucket, in the ticker's update-time units;
	 * propertyChange compares against it to drop quote bursts.
	 */
	private long lastUpdate = 0L;
	private PriceGraph chart;

	/**
	 * Moves this label's property listener from the old ticker to the new one when the chart
	 * switches instruments, so quotes from the previous ticker stop arriving.
	 */
	private ChangeListener tickerListener = (prop, oldTicker, newTicker) -> {
		Ticker oldt = (Ticker) oldTicker;
		Ticker newt = (Ticker) newTicker;
		if (oldt != null) oldt.removePropertyChangeListener(this);
		if (newt != null) attachListeners(newt);
	};

	/**
	 * P&L events arrive per price change; the updating guard collapses a burst into one queued
	 * task, and bounds are read before the text changes so the repaint also clears the old,
	 * possibly wider, text.
	 */
	private PLListener plListener = (inst, acctId, price) -> {
		if (updating) return;
		updating = true;
		CommonContext.addTask(() -> {
			try {
				Rectangle bounds = getBounds();
				if (updateText()) {
					// If the label had no bounds yet, only the new bounds are repainted.
					repaint(bounds == null ? getBounds() : bounds.union(getBounds()));
				}
			} finally {
				updating = false;
			}
		});
	};

	/**
	 * Moves listeners to the new account: P&L and position labels re-register with
	 * PositionDirectory for the new account ID, and account-value labels move their property
	 * listener.
	 */
	private ChangeListener accountListener = (accountProp, oldAccount, newAccount) -> {
		Account acct1 = (Account) oldAccount;
		Account acct2 = (Account) newAccount;
		//We have to cleanup and re-attach listeners if the account changes because those updates are per account.
		if (CollectionUtil.contains(definition.getLabel(), Enums.ChartLabel.PNL, Enums.ChartLabel.POSITION)) {
			if (acct1 != null) PositionDirectory.removePLListener(plListener);
			if (acct2 != null) PositionDirectory.addPLListener(getInstrument(), acct2.getAccountID(), plListener);
		}
		if (CollectionUtil.contains(definition.getLabel(), Enums.ChartLabel.ACCOUNT_BALANCE, Enums.ChartLabel.ACCOUNT_UPL, Enums.ChartLabel.ACCOUNT_SESSION_PL)) {
			if (acct1 != null) acct1.removePropertyChangeListener(this);
			if (acct2 != null) attachListeners(acct2);
		}
	};

	/**
	 * Registration depends on the label kind: cursor labels hear figure events, position labels
	 * hear PositionDirectory, last-bar labels become chart components so onDataChanged fires on
	 * bar updates, and PNL registers a P&L listener only when the chart already has an account.
	 */
	public ChartLabel(PriceGraph chart, app.config.ChartLabelDefinition def) {
		super(chart);
		this.chart = chart;
		definition = def;
		textBox = new TextBox();
		// Runs after chart is assigned, because setDefinition reads the chart theme and updateText
		// needs the chart and ticker.
		setDefinition(definition);
		if (def.getLabel().isCursor()) chart.addFigureListener(this);
		if (def.getLabel().isPosition()) PositionDirectory.addListener(this);
		chart.getTickerProperty().addListener(tickerListener);
		chart.getAccountProperty().addListener(accountListener);
		attachListeners(chart.getTicker());
		if (chart.getAccount2() != null) attachListeners(chart.getAccount2());
		if (def.getLabel() == Enums.ChartLabel.PNL && chart.getAccount2() != null) PositionDirectory.addPLListener(getInstrument(), chart.getAccount2().getAccountID(), plListener);
		if (CollectionUtil.contains(def.getLabel(), Enums.ChartLabel.LAST_BAR_CLOSE, Enums.ChartLabel.LAST_BAR_CLOSE_DIFF)) {
			chart.addChartComponent(this);
		}
	}

	public boolean isButton2() {
		return definition.getLabel().isButton();
	}

	/**
	 * Reapplies all styling from the definition and recomputes the text; buttons get 8 px side
	 * padding instead of 2 px so they read as clickable.
	 */
	public void setDefinition(app.config.ChartLabelDefinition def) {
		definition = def;
		textBox.setBackground(def.hasBackground() ? def.getBackground() : null);
		textBox.setBorderColor(def.getBorderColor());
		textBox.setShadowColor(def.getShadowColor());
		if (def.getLabel().isButton()) textBox.setPadding(1, 8, 1, 8);
		else textBox.setPadding(1, 2, 1, 2);

		if (def.isUseDefaultColor()) textBox.setTextColor(chart.getTheme().CHART_LABEL_TEXT);
		else textBox.setTextColor(def.getTextColor());

		// NONE leaves the box transparent with no border; RECTANGLE and ROUNDED both fill and
		// border it and differ only in outline shape.
		switch (def.getOutlineStyle()) {
		case NONE:
			textBox.setFilled(false);
			textBox.setBordered(false);
			textBox.setOutline((Outline) null);
			break;

		case RECTANGLE:
			textBox.setOutline(Outline.RECTANGLE);
			textBox.setFilled(true);
			textBox.setBordered(true);
			break;

		case ROUNDED:
			textBox.setOutline(Outline.ROUNDED);
			textBox.setFilled(true);
			textBox.setBordered(true);
			break;
		}
		textBox.setFont(def.isUseDefaultFont() ? UIUtil.getChartLabelFont() : def.getFont());

		updateText();

		// These three kinds are registered with TradeToolbar; destroy and detach unregister them.
		if (CollectionUtil.contains(def.getLabel(), Enums.ChartLabel.BAR_COUNT_DOWN, Enums.ChartLabel.DATE, Enums.ChartLabel.DATE_TIME)) TradeToolbar.register(this);
	}

	public app.config.ChartLabelDefinition getDefinition() {
		return definition;
	}

	/**
	 * Account precedence: the chart's account while replaying, then an account fixed in the
	 * definition, then the chart's selected account, and finally the default account for the chart
	 * instrument; the result is null only when there is no chart.
	 */
	private String resolveAccountId() {
		app.config.ChartLabelDefinition def = definition;
		PriceGraph ch = chart;
		if (ch != null && ch.isReplaying()) {
			return ch.getAccountId();
		}
		if (def != null && !CollectionUtil.isEmpty(def.getAccountId())) {
			return def.getAccountId();
		}
		if (ch == null) return null;
		Account acct = (Account) ch.getAccountProperty().get();
		return acct == null ? ServiceHome.getDefaultAccountIdForInstrument(ch.getInstrument3()) : acct.getAccountID();
	}

	/**
	 * Returns the static definition text when the ticker, chart or settings are missing, so a
	 * label still shows its caption before data arrives.
	 */
	public String buildText() {
		app.config.ChartLabelDefinition def = definition;
		if (def == null) return "";
		Enums.ChartLabel lbl = def.getLabel(); // cache
		PriceGraph ch = chart; // cache
		Ticker ticker = getTicker(); // cache
		if(ticker == null || ch == null) return def.getText();
		ChartSettings settings = ch.getSettings3(); // cache
		if(settings == null) return def.getText();
		if (lbl.isCursor()) return cursorText;
		BarSize bs = settings.getBarSize(); // cache
		MWInstrument ins = ticker.getInstrument(); // cache
		String text = "";
		if (lbl == Enums.ChartLabel.PNL) {
			text = def.getText() + BarSizeUtil.formatAmount(getValue());
		}
		else if (lbl == Enums.ChartLabel.POSITION) {
			String acctId = resolveAccountId();
			Account acct = ServiceHome.findAccount(acctId);
			String acctStr = acct == null ? acctId : acct.toString();
			List<Account> accounts = ServiceHome.getAllAccounts();
			// The account name is shown only when an account ID is known and more than one account
			// exists; with a single account it would add nothing.
			if(CollectionUtil.isEmpty(acctId) || CollectionUtil.isEmpty(accounts) || accounts.size() == 1) acctStr = "";
			// Positions are kept per service-type instrument, so the lookup switches to the
			// account's variant of the instrument.
			if(acct != null) ins = ins.getInstrument(acct.getServiceType()); // get specific instrument type
			String prefix = def.getText();
			if (!CollectionUtil.isEmpty(acctStr)) prefix += acctStr + " ";
			float pos = PositionDirectory.getPosition(ins, acct);
			if (pos == 0) text = prefix + "N/A";
			else {
				double price = PositionDirectory.getAvgPrice(ins, acct);
				if (price > 0) text = prefix + BarSizeUtil.formatAmount(pos) + "@" + ins.formatValue(price);
				else text = prefix + BarSizeUtil.formatAmount(pos);
			}
		}
		else {
			SeriesPlayer bs1 = ch.getBarSeries(); // cache
			BarData barData = settings.getBarData();
			BarType barType = settings.getBarType();
			long lastBarTime = settings.getLastBarTime();
			switch (def.getLabel()) {
			case ATR: {
				// Shows one more decimal than the tick size, e.g. a 0.25 tick (2 decimals) formats
				// the ATR with 3.
				text = def.getText() + "(" + def.getPeriod() + "): " + CollectionUtil.formatNumber(averageTrueRange(bs1, def.getPeriod()), CollectionUtil.countDecimals(ins.getMinTick()) + 1);
				break;
			}
			case BAR_COUNT_DOWN: {
				Bar lastBar = ch.getLastBarModel(); // cache
				if (lastBar == null) text = def.getText();
				else {
					if (lastBar.isCountdown()) {
						CountdownBar cb = (CountdownBar) lastBar;
						// Countdown bars close after a count of units, so the remainder is
						// interval minus elapsed, clamped at zero; timer bars subtract volume from
						// the timer length the same way.
						int left = cb.getBarSize().getInterval() - cb.getElapsed();
						if (left < 0) left = 0;
						text = def.getText() + " " + BarSizeUtil.formatCount(left);
					}
					else if (lastBar.isTimer()) {
						int left = lastBar.getTimerLength() - (int) lastBar.getVolume();
						if (left < 0) left = 0;
						text = def.getText() + " " + BarSizeUtil.formatCount(left);
					}
					else if (lastBar.isPlaceholder()) {
						text = def.getText() + " 00:00";
					}
					else {
						long barEndTime = lastBar.getEndTime(); // cache
						// For daily bars with trading hours the bar end is the session end of the
						// day containing the bar's midpoint, honoring the regular-hours setting.
						if (bs.getIntervalMinutes() == 1440 && ins.getTradingHours() != null) {
							barEndTime = ins.getEndOfDay((lastBar.getStartTime() + lastBar.getEndTime()) / 2, !settings.isExtendedData());
						}
						// Adding 500 ms and truncating to whole seconds rounds to the nearest
						// second, e.g. 61,700 ms becomes 62,200 and then 62,000.
						long left1 = 500L + barEndTime - lastBarTime;
						left1 = (left1 / 1000L) * 1000L;
						long time = CollectionUtil.getTimeOffset() + left1;
						if (lastBarTime >= barEndTime) text = def.getText() + " 00:00";
						else if (left1 >= 3600000L) {
							synchronized (ChartLabel.timeFormat) {
								text = def.getText() + " " + ChartLabel.timeFormat.format(new Date(time));
							}
						}
						else {
							synchronized (ChartLabel.shortTimeFormat) {
								text = def.getText() + " " + ChartLabel.shortTimeFormat.format(new Date(time));
							}
						}
					}
				}
				break;
			}
			case LAST_BAR_CLOSE: {
				text = def.getText();
				Bar lastBar = ch.getEndBarModel(); // cache
				if (lastBar == null) break;
				Bar prevBar = lastBar.getPrevBar(); // cache
				if (!CollectionUtil.isEmpty(text)) text += " ";
				text = text + ins.formatValue(lastBar.getClose(barData, barType));
				if (prevBar != null) {
					// Fractional change against the previous close, e.g. 101 after 100 gives 0.01;
					// changes within 0.00001 of zero are not shown, which hides float noise.
					float change = (lastBar.getClose(barData, barType) - prevBar.getClose(barData, barType)) / prevBar.getClose(barData, barType);
					if (change > 1.0E-5 || change < -1.0E-5) text = text + " (" + CollectionUtil.formatPercent(change, 2) + ")";
				}
				break;
			}
			case LAST_BAR_CLOSE_DIFF: {
				text = def.getText();
				Bar lastBar = ch.getEndBarModel(); // cache
				if (lastBar == null) break;
				Bar prevBar = lastBar.getPrevBar(); // cache
				if (!CollectionUtil.isEmpty(text)) text += " ";
				text = text + ins.formatValue(lastBar.getClose(barData, barType));
				if (prevBar != null) {
					float change = lastBar.getClose(barData, barType) - prevBar.getClose(barData, barType);
					// Absolute difference in price units, with a smaller 0.000001 threshold than
					// the percentage case.
					if (change > 1.0E-6 || change < -1.0E-6) text = text + " (" + ins.formatValue(change) + ")";
				}
				break;
			}
			case LAST_BAR_TIME: {
				text = def.getText();
				Bar lastBar = ch.getEndBarModel(); // cache
				if (lastBar == null) break;
				if (!CollectionUtil.isEmpty(text)) text += " ";
				// Non-intraday linear bars show a date, with the start time shifted by an offset
				// taken from the Monday regular-hours start when it is negative, else by a fixed
				// amount; intraday bars show the time.
				if (bs.isLinear() && !bs.isIntraday()) {
					long time = lastBar.getStartTime(); // cache
					long ts = 0L;
					TradingHours th = ins.getTradingHours(); // cache
					if (th != null) {
						DailyHours dh = th.getRegularHours(DayOfWeek.MON);
						if (dh != null && dh.getStartTime1() < 0) ts = time - dh.getStartTime1();
						else ts = time + 28800000L;

					}
					else ts = time + 36000000L;
					text = text + BarSizeUtil.formatDate(ts, settings.getTimeZone());
				}
				else {
					text = text + BarSizeUtil.formatTime(lastBar.getStartTime(), settings.getTimeZone());
				}
				break;
			}
			case DATE: {
				text = def.getText() + BarSizeUtil.formatDate(lastBarTime, settings.getTimeZone());
				break;
			}
			case DATE_TIME: {
				text = def.getText() + CollectionUtil.formatDateTime(lastBarTime, settings.getTimeZone());
				break;
			}
			case EXT_DATA: {
				text = def.getText() + (settings.isExtendedData() ? "EXT" : "RTH");
				break;
			}
			case ACCOUNT: {
				String accountId = resolveAccountId();
				// Ignores the definition text; the label is the account's own label.
				text = CollectionUtil.accountLabel(ServiceHome.findAccount(accountId));
				break;
			}
			case ACCOUNT_BALANCE:
			case ACCOUNT_SESSION_PL:
			case ACCOUNT_UPL: {
				text = def.getText() + CollectionUtil.formatNumber(getValue(), 2);
				break;
			}
			default: {
				// Remaining kinds read a ticker property named by the label kind; kinds without a
				// property show just the definition text.
				String prop = def.getLabel().getPropertyName();
				if (!CollectionUtil.isEmpty(prop)) {
					text = def.getText() + ticker.format(prop);
					break;
				}
				text = def.getText();
			}
			}
		}
		return text;
	}

	/**
	 * Averages the true range, the largest of high minus low, previous close minus low and high
	 * minus previous close, over up to p bars counted back from the newest. Placeholders are
	 * skipped without using up p, and the first bar is never measured because it has no
	 * predecessor. For p = 3 and bars ranging 2, 4 and 3, the result is 3. An empty list or no
	 * valid range gives 0.
	 */
	private double averageTrueRange(SeriesPlayer bs, int p) {
		List<Bar> bars = bs.getBars();
		if (CollectionUtil.isEmpty(bars)) return 0.0;
		int cnt = 0;
		double sum = 0.0;
		MWInstrument ins = bs.getInstrument();
		for (int i = bars.size() - 1; i > 0; --i) {
			Bar bar = bars.get(i);
			if (bar.isPlaceholder()) continue;
			double range = ins.round(bar.getHigh(bs.getBarData(), bs.getBarType()) - bar.getLow(bs.getBarData(), bs.getBarType()));
			Bar prev = bars.get(i - 1);
			double diff = ins.round(prev.getClose(bs.getBarData(), bs.getBarType()) - bar.getLow(bs.getBarData(), bs.getBarType()));
			if (diff > range) range = diff;
			diff = ins.round(bar.getHigh(bs.getBarData(), bs.getBarType()) - prev.getClose(bs.getBarData(), bs.getBarType()));
			if (diff > range) range = diff;
			if (CollectionUtil.isValid(range)) {
				sum += range;
				++cnt;
			}
			if (--p <= 0) break;
		}
		if (cnt == 0) return 0.0;
		return sum / cnt;
	}

	// Shared formats, only used inside synchronized blocks.
	private static SimpleDateFormat timeFormat = new SimpleDateFormat("H:mm:ss");
	/**
	 * Holds no hour field, so it is used only when less than one hour remains.
	 */
	private static SimpleDateFormat shortTimeFormat = new SimpleDateFormat("mm:ss");

	@Override
	public void onDrawn(DrawableArea area, Figure fig, Point point) {
		Graph g = (Graph) area;
		app.config.ChartLabelDefinition def = definition;
		if (g == null || def == null) return;
		Anchor anchor = g.toDataPoint(point);
		if (anchor == null) return;
		String prefix = def.getText();
		if (!CollectionUtil.isEmpty(prefix)) prefix += " ";
		Rectangle oldRect = getBounds();
		// Without bounds the label has not been laid out yet, so there is nothing to repaint.
		if (oldRect == null) return;

		if (def.getLabel() == Enums.ChartLabel.CURSOR_PRICE) {
			cursorText = prefix + g.getInstrument3().round(anchor.getPrice(g));
			if (updateText()) repaint(getBounds());
			return;
		}
		Graph chart = this.chart; // cache
		if (chart == null) return;
		BarFigure bi = null;
		// The bar comes from the figure itself, from an overlay shape at the point, or from the
		// bar column under the x coordinate; with none, price fields show zero.
		if ((Object)fig instanceof BarFigure) bi = (BarFigure)(Object)fig;
		else if (fig instanceof InstrumentOverlay) bi = ((InstrumentOverlay) fig).findShapeAt(point.x, point.y);
		else bi = g.getBarComponentAt(point.x);
		Bar bar = bi == null ? null : bi.getBar();
		MWInstrument ins = bi == null ? chart.getInstrument3() : bi.getInstrument();
		BarData barData = chart.getSettings3().getBarData();
		BarType barType = chart.getSettings3().getBarType();
		switch (def.getLabel()) {
		case CURSOR_HIGH: {
			if (bar != null) prefix = prefix + ins.formatValue(bar.getHigh(barData, barType));
			else prefix = prefix + ins.formatValue(0.0f);
			break;
		}
		case CURSOR_LOW: {
			if (bar != null) prefix = prefix + ins.formatValue(bar.getLow(barData, barType));
			else prefix = prefix + ins.formatValue(0.0f);
			break;
		}
		case CURSOR_OPEN: {
			if (bar != null) prefix = prefix + ins.formatValue(bar.getOpen(barData, barType));
			else prefix = prefix + ins.formatValue(0.0f);
			break;
		}
		case CURSOR_CLOSE: {
			if (bar != null) prefix = prefix + ins.formatValue(bar.getClose(barData, barType));
			else prefix = prefix + ins.formatValue(0.0f);
			break;
		}
		case CURSOR_VOLUME: {
			if (bar != null) prefix = prefix + BarSizeUtil.formatCount(bar.getVolume());
			else prefix = prefix + BarSizeUtil.formatCount(0L);
			break;
		}
		case CURSOR_TIME: {
			// A found bar replaces the prefix entirely with its formatted time, so the definition
			// text is not shown in that case.
			if (bar != null) prefix = formatBarTime(bar);
			else if (g.getLastBarModel() != null && !g.getLastBarModel().getBarSize().isIntraday()) {
				prefix = BarSizeUtil.formatDate(anchor.getTime() + 36000000L, null);
			}
			else prefix = prefix + BarSizeUtil.formatTime(anchor.getTime(), g.getSettings3().getTimeZone());
			break;
		}
		}
		cursorText = prefix;
		if (updateText()) {
			Rectangle newRect = oldRect.union(getBounds());
			// The text can shrink as the pointer moves, so a wider strip is repainted to clear
			// leftover glyphs.
			newRect.width += 400; // repaint a wider area than the text bounds
			repaint(newRect);
		}
	}

	/**
	 * Intraday bars show their start time in the chart zone; other bars show a date in the
	 * trading-hours zone, after the same start-time shift used by LAST_BAR_TIME.
	 */
	private String formatBarTime(Bar bar) {
		if (bar == null) return "";
		PriceGraph chart = this.chart; //cache
		if (chart == null) return "";
		if (bar.getBarSize().isIntraday()) {
			return BarSizeUtil.formatTime(bar.getStartTime(), chart.getSettings3().getTimeZone());
		}
		TradingHours th = chart.getInstrument3().getTradingHours();
		if (th != null) {
			DailyHours dh = th.getRegularHours(DayOfWeek.MON);
			if (dh != null && dh.getStartTime1() < 0) {
				return BarSizeUtil.formatDate(bar.getStartTime() - dh.getStartTime1(), th.getTimeZone());
			}
			return BarSizeUtil.formatDate(bar.getStartTime() + 28800000L, th.getTimeZone());
		}
		return BarSizeUtil.formatDate(bar.getStartTime() + 36000000L, chart.getSettings3().getTimeZone());
	}

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// We throttle the quote updates using the quote time.
		if (CollectionUtil.contains(e.getPropertyName(), "bidPrice", "bidSize", "askPrice", "askSize", "lastPrice", "lastSize", "dayVolume")) {
			// Quote updates are floored to 200 ms buckets and only the first event of a newer
			// bucket refreshes. E.g. stored 1000: an update at 1150 floors to 1000 and is dropped
			// (1000 > 800); one at 1230 floors to 1200, passes, and is stored.
			long lastUpdate = ((Ticker) e.getSource()).getLastUpdate(e.getPropertyName()) / 200L * 200L;
			if (this.lastUpdate > lastUpdate - 200L) return;
			else this.lastUpdate = lastUpdate;
		}
		// Non-quote properties, such as account values, always refresh.
		scheduleRefresh();
	}

	@Override
	public void onDataChanged(Bar bar) {
		scheduleRefresh();
	}

	private void scheduleRefresh() {
		// Skips a destroyed label, and coalesces like plListener; an early return inside the task
		// still reaches finally, so the flag is always cleared.
		if (destroyed) return;
		if (updating) return;
		updating = true;
		CommonContext.addTask(() -> {
			try {
				Rectangle bounds = getBounds();
				if (!updateText()) return;
				Graph g = this.chart; // cache
				if (g == null || bounds == null) return;
				if (!g.isReady()) return;
				repaint(bounds.union(getBounds()));
			} finally {
				updating = false;
			}
		});
	}

	/**
	 * Synchronous variant used for position events; it runs on the caller's thread without the
	 * updating guard.
	 */
	public void refresh() {
		if (definition == null || textBox == null || chart == null) return;
		if (!updateText()) return;
		repaint(getBounds());
	}

	@Override
	public void destroy() {
		super.destroy();
		if (chart != null) {
			chart.removeFigureListener(this);
			chart.getTickerProperty().removeListener(tickerListener);
			chart.getAccountProperty().removeListener(accountListener);
			if (chart.getTicker() != null) chart.getTicker().removePropertyChangeListener(this);
			if (chart.getAccount2() != null) chart.getAccount2().removePropertyChangeListener(this);
			chart.removeChartComponent(this);
		}
		PositionDirectory.removeListener(this);
		PositionDirectory.removePLListener(plListener);
		TradeToolbar.unregister(this);
		chart = null;
		definition = null;
	}

	/**
	 * Supplies the numeric value for formatting and coloring; every missing input gives 0, which
	 * updateText then shows in the neutral color.
	 */
	private double getValue() {
		app.config.ChartLabelDefinition def = definition;
		if (def == null) return 0.0;
		Ticker ticker = getTicker(); // cache
		PriceGraph chart2 = chart; // cache
		if(ticker == null || chart2 == null) return 0.0;
		ChartSettings settings = chart2.getSettings3();
		if(settings == null) return 0.0;
		BarData barData = settings.getBarData(); // cache
		BarType barType = settings.getBarType(); // cache
		switch (def.getLabel()) {
		case LAST_BAR_CLOSE_DIFF: {
			Bar bar = chart2.getEndBarModel();
			if (bar == null) return 0.0;
			Bar prev = bar.getPrevBar(); // cache
			if (prev != null) return bar.getClose(barData, barType) - prev.getClose(barData, barType);
			return 0.0;
		}
		case ACCOUNT_BALANCE: {
			Account acct = chart2.getAccount2(); // cache
			if (acct == null) return 0.0;
			double value = acct.getBalance();
			// A balance of exactly zero falls back to the cash balance.
			if (value == 0.0) value = acct.getCashBalance();
			return value;
		}
		case ACCOUNT_SESSION_PL: {
			Account acct = chart2.getAccount2(); // cache
			if (acct == null) return 0.0;
			return acct.getSessionPL();
		}
		case ACCOUNT_UPL: {
			Account acct = chart2.getAccount2(); // cache
			if (acct == null) return 0.0;
			return acct.getUnrealizedPL();
		}
		case PNL: {
			return PositionDirectory.getPL(getInstrument(), chart2.getAccount2());
		}
		default: {
			String prop = def.getLabel().getPropertyName(); // cache
			if (!CollectionUtil.isEmpty(prop)) {
				Double val = ticker.getDouble(prop);
				if (val != null) return val;
			}
			return 0.0;
		}
		}
	}

	/**
	 * Returns true only when the text changed, and callers repaint only then. Layout is redone
	 * only when the old text was empty or the length changed, so same-length updates such as
	 * ticking prices skip relayout and the indicator re-layout.
	 */
	private boolean updateText() {
		PriceGraph g = chart; // cache
		Ticker t = getTicker(); // cache
		app.config.ChartLabelDefinition def = definition; // cache
		TextBox tb = textBox; // cache
		if (def == null || t == null || g == null || tb == null) return false;
		String text = buildText();
		String s1 = tb.getText(); // cache
		if (CollectionUtil.areEqual(tb.getText(), text)) return false;
		boolean update = CollectionUtil.isEmpty(s1) || text.length() != s1.length();
		tb.setText(text);
		if (update) {
			tb.setMaxWidth(300);
			tb.layout();
			// Two extra pixels around the text box leave room for the border.
			setBounds(getAreaBounds().getX(), getAreaBounds().getY(), tb.getWidth() + 2, tb.getHeight() + 2);
		}
		if (def.getLabel().isChangeTextColor() && def.isUseDefaultColor()) {

			double value = getValue(); // cache
			// Rounding to 6 decimals treats tiny float residues as zero, so e.g. -0.0000001 is
			// colored neutral, not red.
			value = CollectionUtil.round(value, 6);

			if (value == 0.0) tb.setTextColor(g.getTheme().TEXT_FOREGROUND);
			else if (value > 0.0) {
				// Positive values use green or blue per the application setting; negative values
				// are always red.
				if (AppSettings.isGreenPositive()) tb.setTextColor(g.getTheme().GREEN_LINE);
				else tb.setTextColor(g.getTheme().BLUE_LINE);
			}
			else tb.setTextColor(g.getTheme().RED_LINE);
		}
		if (update) g.layoutIndicators();
		return true;
	}

	@Override
	public void detach() {
		TradeToolbar.unregister(this);
		if (chart != null) {
			chart.removeFigureListener(this);
			chart.getTickerProperty().removeListener(tickerListener);
			chart.getAccountProperty().removeListener(accountListener);
			if (chart.getTicker() != null) chart.getTicker().removePropertyChangeListener(this);
			if (chart.getAccount2() != null) chart.getAccount2().removePropertyChangeListener(this);
		}
		PositionDirectory.removeListener(this);
	}

	@Override
	public void paint(Graphics2D g) {
		textBox.paint(g);
	}

	@Override
	public void setOffset(double x, double y) {
		super.setOffset(x, y);
		textBox.setOffset(x, y);
	}

	@Override
	public boolean isResizable() {
		return false;
	}

	public boolean isSelectable() {
		return false;
	}

	public boolean isDraggable() {
		return false;
	}

	@Override
	public String toString() {
		if (definition == null) return "ChartLabel(destroyed)";
		return definition.getLabel().toString();
	}

	/**
	 * Only buttons answer hit tests, so other labels let clicks fall through to the chart.
	 */
	public boolean hitTest(double x, double y) {
		if (definition == null || textBox == null) return false;
		if (definition.getLabel().isButton()) return textBox.hitTest(x, y);
		return false;
	}

	@Override
	public void onClick(Point point) {
		if (definition == null) return;
		if (!CollectionUtil.contains(definition.getLabel(), Enums.ChartLabel.BUY_BUTTON, Enums.ChartLabel.SELL_BUTTON)) return;
		if (chart == null) return;
		// The order is built on a background task rather than on the click thread.
		CommonContext.addTask(() -> placeOrder(AppSettings.getMouseClickMode() == MouseClick.SINGLE_CLICK));
	}

	/**
	 * Quantity is 1 unless the instrument has an order preset, which also supplies the order type
	 * in place of market. The order is registered with OrderDirectory first, then either submitted
	 * at once in single-click mode or opened in an order ticket on the FX thread; a submit failure
	 * is reported on the chart.
	 */
	private void placeOrder(boolean oneClick) {
		if (chart.getSettings3() == null) return;
		Ticker t = getTicker();
		MWInstrument i = t.getInstrument();
		OrderPreset op = i.getOrderPreset();
		float qty = 1.0f;
		if (op != null) {
			qty = i.getDefaultQuantity();
		}
		TIF tif = i.getDefaultTIF();
		OrderAction action = definition.getLabel() == Enums.ChartLabel.BUY_BUTTON ? OrderAction.BUY : OrderAction.SELL;
		String accountId = resolveAccountId();
		OrderType ot = OrderType.MKT;
		if (op != null) ot = op.getOrderType();
		MWOrder order = new MWOrder(accountId, t, action, ot);
		order.setTif(tif);
		order.setQuantity(qty);
		order.setFromDefaults();
		OrderDirectory.createOrder(order);
		if (!oneClick) FxUtil.runOnFxThread((Runnable) () -> new OrderTicket(order, chart.getDataBundle()).show());
		else {
			try { ServiceHome.submitOrder(order, chart.getChart()); }
			catch (MWException e) { chart.getChart().showErrorMessage("TITLE_E_SUBMIT_ORDER", e.getMessage()); }
		}
	}

	@Override
	public void onPositionOpened(Position pos) {
		refreshOnPosition(pos);
	}

	@Override
	public void onPositionChanged(Position pos) {
		refreshOnPosition(pos);
	}

	@Override
	public void onPositionClosed(Position pos) {
		refreshOnPosition(pos);
	}

	@Override
	public void onPositionRemoved(Position pos) {
		refreshOnPosition(pos);
	}

	void refreshOnPosition(Position pos) {
		// Instruments are compared by reference against the account-specific instrument from
		// getInstrument.
		if (getTicker() == null || pos == null || pos.getInstrument() != getInstrument()) return;
		refresh();
	}

	/**
	 * Labels without a property name never attach. Accounts report all their properties to one
	 * listener; tickers are subscribed to the label's property only, plus "balance" when that
	 * property is "cashBalance".
	 */
	private void attachListeners(Object src) {
		if (src == null) return;
		String prop = definition.getLabel().getPropertyName();
		if (CollectionUtil.isEmpty(prop)) return;
		// An account tells of all its properties; the label picks its own in propertyChange.
		if (src instanceof Account) {
			((Account)src).addPropertyChangeListener(this);
			return;
		}
		if (!(src instanceof Ticker)) return;
		Ticker t = (Ticker)src;
		t.addPropertyChangeListener(prop, this);
		if (prop == "cashBalance") t.addPropertyChangeListener("balance", this);
	}

	private Ticker getTicker() {
		return chart == null ? null : chart.getTicker();
	}

	/**
	 * Resolves the account's service-type variant of the chart instrument, falling back to the
	 * base instrument when no account is selected.
	 */
	private MWInstrument getInstrument() {
		if (chart == null) return null;
		MWInstrument base = chart.getInstrument3();
		if (base == null) return null;
		Account acct = chart.getAccount2();
		return acct == null ? base : base.getInstrument(acct.getServiceType());
	}
}
