/*
 * Connects to a market data provider over HTTP, then serves instrument search, live level 1
 * quotes, and tick and bar history from it. connectWith checks the account's subscription, logs in
 * to get an auth token and the live and history host lists, then schedules the snapshot, master
 * file download, quote poll, heartbeat and daily tasks. Instruments come from two downloaded
 * master files, which readInstruments parses into InstrumentDef lists and 'SYMBOL:EXCH' to token
 * maps. resolveToken turns an instrument into the provider token used by the subscribe, snapshot
 * and history requests. Live replies flow through processLiveData, which maps each line's token
 * back to an instrument and posts a quote.
 */
package truedata;

import com.melsanex.common.CollectionUtil;
import com.melsanex.common.CommonContext;
import com.melsanex.common.MWException;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.OptionType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.common.Messages;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.Workspace;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.ConnectionInfo;
import com.melsanex.platform.service.DataRequest;
import com.melsanex.platform.service.InstrumentDef;

import app.ui.fonts.UIUtil;

import net.Encoder;
import net.HttpClient2;
import net.HttpResponse2;

import com.melsanex.platform.databean.TickFactory;
import com.melsanex.platform.databean.TimedBar;

import task.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Data service that loads instruments, live quotes and history data from TrueData.
 */
public class TrueDataService extends AbstractService {
  /**
   * Default base for login, logout, heartbeat and master file downloads; baseUrl replaces it with
   * the connection's server setting when one is set.
   */
  private static final String serverUrl = "https://180.179.151.146/";
  /**
   * Default base for the subscription status check in connectWith, replaced by the same server
   * setting when present.
   */
  private static final String statusUrl = "http://www.truedata.in/";
  /**
   * Set only after a full, not validate-only, login succeeds and cleared on disconnect; while
   * null, logout, heartbeat and history calls return early.
   */
  private ConnectionInfo account;

  /**
   * Token from the first line of the login reply, sent as the X-Authz header on every later
   * request.
   */
  private String authToken = null;
  private long expiryDate = 0;
  /**
   * Days left on the subscription from the login reply, kept apart from the local of the same name
   * used during the status check.
   */
  private int remainingDays = 0;
  /**
   * Subscription limit from the login reply when that field is present, otherwise 200.
   */
  private int maxSubscriptions = 200;
  private String expiryDateText;
  /**
   * Live-data hosts from the login line prefixed PUB|; the first one becomes liveHost whenever
   * none is chosen yet.
   */
  private List<String> hosts = new ArrayList<>();
  /**
   * History hosts from the login line prefixed IDH|; the first one becomes dataHost.
   */
  private List<String> idHosts = new ArrayList<>();
  private String liveHost;
  private String dataHost;
  private int reconnectAttempts = 0;
  /**
   * Comma-joined token list from the last 'S' line of live data, appended to every MDATA poll URL.
   */
  private String subscribedTokens = "";
  /**
   * Start of the current day, cached by startOfDay; the initial zero forces the first computation.
   */
  private long cachedDayStart = 0;

  /**
   * Handle returned when dailyRunner is scheduled, kept so disconnect and unregister can cancel
   * it.
   */
  Object dailyTask;
  private AsyncTask dailyRunner = new DailyTask(this);

  /**
   * Maps a token to the last tick paging line, with its leading '#', seen from the ticks endpoint;
   * the entry is dropped when the instrument changes.
   */
  private Map cursors = Collections.synchronizedMap(new HashMap());
  /**
   * Maps a token to the last bar paging line seen in parseBars, cleared together with cursors.
   */
  private Map barCursors = Collections.synchronizedMap(new HashMap());

  /**
   * All three formats work in CollectionUtil.TIME_ZONE, set in the constructor: minutes for
   * intraday bars, seconds for ticks, and days for daily bars, expiries and date ranges.
   */
  private SimpleDateFormat minuteDateFormat = new SimpleDateFormat("yyyyMMdd HH:mm", Locale.US);
  private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd HH:mm:ss", Locale.US);
  private SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);
  /**
   * Instrument lists and their 'SYMBOL:EXCH' to token maps, from the first and second master
   * files; loadMasterFiles replaces each pair whole.
   */
  private List<InstrumentDef> master1 = new ArrayList<>();
  private Map<String,String> master1Tokens = new HashMap<>();
  private List<InstrumentDef> master2 = new ArrayList<>();
  private Map<String,String> master2Tokens = new HashMap<>();

  /**
   * Maps a token, and for indexes also the symbol, to its instrument; resolveToken fills it and
   * processLiveData reads it.
   */
  private Map<String, MWInstrument> instrumentsByToken = Collections.synchronizedMap(new HashMap());
  /**
   * Both maps are filled from 'I' lines of live data; tokenToSymbol lets a token reach an index
   * that is registered under its symbol.
   */
  private Map<String, String> tokenToSymbol = Collections.synchronizedMap(new HashMap());
  private Map<String, String> symbolToToken = Collections.synchronizedMap(new HashMap());

  public TrueDataService() {
    super(new TrueDataDefinition());
    minuteDateFormat.setTimeZone(CollectionUtil.TIME_ZONE);
    dateFormat.setTimeZone(CollectionUtil.TIME_ZONE);
    dayFormat.setTimeZone(CollectionUtil.TIME_ZONE);
  }

  @Override
  protected void onInitialize() {
    // Only a service that is already connected is handed to the reconnect scheduler on initialize;
    // a fresh one waits for connectWith.
    if (isConnected())
    {
      CollectionUtil.log.info("TrueDataService::doWakeup() reconnecting");
      scheduleReconnect();
    }
  }

  @Override
  public boolean connectWith(ConnectionInfo account, boolean validateOnly) throws MWException {
    try {
      // Log out any previous session of this account first
      logout(account);

      // Start with a request to GetStatus to see if this account has a subscription
      Map hdrs = new HashMap();
      hdrs.put("Content-Type", "application/x-www-form-urlencoded");
      hdrs.put("Cache-Control", "no-cache");
      String restUrl = baseUrl(statusUrl) + "getstatus2.php?userid=" + Encoder.encode(account.getUserId()) + "&product=9&serialkey=" + Encoder.encode(app.license.AppSettings.getMachineId());
      String statusContent = CollectionUtil.trim(HttpClient2.get(restUrl, hdrs, null));
      // Spaces and <br> tags are stripped so the reply can be split on '|' and compared directly,
      // e.g. 'true | false<br>' becomes 'true|false'.
      String content = CollectionUtil.replace(statusContent, " ", "");
      content = CollectionUtil.replace(content, "<br>", "");
      // A reply starting with false means the user has no subscription; the URL and the reply go
      // to stderr before the error is thrown.
      if (CollectionUtil.startsWithIgnoreCase(content, "false"))
      {
        System.err.println(restUrl);
        System.err.println(content);
        throw new MWException(ErrorCodes.E_CONNECTION_FAILED, Messages.get("E_TD_USER_NO_EXISTS", account.getUserId()));
      }
      else
      {
        List<String> parts = CollectionUtil.split(content,'|');
        // These fields are optional: index 1 is the machine check and index 2 the remaining days.
        // E.g. 'true|true|5' passes and shows the expiry dialog because 5 is under 8, while -1 in
        // that field ends the connect.
        if (parts.size() > 1)
        {
          // check the machine id if we have one returned
          if (CollectionUtil.isEqualIgnoreCase(parts.get(1), "false"))
          {
            System.err.println(restUrl);
            System.err.println(content);
            throw new MWException(ErrorCodes.E_CONNECTION_FAILED, Messages.get("E_TD_MACHINE_ID_NO_MATCH", account.getUserId()));
          }
          if (parts.size() > 2)
          {
            int remainingDays = CollectionUtil.parseInt(parts.get(2));
            if (remainingDays < 0)
              throw new MWException(ErrorCodes.E_CONNECTION_FAILED, Messages.get("E_TD_SUB_EXPIRED"));
            if (remainingDays < 8)
              UIUtil.showInfoDialog(UIUtil.getActiveStage(), Messages.get("TITLE_TD_SUB_EXPIRES", remainingDays), Messages.get("MSG_TD_SUB_EXPIRES", remainingDays), null);
          }
        }
      }

      // Next we need to perform a login to get an auth token
      HttpResponse2 resp = HttpClient2.request(baseUrl(serverUrl) + "IDAUTH/Login.aspx", hdrs, "UserId=" + Encoder.encode(account.getUserId()) + "&Provider=TRUEDATA&Password=" + Encoder.encode(account.getPassword()), "application/x-www-form-urlencoded",60000);
      if (!resp.isOk())
        throw new MWException(resp.getStatusCode(), ErrorCodes.E_CONNECTION_FAILED, resp.getStatusCode());

      // The reply is read line by line: the token comes first and the response code second, so
      // fewer than two lines cannot be interpreted.
      List<String> lines = CollectionUtil.splitLines(resp.getContent());
      if (lines.size() < 2)
      {
        CollectionUtil.log.warning("TrueDataService::connect() unexpected response from server: " + resp.getContent());
        throw new MWException(ErrorCodes.E_CONNECTION_FAILED, resp.getContent());
      }

      String respCode = lines.get(1);
      switch(respCode) {
        case "OK":
          // Validate-only logs straight back out and returns before any token, host or account
          // state is stored, so the service stays disconnected.
          if (validateOnly)
          {
            logout(account);
            return true;
          }
          // The later reply lines are optional: index 2 holds the remaining days, index 4 the
          // yyyyMMdd expiry, index 5 the maximum subscriptions, and indexes 7 and 8 the host
          // lists.
          authToken = lines.get(0);
          if (lines.size()>=3)
            remainingDays = CollectionUtil.parseInt(lines.get(2));
          if (lines.size()>=5)
            expiryDateText = lines.get(4);
          if (lines.size()>=5)
            expiryDate = parseTime(lines.get(4), dayFormat);
          if (lines.size()>=6)
            maxSubscriptions = CollectionUtil.parseInt(lines.get(5));
          // Either of the last two lines may carry either host list, told apart by its prefix;
          // e.g. 'PUB|a,b' sets hosts to [a, b] and 'IDH|c' sets idHosts to [c]. A line with
          // neither prefix is ignored.
          if (lines.size()>=8)
          {
            String h1 = lines.get(7);
            if (h1.startsWith("PUB|"))
              hosts = CollectionUtil.split(h1.substring(4),',');
            if (h1.startsWith("IDH|"))
              idHosts = CollectionUtil.split(h1.substring(4),',');
          }
          if (lines.size()>=9)
          {
            String h2 = lines.get(8);
            if (h2.startsWith("PUB|"))
              hosts = CollectionUtil.split(h2.substring(4),',');
            if (h2.startsWith("IDH|"))
              idHosts = CollectionUtil.split(h2.substring(4),',');
          }
          break;
        case "IV":
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Invalid User Id and/or Password");
        case "DU":
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Duplicate login");
        case "EX":
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Subscription Expired");
        default:
          throw new MWException(ErrorCodes.E_CONNECTION_FAILED, "Unrecognized Response Code: " + respCode);
      }

      // The account is stored only after a full login succeeds; the heartbeat, logout and history
      // methods check it.
      this.account = account;

    } catch (MWException mwe) {
      throw mwe;
    } catch (Exception e) {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_CONNECTION_FAILED, e.getMessage());
    }

    // Connection state is set only after the try block, so any failure above leaves the service
    // disconnected and the reconnect counter untouched.
    connectTime = getAdjustedTime();
    connected = true;
    reconnectAttempts = 0;

    // Schedule the background tasks unless a reconnect is pending
    if (!reconnectScheduled)
    {
      CommonContext.addTask(new SnapshotTask(this), 110000L);

      // Load the local master files if they are present
      loadMasterFiles();

      // Download the master files now if they are stale, otherwise schedule the next download
      File master1File = new File(getDataDir(), "master1.zip");
      // Master files are due 8 hours after the start of the day. The download runs now if the zip
      // is older than that point yesterday, or older than today's point once that point has
      // passed; a missing zip has a lastModified of 0 and so always downloads. Otherwise the
      // download is scheduled for today's point, or for tomorrow's if today's has passed. E.g. at
      // 10:00 a zip from 07:00 downloads now, while at 06:00 a zip from 05:00 waits until 08:00.
      long nowTime = startOfDay() + 28800000L;
      long lastDownload = master1File.lastModified();
      MasterFileDownload task = new MasterFileDownload(this);
      if (lastDownload < nowTime - 86400000L || (lastDownload < nowTime && nowTime <= System.currentTimeMillis()))
        CommonContext.addTask(task);
      else
      {
        if (nowTime < System.currentTimeMillis()) nowTime += 86400000L;
        CommonContext.addTask(task, nowTime);
      }

      CommonContext.addTask(new QuotePoller(this), 800L);

      // Schedule the first run on the next 5 minute boundary
      long firstHeartBeat = CollectionUtil.nextFiveMinutes(getAdjustedTime());
      // If the computed boundary already lies in the past, five minutes are added so the first
      // heartbeat is in the future.
      if (firstHeartBeat < getAdjustedTime()) firstHeartBeat += 300000L;
      CommonContext.addTask(new HeartbeatTask(this), firstHeartBeat);

      // Schedule the daily task for one minute after the next start of day
      dailyTask = CommonContext.addTask(dailyRunner, startOfDay() + 86400000L + 60000L);
    }

    // Threads start on every successful connect, including reconnects that skipped the task
    // scheduling above.
    startThreads();
    return true;
  }

  // The server setting (the stand-in on this machine) stands for both hosts; TrueData's own when it is empty
  private String baseUrl(String own) {
    // The server setting is given a trailing slash so paths can be appended; with no connection
    // info or an empty setting, the given default is returned.
    String server = getConnectionInfo() == null ? null : getConnectionInfo().getServer();
    if (CollectionUtil.isEmpty(server)) return own;
    return server.endsWith("/") ? server : server + "/";
  }

  /**
   * A fresh map is built on each call so callers can add headers without affecting other requests;
   * the token is whatever the last login stored, and null before any login.
   */
  private Map authHeaders() {
    Map hdrs = new HashMap();
    hdrs.put("X-Authz", authToken);
    hdrs.put("Cache-Control", "no-cache");
    return hdrs;
  }

  @Override
  public void onDisconnect() {
    // closed stays true only during teardown, so pollQuotes and snapshot return early meanwhile;
    // the finally block resets it and the other state even if logout throws.
    closed = true;
    try {
      CommonContext.getCache().cancel(dailyTask);
      logout(account);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      connected = false;
      stopThreads();
      closed = false;
      account = null;
    }
  }

  // Performs the actual logout request
  private void logout(ConnectionInfo account) {
    // A null account means there is no session to end.
    if (account == null)
      return;

    // Logout sends the current token; a non-OK status or a first line other than LX is only
    // logged, never thrown, so connect and disconnect carry on.
    Map hdrs = authHeaders();
    hdrs.put("Content-Type", "application/x-www-form-urlencoded");
    HttpResponse2 response = HttpClient2.request(baseUrl(serverUrl) + "IDAUTH/Logout.aspx", hdrs,
            "UserId=" + Encoder.encode(account.getUserId()) + "&Provider=TRUEDATA&Password=" + Encoder.encode(account.getPassword()), "application/x-www-form-urlencoded",60000);
    if (!response.isOk())
    {
      CollectionUtil.log.warning("TrueDataService::logout() unexpected response code: " + response.getStatusCode() + " content: " + response.getContent());
      return;
    }

    List<String> lines = CollectionUtil.splitLines(response.getContent());
    if (lines.size() >= 1)
    {
      String code = lines.get(0);
      if (!CollectionUtil.isEqual(code, "LX"))
        CollectionUtil.log.warning("TrueDataService::logout() unable to logout: " + code);
    }
  }

  /**
   * Posts a heartbeat with the same credentials as login. It returns true only when the HTTP
   * status is OK and the first reply line is CN. A missing account or a closing or disconnected
   * service returns false without any request.
   */
  final boolean sendHeartBeat2()
  {
    // The field is copied to a local so the checks and the request below use one value even if
    // disconnect clears the field meanwhile.
    ConnectionInfo account = this.account;
    if (account == null || isClosed() || !isConnected())
      return false;

    Map hdrs = authHeaders();
    hdrs.put("Content-Type", "application/x-www-form-urlencoded");
    HttpResponse2 response = HttpClient2.request(baseUrl(serverUrl) + "IDAUTH/Heartbeat.aspx", hdrs,
            "UserId=" + Encoder.encode(account.getUserId()) + "&Provider=TRUEDATA&Password=" + Encoder.encode(account.getPassword()), "application/x-www-form-urlencoded", 60000);
    if (!response.isOk())
    {
      CollectionUtil.log.warning("TrueDataService::sendHeartBeat() unexpected response code: " + response.getStatusCode() + " content: " + response.getContent());
      return false;
    }

    List<String> lines = CollectionUtil.splitLines(response.getContent());
    if (lines.size() == 0 || !CollectionUtil.isEqual(lines.get(0), "CN"))
    {
      CollectionUtil.log.warning("TrueDataService::sendHeartBeat() unable to complete heartbeat: " + response.getContent());
      return false;
    }
    return true;
  }

  @Override
  protected void unregisterService()
  {
    // Same teardown as onDisconnect but without the logout request; state is reset in finally even
    // if cancelling fails.
    closed = true;
    try {
      // Cancel the scheduled daily task
      CommonContext.getCache().cancel(dailyTask);
    } finally
    {
      connected = false;
      stopThreads();
      closed = false;
      account = null;
    }
  }

  @Override
  public boolean isRecentlyTraded(MWInstrument instrument) {
    return false;
  }

  @Override
  protected List searchLocal(String symbol, String name, InstrumentType instrumentType, String exchange, String quoteCcy, boolean includeExpired) {
    // Both master lists are searched, the first list and then the second, and matching entries are
    // appended in that order.
    List<MWInstrument> insts = new ArrayList<>();
    addMatching(insts, master1, symbol, name, instrumentType, exchange, quoteCcy, includeExpired);
    addMatching(insts, master2, symbol, name, instrumentType, exchange, quoteCcy, includeExpired);
    return insts;
  }

  /**
   * Filters are combined, and an empty or null filter is skipped. symbol is a case-insensitive
   * prefix, e.g. 'ab' matches 'ABC'. name is a case-insensitive substring of the description.
   * quoteCcy is compared with the instrument's exchange.
   */
  private void addMatching(List<MWInstrument> insts, List<InstrumentDef> instruments, String symbol, String name, InstrumentType instrumentType, String exchange, String quoteCcy, boolean includeExpired) {
    for(InstrumentDef info : instruments) {
      try {
        if (!CollectionUtil.isEmpty(symbol) && !CollectionUtil.startsWithIgnoreCase(info.getSymbol(), symbol))
          continue;
        if (!CollectionUtil.isEmpty(quoteCcy) && !CollectionUtil.isEqualIgnoreCase(quoteCcy, info.getExchange()))
          continue;
        if (instrumentType != null && instrumentType != info.getType())
          continue;
        if (!CollectionUtil.isEmpty(name) && !CollectionUtil.containsIgnoreCase(info.getDescription(), name))
          continue;
        // An entry is kept when expired entries are wanted, when it has no expiry, or when its
        // expiry is not before the adjusted current time. An instrument already registered for
        // this symbol, exchange and service is reused; otherwise a new one is built and tagged
        // with this connection.
        if (includeExpired || info.getExpiry() == null || info.getExpiry().getTime() >= getAdjustedTime()) {
          MWInstrument inst = MWInstrument.get(info.getSymbol(), info.getExchange(), getServiceType());
          if (inst == null)
          {
            inst = info.toInstrument();
            inst.setSource(getConnectionId());
          }
          insts.add(inst);
        }
      } catch (Exception e) { e.printStackTrace(); }
    }
  }

  @Override
  protected List fetchOptionsFiltered(String filterType, InstrumentType instrumentType, String quoteCcy, OptionType optionType, Long expiryDate, Double rightsPrice, boolean includeExpired) {
    List<MWInstrument> insts = new ArrayList<>();
    for (InstrumentDef info : master1) {
      try {
        if (!info.getType().isOption()) continue;
        if (instrumentType != null && info.getType() != instrumentType) continue;
        if (!CollectionUtil.isEmpty(filterType) && !CollectionUtil.isEqualIgnoreCase(info.getAlias(), filterType))
          continue;
        if (!CollectionUtil.isEmpty(quoteCcy) && !CollectionUtil.isEqualIgnoreCase(quoteCcy, info.getExchange()))
          continue;
        if (optionType != null && info.getOptionType() != optionType)
          continue;
        // Expiry matches within one day on either side, e.g. a request at 00:00 matches an expiry
        // stored at 15:30 on the same day or on the day before; the strike must be exactly equal.
        if (expiryDate != null && Math.abs(info.getExpiryTime() - expiryDate) > 86400000L)
          continue;
        if (rightsPrice != null && info.getStrike() != rightsPrice)
          continue;

        if (includeExpired || info.getExpiry() == null || info.getExpiry().getTime() >= getAdjustedTime()) {
          MWInstrument inst = MWInstrument.get(info.getSymbol(), info.getExchange(), getServiceType());
          if (inst == null)
          {
            inst = info.toInstrument();
            inst.setSource(getConnectionId());
          }
          insts.add(inst);
        }
      } catch (Exception e) { e.printStackTrace(); }
    }
    return insts;
  }

  @Override
  protected List fetchExpirations(String instrumentType, InstrumentType type, String quoteCcy) {
    List exps = new ArrayList();
    for (InstrumentDef info : master1) {
      try {
        if (!info.getType().isOption()) continue;
        if (type != null && info.getType() != type) continue;
        if (!CollectionUtil.isEmpty(instrumentType) && !CollectionUtil.isEqualIgnoreCase(info.getAlias(), instrumentType))
          continue;
        if (!CollectionUtil.isEmpty(quoteCcy) && !CollectionUtil.isEqualIgnoreCase(quoteCcy, info.getExchange()))
          continue;
        if (exps.contains(info.getExpiryTime()))
          continue;
        exps.add(info.getExpiryTime());
      } catch (Exception e) { e.printStackTrace(); }
    }
    return exps;
  }

  @Override
  protected List fetchOptions(String instrumentType, InstrumentType type, String quoteCcy, Long expiryDate) {
    List rps = new ArrayList();
    for (InstrumentDef info : master1) {
      try {
        if (!info.getType().isOption()) continue;
        if (type != null && info.getType() != type) continue;
        if (!CollectionUtil.isEmpty(instrumentType) && !CollectionUtil.isEqualIgnoreCase(info.getAlias(), instrumentType))
          continue;
        if (!CollectionUtil.isEmpty(quoteCcy) && !CollectionUtil.isEqualIgnoreCase(quoteCcy, info.getExchange()))
          continue;
        if (expiryDate != null && Math.abs(info.getExpiryTime() - expiryDate) > 86400000L)
          continue;
        if (rps.contains(info.getStrike()))
          continue;
        rps.add(info.getStrike());
      } catch (Exception e) { e.printStackTrace(); }
    }
    return rps;
  }

  @Override
  protected void onLevel1Changes(List subscribed, List unsubscribed) {
    // Does nothing while disconnected, because the account and hosts used below are only set by a
    // successful connect.
    if (!isConnected())
      return;

    // Make sure we have a valid default host
    if (CollectionUtil.isEmpty(liveHost))
      liveHost = hosts.get(0);

    // Build the subscribe request, aka. send tokens for instruments
    String subUrl = "http://" + liveHost + "/mxds/idmdata.aspx?cmd=SUB" + "," + account.getUserId();
    // The whole current level 1 ticker set is sent as comma-joined tokens, not just the changes
    // passed in; e.g. two tickers send 'A1,B2'.
    String postData = "";
    for (LiveTicker ticker : getLevel1Tickers()) {
      if (!CollectionUtil.isEmpty(postData))
        postData += ",";
      postData += resolveToken(ticker.getInstrument());
    }
    try {
      // The reply is only logged; a failed post is printed, and the snapshot still follows so
      // subscribed tickers get current values.
      String rc = HttpClient2.post(subUrl, authHeaders(), postData, "application/octet-stream", 30000);
      CollectionUtil.log.info("TrueDataService::subscribeLevel1() " + rc);
    } catch (Exception e) { e.printStackTrace(); }

    // Get a book update
    snapshot();
  }

  @Override
  public void onInstrumentChanged(MWInstrument instrument) {
    // Dropping the cursors makes the next current-day tick request for this token start again at
    // p=0.
    String token = resolveToken(instrument);
    if (!CollectionUtil.isEmpty(token)) {
      cursors.remove(token);
      barCursors.remove(token);
    }
  }

  final boolean pollQuotes() {
    // Returns true, which means no failure, when there is nothing to poll or the service is
    // reconnecting or closing; false reports a failed request to the caller.
    if (!hasLevel1Tickers() || reconnectScheduled || closed)
      return true;

    // Make sure we have a valid default host
    if (CollectionUtil.isEmpty(liveHost))
      liveHost = hosts.get(0);

    // Request the latest market data for the subscribed tokens
    String urlpath = "http://" + liveHost + "/mxds/idmdata.aspx?cmd=MDATA" + "," + account.getUserId();
    // The token list from the last 'S' line is appended when present, so the poll names those
    // tokens.
    if (!CollectionUtil.isEmpty(subscribedTokens))
      urlpath += "," + subscribedTokens;
    try {
      HttpResponse2 resp = HttpClient2.request(urlpath, authHeaders(), null, null, 15000);
      if (!resp.isOk())
      {
        CollectionUtil.log.warning("TrueDataService::pollQuotes() error polling quotes: " + resp.getStatusCode());
        return false;
      }

      // Process the prices into quotes
      String content = resp.getContent();
      // A reply starting with '!' is only logged; any other reply is parsed with book false, so
      // trade and 'i' lines are marked live.
      if (content.startsWith("!"))
        CollectionUtil.log.warning("TrueDataService::pollQuotes() " + content);
      else
        processLiveData(content, false);
    } catch (Exception e) {
      CollectionUtil.log.warning("TrueDataService::pollQuotes() error polling quotes: " + e.getMessage());

      // A read time-out does not count as a failed poll
      if (CollectionUtil.indexOf(e.getMessage(), "timed out") >= 0)
        return true;
      else
        return false;
    }

    return true;
  }

  final void snapshot()
  {
    if (!hasLevel1Tickers() || reconnectScheduled || closed)
      return;

    // Make sure we have a valid default host
    if (CollectionUtil.isEmpty(liveHost))
      liveHost = hosts.get(0);

    // Request a snapshot for all subscribed instruments
    String urlpath = "http://" + liveHost + "/mxds/idmdata.aspx?cmd=SNAPM" + "," + account.getUserId();
    // Posts the tokens of all current level 1 tickers and parses the reply with book true, so
    // values refresh the quotes without being marked live.
    String postData = "";
    for (LiveTicker ticker : getLevel1Tickers()) {
      if (!CollectionUtil.isEmpty(postData))
        postData += ",";
      postData += resolveToken(ticker.getInstrument());
    }

    try {
      String content = HttpClient2.post(urlpath, authHeaders(), postData, "application/octet-stream", 30000);
      if (content.startsWith("!"))
        CollectionUtil.log.warning("TrueDataService::snapshot() " + content);
      else
        processLiveData(content, true);
    } catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Each line is one record: the first character of its first field is the record type and the
   * rest of that field is the token. 'd' lines are skipped, 'S' stores the rest of the line as the
   * poll token list, 'I' records a token and symbol pair, and every other type becomes a quote for
   * the token's instrument.
   */
  private void processLiveData(String content, boolean book) {
    BufferedReader rd = new BufferedReader(new StringReader(content));
    try {
      String raw = rd.readLine();
      while (raw != null) {
        try {
          List<String> tokens = CollectionUtil.split(raw,',');
          String token = tokens.get(0);
          char firstChar = token.charAt(0);
          // continue still advances, because the next line is read in the finally block; the same
          // holds for the later continue and for any exception.
          if (firstChar == 'd') continue;
          else if (firstChar == 'S') subscribedTokens = raw.substring(1);
          else if (firstChar == 'I') { tokenToSymbol.put(token.substring(1), tokens.get(1)); symbolToToken.put(tokens.get(1), token.substring(1)); }
          else {
            // The instrument is found by token first, then through tokenToSymbol for indexes
            // registered by symbol; unknown tokens are skipped, with a warning only when they are
            // longer than three characters.
            token = token.substring(1);
            MWInstrument inst = instrumentsByToken.get(token);
            if (inst == null) {
              String sym = tokenToSymbol.get(token);
              if (sym != null) {
                inst = instrumentsByToken.get(sym);
              }
              if (inst == null) {
                if (token.length() > 3)
                  CollectionUtil.log.warning("TrueDataService::processLiveData() no instrument matching token: " + token + " sym: " + sym);
                continue;
              }
            }

            // A new quote per line carries only the fields that line sets, and an empty quote is
            // not posted.
            LiveQuote quote = new LiveQuote(inst);
            String key = inst.getSymbol(getServiceType());
            switch(firstChar) {
              // A trade line holds the time of day, price, size and open interest; bid and ask
              // come from the values cached by the last 'B' line for this symbol, since a trade
              // line carries none.
              case 'T':
                quote.time = parseTimeOfDay(tokens.get(1));
                quote.price = inst.round(CollectionUtil.parseFloat(tokens.get(2)));
                quote.size = CollectionUtil.parseFloat(tokens.get(3));
                quote.volume = CollectionUtil.parseFloat(tokens.get(3));
                quote.openInterest = CollectionUtil.parseFloat(tokens.get(4));
                quote.bid = getCachedFloat(key);
                quote.bidSize = getCachedFloat2(key);
                quote.ask = getCachedFloat3(key);
                quote.askSize = getCachedFloat4(key);
                if (!book)
                  quote.live = true;
                break;
              // A book line holds bid, bid size, ask and ask size; they are cached per symbol for
              // later trade lines.
              case 'B':
                quote.bid = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                quote.bidSize = CollectionUtil.parseFloat(tokens.get(2));
                quote.ask = inst.round(CollectionUtil.parseFloat(tokens.get(3)));
                quote.askSize = CollectionUtil.parseFloat(tokens.get(4));

                setCachedFloat(key,quote.bid);
                setCachedFloat2(key,quote.bidSize);
                setCachedFloat3(key,quote.ask);
                setCachedFloat4(key,quote.askSize);

                break;
              case 'O':
              // Upper and lower case record types are treated alike for open, high, low, close and
              // net change.
              case 'o':
                quote.open = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                break;
              case 'H':
              case 'h':
                quote.high = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                break;
              case 'L':
              case 'l':
                quote.low = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                break;
              case 'C':
              case 'c':
                quote.close = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                break;
              // A last price arrives without a time: polled updates take the adjusted current time
              // and are marked live, while snapshot updates set only the price.
              case 'i':
                quote.price = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                if (!book)
                {
                  quote.time = getAdjustedTime();
                  quote.live = true;
                }
                break;
              case 'N':
              case 'n':
                quote.netChange = inst.round(CollectionUtil.parseFloat(tokens.get(1)));
                break;
              // These record types are recognised and ignored, so they do not log as unhandled.
              case 'K':
                break;
              case 'k':
                break;
              case 'W':
              case 'j':
                break;
              case 'J':
                break;
              default: CollectionUtil.log.warning("TrueDataService::processLiveData() unhandled quote: " + raw);
            }

            if (!quote.isEmpty())
              postQuote(quote);
          }
        } catch (Exception e) {
          // A line that throws, e.g. one with too few fields, is logged and the loop goes on with
          // the next line.
          CollectionUtil.log.warning("TrueDataService::processLiveData() unable to process line: " + raw);
        } finally {
          raw = rd.readLine();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // =====================================================================================================
  // History Methods
  // =====================================================================================================

  @Override
  public List fetchHistory(DataRequest request, long stime, long etime)
  {
    // Returns an empty list without an account or a token; otherwise it returns whatever ticks
    // were parsed, even if the request or the parsing fails midway.
    MWInstrument inst = request.getInstrument();
    List ticks = new ArrayList<>();
    if (account == null) return Collections.EMPTY_LIST;

    String token = resolveToken(inst);
    if (CollectionUtil.isEmpty(token))
      return Collections.EMPTY_LIST;

    // Make sure we have a valid default host
    if (CollectionUtil.isEmpty(liveHost))
      liveHost = hosts.get(0);

    // See if we ask for a tick time within the current day
    String urlpath = "http://" + liveHost + "/mxds/idticks.aspx?t=" + Encoder.encode(token);
    String resp = "";
    // A start after today's start pages through current-day ticks, sending the stored cursor
    // without its '#' characters, e.g. '#1234' sends p=1234, or p=0 for the first page. Earlier
    // starts ask for the day range from stime to etime instead.
    if (stime > startOfDay()) {
      urlpath += "&nd=0";
      String cursor = (String)cursors.get(token);
      if (!CollectionUtil.isEmpty(cursor))
        urlpath += "&p=" + Encoder.encode(CollectionUtil.replace(cursor, "#", ""));
      else
        urlpath += "&p=0";
    } else {
      // Add the date range
      urlpath +=  "&sd=" + formatTime(stime, dayFormat) + "&ed=" + formatTime(etime, dayFormat);
    }

    try {
      resp = HttpClient2.get(urlpath, authHeaders(), null);
      try {
        BufferedReader rd = new BufferedReader(new StringReader(resp));
        // error holds the failure so closeWithSuppressed can attach any close failure to it
        // instead of hiding it.
        Throwable error = null;
        try {
          for (String line = rd.readLine(); line != null; line=rd.readLine()) {
            List<String> parts = CollectionUtil.split(line, ',');
            // A tick line has at least four fields: a yyyyMMdd HH:mm:ss time, a price rounded for
            // the instrument, and an integer size; a shorter line starting with '#' holds the
            // paging cursor.
            if (parts.size() >= 4) {
              String date = parts.get(0);
              long time = parseTime(parts.get(0), dateFormat);
              ticks.add(TickFactory.create(inst.round(CollectionUtil.parseFloat(parts.get(1))), CollectionUtil.parseInt(parts.get(2)), time));
            } else if (line.startsWith("#")) {
              // Remember the tick paging cursor
              cursors.put(token, line);
            }
          }
        } catch (Throwable t) {
          error = t;
          throw t;
        } finally {
          closeWithSuppressed(error, rd);
        }
      } catch (Exception e) { e.printStackTrace(); }
    } catch (MWException me) {
      me.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
      System.err.println(resp);
    }
    return ticks;
  }


  @Override
  public List getHistory(DataRequest request, long stime, long etime) {
    // Returns empty without an account or a token. The interval, in minutes, picks the requests:
    // 1440 uses the daily endpoint, while other sizes combine today's one-minute bars with earlier
    // bars from the intraday history endpoint.
    if (account == null) return Collections.EMPTY_LIST;
    MWInstrument inst = request.getInstrument();
    int size = request.getInterval();
    List bars = new ArrayList<>();
    BarSize barSize = BarSize.getBarSize(BarSizeType.LINEAR, size);

    String token = resolveToken(inst);
    if (CollectionUtil.isEmpty(token))
      return Collections.EMPTY_LIST;

    // First check if we are asking end of day data, look at the hdly or hdcf endpoints
    if (size == 1440) {
      // Instruments found in the second master map use one daily command and all others the other;
      // the same split picks the intraday history command below.
      String cmd = isInMaster2(inst) ? "hdcf" : "hdly";
      int days = (int)((getAdjustedTime()-stime) / 86400000L);
      if (days < 5) days = 5;

      // Make sure we have a valid default host
      if (CollectionUtil.isEmpty(dataHost))
        dataHost = idHosts.get(0);

      // Construct the URL and perform the request
      String urlpath = "http://" + dataHost + "/iddataservice/idDataservice.aspx?cmd=" + cmd + "&t=" + urlEncode(token) + "&sd=" + formatTime(stime, dayFormat) + "&ed=" + formatTime(etime, dayFormat);
      String resp = "";
      try {
        resp = HttpClient2.get(urlpath, authHeaders(), null);
        parseBars(token, barSize, resp, bars);
      } catch (MWException me) {
        me.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
        System.err.println(resp);
      }
    } else {
      // Both branches below can run for one request. E.g. interval 5 from yesterday to now fetches
      // today's one-minute bars and aggregates them into 5-minute bars, then fetches yesterday's
      // part from the history service with min=5.
      long todayStart = startOfDay();

      // If end time is greater than start of day, we will go and get the intraday bars
      if (etime > todayStart) {

        // Make sure we have a valid default host
        if (CollectionUtil.isEmpty(liveHost))
          liveHost = hosts.get(0);

        // Now make the URL and perform the request
        String urlpath = "http://" + liveHost + "/mxds/id1min.aspx?t=" + Encoder.encode(token);
        String cursor = (String)barCursors.get(token);

        String resp = "";
        try {
          resp = HttpClient2.get(urlpath, authHeaders(), null);

          // Parse the minute bars
          if (size == 1) {
            parseBars(token, barSize, resp, bars);
          } else {
            // Other sizes parse the one-minute reply into a temporary list, then aggregate it into
            // bars of the requested size using the request parameters.
            ArrayList tmpBars = new ArrayList();
            parseBars(token, BarSize.getBarSize(1), resp, tmpBars);
            if (!tmpBars.isEmpty()) {
              bars.addAll(BarSizeUtil.aggregate(tmpBars, 1, size, request.getParams(), inst));
            }
          }
        } catch (MWException me) {
          me.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
          System.err.println(resp);
        }
      }

      // If start time precedes start of day, we need to get it from the historical service
      if (stime < todayStart) {
        String cmd = isInMaster2(inst) ? "hmcf" : "hmin";

        // Make sure we have a valid default host
        if (CollectionUtil.isEmpty(dataHost))
          dataHost = idHosts.get(0);

        // Construct the URL and perform the request
        String urlpath = "http://" + dataHost + "/iddataservice/idIntra.aspx?cmd=" + cmd + "&t=" + urlEncode(token) + "&min=" + size + "&sd=" + formatTime(stime, dayFormat) + "&ed=" + formatTime(etime, dayFormat);
        String resp = "";
        try {
          resp = HttpClient2.get(urlpath, authHeaders(), null);
          parseBars(token, barSize, resp, bars);
        } catch (MWException me) {
          me.printStackTrace();
        } catch (Exception e) {
          e.printStackTrace();
          System.err.println(resp);
        }
      }
    }

    // Sorting turns the bars from separate requests into one ordered list.
    Collections.sort(bars);
    return bars;
  }

  private String urlEncode(String url) { return Encoder.encode(url); }

  /**
   * Lines with at least seven fields become bars: time, open, high, low, close, volume and open
   * interest. A time shorter than ten characters is read as a day (yyyyMMdd, 8 characters),
   * otherwise as a minute (yyyyMMdd HH:mm, 14). Shorter lines starting with '#' store the paging
   * cursor for the token.
   */
  private void parseBars(String token, BarSize barSize, String content, List res) {
    try {
      BufferedReader rd = new BufferedReader(new StringReader(content));
      Throwable error = null;
      try {
        for (String line = rd.readLine(); line != null; line=rd.readLine()) {
          List<String> parts = CollectionUtil.split(line, ',');
          if (parts.size() >= 7) {
            boolean isDaily = parts.get(0).length() < 10;
            long time = parseTime(parts.get(0), isDaily ? dayFormat : minuteDateFormat);
            float open = CollectionUtil.parseFloat(parts.get(1));
            float high = CollectionUtil.parseFloat(parts.get(2));
            float low = CollectionUtil.parseFloat(parts.get(3));
            float close = CollectionUtil.parseFloat(parts.get(4));
            int volume = CollectionUtil.parseInt(parts.get(5));
            int oi = CollectionUtil.parseInt(parts.get(6));

            // Add the OHLC bar
            res.add(new TimedBar(barSize, time, high, low, open, close, volume, oi, 0, 0));
          } else if (line.startsWith("#")) {
            // Remember the bar paging cursor
            barCursors.put(token, parts.get(0));
          }
        }
      } catch (Throwable t) {
        error = t;
        throw t;
      } finally {
        closeWithSuppressed(error, rd);
      }
    } catch (Exception e) { e.printStackTrace(); }
  }

  // =====================================================================================================
  //  Utility functions
  // =====================================================================================================

  private String resolveToken(MWInstrument inst) {
    // The token is looked up by 'SYMBOL:EXCH' in the first master map, then the second, then taken
    // from the stored service id; e.g. symbol 'abc' on exchange 'xy' gives the key 'ABC:XY'. An
    // empty result is logged and returned as it is.
    String serviceId = inst.getServiceId();
    String uni = inst.getSymbol(getServiceType());
    String key = uni.toUpperCase() + ":" + inst.getExchange(getServiceType()).toUpperCase();
    String token = null;
    if (CollectionUtil.isEmpty(token)) token = master1Tokens.get(key);
    if (CollectionUtil.isEmpty(token)) token = master2Tokens.get(key);
    if (CollectionUtil.isEmpty(token)) token = serviceId;
    if (CollectionUtil.isEmpty(token)) {
      CollectionUtil.log.warning("TrueDataService::resolveToken() unable to resolve token for instrument: " + inst);
      return token;
    }

    // Keep the stored service id in sync with the resolved token
    if (!CollectionUtil.isEqual(serviceId, token))
    {
      // Print out a warning if it is something else unexpected
      if (!CollectionUtil.isEmpty(serviceId))
        CollectionUtil.log.warning("TrueDataService::resolveToken() token does not match internal id: " + serviceId + " " + token + " symbol: " + uni);

      // Set the internal id
      inst.setServiceId(token);
      MWInstrument.update(inst);
    }

    // Remember the instrument mapping so we can send live updates we receive
    instrumentsByToken.put(token, inst);
    if (inst.isIndex()) {
      instrumentsByToken.put(uni, inst);
    }

    return token;
  }

  /**
   * True when the instrument's 'SYMBOL:EXCH' key is in the second master map; getHistory uses this
   * to choose its commands.
   */
  private boolean isInMaster2(MWInstrument inst) {
    String key = inst.getSymbol(getServiceType()).toUpperCase() + ":" + inst.getExchange(getServiceType()).toUpperCase();
    return master2Tokens.containsKey(key);
  }

  /**
   * Reads comma-separated master lines with at least 15 fields into InstrumentDefs and maps
   * 'SYMBOL:EXCH' to the first field, the token. A read failure is logged with the last line read
   * and keeps whatever was added so far.
   */
  private void readInstruments(File file, List<InstrumentDef> instruments, Map<String,String> mapping, boolean primary) {
    String line = null;
    try {
      BufferedReader rd = new BufferedReader(new FileReader(file));
      Throwable error = null;
      try {
        for(line=rd.readLine(); line != null; line=rd.readLine()) {
          List<String> tokens = CollectionUtil.split(line, ',');
          if (tokens.size()>=15) {
            InstrumentType type  = InstrumentType.STOCK;
            // The type code at index 12 maps several codes to FUTURE; an unknown code is printed
            // and becomes UNKNOWN, and the line is still kept.
            switch(CollectionUtil.parseInt(tokens.get(12))) {
              case 0: type = InstrumentType.INDEX; break;
              case 1: type = InstrumentType.STOCK; break;
              case 2: type = InstrumentType.FUTURE; break;
              case 3: type = InstrumentType.OPTION; break;
              case 4: type = InstrumentType.FUTURE; break;
              case 5: type = InstrumentType.INDEX_OPTION; break;
              case 6: type = InstrumentType.FUTURE; break;
              case 7: type = InstrumentType.CURRENCY_OPTION; break;
              case 8: type = InstrumentType.FUTURE; break;
              case 9: type = InstrumentType.FUTURE; break;
              case 10: type = InstrumentType.FUTURE; break;
              default: System.err.println("Unknown type: " + tokens.get(12)); type = InstrumentType.UNKNOWN; break;
            }

            // Pick the symbol and name based on the instrument type
            String alias = null;
            String uni = tokens.get(1);
            String desc = tokens.get(2);
            String curr = tokens.get(3);
            // In the second file the index 1 value becomes the alias, index 16 the symbol, and the
            // description is built from the symbol. In the first file, futures and indexes use
            // index 1 for both symbol and alias, options use index 2 as symbol and index 1 as
            // alias, and other types keep index 1 as the symbol.
            if (!primary) {
              alias = uni;
              uni = tokens.get(16);
              desc = uni + " Continuous Future";
            } else if (type.isFuture() || type == InstrumentType.INDEX) {
              uni = tokens.get(1);
              alias = tokens.get(1);
            } else if (type.isOption()) {
              uni = tokens.get(2);
              alias = tokens.get(1);
              // in some cases the symbol and alias may be identical, in this case here we guess it
              if (CollectionUtil.isEqual(uni, alias)) {
                String[] months = {"J", "F", "M", "A", "M", "J", "S", "O", "N", "D"};
                boolean found = false;
                for(int year = 18; year < 100; year++) {
                  for(String month : months) {
                    int ix = alias.indexOf(year + month);
                    if (ix > 0) {
                      alias = alias.substring(0, ix);
                      found = true;
                      break;
                    }
                  }
                  if (found) break;
                }
              }
            }

            // Determine the tick size, in some cases we don't get this value and we set it to 0.01
            double tickSize = CollectionUtil.parseDouble(tokens.get(14));
            if (tickSize == 0) tickSize = 0.01;
            double multiplier = type == InstrumentType.CASH ? tickSize * 10 : 1;

            // Symbol and exchange are trimmed, upper-cased and interned; the exchange comes from
            // index 3 and the currency is always INR.
            String symbol = uni.trim().toUpperCase().intern();
            String exch = curr.trim().toUpperCase().intern();
            InstrumentDef info = new InstrumentDef(type, symbol, desc, "INR", exch, tickSize, multiplier, type.isOption() ? alias : null, null);
            info.setAlias(alias);

            // The index 9 value sets an expiry only in the first file, and only when it has
            // exactly eight characters, parsed as yyyyMMdd.
            String expiry = tokens.get(9);
            if (!CollectionUtil.isEmpty(expiry) && expiry.length()==8 && primary)
              info.setExpiry(parseDate(expiry, dayFormat));

            // Options take strike, lot size and option type from indexes 6 to 8, with CE meaning
            // call and anything else put; futures take only the lot size.
            if (type.isOption()) {
              info.setStrike(CollectionUtil.parseDouble(tokens.get(6)));
              info.setLotSize(CollectionUtil.parseInt(tokens.get(7)));
              info.setOptionType(CollectionUtil.isEqualIgnoreCase(tokens.get(8), "CE") ? OptionType.CALL : OptionType.PUT);
            } else if (type.isFuture())
              info.setLotSize(CollectionUtil.parseInt(tokens.get(7)));

            instruments.add(info);
            // A later line with the same symbol and exchange replaces the earlier token, while
            // both entries stay in the list.
            mapping.put(symbol + ":" + exch,tokens.get(0));
          } else
            CollectionUtil.log.warning("TrueDataService::readInstruments() bad line: " + line);
        }
      } catch (Throwable t) {
        error = t;
        throw t;
      } finally {
        closeWithSuppressed(error, rd);
      }
    } catch (Exception e) {
      CollectionUtil.log.warning("TrueDataService::readInstruments() error reading line: " + line);
      CollectionUtil.logStackTrace();
    }
  }

  /**
   * Creates the truedata folder under the workspace working directory on first use.
   */
  private File getDataDir() {
    File dir = new File(Workspace.getWorkingDir(), "truedata");
    if (!dir.exists())
      dir.mkdir();
    return dir;
  }

  /**
   * Downloads and unzips each master zip into the data folder on its own with a 30 second timeout,
   * so one failing does not stop the other. It then reloads the master files from whatever is on
   * disk.
   */
  final void downloadMasterFiles() {
    CollectionUtil.log.info("TrueDataService::downloadMasterFiles() downloading latest master files");
    File parent = getDataDir();
    Map hdrs = authHeaders();
    try {
      File zipFile = new File(parent, "master1.zip");
      HttpResponse2 resp = HttpClient2.download(zipFile, baseUrl(serverUrl) + "IM/1.Nmaster1.zip", hdrs, null, 30000);
      if (!resp.isOk())
        CollectionUtil.log.warning("TrueDataService::downloadMasterFiles() error downloading master1.zip: " + resp.getStatusCode());
      else
      {
        // Unzip the zip file into the data directory
        CollectionUtil.unzip(zipFile, parent);
      }
    } catch (Exception e) {
      CollectionUtil.log.warning("TrueDataService::downloadMasterFiles() error downloading master1.zip: " + e.getMessage());
    }

    try {
      File zipFile = new File(parent, "master2.zip");
      HttpResponse2 resp = HttpClient2.download(zipFile, baseUrl(serverUrl) + "IM/1.Nmaster2.zip", hdrs, null, 30000);
      if (!resp.isOk())
        CollectionUtil.log.warning("TrueDataService::downloadMasterFiles() error downloading master2.zip: " + resp.getStatusCode());
      else
      {
        // Unzip the zip file into the data directory
        CollectionUtil.unzip(zipFile, parent);
      }
    } catch (Exception e) {
      CollectionUtil.log.warning("TrueDataService::downloadMasterFiles() error downloading master2.zip: " + e.getMessage());
    }

    // Read the new files
    loadMasterFiles();
  }

  /**
   * Recomputes only when more than a day has passed since the cached start, e.g. at one
   * millisecond past the next midnight; within the day the cached value is reused. A computed
   * start later than now is moved back one day.
   */
  final long startOfDay() {
    long nowTime = this.getAdjustedTime();
    if (nowTime - this.cachedDayStart > 86400000L)
    {
      this.cachedDayStart = CollectionUtil.getStartOfDay(nowTime, CollectionUtil.TIME_ZONE);
      if (this.cachedDayStart > nowTime)
        this.cachedDayStart -= 86400000L;
    }
    return this.cachedDayStart;
  }

  /**
   * Loads only when the first master text file exists; the second is read even when missing, which
   * leaves an empty list after a logged error.
   */
  private void loadMasterFiles() {
    long start = System.currentTimeMillis();
    File parent = getDataDir();
    File m1 = new File(parent, "1.NMaster1.txt");
    File m2 = new File(parent, "1.NMaster2.txt");

    // Nothing to load until the master files have been downloaded
    if (!m1.exists())
      return;

    // Load the master files and keep a reference for global use
    List<InstrumentDef> list = new ArrayList<>();
    // New collections are filled and assigned after each read, instead of the fields being cleared
    // and refilled in place.
    Map<String,String> tokenMap = new HashMap<>();
    readInstruments(m1, list, tokenMap, true);
    master1 = list;
    master1Tokens = tokenMap;
    list = new ArrayList<>();
    tokenMap = new HashMap<>();
    readInstruments(m2, list, tokenMap, false);
    master2 = list;
    master2Tokens = tokenMap;
  }

  /**
   * Multiplies a seconds value by 1000 and adds a fixed millisecond offset.
   */
  private long fromExchangeTime(long exchangeTime) {
    return exchangeTime * 1000 + 315513000000L;
  }

  /**
   * Reads HMMSS or HHMMSS onto today's start, so '93015' is 09:30:15 and '153000' is 15:30:00;
   * empty input or any other length returns the adjusted current time.
   */
  private long parseTimeOfDay(String timeOfDay) {
    long nowTime = getAdjustedTime();
    if (CollectionUtil.isEmpty(timeOfDay)) return nowTime;
    if (timeOfDay.length() < 5 || timeOfDay.length() > 6) { System.err.println("invalid time: " + timeOfDay); return nowTime;}
    int hour = CollectionUtil.parseInt(timeOfDay.length()==5 ? timeOfDay.substring(0,1) : timeOfDay.substring(0,2));
    int min = CollectionUtil.parseInt(timeOfDay.length()==5 ? timeOfDay.substring(1,3) : timeOfDay.substring(2,4));
    int sec = CollectionUtil.parseInt(timeOfDay.length()==5 ? timeOfDay.substring(3,5) : timeOfDay.substring(4,6));
    // E.g. at 00:05, '235900' gives today 23:59, which is more than 15 minutes ahead, so it
    // becomes yesterday 23:59.
    long time = startOfDay() + hour * 3600000L + min * 60000L + sec * 1000;
    // If the time is more than 15 minutes ahead, it belongs to the previous day
    if (time > nowTime + 900000L)
      time -= 86400000L;
    return time;
  }

  // Closes the resource, attaching a failure on close to the pending error if there is one
  private static void closeWithSuppressed(Throwable error, AutoCloseable closeable) throws Exception {
    // With a pending error, a close failure is attached to it as suppressed and the original error
    // carries on; without one, a close failure propagates by itself.
    if (error != null) {
      try {
        closeable.close();
      } catch (Throwable t) {
        error.addSuppressed(t);
      }
    } else {
      closeable.close();
    }
  }
}
