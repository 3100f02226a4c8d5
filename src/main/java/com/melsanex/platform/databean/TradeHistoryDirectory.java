/*
 * Keeps the trades of all accounts in one static list, found by account, instrument and the
 * broker's execution key, and tells listeners of each change. register adds a trade once, has it
 * work out its position and P&L, then has the account's later trades of that instrument place
 * themselves again. save and load keep the list in trades.json of the workspace; every change sets
 * the unsaved flag, and a write or a load clears it. Replay accounts' trades are left out of the
 * file.
 */
package com.melsanex.platform.databean;

import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** The trades (executions) of all accounts, saved to trades.json in the workspace config dir. */
public class TradeHistoryDirectory
{
  private TradeHistoryDirectory() {}

  public static TradeHistory register(MWInstrument instrument, String key, String userId, String accountId, String positionId,
      String linkedKey, String orderId, long execTime, String exchange, OrderAction action, float quantity, float price,
      double commission, boolean entry, double pnl)
  {
    // A key already known for the account returns the existing trade unchanged, so an execution
    // sent twice adds one row and tells no listener.
    TradeHistory t = find(instrument, accountId, key);
    if (t != null) return t;
    t = new TradeHistory(instrument, key, userId, accountId, positionId, linkedKey, orderId, execTime, exchange, action,
        Math.round(quantity), price, commission, entry, pnl);
    trades.add(t);
    t.updateInfo();
    unsaved = true;
    List<TradeHistory> one = new ArrayList<>();
    one.add(t);
    // the account's later trades of the instrument that came in before it (a broker's rows out of time order) are placed again
    for (TradeHistory l : getByInstrument(instrument))
      if (l.compareTo(t) > 0 && Objects.equals(accountId, l.getAccountId())) { l.updateInfo(); one.add(l); }
    // Listeners get one list: the new trade first, then each later trade that was placed again.
    for (TradeHistoryListener l : listeners) l.onHistoryUpdated(one);
    return t;
  }

  /** The form with a swap or interest charge, which is added to the commission. */
  public static TradeHistory register(MWInstrument instrument, String key, String userId, String accountId, String positionId,
      String linkedKey, String orderId, long execTime, String exchange, OrderAction action, float quantity, float price,
      double commission, boolean entry, double pnl, double interest)
  {
    // Example: a commission of 2.0 with interest of -0.5 is stored as 1.5, which updateInfo
    // subtracts from the P&L.
    return register(instrument, key, userId, accountId, positionId, linkedKey, orderId, execTime, exchange, action, quantity,
        price, commission + interest, entry, pnl);
  }

  public static void update(TradeHistory t)
  {
    // Unlike register, only this trade is placed again; the account's later trades keep what they
    // had.
    t.updateInfo();
    unsaved = true;
    List<TradeHistory> one = new ArrayList<>();
    one.add(t);
    for (TradeHistoryListener l : listeners) l.onHistoryUpdated(one);
  }

  public static boolean exists(MWInstrument instrument, String accountId, String key) { return find(instrument, accountId, key) != null; }

  public static TradeHistory find(MWInstrument instrument, String accountId, String key)
  {
    // A null instrument matches a trade of any instrument, so the first trade of the account with
    // that key wins; key and account compare with Objects.equals, so null matches null.
    for (TradeHistory t : trades) {
      if (Objects.equals(key, t.getKey()) && Objects.equals(accountId, t.getAccountId())
          && (instrument == null || Objects.equals(instrument, t.getInstrument()))) return t;
    }
    return null;
  }

  public static TradeHistory findByOrderId(String orderId)
  {
    // The first trade of the order in the order trades were added; an order filled in parts has
    // more than one.
    for (TradeHistory t : trades) if (Objects.equals(orderId, t.getOrderId())) return t;
    return null;
  }

  public static List<TradeHistory> getByInstrument(MWInstrument i)
  {
    List<TradeHistory> l = new ArrayList<>();
    // A new list on each call, which callers such as TradeHistory.updateInfo sort without changing
    // the directory's order.
    for (TradeHistory t : trades) if (Objects.equals(i, t.getInstrument())) l.add(t);
    return l;
  }

  public static List<TradeHistory> getByPosition(String positionId)
  {
    List<TradeHistory> l = new ArrayList<>();
    for (TradeHistory t : trades) if (positionId != null && positionId.equals(t.getPositionId())) l.add(t);
    return l;
  }

  /** Trades whose instrument is known. */
  public static List<TradeHistory> getAllValid()
  {
    List<TradeHistory> l = new ArrayList<>();
    for (TradeHistory t : trades) if (t.getInstrument() != null) l.add(t);
    return l;
  }

  /** The latest trade of a service's accounts, or null when there is none. */
  public static TradeHistory getLatest(ServiceType service)
  {
    TradeHistory latest = null;
    for (TradeHistory t : trades) {
      Account a = t.getAccount();
      // A null service takes the trades of every account, including those whose account is
      // unknown; of equal times the one earlier in the list is kept.
      if (service != null && (a == null || a.getServiceType() != service)) continue;
      if (latest == null || t.getExecTime() > latest.getExecTime()) latest = t;
    }
    return latest;
  }

  public static void clearByAccount(Account account)
  {
    if (account == null) return;
    // Listeners are told even when the account had no trades.
    trades.removeIf(t -> account.getAccountID().equals(t.getAccountId()));
    unsaved = true;
    for (TradeHistoryListener l : listeners) l.onAccountRemoved(account);
  }

  public static void deleteAll()
  {
    trades.clear();
    unsaved = true;
    for (TradeHistoryListener l : listeners) l.onHistoryCleared();
  }

  public static void addListener(TradeHistoryListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  public static void removeListener(TradeHistoryListener l) { listeners.remove(l); }

  private static File file()
  {
    Workspace ws = ServiceHome.getWorkspace();
    return ws == null ? null : new File(ws.getConfigDir(), "trades.json");
  }

  public static void save()
  {
    File f = file();
    // Without a workspace nothing is written; an unchanged list is written only when the file is
    // missing.
    if (f == null || (!unsaved && f.exists())) return;
    JSONArray arr = new JSONArray();
    for (TradeHistory t : trades) if (!t.isReplay()) arr.put(t.toJSON());
    // unsaved stays set when the write fails, so the next save tries again.
    try { Files.write(f.toPath(), arr.toString().getBytes("UTF-8")); unsaved = false; }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void load()
  {
    File f = file();
    // Cleared first, so a workspace without the file starts with no trades.
    trades.clear();
    if (f == null || !f.exists()) return;
    try {
      for (Object o : new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8")).asObjList()) trades.add(TradeHistory.fromJSON((JSONObject) o));
      // Trades are placed only once all are read, as each one's position comes from the earlier
      // trades of its account.
      for (TradeHistory t : trades) t.updateInfo();
    }
    catch (Exception e) {
      e.printStackTrace();
      // keep a copy of the file that could not be read, as the next save writes only the trades loaded
      try { Files.copy(f.toPath(), new File(f.getPath() + ".bad").toPath(), StandardCopyOption.REPLACE_EXISTING); }
      catch (Exception c) { c.printStackTrace(); }
    }
    // Reset even when reading failed; the trades read before the failure stay in the list.
    unsaved = false;
  }

  /**
   * CopyOnWriteArrayList lets loops over the trades run while trades are added or removed, each
   * loop seeing the list as it was when it began.
   */
  private static final List<TradeHistory> trades = new CopyOnWriteArrayList<>();
  private static final List<TradeHistoryListener> listeners = new CopyOnWriteArrayList<>();
  private static boolean unsaved;
}
