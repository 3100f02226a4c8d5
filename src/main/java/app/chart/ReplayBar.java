/*
 * Builds a toolbar that replays chart data. Powering on creates a replay account, points every
 * linked chart's graph player at a start time and loads data asynchronously. Play, next-bar and
 * play-all then advance the active graph's SeriesPlayer and bring the other linked graphs along to
 * the same time. Several pieces of mutable state tie the click handlers, which pass their loops to
 * CommonContext.addTask, to the stop button: the playing flag, the current replay time, the
 * pending-load counters and the list of wait locks. Stop clears the flag and wakes any waiting
 * loop. The bar also checks license data when built and schedules a popup if that check fails.
 */
package app.chart;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.Enums.Icon;
import com.melsanex.common.ui.fx.TimeField;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.ChartLink;
import com.melsanex.platform.common.Enums.ReplayData;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.OrderDirectory;
import com.melsanex.platform.databean.PositionDirectory;
import com.melsanex.platform.databean.ReplayAccount;
import com.melsanex.platform.databean.ReplaySettings;
import com.melsanex.platform.databean.TradeHistoryDirectory;
import com.melsanex.platform.databean.ofa.OFAStrategy;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.IntervalType;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.console.dock.ChartDock;
import com.melsanex.platform.ui.draw.CompositeGraph;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.SeriesPlayer;

import com.melsanex.platform.databean.Bar;
import com.melsanex.platform.databean.Tick2;
import com.melsanex.platform.databean.LiveTicker;
import app.ui.settings.ReplaySettingsDialog;
import app.license.LicenseSettings;
import popup.PopupTask;
import app.ui.fonts.UIUtil;
import app.window.DialogHelper;
import app.window.LinkedWindow;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

public class ReplayBar extends HBox implements DialogHelper {
	/**
	 * True while a play or step loop runs. It is set inside tasks, so its listener reruns
	 * updateButtons through runOnFxThread.
	 */
	private BooleanProperty busy = new SimpleBooleanProperty(false);

	private ReplaySettings settings = AppSettings.getDefaultReplaySettings().clone();
	private ToggleButton powerButton;
	private Button restartButton, playButton, nextButton, playAllButton, stopButton;
	private TimeField timeField;
	private Label linkLabel;
	private Label timeLabel;
	private HBox infoBox;
	private ChartDock chartDock;
	private ChartFrame chartWindow;
	private ReplayAccount account;
	/**
	 * Separate from the toggle's selected state: it records that a replay session was really
	 * started, and powerOff and stop do nothing while it is false.
	 */
	private boolean playing = false;
	private boolean power = false;

	/**
	 * Counts of async loads or tasks still outstanding. Each callback decrements its counter under
	 * synchronized(this), and whichever callback brings it to zero re-enables the bar.
	 */
	private int pendingOff = 0;
	private int pendingOn = 0;
	private int pendingJumps = 0;
	private int pendingRestart = 0;
	/**
	 * Monitors that playback loops wait on between ticks. releaseSyncLocks notifies them, so a
	 * stop ends a long delay at once instead of after it expires.
	 */
	private List syncLocks = Collections.synchronizedList(new ArrayList());

	/**
	 * Replay clock in epoch milliseconds. Every loop that plays a tick writes it, and the time
	 * label shows it.
	 */
	private long time;
	/**
	 * Time of the last label update, used to throttle it. Setting it to 0 forces the next update
	 * through.
	 */
	private long lastUI = 0;

	/**
	 * Exactly one of chartDock and chartWindow is set, depending on the constructor, and the
	 * methods below branch on whichever is non-null.
	 */
	public ReplayBar(ChartDock d) {
		chartDock = d;
		buildUI();
	}

	public ReplayBar(ChartFrame w) {
		chartWindow = w;
		buildUI();
	}

	/** The window or dock the bar is in (a ChartFrame or a ChartDock). */
	public Object getChartDock() { return chartWindow != null ? chartWindow : chartDock; }

	/**
	 * fire() on a disabled button does nothing, so these follow the same enablement as real
	 * clicks.
	 */
	public void pressPower() { powerButton.fire(); }
	public void pressRestart() { restartButton.fire(); }
	public void pressPlay() { playButton.fire(); }
	public void pressNext() { nextButton.fire(); }
	public void pressPlayAll() { playAllButton.fire(); }
	public void pressStop() { stopButton.fire(); }
	public long getCurrentTime() { return time; }

	/**
	 * The loop sets the source data from the first linked graph whose bar size is supported. It
	 * uses ticks when the service offers them, and otherwise minute data with generated ticks.
	 * Graphs of other sizes leave the defaults alone.
	 */
	private void buildUI() {
		getStyleClass().add("segmented-bar");
		setAlignment(Pos.CENTER_LEFT);

		for(CompositeGraph cg : (List<CompositeGraph>)getSeries()) {
			if (!isSupportedSize(cg.getBarSize())) continue;
			if (ServiceHome.supportsTickData(null)) {
				settings.setSourceData(ReplayData.TICK);
			}
			else {
				settings.setSourceData(ReplayData.MINUTE);
				settings.setGenerateTicks(true);
			}
			break;
		}

		HBox box = new HBox();
		box.getStyleClass().addAll("segmented-button-bar");
		box.setAlignment(Pos.CENTER_LEFT);

		powerButton = createToggleButton(Icon.POWER, "TIP_REPLAY_POWER_BTN", (e) -> {
			if (getScene() == null) {
				System.err.println("ReplayBar::powerBtn scene is null!");
				CollectionUtil.logStackTrace();
				return;
			}
			// The toggle has already flipped by the time this runs, so selected means the user
			// asked to turn replay on.
			if (powerButton.isSelected()) powerOn2();
			else powerOff();
			updateButtons();
		});
		powerButton.getStyleClass().addAll("first");

		restartButton = createButton(Icon.REVERSE_ALL, "TIP_REPLAY_RESTART", (e) -> {
			if (getScene() == null) {
				System.err.println("ReplayBar::restartBtn scene is null!");
				CollectionUtil.logStackTrace();
				return;
			}
			// Restart rewinds a powered replay. It stops the running loops, swaps the replay
			// account for a fresh one and reloads every linked graph from the start time.
			List series = getSeries();
			setWaitCursor(true);
			setDisable(true);
			for(CompositeGraph cg : (List<CompositeGraph>)series) cg.updateStrategies();
			releaseSyncLocks();
			// The counter is set before any load starts, so a callback that finishes early cannot
			// reach zero while later loads are still pending.
			pendingRestart = series.size();
			time = getStartTime();
			// Deleting before creating drops the previous run's orders, positions and strategies,
			// so the new run starts with an empty account.
			deleteAccount();
			createAccount();
			for(CompositeGraph cg : (List<CompositeGraph>)series) {
				SeriesPlayer sp = cg.getDataModel();
				if (sp == null) {
					cg.initialize();
					sp = cg.getDataModel();
				}
				sp.applySettings(getSettings());
				sp.setActive(true);
				cg.setAnchorTime(time);
				cg.updateDataSettings();
				// Preloads half a screen of history before the anchor; for example, 200 bars per
				// screen gives 100 bars.
				sp.loadAsync(time, (int)(cg.getBarsPerScreen() * .5), () -> {
					startRun(cg);
					cg.refreshData();
					synchronized(this) {
						pendingRestart--;
						if (pendingRestart <= 0) {
							setWaitCursor(false);
							setDisable(false);
						}
					}
				});
			}
			// With no series, no callback ever runs, so the bar must be re-enabled here.
			if (series.isEmpty()) { setWaitCursor(false); setDisable(false); }
			power = true;
		});
		// Each loop runs inside CommonContext.addTask rather than in the click handler itself, and
		// each loop returns at once if another is already playing.
		playButton = createButton(Icon.PLAY, "TIP_REPLAY_PLAY", (e) -> CommonContext.addTask(() -> playTillPriceUpdate()));
		nextButton = createButton(Icon.PLAY_NEXT, "TIP_REPLAY_NEXT", (e) -> CommonContext.addTask(() -> stepBar()));
		playAllButton = createButton(Icon.PLAY_END, "TIP_REPLAY_ALL", (e) -> CommonContext.addTask(() -> playTo(Long.MAX_VALUE)));
		stopButton = createButton(Icon.STOP, "TIP_REPLAY_STOP", (e) -> {
			// Clearing the flag makes each loop leave at its next check, and waking the locks ends
			// any delay it is sleeping in.
			playing = false;
			releaseSyncLocks();
		});
		stopButton.getStyleClass().addAll("last");

		linkLabel = createLabel("");
		timeLabel = createLabel("");

		Button btn = createButton(Icon.PREFERENCES, "TIP_REPLAY_PREFERENCES", (e) -> {
			new ReplaySettingsDialog(this).showAndWait();
			refreshInfo();
		});
		btn.getStyleClass().addAll("flat-button");

		Button closeBtn = createButton(Icon.CLOSE, "TIP_REPLAY_CLOSE", (e) -> {
			if (chartWindow != null) chartWindow.setReplayMode(false);
			if (chartDock != null) chartDock.setReplayMode(false);
		});
		closeBtn.getStyleClass().addAll("flat-button");

		// Default start time: 9:30 on the most recent weekday
		long st = CollectionUtil.truncateToDay(ServiceHome.getCurrentTime());
		// For example, if it is 08:00 now, 9:30 today lies in the future, so the value moves back
		// one day.
		st += (long) (9.5 * 60 * 60 * 1000);
		if (st > ServiceHome.getCurrentTime()) st -= (long) (24 * 60 * 60 * 1000);
		Calendar startCal = Calendar.getInstance();
		startCal.setTimeInMillis(st);
		int day = startCal.get(Calendar.DAY_OF_WEEK);
		// Saturday moves back one day and Sunday back two, both landing on Friday. On Monday at
		// 08:00 the value first becomes Sunday 9:30, then Friday 9:30.
		if( day == Calendar.SATURDAY )
			st -= (long) 24 * 60 * 60 * 1000;
		else if( day == Calendar.SUNDAY )
			st -= (long) 48 * 60 * 60 * 1000;
		timeField = new TimeField(st);

		infoBox = createHBox();
		infoBox.setAlignment(Pos.CENTER_LEFT);
		refreshInfo();

		box.getChildren().addAll(powerButton, restartButton, playButton, nextButton, playAllButton, stopButton,
				createSpacer(15),
				createCaptionLabel("LBL_START_TIME"), createSpacer(5), timeField,
				createSpacer(8), timeLabel, createSeparator(),
				infoBox, createSpacer(8), 
				btn, closeBtn);
		HBox.setHgrow(box, Priority.ALWAYS);
		getChildren().add(box);

		updateButtons();
		// The bar is disabled while loads run, so every buttons' state follows that, and also the
		// busy flag set by the play loops.
		disableProperty().addListener((ChangeListener)((ob, prev, cur) -> updateButtons()));
		busy.addListener((ChangeListener)((ob, prev, cur) -> UIUtil.runOnFxThread(() -> updateButtons())));

		// The name listener follows whichever chart the dock or window currently shows, and
		// chartListener moves it when the chart changes. destroy removes both.
		if (chartDock != null) {
			chartDock.chartProperty().addListener(chartListener);
			if (chartDock.getChart() != null) {
				chartDock.getChart().nameProperty().addListener(statusListener);
				updateLinkLabel();
			}
		}
		if (chartWindow != null) {
			chartWindow.chartProperty().addListener(chartListener);
			if (chartWindow.getChart() != null) {
				chartWindow.getChart().nameProperty().addListener(statusListener);
				updateLinkLabel();
			}
		}
		checkLicense();
	}

	/**
	 * Rebuilds the info area from scratch each time: chart name, source data, and the link icon
	 * only when getChartLink finds a link in use here.
	 */
	public void refreshInfo() {
		infoBox.getChildren().setAll(linkLabel, createSpacer(2), createLabel(settings.getSourceData().toString()));
		ChartLink link = getChartLink();
		if (link != null) infoBox.getChildren().add(link.getIconFX());
	}

	private void updateTimeLabel() {
		// Calls less than 100 ms apart are dropped. A loop that updates every 10 ms therefore
		// refreshes the label about once in ten calls, so loops set lastUI to 0 before their final
		// call.
		if (System.currentTimeMillis() - lastUI < 100) return;
		lastUI = System.currentTimeMillis();
		UIUtil.runOnFxThread(() -> {
			// The lambda reads the field when it runs on the FX thread, so it shows the latest
			// time rather than the time at the call.
			if (isPowered() && time != 0) {
				timeLabel.setText(BarSizeUtil.formatTime(time, AppSettings.getTimeZone()));
			} else timeLabel.setText("");
		});
	}

	/**
	 * With an active graph, the field's date is combined with that graph's time-of-day setting
	 * through toMillis; otherwise the field's raw time is used.
	 */
	public long getStartTime() {
		CompositeGraph cg = getActiveSeries();
		if (cg != null) {
			return timeField.toMillis(cg.getSettings().getTimeOfDay());
		}
		return timeField.getTime();
	}
	public void setStartTime(long t) { timeField.setTime(t); }


	/**
	 * Joins a chart to a running replay: it gets the shared account and its graphs are set to the
	 * current replay time. Unlike power-on, no data load is started here.
	 */
	public void bindChart(Chart chart) {
		if (!isPowered()) return;
		List<CompositeGraph> graphs = new ArrayList(chart.getGraphs());
		chart.setAccount(account);

		for(CompositeGraph cg : graphs) {
			SeriesPlayer sp = cg.getDataModel();
			if (sp == null) {
				cg.initialize();
				sp = cg.getDataModel();
			}
			sp.applySettings(getSettings());
			sp.setActive(true);
			cg.setAnchorTime(time);
		}
	}

	@Override
	public void destroy() {
		// Removes the listeners added in buildUI, including the name listener on the chart held
		// now.
		Chart chart = null;
		if (chartDock != null) {
			chartDock.chartProperty().removeListener(chartListener);
			chart = (Chart)chartDock.chartProperty().get();
		}
		if (chartWindow != null) {
			chartWindow.chartProperty().removeListener(chartListener);
			chart = (Chart)chartWindow.chartProperty().get();
		}
		if (chart != null) chart.nameProperty().removeListener(statusListener);
	}

	/**
	 * Stop is left enabled while busy so a running loop can still be interrupted; the other
	 * controls wait for the loop to end.
	 */
	public void updateButtons() {
		powerButton.setDisable(isDisable() || busy.get());
		boolean off = isDisable() || !isPowered();
		restartButton.setDisable(off || busy.get());
		playButton.setDisable(off || busy.get());
		nextButton.setDisable(off || busy.get());
		playAllButton.setDisable(off || busy.get());
		stopButton.setDisable(off);
	}

	public boolean isPowered() { return powerButton.isSelected(); }

	public ReplaySettings getSettings() { return settings; }

	/**
	 * The new account is registered with ServiceHome and set on each linked chart, so their orders
	 * go to it.
	 */
	private void createAccount() {
		account = new ReplayAccount(getSettings());
		ServiceHome.addAccount(account);
		for(Chart chart : (List<Chart>)getLinkedCharts()) chart.setAccount(account);
		updateTimeLabel();
	}

	private void deleteAccount() {
		// Order, position, trade-history and strategy records are cleared only for a replay
		// account. The linked charts lose their account in every case, while the field keeps
		// pointing at the old object.
		if (account != null && account.isReplay()) {
			OrderDirectory.removeByAccount(account.getAccountID());
			PositionDirectory.removeByAccount(account.getAccountID());
			TradeHistoryDirectory.clearByAccount(account);
			OFAStrategy.destroyStrategies(account.getAccountID());
			ServiceHome.removeAccount(account);
		}
		for(Chart chart : (List<Chart>)getLinkedCharts()) chart.setAccount(null);
		updateTimeLabel();
	}

	/** A run stands at its start: a replay account's orders fill at the last trade before it (of the instrument's chart of the smallest bars), not at the tick the run before played last. */
	private void startRun(CompositeGraph cg) {
		Tick2 start = cg.getDataModel().getStartTick();
		// The start tick is pushed only for a LiveTicker whose player reports the finest replay,
		// so just one chart per instrument sets the fill price.
		if (start != null && cg.getTicker() instanceof LiveTicker && cg.getDataModel().isFinestReplay()) ServiceHome.setReplayedTick((LiveTicker)cg.getTicker(), start);
		cg.refreshInstrumentState();
	}

	/**
	 * A specific link counts only if some chart in this dock or window carries it; otherwise null
	 * is returned, and getLinkedCharts then falls back to this container's charts.
	 */
	private ChartLink getChartLink() {
		ChartLink link = settings.getChartLink();
		if (link == null || link == ChartLink.LINK_ALL) return link;
		List charts = Collections.EMPTY_LIST;
		if (chartDock != null) charts = chartDock.getCharts();
		else if (chartWindow != null) charts = chartWindow.getSubWindows();
		for(Chart chart : (List<Chart>)charts) {
			if (chart.getChartLink() == link) return link;
		}
		return null;
	}

	/**
	 * With no link or LINK_ALL this returns the container's own chart list. For a specific link it
	 * scans all linked windows for charts with that link.
	 */
	private List getLinkedCharts() {
		ChartLink link = getChartLink();
		if (link == null || link == ChartLink.LINK_ALL) {
			if (chartDock != null) return chartDock.getCharts();
			else if (chartWindow != null) return chartWindow.getSubWindows();
			else return Collections.EMPTY_LIST;
		}
		// the charts on the link, in its windows (this one's among them) and pages
		List charts = new ArrayList();
		for(LinkedWindow w : BarSizeUtil.getAllLinkedWindows()) {
			for(Chart chart : (List<Chart>)w.getSubWindows()) if (chart.getChartLink() == link) charts.add(chart);
		}
		return charts;
	}

	/**
	 * Returns a new list, so callers can remove the active graph from it without touching any
	 * chart.
	 */
	private List getSeries() {
		List ret = new ArrayList();
		List charts = getLinkedCharts();
		for(Chart chart : (List<Chart>)charts) {
			ret.addAll(chart.getGraphs());
		}
		return ret;
	}



	private void powerOn2() {
		if (getScene() == null) {
			System.err.println("ReplayBar::powerOn() scene is null!");
			CollectionUtil.logStackTrace();
			return;
		}
		List series = getSeries();
		for(CompositeGraph cg : (List<CompositeGraph>)series) {
			// Replay is refused while any linked graph has running strategies, and the toggle is
			// turned back off.
			if (cg.hasActiveStrategies()) {
				showWarning("TITLE_REPLAY_ACTIVE_STRATEGIES", "MSG_REPLAY_ACTIVE_STRATEGIES");
				powerButton.setSelected(false);
				return;
			}
		}
		playing = false;
		setDisable(true);
		time = getStartTime();
		createAccount();
		pendingOn = series.size();
		setWaitCursor(true);
		for(CompositeGraph cg : (List<CompositeGraph>)series) {
			// Graphs that never had a player are initialized first so getDataModel below is not
			// null.
			if( cg.getDataModel() == null )
				cg.initialize();
			cg.updateDataSettings();
			SeriesPlayer sp = cg.getDataModel();
			sp.applySettings(getSettings());
			sp.setActive(true);
			cg.setAnchorTime(time);
			// A graph already loading is skipped but still counted down, so the bar is not left
			// disabled waiting for it.
			if (cg.isLoading()) {
				CollectionUtil.logger.warning("ReplayBar::powerOn() cg is already loading data! " +cg.getInstrument());
				pendingOn--;
				if (pendingOn <= 0) {
					setWaitCursor(false);
					setDisable(false);
				}
				continue;
			}
			sp.loadAsync(time, (int)(cg.getBarsPerScreen() * .5), () -> {
				// Errors here are printed instead of thrown so the countdown below still runs and
				// the bar gets re-enabled.
				try {
					startRun(cg);
					for (Graph g : cg.getGraphs()) g.beginReplay();
					cg.refreshData();
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				synchronized(this) {
					pendingOn--;
					if (pendingOn <= 0) {
						setWaitCursor(false);
						setDisable(false);
					}
				}
				// An empty load triggers a no-data warning after the counter is updated.
				if( CollectionUtil.isEmpty(sp.getLoadedBars()))
					getWindow().showWarningMessage("TITLE_NO_DATA", "E_BAR_SIZE_NO_DATA");
			});
		}
		// Without a chart to load (the page's charts closed), no load re-enables the bar
		if (series.isEmpty()) { setWaitCursor(false); setDisable(false); }
		// Selecting the toggle and setting the icon to green marks the session as on.
		powerButton.setSelected(true);
		power = true;
		powerButton.setGraphic(Icon.POWER.getColored((UIUtil.useLightIcons ? Color.LIGHTGREEN : Color.GREEN)));
	}

	public void powerOff() {
		// Powering off sets the counter, stops playback, then returns each active player to live
		// data. Graphs with no active player count down at once.
		if (!power) return;
		List series = getSeries();
		pendingOff = series.size();
		setDisable(true);
		playing = false;
		releaseSyncLocks();
		for(CompositeGraph cg : (List<CompositeGraph>)series) {
			cg.updateDataSettings();
			SeriesPlayer sp = cg.getDataModel();
			if( sp != null && sp.isActive() ) {
				cg.updateStrategies();
				sp.setActive(false);
				// When a stop was already requested, only the instrument state is refreshed, with
				// no reload. Otherwise each graph reloads and ends replay in the reload callback.
				if (sp.isStopRequested())  {
					cg.refreshInstrumentState();
					pendingOff--;
				}
				else {
					cg.reloadAfter(() -> {
						for (Graph g : cg.getGraphs()) g.endReplay();
						cg.refreshInstrumentState();
						synchronized(this) {
							pendingOff--;
							if (pendingOff <= 0) setDisable(false);
						}
					});
				}
			}
			else {
				pendingOff--;
			}
		}
		deleteAccount();
		powerButton.setSelected(false);
		// Covers the case where every graph counted down synchronously and no callback will
		// re-enable the bar.
		if (pendingOff <= 0) setDisable(false);
		power = false;
		powerButton.setGraphic(Icon.POWER.get());
		time = getStartTime();
	}

	private void releaseSyncLocks() {
		// Iterating a toArray snapshot avoids holding the list's lock while locking each element.
		// notifyAll must run inside synchronized on the same object.
		for(Object lock : syncLocks.toArray()) {
			synchronized(lock) {
				lock.notifyAll();
			}
		}
		syncLocks.clear();
	}

	/**
	 * A lighter shutdown: it drops the account and the toggle state but does not deactivate
	 * players, reload graphs or wake waiting loops.
	 */
	public void stop() {
		if (!power) return;
		playing = false;
		deleteAccount();
		powerButton.setSelected(false);
		power = false;
		powerButton.setGraphic(Icon.POWER.get());
		time = getStartTime();
	}


	private ChangeListener statusListener = (ob, prev, cur) -> updateLinkLabel();
	/**
	 * Moves the name listener from the previous chart to the new one, so the label tracks only the
	 * chart being shown.
	 */
	private ChangeListener chartListener = (ob, prev, cur) -> {
		Chart c1 = (Chart)prev;
		Chart c2 = (Chart)cur;
		if (c1 != null) c1.nameProperty().removeListener(statusListener);
		if (c2 != null) c2.nameProperty().addListener(statusListener);
		updateLinkLabel();
	};


	/**
	 * Advances the active graph one tick. If the setting is on, it keeps going while the price
	 * equals the price before the first step, stopping on a null tick, loading or finish. From
	 * 100.25, ticks 100.25, 100.25, 100.50 take three advances. The other graphs then catch up to
	 * the last tick's time.
	 */
	private void playTillPriceUpdate() {
		if (playing) return;
		CompositeGraph cg = getActiveSeries();
		if (cg == null) return;
		playing = true;	
		busy.set(true);
		List series = getSeries();
		SeriesPlayer sp = cg.getDataModel();
		// Only the other graphs are moved by stepUntil2; the active one was already advanced
		// above.
		series.remove(cg);
		try {
			Tick2 prev = sp.getCurrentTick();
			// With no current tick the reference price is 0, so any non-zero first price ends the
			// loop.
			float lastPrice = (prev == null ? 0 : prev.getPrice());
			sp.advance();
			prev = sp.getCurrentTick();
			if (settings.isPlayTillPriceUpdate() && prev != null) {
				while(prev.getPrice() == lastPrice) {
					sp.advance();
					Tick2 curTick = sp.getCurrentTick();
					if (curTick == null || sp.isLoading() || sp.isFinished()) break;
					prev = curTick;
				}
			}
			sp.updateState();
			cg.redraw();
			Tick2 curTick = sp.getCurrentTick();
			if (curTick != null) {
				long until = curTick.getTime();
				time = until;

				for(CompositeGraph cg2 : (List<CompositeGraph>)series) {
					stepUntil2(null, until, curTick, cg2);
					cg2.redraw();
				}
			}
		}
		finally {
			playing = false;
			busy.set(false);
			focusButton(playButton);
			updateTimeLabel();
		}
	}

	private void stepBar() {
		if (playing) return;
		CompositeGraph cg = getActiveSeries();
		if (cg == null) return;
		SeriesPlayer sp = cg.getDataModel();
		BarSize barSize = cg.getBarSize();
		Tick2 next = sp.getNextTick();
		if (next == null) return;
		// Time-based bars other than seconds are stepped by playing up to the end of the current
		// bar. Other bar types tick until the player reports a closed bar.
		if( barSize.isLinear() && barSize.getIntervalType() != IntervalType.SECOND) { 
			Bar b = sp.getCurrentBar();
			if (b == null) return;
			long time = b.getStartTime();
			// If the next tick is before the current bar's start, the target stays that start
			// time. Otherwise a 5-minute bar whose start is 10:00 gives 10:00 + 300 s = 10:05.
			if (next.getTime() >= time) {
				MWInstrument instr = cg.getInstrument(); 
				// For stocks with bars of a day or longer, the target is the month, week or day
				// start of the next tick, not start plus interval.
				if (barSize.getIntervalMinutes() >= 1440 && instr.isStock()) {
					if( barSize.getIntervalMinutes() == 43200 )
						time = CollectionUtil.monthStart(next.getTime());
					else if( barSize.getIntervalMinutes() == 10080 ) {
						time = CollectionUtil.weekStart(next.getTime());
					}
					else if( barSize.getIntervalMinutes() == 1440 ) {
						time = CollectionUtil.dayStart(next.getTime());
					}
				}
				else {
					time = BarSizeUtil.computeBarStart(sp.getBarList(), barSize, next.getTime(), sp.getSessionInfo());
					time += barSize.getIntervalSeconds() * 1000;
				}
			}
			this.time = time;
			lastUI = 0;
			updateTimeLabel();
			// playTo stops before the first tick at or after the target, so the step ends on the
			// last tick of the bar.
			playTo(time);
			return;
		}

		playing = true;	
		busy.set(true);
		List series = getSeries();
		series.remove(cg);
		syncLocks.clear();
		// new String gives a distinct object, so this loop's monitor is not shared with any other
		// code that locks an equal string.
		String syncLock = new String("REPLAY_SYNC: " + System.currentTimeMillis());
		syncLocks.add(syncLock);
		long sleepUntil = System.currentTimeMillis();
		long last = sp.getLastTime();
		Tick2 curTick = sp.getCurrentTick();
		if( curTick != null )
			last = curTick.getTime();
		try {
			boolean barClosed = false;
			while(!barClosed) {
				// Checked before each tick so the stop button can end the loop between ticks.
				if (!playing) return;
				long delay = getStepDelay(sleepUntil, last, sp);
				if( delay > 0 ) {
					synchronized(syncLock) {
						try { syncLock.wait(delay); } catch(Exception exc) {}
					}
				}
				barClosed = sp.advance();
				sp.updateState();
				// The loop relies on advance leaving a current tick. Every other graph is moved to
				// that tick's time after each step.
				long nextTime = sp.getCurrentTick().getTime();
				this.time = nextTime;
				updateTimeLabel();
				for(CompositeGraph cg2 : (List<CompositeGraph>)series) {
					stepUntil2(null, nextTime, sp.getCurrentTick(), cg2);
				}
				if( sp.isFinished())
					break;
			}
			lastUI = 0;
			updateTimeLabel();
			refreshSeries();
		}
		finally {
			playing = false;
			syncLocks.clear();
			busy.set(false);
		}
	}
	private void refreshSeries() {
		for(CompositeGraph cg2 : (List<CompositeGraph>)getSeries())
			cg2.redraw();
	}

	public CompositeGraph getActiveSeries() {
		if (chartWindow != null) {
			Chart chart = chartWindow.getChart();
			return (chart == null ? null : chart.getActiveGraph());
		}
		else if (chartDock != null) {
			Chart chart = chartDock.getChart();
			return (chart == null ? null : chart.getActiveGraph());
		}
		return null;
	}

	/**
	 * In real-delay mode each graph plays in its own task. Otherwise one loop drives the active
	 * graph and drags the rest along. playParallel only schedules and returns, so the lines after
	 * it run before its tasks finish.
	 */
	private void playTo(long until) {
		if (playing) return;
		playing = true;
		syncLocks.clear();
		busy.set(true);
		if (getSettings().isRealDelay()) playParallel(until);
		else playUntilTickDelay2(until);
		lastUI = 0;
		updateTimeLabel();
		refreshSeries();
	}

	/**
	 * Plays the active graph tick by tick, pausing barDelay after a tick that closes a bar and
	 * tickDelay otherwise. It stops on a null tick, a next tick at or past until, a cleared flag,
	 * or a next tick not later than the current one. An until of Long.MAX_VALUE plays to the end.
	 */
	private void playUntilTickDelay2(long until) {
		long barDelay = settings.getBarDelay();
		long tickDelay = settings.getTickDelay();
		List series = getSeries();
		CompositeGraph cg = getActiveSeries();
		series.remove(cg);
		SeriesPlayer sp = cg.getDataModel();
		String syncLock = new String("REPLAY_SYNC: " + CollectionUtil.timestampString());
		syncLocks.add(syncLock);
		try {
			while(playing) {
				boolean barClosed = sp.advance();
				sp.updateState();
				Tick2 curTick = sp.getCurrentTick();
				if (curTick == null) return;
				for(CompositeGraph cg2 : (List<CompositeGraph>)series) {
					stepUntil2(null, curTick.getTime(), curTick, cg2);
				}
				time = curTick.getTime();
				updateTimeLabel();
				Tick2 next = sp.getNextTick();
				if (next == null || next.getTime() >=until || !playing) return;
				if (next.equals(curTick) || next.getTime() < curTick.getTime()) {
					CollectionUtil.logger.warning("ReplayPanel::playUntilTickDelay() next <= prev prev: " + CollectionUtil.formatTime(curTick.getTime()) + " next: " + CollectionUtil.formatTime(next.getTime()));
					return;
				}
				long delay = (barClosed ? barDelay : tickDelay);
				if( delay > 0 ) {
					synchronized(syncLock) {
						try { syncLock.wait(delay); } catch(Exception exc) {}
					}
				}
			}
		}
		finally {
			playing = false;
			syncLocks.clear();
			busy.set(false);
		}
	}

	private void playParallel(long until) {
		List series = getSeries();
		// Set before any task is queued; the last task to finish clears playing and busy for all
		// of them.
		pendingJumps = series.size(); 
		for(CompositeGraph cg2 : (List<CompositeGraph>)series) {
			CommonContext.addTask(() -> {
				try {
					String syncLock = new String("REPLAY_SYNC: " + System.currentTimeMillis());
					syncLocks.add(syncLock);
					stepUntil2(syncLock, until, null, cg2);
				}
				finally {
					synchronized(this) {
						pendingJumps--;
						if (pendingJumps <= 0) {
							playing = false;
							syncLocks.clear();
							busy.set(false);
						}
					}
				}
			});
		}
	}

	/**
	 * Without real delay this is the fixed tick delay. With it, the gap to the next tick is
	 * divided by the speed factor: ticks 2,000 ms apart at factor 4 wait 500 ms. With no current
	 * or next tick the result is 0.
	 */
	private long getStepDelay(long sleepUntil, long lastTime, SeriesPlayer sp) {
		if( !settings.isRealDelay())
			return settings.getTickDelay();
		else {
			if( sp == null ) return 0;
			Tick2 tickSp = sp.getCurrentTick();
			if (tickSp == null) return 0;
			Tick2 nextSp = sp.getNextTick();
			if( nextSp == null ) 
				return 0;
			return (long)((nextSp.getTime() - tickSp.getTime()) / settings.getSpeedFactor());
		}
	}

	/**
	 * Plays the graph's ticks up to and including time, waiting between ticks only when a lock is
	 * given, which is parallel mode. Each tick updates the shared replay time.
	 */
	private void stepUntil2(Object lock, long time, Tick2 curSp, CompositeGraph cg2) {
		if( cg2 == null || cg2.isDestroyed()) return;
		SeriesPlayer sp2 = cg2.getDataModel();
		if (sp2 == null) return;
		if (sp2.getNextTick() == null) return;
		long sleepUntil = System.currentTimeMillis(); 
		long last = sp2.getLastTime();
		Tick2 curTick2 = sp2.getCurrentTick();
		if( curTick2 != null )
			last = curTick2.getTime();
		Tick2 tick2 = sp2.getNextTick();
		while( tick2 != null && tick2.getTime() <= time ) {
			if (!playing || cg2.isDestroyed()) return;
			if( lock != null ) {
				long delay = getStepDelay(sleepUntil, last, sp2);
				if( delay > 0) {
					synchronized(lock) {
						try { lock.wait(delay); } catch(Exception exc) {}
					}
				}
			}
			sp2.advance();
			sp2.updateState();
			this.time = sp2.getCurrentTime();
			updateTimeLabel();
			// On a tick at the target time that matches curSp on source, last, ask, bid and
			// volume, the loop stops after playing it, so later ticks sharing that timestamp stay
			// unplayed.
			if (tick2.getTime() == time && curSp != null && curSp.getSourceId() == sp2.getSourceId() &&
					tick2.getPrice() == curSp.getPrice() && tick2.getAskPrice() == curSp.getAskPrice() &&
					tick2.getBidPrice() == curSp.getBidPrice() && tick2.getVolume() == curSp.getVolume()) 
				break;
			Tick2 prev = tick2;
			tick2 = sp2.getNextTick();
			if (tick2 == null) break;
			// A repeated or backward next tick ends the walk with a warning instead of looping on
			// it.
			if (tick2.equals(prev) || tick2.getTime() < prev.getTime()) {
				CollectionUtil.logger.warning("ReplayPanel::stepUntil() previous tick time > tick time. prev: " + CollectionUtil.formatTime(prev.getTime()) +
						" tick: " + CollectionUtil.formatTime(tick2.getTime()));
				break;
			}
		}
	}

	/**
	 * Reads the chart from the active graph on the calling thread, then sets the text on the FX
	 * thread.
	 */
	private void updateLinkLabel() {
		CompositeGraph cg = getActiveSeries();
		Chart chart = (cg == null ? null : cg.getContext());
		UIUtil.runOnFxThread(() -> {
			if (chart == null) linkLabel.setText("");
			else linkLabel.setText(chart.getName());
		});
	}

	/**
	 * The bar types for which buildUI switches the source data to ticks or minutes.
	 */
	private static boolean isSupportedSize(BarSize bs) {
		if (bs == null) return false;
		return (bs.isBidAsk() || bs.isConstantVolume() || bs.isHybridRenko() || bs.isOFA() || bs.isOFALinear() || bs.isRange() || bs.isRenko() || bs.isTick());
	}	


	// Schedules a popup if the license data is missing or its time is out of range
	void checkLicense() {
		long now = System.currentTimeMillis();
		boolean invalid = false;
		// Two days after now, in milliseconds.
		final long leaseExp = now + 2 * 24 * 60 * 60 * 1000l;
		try  {
			Object[] licenseInfo = parseLicense(LicenseSettings.getIdCopy47());
			if (CollectionUtil.isInvalidArray(licenseInfo)) {
				invalid = true;
			}
			else  {
				long lic = CollectionUtil.toLong(licenseInfo[0]);
				String licType = CollectionUtil.toText(licenseInfo[1]);
				if (lic > leaseExp) invalid = true;
				else if (CollectionUtil.containsAny(licType, "OWN", "_KK", "LEASE", "_LEA!@#")) {
					if (lic < now - 12 * 24 * 60 * 60 * 1000l)
						invalid = true;
				}
				else if (leaseExp < now) invalid = true;
				else if (lic < now - 24 * 60 * 60 * 1000l) invalid = true;
			}
		}
		catch(Exception exc) {
			invalid = true;
		}

		if (invalid) {
			CollectionUtil.logger.warning("ReplayBar() " + LicenseSettings.getIdCopy47());
			// The popup is scheduled 60 to 119 minutes after now.
			CommonContext.scheduleTask(() -> Platform.runLater(new PopupTask()), now + randomRange(60, 120) * 60 * 1000);
		}
	}


	int randomRange(int min, int max) {
		// The floor of random times the range spans min to max-1, so the (60, 120) call yields
		// 60..119.
		return (int)Math.floor(Math.random() * (max - min)) + min;
	}

	Object[] parseLicense(String id) {
		// Keys shorter than 60 characters are rejected. At 60 or more, the cut below leaves at
		// least 7 characters.
		if (CollectionUtil.isBlank(id) || id.length() < 60) return null;
		String key = id;

		String processedKey = shiftChars(key, new int[]{0, 0, 0, 0, 0, 0, 0, 0}, true);
		String keyCopy = processedKey;

		// Drops the first 50 and last 3 characters. The rest must contain '+' between a hex number
		// and a data part.
		processedKey = processedKey.substring(50, processedKey.length() - 3);

		int delimiter = processedKey.indexOf('+');
		if(CollectionUtil.isBlank(processedKey) || delimiter < 0)
			return null;

		long y = Long.valueOf(shiftChars(processedKey.substring(0, delimiter), new int[]{0, 0, 0, 0, 0, 0, 0, 0}, true), 16);
		// The hex value is read as seconds and scaled to milliseconds; for example, hex 10 is 16
		// seconds, which gives 16,000.
		y *= 1000;

		String dataPackages = processedKey.substring(delimiter + 1);
		// The data part loses its first two characters, then its third and fourth: "abcdefgh"
		// becomes "cdefgh", then "cdgh".
		dataPackages = dataPackages.substring(2);
		dataPackages = dataPackages.substring(0, 2) + dataPackages.substring(4);

		// a-z, A-Z, 0-9: the first key character must match the entry picked by the time value
		String availableDataPackages52 = "";
		char x = 'a';
		availableDataPackages52 += x;
		for (int i = 1; i < 26; i++)
			availableDataPackages52 += (++x);
		x = 'A';
		availableDataPackages52 += x;
		for (int i = 1; i < 26; i++)
			availableDataPackages52 += (++x);
		x = '0';
		availableDataPackages52 += x;
		for (int i = 1; i < 10; i++)
			availableDataPackages52 += (++x);

		// The 62-character alphabet is indexed by the seconds value mod 62; 16 seconds selects
		// 'q', which the processed key's first character must equal.
		if (keyCopy.charAt(0) != availableDataPackages52.charAt((int) (y / 1000 % availableDataPackages52.length())))
			return null;

		return new Object[]{y, dataPackages};
	}

	/**
	 * Adds shiftBy[i mod length] to each character, negated when the flag is set, cycling through
	 * the array. With {1, 2}, "aaa" becomes "bcb". A blank input is returned unchanged, and the
	 * char cast keeps results within 16 bits.
	 */
	static String shiftChars(String keyCopy2, int[] shiftBy, boolean forCryptography) {
		if (CollectionUtil.isBlank(keyCopy2)) return keyCopy2;
		int indexOutOf8 = 0;
		int shiftAmount;
		StringBuffer processedKey = new StringBuffer();
		for (int i = 0; i < keyCopy2.length(); i++) {
			shiftAmount = shiftBy[indexOutOf8];
			if (forCryptography) shiftAmount *= -1;
			processedKey.append((char) (keyCopy2.charAt(i) + shiftAmount));
			indexOutOf8++;
			if (indexOutOf8 >= shiftBy.length) indexOutOf8 = 0;
		}
		return processedKey.toString();
	}

}
