package com.melsanex.platform.databean;

import alerts.AlertHistoryWindow;

import app.ui.fonts.UIUtil;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.AppSettings;
import com.melsanex.platform.common.EmailSender;
import com.melsanex.platform.common.Enums.AlertInput;
import com.melsanex.platform.common.Enums.AlertOperator;
import com.melsanex.platform.common.Enums.Align;
import com.melsanex.platform.common.GlobalActions;
import com.melsanex.platform.common.Listeners;
import com.melsanex.platform.service.ServiceHome;
import com.melsanex.platform.ui.draw.Graph;
import com.melsanex.platform.ui.draw.component.FeatureComponent;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * A price alert: it watches an input of an instrument (the last price, the bid, a study value...)
 * and goes off when it crosses or touches a target value or a target input. A global alert watches
 * the instrument everywhere; a chart alert belongs to one chart. What happens when it goes off is
 * set by its actions: a message, a sound, an e-mail, an order.
 */
public class Alert
{
  public static final String F_SYMBOL = "symbol", F_NAME = "name", F_LAST_VALUE = "lastValue", F_ORDER_NAME = "orderName",
      F_EXPIRES = "expires", F_LAST_ACTIVATED = "lastActivated", F_CHART = "chart", F_CANCEL = "cancel";

  public Alert(boolean global)
  {
    this.global = global;
    this.showAlert = true;
    this.useDefaultTimeZone = true;
  }

  /** A chart alert for the graph's instrument. */
  public Alert(Graph graph, Ticker ticker)
  {
    this(false);
    this.graph = graph;
    this.graphId = graph == null ? null : graph.getGraphId();
    setTicker(ticker);
  }

  //**************************************************************************
  // What it watches
  //**************************************************************************

  public MWInstrument getInstrument() { return instrument; }

  public void setInstrument(MWInstrument i)
  {
    instrument = i;
    ticker = i == null ? null : LiveTicker.get(i);
    updateName();
  }

  private void setTicker(Ticker t)
  {
    ticker = (LiveTicker) t;
    instrument = t == null ? null : t.getInstrument();
  }

  public LiveTicker getTicker() { return ticker; }
  public String getSymbol() { return instrument == null ? null : instrument.getSymbol(); }
  public Graph getGraph() { return graph; }
  public String getGraphId() { return graphId; }
  public FeatureComponent getComponent() { return component; }
  public void setComponent(FeatureComponent c) { component = c; }

  public String getInput() { return input; }
  public void setInput(String s) { input = s; updateName(); }
  public AlertOperator getOperator() { return operator; }
  public void setCondition(AlertOperator op) { operator = op; updateName(); }
  public double getTargetValue() { return targetValue; }
  public void setTargetValue(double v) { targetValue = v; updateName(); }
  public String getTargetInput() { return targetInput; }
  public void setTargetInput(String s) { targetInput = s; updateName(); }
  public boolean isUseTargetInput() { return useTargetInput; }
  public void setUseTargetInput(boolean b) { useTargetInput = b; updateName(); }
  public String getTargetOption() { return targetOption; }
  public void setTargetOption(String s) { targetOption = s; }

  /** The name shown for the alert: the signal's name, or symbol, input, condition and target. */
  public String getName() { return name; }

  public void updateName()
  {
    String old = name;
    if (signalName != null) name = signalName;
    else {
      StringBuilder sb = new StringBuilder();
      if (instrument != null) sb.append(instrument.getSymbolDisplay()).append(' ');
      sb.append(input == null ? "LAST_PRICE" : input).append(' ');
      sb.append(operator == null ? AlertOperator.CROSSES : operator).append(' ');
      if (useTargetInput && targetInput != null) sb.append(targetInput);
      else sb.append(instrument == null ? String.valueOf(targetValue) : instrument.formatValue(targetValue));
      name = sb.toString();
    }
    pcs.firePropertyChange(F_NAME, old, name);
  }

  public void setSignalName(String s) { signalName = s; updateName(); }

  //**************************************************************************
  // When it is on
  //**************************************************************************

  public boolean isGlobal() { return global; }
  public void setGlobal(boolean b) { global = b; }
  /** A chart alert made while the chart replays old data. */
  public boolean isReplay() { return graph != null && graph.isReplaying(); }
  public long getExpires() { return expires; }
  public void setExpires(long l) { long old = expires; expires = l; pcs.firePropertyChange(F_EXPIRES, old, l); }
  public boolean isExpired() { return expires > 0 && getCurrentTime() > expires; }
  public long getCurrentTime() { return ticker != null ? ticker.getCurrentTime() : System.currentTimeMillis(); }
  public boolean isTriggerMultiple() { return triggerMultiple; }
  public void setTriggerMultiple(boolean b) { triggerMultiple = b; }
  public boolean isUseDefaultTimeZone() { return useDefaultTimeZone; }
  public TimeZone getTimeZone() { return timeZone; }
  public void setTimeZone(TimeZone tz) { timeZone = tz; }
  public void setUseDefaultTimeZone(boolean b) { useDefaultTimeZone = b; }
  /** The sessions in which the alert is on: start and end as times of the day. */
  public long getSession1Start() { return session1Start; }
  public void setSession1Start(long l) { session1Start = l; }
  public long getSession1End() { return session1End; }
  public void setSession1End(long l) { session1End = l; }
  public boolean isSession1Enabled() { return session1Enabled; }
  public void setSession1Enabled(boolean b) { session1Enabled = b; }
  public long getSession2Start() { return session2Start; }
  public void setSession2Start(long l) { session2Start = l; }
  public long getSession2End() { return session2End; }
  public void setSession2End(long l) { session2End = l; }
  public boolean isSession2Enabled() { return session2Enabled; }
  public void setSession2Enabled(boolean b) { session2Enabled = b; }

  //**************************************************************************
  // What it does
  //**************************************************************************

  public boolean isShowAlert() { return showAlert; }
  public void setShowAlert(boolean b) { showAlert = b; }
  public boolean isPlaySound() { return playSound; }
  public void setPlaySound(boolean b) { playSound = b; }
  public boolean isUsePresetSound() { return usePresetSound; }
  public void setUsePresetSound(boolean b) { usePresetSound = b; }
  public File getSoundFile() { return soundFile; }
  public void setSoundFile(File f) { soundFile = f; }
  public boolean isSendEmail() { return sendEmail; }
  public void setSendEmail(boolean b) { sendEmail = b; }
  public String getEmailAddress() { return emailAddress; }
  public void setEmailAddress(String s) { emailAddress = s; }
  public boolean isAttachImage() { return attachImage; }
  public void setAttachImage(boolean b) { attachImage = b; }
  public String getComments() { return comments; }
  public void setComments(String s) { comments = s; }
  public MWOrder getOrder() { return order; }
  public String getOrderName() { return order == null ? null : order.getLabel(); }
  public void setOrder(MWOrder o) { MWOrder old = order; order = o; pcs.firePropertyChange(F_ORDER_NAME, old, o); }

  // How a chart alert is drawn
  public boolean isShowLine() { return showLine; }
  public void setShowLine(boolean b) { showLine = b; }
  public boolean isShowLabel() { return showLabel; }
  public void setShowLabel(boolean b) { showLabel = b; }
  public boolean isShowBtn() { return showBtn; }
  public void setShowBtn(boolean b) { showBtn = b; }
  public String getLabel() { return label; }
  public void setLabel(String s) { label = s; }
  public Align getAlign() { return align; }
  public void setAlign(Align a) { align = a; }

  //**************************************************************************
  // Going off
  //**************************************************************************

  /** The last value of the input that was checked; null before the first. */
  public Double getLastValue() { return lastValue; }
  /** When the alert last went off; 0 if it has not. */
  public long getLastActivated() { return lastActivated; }

  /**
   * On at a time: not expired and, when a session is enabled, inside session 1 or 2 (times of the
   * day in the alert's time zone, or the default one).
   */
  public boolean isActiveAt(long time)
  {
    if (expires > 0 && time > expires) return false;
    if (!session1Enabled && !session2Enabled) return true;
    TimeZone tz = useDefaultTimeZone || timeZone == null ? TimeZone.getDefault() : timeZone;
    long t = Math.floorMod(time + tz.getOffset(time), 86400000L);
    return session1Enabled && inSession(t, session1Start, session1End) || session2Enabled && inSession(t, session2Start, session2End);
  }

  private static boolean inSession(long t, long start, long end) { return start <= end ? t >= start && t < end : t >= start || t < end; }

  /**
   * Checks a new value of the input against the target and goes off when the condition is met:
   * a cross needs the previous value on the other side of the target, a touch reaches it (or
   * passes it between two values). The same value twice checks nothing. Returns whether it went off.
   */
  public boolean check(double value, double target)
  {
    Double last = lastValue, lastTgt = lastTarget;
    if (last != null && last == value && lastTgt == target) return false;
    lastValue = value;
    lastTarget = target;
    pcs.firePropertyChange(F_LAST_VALUE, last, lastValue);
    if (!isActiveAt(getCurrentTime())) return false;
    double d = diff(value, target);
    double pd = last == null ? Double.NaN : diff(last, lastTgt);
    boolean met;
    switch (AlertOperatorSwitchMap.$SwitchMap$com$melsanex$platform$common$Enums$AlertOperator[(operator == null ? AlertOperator.CROSSES : operator).ordinal()])
    {
      case 1: met = pd < 0 && d >= 0; break;
      case 2: met = pd > 0 && d <= 0; break;
      case 3: met = pd < 0 && d >= 0 || pd > 0 && d <= 0; break;
      case 4: met = d == 0 || pd * d < 0; break;
      default: met = false;
    }
    if (met) fire(value);
    return met;
  }

  /** The value less the target, 0 within float precision (quotes come as floats). */
  private static double diff(double value, double target)
  {
    double d = value - target;
    return Math.abs(d) <= 1e-6 * Math.max(1, Math.abs(target)) ? 0 : d;
  }

  /** Records the alert going off and does what it is set to: the alert window, a sound, an e-mail, its order. */
  private void fire(double value)
  {
    long old = lastActivated;
    lastActivated = getCurrentTime();
    pcs.firePropertyChange(F_LAST_ACTIVATED, old, lastActivated);
    AlertDirectory.fired(this, new AlertHistory(this, lastActivated, value, false));
    if (showAlert) UIUtil.runLaterOnFx(AlertHistoryWindow::showWindow);
    if (playSound) {
      if (usePresetSound) Listeners.getSoundSettings().play(Listeners.getSoundSettings().getAlertActivatedSound());
      else CollectionUtil.playSound(soundFile);
    }
    if (sendEmail && AppSettings.isSmtpConfigured()) {
      String subject = CollectionUtil.isBlank(label) ? name : label;
      String text = name + "\n" + (instrument == null ? String.valueOf(value) : instrument.formatValue(value)) + "  "
          + CollectionUtil.formatDateTime(lastActivated) + (CollectionUtil.isBlank(comments) ? "" : "\n\n" + comments);
      CommonContext.addTask(() -> {
        try { EmailSender.send(emailAddress, subject, text); }
        catch (MWException e) { CollectionUtil.log.warning("Alert::fire() " + e.getMessage()); }
      });
    }
    MWOrder o = order;
    // the order made in the alert's editor joins the directory, where a broker's reports look it up
    if (o != null && o.isNew()) CommonContext.addTask(() -> ServiceHome.submitOrder(OrderDirectory.createOrder(o), this));
  }

  /** The value of a quote input (an AlertInput name) on the ticker; null for another input or no quote. */
  static Double quoteValue(Ticker t, String input)
  {
    AlertInput in;
    try { in = AlertInput.valueOf(input); }
    catch (Exception e) { return null; }
    float v;
    switch (in)
    {
      case BID_PRICE: v = t.getBidPrice(); break;
      case ASK_PRICE: v = t.getAskPrice(); break;
      case DAY_CLOSE: v = t.getPreviousClose(); break;
      case DAY_OPEN: v = t.getOpen(); break;
      case DAY_HIGH: v = t.getHigh(); break;
      case DAY_LOW: v = t.getLow(); break;
      case HIGH_YEAR: v = t.getHighCalendarYear(); break;
      case LOW_YEAR: v = t.getLowCalendarYear(); break;
      case HIGH_52_WEEK: v = t.getHigh52Week(); break;
      case LOW_52_WEEK: v = t.getLow52Week(); break;
      case HIGH_26_WEEK: v = t.getHigh26Week(); break;
      case LOW_26_WEEK: v = t.getLow26Week(); break;
      case HIGH_13_WEEK: v = t.getHigh13Week(); break;
      case LOW_13_WEEK: v = t.getLow13Week(); break;
      default: v = t.getLastPrice();
    }
    return v == 0 || Float.isNaN(v) ? null : Double.valueOf(v);
  }

  /** Checks the quote inputs on each change of the ticker; chart values, and all while its chart replays, are checked by the chart. */
  private void onQuote()
  {
    LiveTicker t = watched;
    if (t == null || isReplay()) return;
    Double v = quoteValue(t, input == null ? AlertInput.LAST_PRICE.name() : input), target = quoteTarget(t);
    if (v != null && target != null) check(v, target);
  }

  private Double quoteTarget(Ticker t) { return useTargetInput ? quoteValue(t, targetInput) : Double.valueOf(targetValue); }

  /**
   * Starts watching its ticker afresh (AlertDirectory does, as it registers or updates the alert,
   * and its chart as it turns to or from a replay): the current quote is where a cross starts from;
   * while its chart replays, the first value played.
   */
  public void start()
  {
    stop();
    watched = ticker;
    lastValue = watched == null ? null : quoteValue(watched, input == null ? AlertInput.LAST_PRICE.name() : input);
    lastTarget = watched == null ? null : quoteTarget(watched);
    if (lastTarget == null || isReplay()) lastValue = null;
    if (watched != null) watched.addPropertyChangeListener(quoteListener);
  }

  void stop()
  {
    if (watched != null) watched.removePropertyChangeListener(quoteListener);
    watched = null;
  }

  /** The Alerts panel's CHART button: the alert's chart brought forward, or opened. */
  public void chart() { GlobalActions.showChart(instrument, graphId); }
  /** The Alerts panel's CANCEL button, as its CANCEL_ALERT. */
  public void cancel() { AlertDirectory.remove(this); }

  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
  public void addPropertyChangeListener(String property, PropertyChangeListener l) { pcs.addPropertyChangeListener(property, l); }
  public void removePropertyChangeListener(String property, PropertyChangeListener l) { pcs.removePropertyChangeListener(property, l); }

  /** Lets go of the chart and the listeners. */
  public void destroy()
  {
    stop();
    for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) pcs.removePropertyChangeListener(l);
    graph = null;
    component = null;
  }

  //**************************************************************************
  // Saving
  //**************************************************************************

  JSONObject toJSON()
  {
    JSONObject j = new JSONObject();
    j.put("symbol", instrument == null ? null : instrument.getSymbol());
    j.put("graphId", graphId); j.put("global", global); j.put("input", input);
    j.put("operator", operator == null ? null : operator.name()); j.put("targetValue", targetValue);
    j.put("targetInput", targetInput); j.put("useTargetInput", useTargetInput); j.put("targetOption", targetOption);
    j.put("signalName", signalName); j.put("expires", expires); j.put("triggerMultiple", triggerMultiple);
    j.put("timeZone", timeZone == null ? null : timeZone.getID()); j.put("useDefaultTimeZone", useDefaultTimeZone);
    j.put("session1Start", session1Start); j.put("session1End", session1End); j.put("session1Enabled", session1Enabled);
    j.put("session2Start", session2Start); j.put("session2End", session2End); j.put("session2Enabled", session2Enabled);
    j.put("showAlert", showAlert); j.put("playSound", playSound); j.put("usePresetSound", usePresetSound);
    j.put("soundFile", soundFile == null ? null : soundFile.getPath()); j.put("sendEmail", sendEmail);
    j.put("emailAddress", emailAddress); j.put("attachImage", attachImage); j.put("comments", comments);
    j.put("showLine", showLine); j.put("showLabel", showLabel); j.put("showBtn", showBtn); j.put("label", label);
    j.put("align", align == null ? null : align.name());
    if (order != null) j.put("order", OrderDirectory.toJSON(order));
    return j;
  }

  static Alert fromJSON(JSONObject j)
  {
    Alert a = new Alert(j.is("global"));
    a.instrument = MWInstrument.get(j.str("symbol"));
    a.ticker = a.instrument == null ? null : LiveTicker.get(a.instrument);
    a.graphId = j.str("graphId"); a.input = j.str("input");
    String op = j.str("operator");
    a.operator = op == null ? null : AlertOperator.valueOf(op);
    a.targetValue = j.getDouble("targetValue", 0); a.targetInput = j.str("targetInput");
    a.useTargetInput = j.is("useTargetInput"); a.targetOption = j.str("targetOption"); a.signalName = j.str("signalName");
    a.expires = (long) j.getDouble("expires", 0); a.triggerMultiple = j.is("triggerMultiple");
    String tz = j.str("timeZone");
    if (tz != null) a.setTimeZone(TimeZone.getTimeZone(tz));
    a.useDefaultTimeZone = j.is("useDefaultTimeZone", true);
    a.session1Start = (long) j.getDouble("session1Start", 0); a.session1End = (long) j.getDouble("session1End", 0);
    a.session1Enabled = j.is("session1Enabled");
    a.session2Start = (long) j.getDouble("session2Start", 0); a.session2End = (long) j.getDouble("session2End", 0);
    a.session2Enabled = j.is("session2Enabled");
    a.showAlert = j.is("showAlert", true); a.playSound = j.is("playSound"); a.usePresetSound = j.is("usePresetSound");
    String sf = j.str("soundFile");
    a.soundFile = sf == null ? null : new File(sf);
    a.sendEmail = j.is("sendEmail"); a.emailAddress = j.str("emailAddress"); a.attachImage = j.is("attachImage");
    a.comments = j.str("comments"); a.showLine = j.is("showLine"); a.showLabel = j.is("showLabel"); a.showBtn = j.is("showBtn");
    a.label = j.str("label");
    String al = j.str("align");
    a.align = al == null ? null : Align.valueOf(al);
    if (j.obj("order") != null) a.order = OrderDirectory.fromJSON(j.obj("order"));
    a.updateName();
    return a;
  }

  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  private MWInstrument instrument;
  private transient LiveTicker ticker, watched;
  private final transient PropertyChangeListener quoteListener = e -> onQuote();
  private transient Double lastValue, lastTarget;
  private long lastActivated;
  private transient Graph graph;
  private transient FeatureComponent component;
  private String graphId, input, targetInput, targetOption, name, signalName, label, comments, emailAddress;
  private long session1Start, session1End, session2Start, session2End;
  private AlertOperator operator;
  private double targetValue;
  private long expires;
  private TimeZone timeZone;
  private File soundFile;
  private MWOrder order;
  private Align align;
  private boolean global, useTargetInput, triggerMultiple, useDefaultTimeZone, session1Enabled, session2Enabled;
  private boolean showAlert, playSound, usePresetSound, sendEmail, attachImage, showLine, showLabel, showBtn;
}
