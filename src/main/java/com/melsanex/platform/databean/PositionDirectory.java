package com.melsanex.platform.databean;

import app.listeners.PLListener;
import app.listeners.PositionListener;

import com.melsanex.common.CommonContext;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * All positions, keyed by position id. Connectors report positions through created, updated and
 * closed; the directory tells its listeners and keeps each ticker's position figures and the P&L
 * listeners of an instrument and account up to date.
 */
public class PositionDirectory
{
  private PositionDirectory() {}

  public static void created(Position p)
  {
    if (p == null) return;
    synchronized (positions) { positions.put(p.getId(), p); }
    for (PositionListener l : listeners) l.positionAdded(p);
    changed(p);
  }

  public static void updated(Position p)
  {
    if (p == null) return;
    synchronized (positions) { if (!positions.containsKey(p.getId())) positions.put(p.getId(), p); }
    for (PositionListener l : listeners) l.positionUpdated(p);
    changed(p);
  }

  public static void closed(Position p)
  {
    if (p == null) return;
    p.setOpen(false);
    if (p.getCloseTime() == 0) p.setCloseTime(System.currentTimeMillis());
    for (PositionListener l : listeners) l.positionClosed(p);
    changed(p);
  }

  public static void remove(Position p)
  {
    if (p == null) return;
    boolean removed;
    synchronized (positions) { removed = positions.remove(p.getId()) != null; }
    if (!removed) return;
    for (PositionListener l : listeners) l.positionRemoved(p);
    changed(p);
  }

  public static void removeByAccount(String accountId)
  {
    for (Position p : getAll()) if (Objects.equals(accountId, p.getAccountId())) remove(p);
  }

  /** Replaces the positions of the given accounts with the list a service reported. */
  public static void updatePositions(List<Position> list, List<Account> accounts)
  {
    List<String> ids = new ArrayList<>();
    for (Account a : accounts) ids.add(a.getAccountID());
    for (Position p : getAll()) {
      if (ids.contains(p.getAccountId()) && !list.contains(p) && find(p.getId()) == p) remove(p);
    }
    for (Position p : list) {
      if (find(p.getId()) == null) created(p);
      else updated(p);
    }
  }

  public static Position find(String id) { synchronized (positions) { return id == null ? null : positions.get(id); } }

  public static List<Position> getAll() { synchronized (positions) { return new ArrayList<>(positions.values()); } }

  public static List<Position> getOpen() { return getOpen(null); }

  public static List<Position> getOpen(String accountId)
  {
    List<Position> l = new ArrayList<>();
    for (Position p : getAll()) if (p.isOpen() && (accountId == null || accountId.equals(p.getAccountId()))) l.add(p);
    return l;
  }

  public static List<Position> getClosed()
  {
    List<Position> l = new ArrayList<>();
    for (Position p : getAll()) if (p.isClosed()) l.add(p);
    return l;
  }

  public static List<Position> getByInstrument(MWInstrument instr)
  {
    List<Position> l = new ArrayList<>();
    for (Position p : getAll()) if (Objects.equals(instr, p.getInstrument())) l.add(p);
    return l;
  }

  /** The open position of an instrument in an account (any account when accountId is null). */
  public static Position findByInstrument(MWInstrument instr, String accountId)
  {
    for (Position p : getOpen(accountId)) if (Objects.equals(instr, p.getInstrument())) return p;
    return null;
  }

  public static PositionSummary getSummary(MWInstrument instr, String accountId)
  {
    PositionSummary s = new PositionSummary(instr, accountId);
    for (Position p : getOpen(accountId)) if (Objects.equals(instr, p.getInstrument())) s.add(p);
    return s;
  }

  /** One summary for each instrument and account with open positions. */
  public static List<PositionSummary> getAllSummaries()
  {
    Map<String, PositionSummary> m = new LinkedHashMap<>();
    for (Position p : getOpen()) {
      String key = p.getInstrument() + "|" + p.getAccountId();
      PositionSummary s = m.get(key);
      if (s == null) m.put(key, s = new PositionSummary(p.getInstrument(), p.getAccountId()));
      s.add(p);
    }
    return new ArrayList<>(m.values());
  }

  /** Measures the open positions of the ticker's instrument at its new price and tells the listeners. */
  public static void priceChanged(LiveTicker t)
  {
    for (Position p : getByInstrument(t.getInstrument())) if (p.isOpen()) { p.updateUnrealizedPnL(); updated(p); }
  }

  private static String id(Account a) { return a == null ? null : a.getAccountID(); }

  /** The net open quantity of an instrument in an account. */
  public static float getPosition(MWInstrument instr, Account account) { return getSummary(instr, id(account)).getQuantity(); }
  /**
   * The net open quantity, rounded to whole units, that an order acts on: an exit sent at its entry's fill
   * closes what the entry opened, which the position may not show yet.
   */
  public static int getPosition(MWOrder order)
  {
    int pos = Math.round(getPosition(order.getInstrument(), order.getAccount()));
    MWOrder entry = order.getParentOrder();
    return pos == 0 && entry != null && entry.isFilled() ? (entry.isBuy() ? 1 : -1) : pos;
  }
  /**
   * The working exits of a position: its stop and limit, its ticket's children and its net-close orders, and on its
   * closing side the exits of a filled entry (of the one that opened it, where it names one), as an exit sent at its
   * entry's fill closes what the entry opened. An order placed apart from an entry is none of them.
   */
  public static List<MWOrder> getExits(Position position) { return getExits(position, OrderDirectory.findOrder(position.getOpeningOrderId())); }
  /** The working exits of a summary's positions, which a close of the summary closes all: on their closing side those of any filled entry. */
  public static List<MWOrder> getExits(PositionSummary summary)
  {
    List<MWOrder> exits = new ArrayList<>();
    for (Position p : summary.getPositions())
      for (MWOrder o : getExits(p, null)) if (!exits.contains(o)) exits.add(o);
    return exits;
  }
  private static List<MWOrder> getExits(Position position, MWOrder opener)
  {
    List<MWOrder> exits = new ArrayList<>();
    for (MWOrder o : OrderDirectory.getOpenOrders(position.getInstrument()))
    {
      MWOrder entry = o.getParentOrder();
      boolean closing = position.getQuantity() > 0 ? o.isSell() : o.isBuy();
      if (Objects.equals(o.getAccountID(), position.getAccountId()) && (o == position.getStopTrailOrder() || o == position.getLimitOrder()
          || Objects.equals(o.getParentId(), position.getTicket()) || closing && (o.isNetClose() || entry != null && entry.isFilled() && (opener == null || opener == entry))))
        exits.add(o);
    }
    return exits;
  }
  public static float getAvgPrice(MWInstrument instr, Account account) { return getSummary(instr, id(account)).getAvgPrice(); }

  /** Realized plus unrealized P&L of an instrument in an account, open and closed positions alike. */
  public static double getPL(MWInstrument instr, Account account)
  {
    String acct = id(account);
    double pl = 0;
    for (Position p : getByInstrument(instr)) {
      if (acct == null || acct.equals(p.getAccountId())) pl += p.getPnl() + (p.isOpen() ? p.getUnrealizedPnL() : 0);
    }
    return pl;
  }

  /** Sets a ticker's position, average price and P&L from the positions of its instrument. */
  public static void updateTickerPosition(LiveTicker t)
  {
    PositionSummary s = getSummary(t.getInstrument(), null);
    t.setPosition(s.getQuantity());
    t.setAvgPrice(s.getAvgPrice());
    double realized = 0;
    for (Position p : getByInstrument(t.getInstrument())) realized += p.getPnl();
    t.setRealizedPnL(realized);
    t.updateUnrealizedPnL();
  }

  private static void changed(Position p)
  {
    MWInstrument instr = p.getInstrument();
    if (p.getTicker() != null) { updateTickerPosition(p.getTicker()); quote(p.getTicker()); }
    PositionSummary s = getSummary(instr, p.getAccountId());
    for (PositionListener l : listeners) { if (s.getPositions().isEmpty()) l.removeSummary(s); else l.addSummary(s); }
    for (PLEntry e : plListeners) {
      if (Objects.equals(e.instrument, instr) && (e.accountId == null || e.accountId.equals(p.getAccountId()))) {
        e.listener.plChanged(instr, e.accountId, getPL(instr, e.accountId == null ? null : Account.get(e.accountId)));
      }
    }
  }

  /** An open position's ticker is quoted while the position is open, so that its P&L follows the market where no window watches it. */
  private static void quote(LiveTicker t)
  {
    if (quoted.contains(t) == held(t)) return;
    CommonContext.execute(() -> {
      synchronized (quoted) {
        if (held(t) && quoted.add(t)) t.addPropertyChangeListener(QUOTES);
        else if (!held(t) && quoted.remove(t)) t.removePropertyChangeListener(QUOTES);
      }
    });
  }

  private static boolean held(LiveTicker t)
  {
    for (Position p : getOpen()) if (p.getTicker() == t) return true;
    return false;
  }

  public static void addListener(PositionListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  public static void removeListener(PositionListener l) { listeners.remove(l); }

  public static void addPLListener(MWInstrument instr, String accountId, PLListener l) { plListeners.add(new PLEntry(instr, accountId, l)); }
  public static void removePLListener(PLListener l) { plListeners.removeIf(e -> e.listener == l); }

  private static class PLEntry
  {
    PLEntry(MWInstrument i, String a, PLListener l) { instrument = i; accountId = a; listener = l; }
    final MWInstrument instrument;
    final String accountId;
    final PLListener listener;
  }

  private static final Map<String, Position> positions = new LinkedHashMap<>();
  private static final List<PositionListener> listeners = new CopyOnWriteArrayList<>();
  private static final List<PLEntry> plListeners = new CopyOnWriteArrayList<>();
  private static final Set<LiveTicker> quoted = ConcurrentHashMap.newKeySet();
  private static final PropertyChangeListener QUOTES = e -> {};
}
