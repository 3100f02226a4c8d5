/*
 * Keeps a registry of broker accounts by id, along with each account's money figures, flags and
 * the user's saved settings for it. Making an Account registers it, replacing any earlier account
 * of that id, and tells the DirectoryListeners; destroy unregisters it only while it is still the
 * registered instance. Each money figure lives in a name-keyed map, and every figure setter goes
 * through setNum, which fires a change for that figure and for the derived totalPL. read loads
 * account.json into savedSettings and applies it both to accounts already registered and to
 * accounts constructed later. write merges those saved entries with the live accounts.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.InstrumentType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.ServiceHome;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trading account at a broker. Accounts are kept by id; the latest made for an id replaces the
 * earlier one. The broker's money figures are kept by name and fire property changes. The user's
 * own settings for an account (its shown name, whether it is the default) are stored in
 * account.json in the workspace config dir.
 */
public class Account
{
  /**
   * The name starts as the id. Saved settings for the id, when present, override useAccountName
   * and the default flag, and override the name only when a name was saved.
   */
  public Account(String accountId)
  {
    this.accountID = accountId;
    this.accountName = accountId;
    Settings s = savedSettings.get(accountId);
    if (s != null) { useAccountName = s.useAccountName; this.default_ = s.isDefault; if (s.name != null) accountName = s.name; }
    // put replaces an existing account of the same id without destroying it. In a LinkedHashMap a
    // replaced key keeps its first insertion position, so the order that getAll returns does not
    // change.
    synchronized (accounts) { accounts.put(accountId, this); }
    // an Accounts page shows the account made, in place of the one of its id (a new replay run's)
    for (DirectoryListener l : listeners) l.created(this);
  }

  /** Told of each account made or dropped. */
  public static void addListener(DirectoryListener l) { if (!listeners.contains(l)) listeners.add(l); }
  /**
   * listeners is copy-on-write, so a listener may add or remove listeners while it is being told,
   * without disturbing the loop that tells it.
   */
  public static void removeListener(DirectoryListener l) { listeners.remove(l); }

  /**
   * A null id returns null without taking the registry lock.
   */
  public static Account get(String id) { if (id == null) return null; synchronized (accounts) { return accounts.get(id); } }
  /**
   * Returns a copy taken under the lock, so callers iterate it without holding the lock. Accounts
   * added or dropped after the call do not appear in it.
   */
  public static List<Account> getAll() { synchronized (accounts) { return new ArrayList<>(accounts.values()); } }

  /** Simulated trading is on when any simulated account is present. */
  public static boolean isSimulatedEnabled()
  {
    // Walks the getAll snapshot and returns false when no accounts are registered.
    for (Account a : getAll()) if (a.isSimulatedAccount()) return true;
    return false;
  }

  public String getAccountID() { return accountID; }
  public String getAccountId() { return accountID; }
  /**
   * The saved name is shown only when useAccountName is on and the name is non-null. For example,
   * id "A1" with name "Main" shows "A1" until useAccountName is set.
   */
  public String getDisplayName() { return useAccountName && accountName != null ? accountName : accountID; }
  /** The account of the id as rows show it: its display name, or the id while it is not loaded. */
  public static String getDisplayName(String accountId) { Account a = get(accountId); return a == null ? accountId : a.getDisplayName(); }
  public boolean isUseAccountName() { return useAccountName; }
  public void setUseAccountName(boolean b) { useAccountName = b; }
  public boolean isDefault() { return default_; }
  public void setDefault(boolean b) { default_ = b; }
  /**
   * write skips any account whose isReplay returns true, so such accounts never reach
   * account.json.
   */
  public boolean isReplay() { return false; }
  public boolean isSimulatedAccount() { return simulated; }
  public void setSimulatedAccount(boolean b) { simulated = b; }
  public ServiceType getServiceType() { return serviceType; }
  public void setServiceType(ServiceType t) { serviceType = t; }
  /**
   * Returns the same field as getBaseCurrency.
   */
  public String getCurrency() { return baseCurrency; }

  /** The instrument types the account may trade; empty means all. */
  public void addSupportedType(InstrumentType t) { if (!supportedTypes.contains(t)) supportedTypes.add(t); }
  /**
   * An empty list means every type is supported. After addSupportedType of one type, every other
   * type returns false.
   */
  public boolean supports(InstrumentType t) { return supportedTypes.isEmpty() || supportedTypes.contains(t); }

  /**
   * A figure that was never set reads as 0, so a getter cannot tell "unset" from zero.
   * getRiskBalance checks containsKey for this reason.
   */
  private double num(String name) { Double d = values.get(name); return d == null ? 0 : d; }

  /**
   * The total is captured before the put, so the totalPL event carries the old total.
   * PropertyChangeSupport drops an event whose old and new values are equal and non-null. Example:
   * with sessionPL 100 and unrealizedPL 50, setUnrealizedPL(70) fires unrealizedPL 50→70 and
   * totalPL 150→170, while setBalance(10) raises a totalPL 150→150 event that is dropped. On a
   * first set the old value is null, so the figure's event fires even when v is 0.
   */
  private void setNum(String name, double v)
  {
    Double total = getTotalPL();
    Double old = values.put(name, v);
    pcs.firePropertyChange(name, old, (Double) v);
    pcs.firePropertyChange("totalPL", total, (Double) getTotalPL());
  }

  /**
   * Each getter/setter pair uses one key in values, and that key is also the property name that a
   * single-value listener subscribes to.
   */
  public double getBalance() { return num("balance"); }
  public void setBalance(double v) { setNum("balance", v); }
  public double getCashBalance() { return num("cashBalance"); }
  public void setCashBalance(double v) { setNum("cashBalance", v); }
  public double getInitialMarginBalance() { return num("initialMarginBalance"); }
  public void setInitialMarginBalance(double v) { setNum("initialMarginBalance", v); }
  public double getMaintenanceMargin() { return num("maintenanceMargin"); }
  public void setMaintenanceMargin(double v) { setNum("maintenanceMargin", v); }
  public double getNetLiquidationValue() { return num("netLiquidationValue"); }
  public void setNetLiquidationValue(double v) { setNum("netLiquidationValue", v); }
  public double getSessionPL() { return num("sessionPL"); }
  public void setSessionPL(double v) { setNum("sessionPL", v); }
  public double getUsedMargin() { return num("usedMargin"); }
  public void setUsedMargin(double v) { setNum("usedMargin", v); }
  public double getUnrealizedPL() { return num("unrealizedPL"); }
  public void setUnrealizedPL(double v) { setNum("unrealizedPL", v); }
  /** The account's total P&L: the session's and the open positions'. */
  public double getTotalPL() { return getSessionPL() + getUnrealizedPL(); }
  public double getOpenTradeEquity() { return num("openTradeEquity"); }
  public void setOpenTradeEquity(double v) { setNum("openTradeEquity", v); }
  public double getMinimumMarginBalance() { return num("minimumMarginBalance"); }
  public void setMinimumMarginBalance(double v) { setNum("minimumMarginBalance", v); }
  public double getMinimumBalance() { return num("minimumBalance"); }
  public void setMinimumBalance(double v) { setNum("minimumBalance", v); }
  public double getMarginBalance() { return num("marginBalance"); }
  public void setMarginBalance(double v) { setNum("marginBalance", v); }
  public double getLossLimit() { return num("lossLimit"); }
  public void setLossLimit(double v) { setNum("lossLimit", v); }
  public double getEquity() { return num("equity"); }
  public void setEquity(double v) { setNum("equity", v); }
  public double getBuyingPower() { return num("buyingPower"); }
  public void setBuyingPower(double v) { setNum("buyingPower", v); }
  public double getAvailableMargin() { return num("availableMargin"); }
  public void setAvailableMargin(double v) { setNum("availableMargin", v); }
  public double getAccountValue() { return num("accountValue"); }
  public void setAccountValue(double v) { setNum("accountValue", v); }
  public double getUsedBuyingPower() { return num("usedBuyingPower"); }
  public void setUsedBuyingPower(double v) { setNum("usedBuyingPower", v); }
  public double getTradableFunds() { return num("tradableFunds"); }
  public void setTradableFunds(double v) { setNum("tradableFunds", v); }
  public double getTotalMarginRequirement() { return num("totalMarginRequirement"); }
  public void setTotalMarginRequirement(double v) { setNum("totalMarginRequirement", v); }
  public double getTotalMargin() { return num("totalMargin"); }
  public void setTotalMargin(double v) { setNum("totalMargin", v); }
  public double getStockBuyingPower() { return num("stockBuyingPower"); }
  public void setStockBuyingPower(double v) { setNum("stockBuyingPower", v); }
  public double getStatementBalance() { return num("statementBalance"); }
  public void setStatementBalance(double v) { setNum("statementBalance", v); }
  public double getReservedBuyingPower() { return num("reservedBuyingPower"); }
  public void setReservedBuyingPower(double v) { setNum("reservedBuyingPower", v); }
  public double getPurchasingPower() { return num("purchasingPower"); }
  public void setPurchasingPower(double v) { setNum("purchasingPower", v); }
  public double getOptionBuyingPower() { return num("optionBuyingPower"); }
  public void setOptionBuyingPower(double v) { setNum("optionBuyingPower", v); }
  public double getNetEquity() { return num("netEquity"); }
  public void setNetEquity(double v) { setNum("netEquity", v); }
  public double getMarketValueOfOptions() { return num("marketValueOfOptions"); }
  public void setMarketValueOfOptions(double v) { setNum("marketValueOfOptions", v); }
  public double getMarginRate() { return num("marginRate"); }
  public void setMarginRate(double v) { setNum("marginRate", v); }
  public double getMarginEquity() { return num("marginEquity"); }
  public void setMarginEquity(double v) { setNum("marginEquity", v); }
  public double getMarginAvailable() { return num("marginAvailable"); }
  public void setMarginAvailable(double v) { setNum("marginAvailable", v); }
  public double getInitialMarginEquity() { return num("initialMarginEquity"); }
  public void setInitialMarginEquity(double v) { setNum("initialMarginEquity", v); }
  public double getInitialCashBalance() { return num("initialCashBalance"); }
  public void setInitialCashBalance(double v) { setNum("initialCashBalance", v); }
  public double getInitialAccountValue() { return num("initialAccountValue"); }
  public void setInitialAccountValue(double v) { setNum("initialAccountValue", v); }
  public double getFreeTradeBalance() { return num("freeTradeBalance"); }
  public void setFreeTradeBalance(double v) { setNum("freeTradeBalance", v); }
  public double getDayTradingBuyingPower() { return num("dayTradingBuyingPower"); }
  public void setDayTradingBuyingPower(double v) { setNum("dayTradingBuyingPower", v); }
  public double getCollateral() { return num("collateral"); }
  public void setCollateral(double v) { setNum("collateral", v); }
  public double getCashExcess() { return num("cashExcess"); }
  public void setCashExcess(double v) { setNum("cashExcess", v); }
  public double getAvailableFunds() { return num("availableFunds"); }
  public void setAvailableFunds(double v) { setNum("availableFunds", v); }
  public double getSellLimit() { return num("sellLimit"); }
  public void setSellLimit(double v) { setNum("sellLimit", v); }
  public double getBuyLimit() { return num("buyLimit"); }
  public void setBuyLimit(double v) { setNum("buyLimit", v); }
  /** The balance an order's risk is a part of: the account's balance where none is set. */
  public double getRiskBalance() { return values.containsKey("riskBalance") ? num("riskBalance") : getBalance(); }
  /**
   * Once riskBalance is stored, even as 0, getRiskBalance no longer falls back to the balance. No
   * shown code removes the key.
   */
  public void setRiskBalance(double v) { setNum("riskBalance", v); }
  public boolean isNetOrders() { return netOrders; }
  /**
   * Flag setters store the new value and then fire old and new. Setting the same value fires
   * nothing.
   */
  public void setNetOrders(boolean b) { boolean old = netOrders; netOrders = b; pcs.firePropertyChange("netOrders", old, b); }
  public boolean isHedging() { return hedging; }
  public void setHedging(boolean b) { boolean old = hedging; hedging = b; pcs.firePropertyChange("hedging", old, b); }
  public boolean isTradingEnabled() { return tradingEnabled; }
  public void setTradingEnabled(boolean b) { boolean old = tradingEnabled; tradingEnabled = b; pcs.firePropertyChange("tradingEnabled", old, b); }
  public boolean isReadOnly() { return readOnly; }
  public void setReadOnly(boolean b) { boolean old = readOnly; readOnly = b; pcs.firePropertyChange("readOnly", old, b); }
  public boolean isOpen() { return open; }
  /** The open (unrealized) P&L the server reports for the account, which the OPEN column shows. */
  public double getOpen() { return num("open"); }
  /**
   * setOpen(double) stores the "open" figure in values, while setOpen(boolean) sets the flag
   * field. Both fire under the property name "open", so a listener on "open" may receive either a
   * Double or a Boolean.
   */
  public void setOpen(double v) { setNum("open", v); }
  public void setOpen(boolean b) { boolean old = open; open = b; pcs.firePropertyChange("open", old, b); }
  public boolean isLongOnly() { return longOnly; }
  public void setLongOnly(boolean b) { boolean old = longOnly; longOnly = b; pcs.firePropertyChange("longOnly", old, b); }
  public boolean isInterestFree() { return interestFree; }
  public void setInterestFree(boolean b) { boolean old = interestFree; interestFree = b; pcs.firePropertyChange("interestFree", old, b); }
  public boolean isDayTrading() { return dayTrading; }
  public void setDayTrading(boolean b) { boolean old = dayTrading; dayTrading = b; pcs.firePropertyChange("dayTrading", old, b); }
  public boolean isClosed() { return closed; }
  /** The closed (realized) P&L the server reports for the account, which the CLOSED column shows. */
  public double getClosed() { return num("closed"); }
  /**
   * As with "open", the closed figure and the closed flag share the property name "closed", so its
   * listeners may see either a Double or a Boolean.
   */
  public void setClosed(double v) { setNum("closed", v); }
  public void setClosed(boolean b) { boolean old = closed; closed = b; pcs.firePropertyChange("closed", old, b); }
  public boolean isActive() { return active; }
  public void setActive(boolean b) { boolean old = active; active = b; pcs.firePropertyChange("active", old, b); }
  public String getAccountName() { return accountName; }
  /**
   * Renaming fires a change but reaches account.json only when save runs. write stores the name
   * only when it differs from the id.
   */
  public void setAccountName(String s) { String old = accountName; accountName = s; pcs.firePropertyChange("accountName", old, s); }
  public String getType() { return type; }
  public void setType(String s) { String old = type; type = s; pcs.firePropertyChange("type", old, s); }
  public String getTypeDesc() { return typeDesc; }
  public void setTypeDesc(String s) { String old = typeDesc; typeDesc = s; pcs.firePropertyChange("typeDesc", old, s); }
  public String getStatus() { return status; }
  public void setStatus(String s) { String old = status; status = s; pcs.firePropertyChange("status", old, s); }
  public String getStatusDesc() { return statusDesc; }
  public void setStatusDesc(String s) { String old = statusDesc; statusDesc = s; pcs.firePropertyChange("statusDesc", old, s); }
  public String getBaseCurrency() { return baseCurrency; }
  public void setBaseCurrency(String s) { String old = baseCurrency; baseCurrency = s; pcs.firePropertyChange("baseCurrency", old, s); }
  public String getFcmId() { return fcmId; }
  public void setFcmId(String s) { String old = fcmId; fcmId = s; pcs.firePropertyChange("fcmId", old, s); }
  public String getExchangeName() { return exchangeName; }
  public void setExchangeName(String s) { String old = exchangeName; exchangeName = s; pcs.firePropertyChange("exchangeName", old, s); }
  public String getBrokerageName() { return brokerageName; }
  public void setBrokerageName(String s) { String old = brokerageName; brokerageName = s; pcs.firePropertyChange("brokerageName", old, s); }
  public String getAuthKey() { return authKey; }
  public void setAuthKey(String s) { String old = authKey; authKey = s; pcs.firePropertyChange("authKey", old, s); }
  public String getUserId() { return userId; }
  public void setUserId(String s) { String old = userId; userId = s; pcs.firePropertyChange("userId", old, s); }

  /**
   * Listeners belong to this instance and stay until removed or until destroy runs.
   */
  public void addPropertyChangeListener(PropertyChangeListener l) { pcs.addPropertyChangeListener(l); }
  public void removePropertyChangeListener(PropertyChangeListener l) { pcs.removePropertyChangeListener(l); }
  /** A listener of one value, as a table's cell follows it. */
  public void addPropertyChangeListener(String name, PropertyChangeListener l) { pcs.addPropertyChangeListener(name, l); }
  /**
   * Removes only a listener that was added under this same name.
   */
  public void removePropertyChangeListener(String name, PropertyChangeListener l) { pcs.removePropertyChangeListener(name, l); }

  /** Drops the account and its listeners; the listeners of accounts are told. */
  public void destroy()
  {
    // The account is removed only while it is the one registered for its id, so destroying an
    // account that a newer one replaced leaves the newer one in place. DirectoryListeners are told
    // of the deletion in either case.
    synchronized (accounts) { if (accounts.get(accountID) == this) accounts.remove(accountID); }
    // getPropertyChangeListeners also returns named listeners, wrapped as
    // PropertyChangeListenerProxy, and PropertyChangeSupport removes those under their names. Both
    // general and named listeners go.
    for (PropertyChangeListener l : pcs.getPropertyChangeListeners()) pcs.removePropertyChangeListener(l);
    for (DirectoryListener l : listeners) l.deleted(this);
  }

  /**
   * Lists and text renderers that call toString show the display name.
   */
  @Override
  public String toString() { return getDisplayName(); }

  //**************************************************************************
  // The user's settings of accounts (account.json)
  //**************************************************************************

  private static class Settings { boolean useAccountName, isDefault; String name; }

  /**
   * Returns null when there is no workspace. read then only clears savedSettings, and save does
   * nothing.
   */
  private static File settingsFile()
  {
    Workspace ws = ServiceHome.getWorkspace();
    return ws == null ? null : new File(ws.getConfigDir(), "account.json");
  }

  public static void read() { read(settingsFile()); }

  /**
   * savedSettings is cleared first, so ids missing from the file lose their saved entries.
   * Registered accounts that are not in the file keep the values they already had. A missing file
   * leaves the map empty.
   */
  public static void read(File f)
  {
    savedSettings.clear();
    if (f == null || !f.exists()) return;
    // Any failure is printed and stops the loop. Entries read before the failure stay in
    // savedSettings and on their accounts.
    try {
      // The file is read whole as UTF-8 and parsed as one array. Each element is cast to
      // JSONObject, so an element that is not an object ends the loop.
      for (Object o : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) {
        JSONObject j = (JSONObject) o;
        Settings s = new Settings();
        s.useAccountName = j.is("useAccountName");
        s.isDefault = j.is("default");
        s.name = j.str("name");
        // With a duplicate id, the later entry replaces the earlier one.
        savedSettings.put(j.str("id"), s);
        Account a = get(j.str("id"));
        // Settings are applied to an account that is already registered, matched as the
        // constructor does. A missing name leaves the current accountName unchanged.
        if (a != null) { a.useAccountName = s.useAccountName; a.default_ = s.isDefault; if (s.name != null) a.accountName = s.name; }
      }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  /**
   * Does nothing when there is no workspace.
   */
  public static void save() { File f = settingsFile(); if (f != null) write(f); }

  /**
   * Entries are collected by id in insertion order. Saved settings go first, then each live
   * non-replay account overwrites its own entry, so ids not currently loaded keep their saved
   * settings in the file. Saved ids keep their order and new ids are appended. savedSettings
   * itself is not updated.
   */
  public static void write(File f)
  {
    Map<String, JSONObject> out = new LinkedHashMap<>();
    for (Map.Entry<String, Settings> e : savedSettings.entrySet()) {
      JSONObject j = new JSONObject();
      j.put("id", e.getKey()); j.put("useAccountName", e.getValue().useAccountName); j.put("default", e.getValue().isDefault);
      if (e.getValue().name != null) j.put("name", e.getValue().name);
      out.put(e.getKey(), j);
    }
    for (Account a : getAll()) {
      if (a.isReplay()) continue;
      JSONObject j = new JSONObject();
      j.put("id", a.accountID); j.put("useAccountName", a.useAccountName); j.put("default", a.default_);
      // The name is left out when it is null or equals the id. For example, id "A1" named "A1" is
      // written without a name key, so on reading back the account's name stays its id.
      if (a.accountName != null && !a.accountName.equals(a.accountID)) j.put("name", a.accountName);
      out.put(a.accountID, j);
    }
    JSONArray arr = new JSONArray();
    for (JSONObject j : out.values()) arr.put(j);
    // A write failure is printed and not rethrown, so callers are not told of it.
    try { Files.write(f.toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  /** Loads the saved trade history of the accounts. */
  public static void loadTrades() { TradeHistoryDirectory.load(); }

  /**
   * Guarded by synchronizing on the map itself. Insertion order is kept as getAll's order.
   */
  private static final Map<String, Account> accounts = new LinkedHashMap<>();
  /**
   * Filled by read, and consulted by the constructor and by write, keyed by account id.
   */
  private static final Map<String, Settings> savedSettings = new HashMap<>();
  private static final List<DirectoryListener> listeners = new CopyOnWriteArrayList<>();

  /**
   * Transient, so listeners are not part of any serialized form.
   */
  private final transient PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  /**
   * Holds only the figures that have been set. num treats a missing key as 0.
   */
  private final Map<String, Double> values = new HashMap<>();
  private final List<InstrumentType> supportedTypes = new ArrayList<>();
  /**
   * Final, because the id is the registry key that destroy and write rely on.
   */
  private final String accountID;
  private boolean default_, simulated;
  private ServiceType serviceType;
  private boolean useAccountName, netOrders, hedging, tradingEnabled, readOnly, open, longOnly, interestFree, dayTrading, closed, active;
  private String accountName, type, typeDesc, status, statusDesc, baseCurrency, fcmId, exchangeName, brokerageName, authKey, userId;
}
