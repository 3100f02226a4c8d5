/*
 * Wraps a remote XML web service reached over HTTPS as a market data service: symbol search, price
 * history, news headlines and bodies, and streaming subscriptions. connectWith must succeed first,
 * because it stores the auth token that every later request sends as "Auth" and that isConnected
 * tests. Each request builds a parameter map, fetches XML with Encoder.fetch and checks an
 * ErrorCode before reading the payload. Live subscriptions are handed to a TickerStreamer, which
 * gets its hosts and the token at login. onDisconnect closes the streamer and clears the token.
 */
package jalnozo;

import com.melsanex.common.MWException;
import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.BarSizeUtil;
import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.ErrorCodes;
import com.melsanex.platform.databean.LiveTicker;
import com.melsanex.platform.databean.MWInstrument;
import com.melsanex.platform.databean.NewsDirectory;
import com.melsanex.platform.sdk.common.BarSize;
import com.melsanex.platform.sdk.common.Enums.BarSizeType;
import com.melsanex.platform.service.AbstractService;
import com.melsanex.platform.service.Credentials;
import com.melsanex.platform.service.DataRequest;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.Encoder;

import com.melsanex.platform.common.xml.XmlUtil;

import lombok.SneakyThrows;

import com.melsanex.platform.databean.Bar;

import com.melsanex.platform.databean.TimedBar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Service implementation which allows access to the Jalnozo.com
 * data feed
 */
public class JalnozoService extends AbstractService
{
  /** Host of the Jalnozo web service */
  public static final String HOST  = "www.jalnozo.com";
  /**
   * Sent as the Application parameter of the login request.
   */
  private static final String APPLICATION_NAME = "YOUR_APPLICATION_ID";
  private static final String BASE_URL = "https://" + HOST + "/webservice/userservices.asmx/";
  /**
   * Sixty seconds, passed to each Encoder.fetch call in this class.
   */
  private static final int 	REQUEST_TIMEOUT_MS = 60000;

  /**
   * Formats the date-only request parameters and parses the date fields of returned price lines;
   * its zone is set in the constructor.
   */
  private SimpleDateFormat  dateFormat 		= new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Parses the second-precision timestamps of news items, with a literal T between date and time.
   */
  private SimpleDateFormat  dateTimeFormat	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

  /**
   * Set only by a successful connectWith and cleared on disconnect; isConnected is true exactly
   * while it is non-empty.
   */
  private String			 authToken;
  /**
   * Built once per service; login gives it hosts and the token, and fireAllUpdates passes it
   * subscription changes.
   */
  private TickerStreamer	 tickerStreamer;
   
  public JalnozoService() 
  {
    super(new JalnozoDefinition());
    // Both formats use the shared zones instead of the JVM default, so day boundaries here match
    // CollectionUtil.startOfDay and endOfDay.
    dateFormat.setTimeZone(CollectionUtil.DATE_TIMEZONE);
    dateTimeFormat.setTimeZone(CollectionUtil.DATETIME_TIMEZONE);
    tickerStreamer = new TickerStreamer(this);
  }
    
  /** The web service at the connection's server (its setting); at HOST only when the setting is empty. */
  private String baseUrl()
  {
    return serverUrl(BASE_URL, "/webservice/userservices.asmx/");
  }

  @SuppressWarnings("rawtypes")
  @Override
  protected List searchLocal(String symbol, String market, InstrumentType type, String module, String context, boolean realtime)
  {
    // Without a token no request is made, and the result is null rather than an empty list.
    if (!isConnected()) return null;
    List<MWInstrument> results = new ArrayList<>();
    // Region "U" is searched, then region "C", and the results are merged; a region that fails
    // returns null and is skipped, so the other region's matches are still returned.
    List<MWInstrument> list = findByRegion("U", symbol, market, type);
    if (list != null) results.addAll(list);
    list = findByRegion("C", symbol, market, type);
    if (list != null) results.addAll(list);
    return results;
  }
  
  @SuppressWarnings({ "rawtypes", "unchecked" })
  private List<MWInstrument> findByRegion(String region, String symbol, String market, InstrumentType type) 
  {
    // Every instrument found in this region gets the region's currency, CAD for "C" and USD
    // otherwise, unless the cash rule below replaces it.
    String currency = "USD";
    if(region.equals("C")) currency = "CAD";
    String url = baseUrl() + "SymbolLookup";

    Map<String, String> params = new HashMap<>();
    // Upper-casing before the prefix checks means "fx$eur" becomes "FX$EUR" and is not prefixed a
    // second time.
    symbol = CollectionUtil.trim(symbol).toUpperCase();
    // Cash and index searches get the "FX$" and "$" prefixes that Jalnozo symbols use, unless
    // the symbol already has them or is empty.
    if (type == InstrumentType.CASH && !CollectionUtil.isEmpty(symbol) && !symbol.startsWith("FX$")) symbol = "FX$" + symbol;
    else if (type == InstrumentType.INDEX && !CollectionUtil.isEmpty(symbol) && !symbol.startsWith("$")) symbol = "$" + symbol;
    // "1" is kept for a null type and for any type the switch does not list, such as STOCK.
    String sectype = "1";
    if (type != null) {
      switch (type) {
        case CASH: sectype = "5"; break;
        case INDEX: sectype= "10"; break;
        case OPTION: sectype = "2"; break;
        case FUTURE: sectype = "3"; break;
        case MUTUAL_FUND: sectype = "8"; break;
      }
    }

    params.put("Auth", authToken);
    // Up to 100 issues are requested per region.
    params.put("NumResults", "100");
    params.put("Region", region);
    params.put("Sectype", sectype);
    params.put("SymbolStartsWith", CollectionUtil.trim(symbol));
    params.put("Contains", CollectionUtil.trim(market));
    params.put("StartsWith", "");

    String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS, false);
    // An empty or null reply gives null, which searchLocal skips.
    if (CollectionUtil.isEmpty(xml)) return null;
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    Element clientResult =  XmlUtil.getChild("ClientResult", root);
    int errorCode = XmlUtil.getInt("ErrorCode", clientResult);
    // A service error only logs a warning and drops this region; nothing is thrown.
    if (errorCode != 0) 
    {
      CollectionUtil.LOG.warning("findByRegion error: rc: " + errorCode + " message: " + XmlUtil.getText("ErrorMessage", clientResult));
      return null;
    }
    List<MWInstrument> response = new ArrayList<>();
    Element nodes = XmlUtil.getChild("Issues", root);
    for(Element elem: (List<Element>) XmlUtil.getChildren("Issue", nodes)) 
    {
      symbol = XmlUtil.getText("Symbol", elem);
      // The type comes from the returned SecurityType through parseInstrumentType, so an empty
      // value gives a null type.
      MWInstrument fi = new MWInstrument(symbol, parseInstrumentType(XmlUtil.getText("SecurityType", elem)), XmlUtil.getText("Market", elem), currency);
      fi.setSource(this.getConnectionId());
      String underlyingSymbol = XmlUtil.getText("UnderlyingSymobl", elem);
      String title = XmlUtil.getText("Name", elem);
      if (underlyingSymbol != null) underlyingSymbol = underlyingSymbol.trim();
      // For a cash result with no underlying, the text after the last slash becomes both
      // underlying and currency; "EUR/JPY" gives "JPY".
      if (CollectionUtil.isEmpty(underlyingSymbol) && fi.getType() == InstrumentType.CASH && symbol.indexOf('/') >= 0) {
        underlyingSymbol = symbol.substring(symbol.lastIndexOf('/') + 1);
        fi.setCurrency(underlyingSymbol);
      }
      if (!CollectionUtil.isEmpty(underlyingSymbol)) fi.setUnderlying(underlyingSymbol);
      if (!CollectionUtil.isEmpty(title)) {
        fi.setTitle(title);
        fi.setSourceDescription(title);
      }
      
      // The tick is chosen from the requested search type, not each result's parsed type: 0.0001
      // for cash searches and 0.01 otherwise.
      if (type == InstrumentType.CASH) fi.setMinTick(0.0001);
      else fi.setMinTick(0.01);
      response.add(fi);
    }
    return response;
  }


  @Override 
  public String resolveSymbol(String bid, String market) throws MWException	
  {
    // Despite its name, this fetches a news item by its Bid and returns the item's HTML body.
    String url = baseUrl() + "GetNewsItem";
    Map<String, String> params = new HashMap<>();
    params.put("Auth", authToken);
    params.put("Bid", bid);

    String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS, false);
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    Element clientResult =  XmlUtil.getChild("ClientResult", root);
    int rc = XmlUtil.getInt("ErrorCode", clientResult);
    // A non-zero code becomes a news-story error that carries the service's message.
    if (rc != 0) throw new MWException(ErrorCodes.E_GET_NEWS_STORY, XmlUtil.getText("ErrorMessage", clientResult));
    Element newsItem = XmlUtil.getChild("NewsItem", root);
    String html = XmlUtil.getText("TextHtml", newsItem);
    if (CollectionUtil.isEmpty(html)) return html;
    // Text that already contains '%' is returned without passing through Encoder.encode; other
    // non-empty text is encoded.
    if (html.indexOf('%') >= 0) return html;
    html =  Encoder.encode(html);
    return html;
  }


  /** Region code for the Jalnozo requests: "U" for US dollar and cash instruments, else "C". */
  private static String getRegion(MWInstrument inst) 
  {
    if (!CollectionUtil.isEmpty(inst.getCurrency()) && inst.getCurrency().equals("USD")) return "U";
    if (inst.getType() == InstrumentType.CASH) return "U";
    return "C";
  }

  @SneakyThrows
  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public List<Bar> getHistory(DataRequest request, long startTime, long endTime)
  {
    MWInstrument inst = request.getInstrument();
    // Bar size in minutes; 1440 is one day and marks the switch between trade data and daily
    // prices.
    int barSize = request.getBarSize();
    
    boolean regularOnly = request.isRegularOnly();
    
    String url;
    
    // LinkedHashMap keeps the parameters in insertion order for the request.
    Map<String, String> params = new LinkedHashMap<>();
    params.put("Auth", authToken);
    params.put("Symbol", inst.getHistoricalSymbol(getServiceType()));
    params.put("Region", getRegion(inst));

    // Both ends are widened to whole days because only date-only values are sent.
    endTime = CollectionUtil.endOfDay(endTime);
    startTime = CollectionUtil.startOfDay(startTime);

    // Below daily size, one-minute bars are built from per-day trade data and then aggregated.
    if (barSize < 1440)	// less than daily
    { // use trades
      url = baseUrl() + "GetTrades";
      params.put("date1", formatTime(startTime, dateFormat));
      params.put("date2", formatTime(endTime, dateFormat));
      // "E" when extended hours are wanted; an empty option for regular hours only.
      if (!regularOnly) 
        params.put("Options", "E");
      else
        params.put("Options", "");
        
      String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS);
      Document doc = XmlUtil.parse(xml);
      Element root = doc.getDocumentElement();
      Element clientResult =  XmlUtil.getChild("ClientResult", root);
      int rc = XmlUtil.getInt("ErrorCode", clientResult);
      if (rc != 0) throw new MWException(ErrorCodes.E_GET_MARKET_DATA, XmlUtil.getText("ErrorMessage", clientResult));
      // <Dates>
      Element nodes = XmlUtil.getChild("Dates", root);
      List<Element> children = XmlUtil.getChildren("TradeDate", nodes);

      // No trade dates gives null, not an empty list.
      if (CollectionUtil.isNullOrEmpty(children)) 
      {
        return null;
      }

      List<Bar> bars = new ArrayList<>();
      try 
      {
        for (Element elem : children) 
        {
          String date = XmlUtil.getText("Date", elem);
          // Only the first ten characters, the length of "yyyy-MM-dd", are kept, so any time
          // suffix is dropped and ct is that day's start.
          date = date.substring(0, "yyyy-MM-dd".length());
          long ct = parseTime(date, dateFormat);
          String tradeData = XmlUtil.getText("TradeData", elem);
          if (CollectionUtil.isEmpty(tradeData)) continue;
          LineNumberReader reader = new LineNumberReader(new StringReader(tradeData));
          String line = reader.readLine();
          // Reading stops at the first empty line or at the end of the text, so lines after a
          // blank line are not read.
          while (!CollectionUtil.isEmpty(line)) 
          {
            List<String> toks = CollectionUtil.split(line, ',');
            String time = toks.get(0);
            long delta = 0;
            // Hours come from characters 0–1 and minutes from 3–4, and seconds are ignored;
            // "09:31" adds 9*3600000 + 31*60000 = 34,260,000 ms to the day start.
            delta += CollectionUtil.parseInt(time.substring(0, 2))*3600*1000L;
            delta += CollectionUtil.parseInt(time.substring(3, 5))*60*1000L;
            // Columns are passed in the order 2, 3, 1, 4 as prices, then 6 as a long and 5 as an
            // int, which is the same indexing as the daily parser below.
            Bar bar = new TimedBar(BarSize.getBarSize(BarSizeType.LINEAR, 1), ct+delta, 
                             inst.round(CollectionUtil.parseDouble(toks.get(2))), 
                             inst.round(CollectionUtil.parseDouble(toks.get(3))), 
                             inst.round(CollectionUtil.parseDouble(toks.get(1))), 
                             inst.round(CollectionUtil.parseDouble(toks.get(4))), 
                             CollectionUtil.parseLong(toks.get(6)), 0, 
                             CollectionUtil.parseInt(toks.get(5)), Float.NaN);
            // Bars that fail isValid are dropped without notice.
            if (bar.isValid(inst)) 
            {
              bars.add(bar);
            }
            line = reader.readLine();
          }
        }
      } 
      catch (Exception e) 
      {
        e.printStackTrace();
        // Any parse failure, such as a short line or a bad number, ends the whole request with
        // this error.
        throw new MWException(ErrorCodes.E_GET_MARKET_DATA, e.getMessage());
      }
      // Sorting comes before aggregation; with barSize 5, for example, BarSizeUtil.aggregate
      // combines the one-minute bars into five-minute bars.
      CollectionUtil.sort(bars);
      if (barSize == 1) return bars;
      return BarSizeUtil.aggregate(bars, 1, barSize, regularOnly, inst);
    }

    
    
    // hist data

    // starting date must be within 186 days
    long currentTime = getAdjustedTime();
    // The 186-day product is computed as a long because 186*24*3600*1000 = 16,070,400,000 does not
    // fit in an int. A start earlier than that window is moved to the window's start before formatting.
    if (startTime < currentTime-186*24L*3600*1000) startTime = currentTime-186*24L*3600*1000;
    
    // Daily and larger sizes return one daily bar per line, with no aggregation to sizes above
    // 1440.
    url = baseUrl() + "GetClosePricesSymbolFormat";
    if (!regularOnly) 
    {
      // "RE" when extended hours are wanted and "R" for regular hours only.
      params.put("Options", "RE");
    } 
    else 
    {
      params.put("Options", "R");
    }
    
    params.put("StartDate", formatTime(startTime, dateFormat));
    params.put("EndDate", formatTime(endTime, dateFormat));
    // This template fixes the column order the loop below relies on: date, open, high, low, price,
    // trades and volume at indices 0 to 6.
    params.put("Format", "{date:yyyy-MM-dd},{open},{high},{low},{price},{trades},{volume}\\r\\n");
    String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS);

    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    Element clientResult =  XmlUtil.getChild("ClientResult", root);
    int rc = XmlUtil.getInt("ErrorCode", clientResult);
    if (rc != 0) 
    {
      throw new MWException(ErrorCodes.E_GET_MARKET_DATA, XmlUtil.getText("ErrorMessage", clientResult));
    }
    // PriceData is read straight from the root element, not from a child element.
    String data = XmlUtil.getText("PriceData", root);

    // An empty price payload gives null.
    if (CollectionUtil.isEmpty(data)) return null;

    LineNumberReader reader = new LineNumberReader(new StringReader(data));
    List<Bar> bars = new ArrayList<>();

    try 
    {
      String line = reader.readLine();
      while (!CollectionUtil.isEmpty(line)) 
      {
        List<String> toks = CollectionUtil.split(line, ',');
        // With the Format above, this passes high, low, open and price, then volume and trades;
        // the bar time is the parsed date.
        Bar bar = new TimedBar(BarSize.getBarSize(BarSizeType.LINEAR, 1440), parseTime(toks.get(0), dateFormat), 
                   inst.round(CollectionUtil.parseDouble(toks.get(2))), 
                   inst.round(CollectionUtil.parseDouble(toks.get(3))), 
                   inst.round(CollectionUtil.parseDouble(toks.get(1))), 
                   inst.round(CollectionUtil.parseDouble(toks.get(4))), 
                   CollectionUtil.parseLong(toks.get(6)), 0, 
                   CollectionUtil.parseInt(toks.get(5)), Float.NaN);
        if (bar.isValid(inst))
        {
          bars.add(bar);
        }
        line = reader.readLine();
      }
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_GET_MARKET_DATA, e.getMessage());
    }
    CollectionUtil.sort(bars);
    return bars;
  }

  @Override
  public void onQuoteTime(LiveTicker qdm, long lt) throws MWException 
  {
    // Fetches the news headlines for the ticker's instrument from lt to the end of today and
    // registers them; nothing is returned.
    MWInstrument inst = qdm.getInstrument();

    String url = baseUrl() + "NewsBySymbol";
    Map<String, String> params = new HashMap<>();
    params.put("Auth", authToken);
    params.put("Symbol", inst.getNewsSymbol());
    params.put("Region", getRegion(inst));
    params.put("Start", formatTime(lt, dateFormat));
    // The end uses System.currentTimeMillis, while history requests use getAdjustedTime.
    params.put("End", formatTime(CollectionUtil.endOfDay(System.currentTimeMillis()), dateFormat));
    
    String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS);
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    Element clientResult =  XmlUtil.getChild("ClientResult", root);
    int rc = XmlUtil.getInt("ErrorCode", clientResult);

    if (rc != 0) 
    {
      throw new MWException(ErrorCodes.E_GET_HISTORICAL_NEWS, inst.getNewsSymbol(), XmlUtil.getText("ErrorMessage", clientResult));
    }
    Element elem = XmlUtil.getChild("NewsItems", root);

    List<Element> children = XmlUtil.getChildren("Newsitem", elem);
    try 
    {
      for (Element newsitem : children) 
      {
        String bid = XmlUtil.getText("Bid", newsitem);
        String headline = XmlUtil.getText("Title", newsitem);
        // A bad date aborts the loop; items already registered stay in NewsDirectory.
        long date = parseTime(XmlUtil.getText("Date", newsitem), dateTimeFormat); 
        String source = XmlUtil.getText("Source", newsitem);
        // Each headline is filed under its Bid, which resolveSymbol later takes to fetch the body.
        NewsDirectory.register(inst.getNewsSymbol(), bid, headline, date, source, null, "", getServiceType());
      }
    } 
    catch (Exception e) 
    {
      e.printStackTrace();
      throw new MWException(ErrorCodes.E_GET_HISTORICAL_NEWS, inst.getNewsSymbol(), e.getMessage());
    }
  }
  
  @Override
  protected void fireAllUpdates(List startTickers, List stopTickers, List startFundamentals, List stopFundamentals, List startDepthTickers, List stopDepthTickers)
  {
    // For each kind, starts are passed to the streamer before stops.
    for (LiveTicker ticker : (List<LiveTicker>) startTickers) {
      tickerStreamer.subscribeTicker(ticker);
    }
    for (LiveTicker ticker : (List<LiveTicker>) stopTickers) {
      tickerStreamer.unsubscribeTicker(ticker);
    }
    // Fundamentals subscribe by instrument rather than by ticker.
    for (LiveTicker ticker : (List<LiveTicker>) startFundamentals) {
      tickerStreamer.subscribeInstrument(ticker.getInstrument());
    }
    for (LiveTicker ticker : (List<LiveTicker>) stopFundamentals) {
      tickerStreamer.unsubscribeInstrument(ticker.getInstrument());
    }
  }

  

  @Override
  public boolean isConnected() 
  {
    return !CollectionUtil.isEmpty(authToken);
  }

  @SuppressWarnings("deprecation")
  @Override 
  public boolean connectWith(Credentials creds, boolean validateOnly) throws MWException	
  {
    String url = baseUrl() + "UserLoginApplication";
    Map<String, String> params = new HashMap<>();
    params.put("Id", creds.getUsername());
    params.put("Pw", creds.getPassword());
    params.put("Application", APPLICATION_NAME);

    // Reached whether or not validateOnly is set; only the handling of the result differs.
    String xml = Encoder.fetch(url, params, REQUEST_TIMEOUT_MS, false);
    // No answer (the server is not running or not there) is the connection error of the login
    if (xml == null) throw new MWException(ErrorCodes.E_CONNECTION_FAILED, url);
    CollectionUtil.LOG.info("UserLoginApplication response received");
    Document doc = XmlUtil.parse(xml);
    Element root = doc.getDocumentElement();
    // Unlike the other replies, the login reply keeps ErrorCode and ErrorMessage on the root
    // element, not under ClientResult.
    int rc = XmlUtil.getInt("ErrorCode", root);
    String errorMsg = XmlUtil.getText("ErrorMessage", root);
    // Success needs both a zero code and an empty message.
    boolean response = rc == 0 && CollectionUtil.isEmpty(errorMsg);
    if (validateOnly) 
    {
      // Validation only checks the credentials; the token, the streamer and the threads are left
      // unchanged.
      if (!response) throw new MWException(ErrorCodes.E_SW_CONNECT_FAILED, errorMsg);
      return true;
    }

    // The token is cleared before the result is checked, so a failed login leaves the service
    // disconnected.
    authToken = null;
    if (response) 
    {
      authToken = XmlUtil.getText("Auth", root);
      String tickerServerHosts = XmlUtil.getText("TickerServerHosts", root);
      // The streamer gets the comma-separated hosts and the new token before startThreads runs.
      tickerStreamer.setHosts(CollectionUtil.split(tickerServerHosts, ','));
      tickerStreamer.setAuthToken(authToken);
      startThreads();
      connected = true;
    } 
    else 
    {
      throw new MWException(ErrorCodes.E_SW_CONNECT_FAILED, errorMsg);
    }
    return response;
  }
  
  @Override
  public void onDisconnect() 
  {
    // The streamer is closed before the token is cleared and the threads are stopped.
    tickerStreamer.close();
    authToken = null;
    connected = false;
    stopThreads();
  }

  @Override
  protected boolean useQuoteConsumers()
  {
    // Returning false turns off quote consumers for this service.
    return false;
  }

  /** Disconnects and then runs the superclass disconnect handling. */
  void runBookUpdates() 
  {
    onDisconnect();
    disconnect2();
  }
  
  
  private static InstrumentType parseInstrumentType(String sec) 
  {
    // An empty or null type gives null, not UNKNOWN.
    if (CollectionUtil.isEmpty(sec)) return null;
    // Lower-casing makes the match case-insensitive, so "Equity" and "EQUITY" both map to STOCK.
    sec = sec.toLowerCase();

    switch(sec) 
    {
      case "equity":  return InstrumentType.STOCK;
      case "futures": return InstrumentType.FUTURE;
      case "futuresoption": return InstrumentType.FUTURE_OPTION;
      case "equityoption":  return InstrumentType.OPTION;
      case "index": return InstrumentType.INDEX;
      case "indexoption": return InstrumentType.INDEX_OPTION;
      case "mutualfund": return InstrumentType.MUTUAL_FUND;
      case "corporatebond": return InstrumentType.CORP_BOND;
      case "governmentbond": return InstrumentType.GOV_BOND;
      case "strategy": return InstrumentType.STRATEGY;
      // The value "na" is treated as cash.
      case "na": return InstrumentType.CASH;
      // Any other value is logged and mapped to UNKNOWN, so the search still returns the
      // instrument.
      default: 
    	  CollectionUtil.LOG.warning("JalnozoService::readInstrumentType() !!!!Unknown type: " + sec);
    	  return InstrumentType.UNKNOWN;
    }
  }
}
