package com.melsanex.platform.service;

import app.columns.Column;
import app.columns.QuoteColumns;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums;

import java.util.ArrayList;
import java.util.List;

/**
 * What one kind of service is and offers: its type and names, the instrument types, exchanges,
 * default instruments and watch lists it brings, the data it provides and how it is connected.
 * Each connector describes itself with a subclass; ServiceHome keeps one per service type.
 */
public class ServiceDefinition
{
  public ServiceDefinition(Enums.ServiceType serviceType, String name, String displayName, String helpKey,
      String messageKey, String demoLogin, boolean deprecated)
  {
    this.serviceType=serviceType;
    this.name=name;
    this.displayName=displayName;
    this.helpKey=helpKey;
    this.messageKey=messageKey;
    this.demoLogin=demoLogin;
    this.deprecated=deprecated;
  }

  public Enums.ServiceType getServiceType() { return serviceType; }
  public String getName() { return name; }
  public String getDisplayName() { return displayName==null ? name : displayName; }
  public String getTitleName() { return getDisplayName(); }
  public String getHelpKey() { return helpKey; }
  public String getMessageKey() { return messageKey; }
  public String getDemoLogin() { return demoLogin; }
  public boolean isDeprecated() { return deprecated; }

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled=enabled; }

  /**
   * A deferred service loads its orders and positions getDeferDelay() ms after connecting.
   */
  public boolean isDeferred() { return deferDelay>0; }
  public long getDeferDelay() { return deferDelay; }
  public void setDeferDelay(long deferDelay) { this.deferDelay=deferDelay; }

  /**
   * A service that needs credentials asks for them in a login dialog; the others connect with the
   * connection as it is.
   */
  public boolean isOffline() { return requiresCredentials(); }

  public boolean requiresCredentials() { return true; }

  /** A service whose login is an API key and secret: its login dialog asks for those. */
  public boolean isApiKeyLogin() { return false; }

  /**
   * With simple keys, the services's books are keyed by symbol alone, otherwise by symbol and
   * exchange.
   */
  public boolean isSimpleKey() { return false; }

  public ConnectionInfo getDefaultConnection() { return defaultConnection; }
  public void setDefaultConnection(ConnectionInfo defaultConnection) { this.defaultConnection=defaultConnection; }

  public Enums.InstrumentType[] getInstrumentTypes()
  {
    return new Enums.InstrumentType[] { Enums.InstrumentType.STOCK, Enums.InstrumentType.INDEX, Enums.InstrumentType.CASH,
        Enums.InstrumentType.FUTURE };
  }

  public boolean supports(Enums.InstrumentType type)
  {
    return type!=null && CollectionUtil.isIn(type, getInstrumentTypes());
  }

  public boolean supportsInstrument(com.melsanex.platform.databean.MWInstrument instr)
  {
    return instr!=null && supports(instr.getType());
  }

  public boolean supportsHistory() { return true; }
  public boolean supportsQuotes() { return true; }
  public boolean supportsTrading() { return false; }
  public boolean supportsStreaming() { return false; }
  public boolean supportsNews() { return false; }

  public boolean hasRealTimeData() { return supportsQuotes(); }
  public boolean hasHistoricalData() { return supportsHistory(); }
  public boolean hasNews() { return supportsNews(); }

  public Enums.OrderType[] getOrderTypes()
  {
    return supportsTrading() ? Enums.OrderType.values() : new Enums.OrderType[0];
  }

  /**
   * The times in force an order type may be given on an account of this service.
   */
  public List<Enums.TIF> getTifs(Object account, Enums.OrderType type)
  {
    List<Enums.TIF> list=new ArrayList<>();
    if (!supportsTrading()) return list;
    list.add(Enums.TIF.DAY);
    list.add(Enums.TIF.GTC);
    return list;
  }

  /**
   * Whether an order of the type may fill outside regular trading hours.
   */
  public boolean supportsOutsideRth(Enums.InstrumentType instrumentType, Enums.OrderType orderType)
  {
    return false;
  }

  /**
   * The exchanges as NameValuePairs of code and description.
   */
  public List getExchanges() { return new ArrayList(); }

  public List getServers() { return new ArrayList(); }
  public String getServerLabelText() { return "LBL_SERVER"; }

  public Column[] getSupportedFields() { return new Column[0]; }
  public Column[] getColumnFields() { return getSupportedFields(); }
  public Column[] getColumns() { return getSupportedFields(); }
  /** The time and sales columns of this feed: the plain price set, unless a feed names its own. */
  public Column[] getTimeSalesColumns() { return QuoteColumns.PRICE_COLS; }

  /**
   * The InstrumentDefs this service offers before any search: its own, then the common, extra and
   * custom sets.
   */
  public List getDefaultInstruments()
  {
    List list=new ArrayList();
    list.addAll(getCommonInstruments());
    list.addAll(getExtraInstruments());
    list.addAll(getCustomInstruments());
    return list;
  }

  public List<InstrumentDef> getInstruments() { return getDefaultInstruments(); }

  public List getCommonInstruments() { return new ArrayList(); }
  public List getExtraInstruments() { return new ArrayList(); }

  public List getCustomInstruments()
  {
    synchronized (customInstruments)
    {
      return new ArrayList(customInstruments);
    }
  }

  public void addInstrument(InstrumentDef def)
  {
    synchronized (customInstruments)
    {
      customInstruments.add(def);
    }
  }

  public List getWatchLists()
  {
    List list=new ArrayList();
    list.addAll(getCommonWatchLists());
    list.addAll(getExtraWatchLists());
    list.add(getDefaultWatchList());
    return list;
  }

  public List getCommonWatchLists() { return new ArrayList(); }
  public List getExtraWatchLists() { return new ArrayList(); }

  /**
   * The watch list of every default instrument.
   */
  public WatchListItem getDefaultWatchList()
  {
    List<String> symbols=new ArrayList<>();
    for (Object o : getDefaultInstruments()) symbols.add(((InstrumentDef)o).getSymbol());
    return new WatchListItem(getDisplayName(), symbols.toArray(new String[0]));
  }

  protected InstrumentDef createForex(String symbol, String title, String exchange, double minTick, double pipSize)
  {
    return new InstrumentDef(Enums.InstrumentType.CASH, symbol, title, null, exchange, minTick, pipSize, null, null);
  }

  protected InstrumentDef createForex(String symbol, String title, String exchange, double minTick, double pipSize, double plDivisor)
  {
    InstrumentDef def=createForex(symbol, title, exchange, minTick, pipSize);
    def.setPLDivisor(plDivisor);
    return def;
  }

  /** A precious metal quoted spot against a currency, as a currency pair is. */
  protected InstrumentDef createSpotMetal(String symbol, String title, String exchange, double minTick, double pipSize)
  {
    return new InstrumentDef(Enums.InstrumentType.PRECMTL, symbol, title, null, exchange, minTick, pipSize, null, null);
  }

  protected InstrumentDef createIndex(String symbol, String title, String currency, String exchange)
  {
    return new InstrumentDef(Enums.InstrumentType.INDEX, symbol, title, currency, exchange, 0.01, 0.01, null, null);
  }

  protected InstrumentDef createStock(String symbol, String title, String currency, String exchange)
  {
    return new InstrumentDef(Enums.InstrumentType.STOCK, symbol, title, currency, exchange, 0.01, 0.01, null, null);
  }

  protected InstrumentDef createFuture(String underlying, String symbol, String title, String currency, String exchange,
      Enums.InstrumentType type, double minTick, double pipSize)
  {
    return new InstrumentDef(type, symbol, title, currency, exchange, minTick, pipSize, underlying, null);
  }

  @Override
  public String toString() { return getDisplayName(); }

  private final Enums.ServiceType serviceType;
  private final String name, displayName, helpKey, messageKey, demoLogin;
  private final boolean deprecated;
  private boolean enabled=true;
  private long deferDelay;
  private ConnectionInfo defaultConnection;
  private final List customInstruments=new ArrayList();
}
