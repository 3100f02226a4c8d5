package com.melsanex.platform.databean;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderStatus;
import com.melsanex.platform.common.Enums.OrderType;
import com.melsanex.platform.common.Enums.TIF;
import com.melsanex.platform.service.OrderListener;
import com.melsanex.platform.service.ServiceHome;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All orders of the session, keyed by order id. The connectors report what the broker does through
 * orderFilled, cancelOrder, orderRejected and orderModified; the directory moves the order's state
 * and tells its listeners. Orders not yet sent get a local id ("L" and a number).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrderDirectory
{
  private OrderDirectory() {}

  //**************************************************************************
  // Creating orders
  //**************************************************************************

  /** Adds an order; one without an id gets a local id. */
  public static MWOrder createOrder(MWOrder order)
  {
    if (order == null) return null;
    if (order.getOrderId() == null) order.setOrderId(genLocalId());
    synchronized (orders) { regroup(order); orders.put(order.getOrderId(), order); }
    for (OrderListener l : listeners) l.orderCreated(order);
    return order;
  }

  /**
   * An order a broker's line makes again with no group takes the group and parent the program gave the sent order of its id (clearOrders, read);
   * one under an id the broker gave again after its own restart (another account, instrument, side, type, quantity or tag) takes none.
   */
  private static void regroup(MWOrder o)
  {
    MWOrder s = (MWOrder) sent.get(o.getOrderId());
    if (s == null || o.getOCAId() != null || o.hasParent() || !java.util.Objects.equals(s.getAccountID(), o.getAccountID()) || !java.util.Objects.equals(s.getInstrument(), o.getInstrument())
        || s.getAction() != o.getAction() || s.getType() != o.getType() || s.getQuantity() != o.getQuantity() || !java.util.Objects.equals(s.getTag(), o.getTag())) return;
    o.setOCAId(s.getOCAId());
    o.setParentId(s.getParentId());
  }

  public static MWOrder createOrder(String accountId, Ticker ticker, String ocaId, OrderAction action, float qty, float price,
      float auxPrice, OrderType type, TIF tif, java.util.Date gtd, boolean usePips, boolean outsideRTH, boolean netClose)
  {
    MWOrder o = new MWOrder(accountId, ticker, action, type);
    o.setOCAId(ocaId);
    o.setQuantity(qty);
    o.setLimitPrice(price);
    o.setAuxPrice(auxPrice);
    o.setTif(tif);
    o.setGTD(gtd);
    o.setUsePips(usePips);
    o.setOutsideRTH(outsideRTH);
    o.setNetClose(netClose);
    return createOrder(o);
  }

  /** A child order of a bracket: it belongs to the parent order of the id. */
  public static MWOrder createOrder(String accountId, Ticker ticker, String parentId, OrderAction action, float qty, float price,
      float auxPrice, OrderType type, TIF tif, java.util.Date gtd, boolean usePips)
  {
    MWOrder o = new MWOrder(accountId, ticker, action, type);
    o.setParentId(parentId);
    o.setQuantity(qty);
    o.setLimitPrice(price);
    o.setAuxPrice(auxPrice);
    o.setTif(tif);
    o.setGTD(gtd);
    o.setUsePips(usePips);
    return createOrder(o);
  }

  private static MWOrder create(String accountId, Ticker ticker, OrderAction action, OrderType type, TIF tif, float qty)
  {
    MWOrder o = new MWOrder(accountId, ticker, action, type);
    o.setTif(tif);
    o.setQuantity(qty);
    return o;
  }

  public static MWOrder createMarketOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, float qty)
  {
    return createOrder(create(accountId, ticker, action, OrderType.MKT, tif, qty));
  }

  public static MWOrder createLimitOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, float qty, float price)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.LMT, tif, qty);
    o.setLimitPrice(price);
    return createOrder(o);
  }

  public static MWOrder createStopOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, float qty, float price)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.STP, tif, qty);
    o.setAuxPrice(price);
    return createOrder(o);
  }

  public static MWOrder createStopLimitOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, float qty, float price)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.STPLMT, tif, qty);
    o.setAuxPrice(price);
    o.setLimitPrice(price);
    return createOrder(o);
  }

  /** A trailing stop; price is the stop price the trail starts from. */
  public static MWOrder createTrailOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, float qty, float price)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.TRAIL, tif, qty);
    o.setTrailStopPrice(price);
    float ref = o.getMktPrice();
    if (ref != 0) o.setAuxPrice(Math.abs(ref - price));
    return createOrder(o);
  }

  public static MWOrder createMITOrder(String accountId, Ticker ticker, OrderAction action, TIF tif, java.util.Date gtd, float qty, float price)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.MIT, tif, qty);
    o.setGTD(gtd);
    o.setAuxPrice(price);
    return createOrder(o);
  }

  public static MWOrder createCloseMarket(String accountId, Ticker ticker, String ocaId, OrderAction action, TIF tif, float qty)
  {
    MWOrder o = create(accountId, ticker, action, OrderType.MKT, tif, qty);
    o.setOCAId(ocaId);
    return createOrder(o);
  }

  /** Joins orders in a one-cancels-all group kept by the client. */
  public static String createClientOCO(List<MWOrder> group)
  {
    String id = genOCOID();
    for (MWOrder o : group) if (o != null) o.setOCAId(id);
    return id;
  }

  public static String genOCOID() { return "OCO" + seq.incrementAndGet(); }
  public static String genOSOID() { return "OSO" + seq.incrementAndGet(); }
  private static String genLocalId() { return "L" + seq.incrementAndGet(); }

  /** The tag sent to the broker for an order; set once and kept. */
  public static String genOrderTag(MWOrder order)
  {
    if (order.getTag() == null) order.setTag("MW" + System.currentTimeMillis() + "-" + seq.incrementAndGet());
    return order.getTag();
  }

  /** Gives an order the id the broker assigned, keeping the old one as its original id. */
  public static void assignNewOrderId(MWOrder order, String newId)
  {
    String old = order.getOrderId();
    if (newId == null || newId.equals(old)) return;
    synchronized (orders) {
      if (old != null) orders.remove(old);
      order.setOrigOrderId(old);
      order.setOrderId(newId);
      orders.put(newId, order);
    }
    // The parent knows its children by id.
    MWOrder parent = order.getParentOrder();
    if (parent != null && old != null) {
      int i = parent.getChildren().indexOf(old);
      if (i >= 0) parent.getChildren().set(i, newId);
    }
    for (OrderListener l : listeners) l.orderIdChanged(old, newId);
  }

  public static void assignNewOrderId(MWOrder order) { assignNewOrderId(order, genLocalId()); }

  //**************************************************************************
  // Broker events
  //**************************************************************************

  public static void orderFilled(MWOrder order)
  {
    if (order == null) return;
    if (!order.isFilled()) order.setStatus(OrderStatus.FILLED);
    if (order.getLastFillTime() == 0) order.setLastFillTime(System.currentTimeMillis());
    // one the directory does not hold (a broker's reload reading an order that filled while the program was closed) is kept filled, so orders.json read after it does not bring it back working
    if (order.getOrderId() != null) synchronized (orders) { orders.putIfAbsent(order.getOrderId(), order); }
    for (OrderListener l : listeners) l.orderFilled(order);
    // The other orders of a one-cancels-all group are cancelled with the fill; one not working yet (a held exit) is kept back (ServiceHome.sendExits).
    if (order.getOCAId() != null) {
      for (MWOrder o : findByOCAId(order.getOCAId())) if (o != order && !ServiceHome.keepBack(o) && o.isActive()) cancelOcaOrder(o);
    }
  }

  /** Cancels an order of a one-cancels-all group whose other order filled: at the broker, unless its own group cancels it. */
  public static void cancelOcaOrder(MWOrder o)
  {
    if (ServiceHome.cancelsOcaGroup(o)) cancelOrder(o.getOrderId());
    else com.melsanex.common.CommonContext.addTask(() -> ServiceHome.cancelOrder3(o));
  }

  public static void orderFilled(String orderId) { orderFilled(findOrder(orderId)); }

  public static MWOrder cancelOrder(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o == null) return null;
    o.setStatus(OrderStatus.CANCELED);
    for (OrderListener l : listeners) l.orderCancelled(o);
    return o;
  }

  public static MWOrder orderRejected(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o == null) return null;
    o.setRejected(true);
    o.setCancelInProgress(false);
    o.setCancelReplaceInProgress(false);
    for (OrderListener l : listeners) l.orderRejected(o);
    return o;
  }

  public static MWOrder orderModified(String orderId)
  {
    MWOrder o = findOrder(orderId);
    if (o != null) notifyModified(o);
    return o;
  }

  public static void notifyModified(MWOrder o) { for (OrderListener l : listeners) l.orderModified(o); }

  /** Removes an order that was never sent; it ends cancelled, so a panel holding it lets it go. */
  public static void discardOrder(MWOrder order)
  {
    if (order == null || !order.isNew()) return;
    removeOrder(order);
    order.setStatus(OrderStatus.CANCELED);
  }

  public static void removeOrder(MWOrder order)
  {
    if (order == null) return;
    boolean removed;
    synchronized (orders) { removed = orders.remove(order.getOrderId()) != null; }
    if (removed) for (OrderListener l : listeners) l.orderRemoved(order);
  }

  public static void removeFilledOrders(MWInstrument instr)
  {
    for (MWOrder o : findOrders(instr)) if (o.isFilled() || o.isCancelled() || o.isRejected()) removeOrder(o);
  }

  public static void removeByAccount(String accountId)
  {
    for (MWOrder o : getAllOrders()) if (java.util.Objects.equals(accountId, o.getAccountID())) removeOrder(o);
  }

  /** Drops the orders the broker holds (all but those not yet sent) before a service reloads them; the orders its reload makes again take their group and parent (regroup). */
  public static void clearOrders(Object service)
  {
    for (MWOrder o : getAllOrders()) if (!o.isNew()) { synchronized (orders) { sent.put(o.getOrderId(), o); } removeOrder(o); }
  }

  /** Asks the listeners to show the orders again. */
  public static void refreshOrders() { for (MWOrder o : getAllOrders()) notifyModified(o); }

  //**************************************************************************
  // Finding orders
  //**************************************************************************

  public static MWOrder findOrder(String orderId)
  {
    if (orderId == null) return null;
    synchronized (orders) { return (MWOrder) orders.get(orderId); }
  }

  public static List<MWOrder> getAllOrders() { synchronized (orders) { return new ArrayList(orders.values()); } }

  public static List<MWOrder> getOpenOrders()
  {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getAllOrders()) if (o.isActive()) l.add(o);
    return l;
  }

  public static List<MWOrder> getOpenOrders(MWInstrument instr)
  {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getOpenOrders()) if (instr == null || instr.equals(o.getInstrument())) l.add(o);
    return l;
  }

  public static List<MWOrder> findOrders(MWInstrument instr)
  {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getAllOrders()) if (instr == null || instr.equals(o.getInstrument())) l.add(o);
    return l;
  }

  private interface Match { boolean is(MWOrder o); }

  private static MWOrder first(Match m) { for (MWOrder o : getAllOrders()) if (m.is(o)) return o; return null; }

  private static List<MWOrder> all(Match m)
  {
    List<MWOrder> l = new ArrayList<>();
    for (MWOrder o : getAllOrders()) if (m.is(o)) l.add(o);
    return l;
  }

  public static MWOrder findByTag(String tag) { return tag == null ? null : first(o -> tag.equals(o.getTag())); }
  public static MWOrder findByOrigId(String id) { return id == null ? null : first(o -> id.equals(o.getOrigOrderId())); }
  public static MWOrder findByChainId(String id) { return id == null ? null : first(o -> id.equals(o.getChainId())); }
  /** The orders of the OCA group; none for a blank id, which ties no orders. */
  public static List<MWOrder> findByOCAId(String id) { return CollectionUtil.isBlank(id) ? new ArrayList() : all(o -> id.equals(o.getOCAId())); }

  public static List<MWOrder> findOCOOrders(String ocaId, MWInstrument instr)
  {
    return ocaId == null ? new ArrayList() : all(o -> ocaId.equals(o.getOCAId()) && (instr == null || instr.equals(o.getInstrument())));
  }

  public static List<MWOrder> findChildOrders(String parentId)
  {
    return parentId == null ? new ArrayList() : all(o -> parentId.equals(o.getParentId()));
  }

  /** The children of an order and the other orders of its OCA group. */
  public static List<MWOrder> findDependentOrders(MWOrder order)
  {
    List<MWOrder> l = findChildOrders(order.getOrderId());
    for (MWOrder o : findByOCAId(order.getOCAId())) if (o != order && !l.contains(o)) l.add(o);
    return l;
  }

  public static void resolveChildren(MWOrder order) { order.resolveClosingOrders(); }

  public static MWOrder findActiveLimitOrder(String parentId)
  {
    for (MWOrder o : findChildOrders(parentId)) if (o.isActive() && o.isLimit() && !o.isStop()) return o;
    return null;
  }

  public static MWOrder findActiveStopTrailOrder(String parentId)
  {
    for (MWOrder o : findChildOrders(parentId)) if (o.isActive() && (o.isStop() || o.isTrail())) return o;
    return null;
  }

  /** The working net-close orders (targets and stops of a whole position) of an instrument. */
  public static List<MWOrder> findNetOrders(MWInstrument instr)
  {
    return all(o -> o.isNetClose() && o.isActive() && (instr == null || instr.equals(o.getInstrument())));
  }

  public static MWOrder findNetLimitOrder(MWInstrument instr, String accountId)
  {
    for (MWOrder o : findNetOrders(instr)) if ((accountId == null || accountId.equals(o.getAccountID())) && o.isLimit() && !o.isStop()) return o;
    return null;
  }

  public static MWOrder findNetStopOrder(MWInstrument instr, String accountId)
  {
    for (MWOrder o : findNetOrders(instr)) if ((accountId == null || accountId.equals(o.getAccountID())) && (o.isStop() || o.isTrail())) return o;
    return null;
  }

  //**************************************************************************
  // Listeners
  //**************************************************************************

  public static void addListener(OrderListener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
  public static void removeListener(OrderListener l) { listeners.remove(l); }

  //**************************************************************************
  // Saving and loading (orders.json in the workspace config dir)
  //**************************************************************************

  public static void saveAll()
  {
    Workspace ws = ServiceHome.getWorkspace();
    if (ws != null) write(new File(ws.getConfigDir(), "orders.json"));
  }

  public static void write(File f)
  {
    JSONArray arr = new JSONArray();
    // a replay run's orders end with the program, as its account and trades do
    for (MWOrder o : getAllOrders()) if ((o.isNew() || o.isActive()) && !o.isReplay()) arr.put(toJSON(o));
    try { Files.write(f.toPath(), arr.toString().getBytes("UTF-8")); }
    catch (Exception e) { e.printStackTrace(); }
  }

  public static void read()
  {
    Workspace ws = ServiceHome.getWorkspace();
    if (ws != null) read(new File(ws.getConfigDir(), "orders.json"));
  }

  public static void read(File f)
  {
    if (f == null || !f.exists()) return;
    try {
      JSONArray arr = new JSONArray(new String(Files.readAllBytes(f.toPath()), "UTF-8"));
      List<MWOrder> saved = new ArrayList<>();
      Set<String> heldFor = new HashSet<>();
      for (Iterator it = arr.asObjList().iterator(); it.hasNext(); ) {
        MWOrder o = fromJSON((JSONObject) it.next());
        if (o != null) saved.add(o);
        if (o != null && o.isNew() && o.hasParent()) heldFor.add(o.getParentId());
      }
      // the orders not yet sent, and the entries their held exits come back with (ServiceHome.resumeHeldExits): the login's reload has read the other sent orders the broker still holds
      for (MWOrder o : saved) if ((o.isNew() || heldFor.contains(o.getOrderId())) && findOrder(o.getOrderId()) == null) createOrder(o);
      // the group and parent saved of a sent order go onto the order the reload makes again under its id, or has made (regroup)
      for (MWOrder o : saved) if (!o.isNew()) synchronized (orders) { sent.put(o.getOrderId(), o); if (orders.get(o.getOrderId()) != null) regroup((MWOrder) orders.get(o.getOrderId())); }
    }
    catch (Exception e) { e.printStackTrace(); }
  }

  static JSONObject toJSON(MWOrder o)
  {
    JSONObject j = new JSONObject();
    j.put("id", o.getOrderId());
    j.put("account", o.getAccountID());
    j.put("symbol", o.getInstrument() == null ? null : o.getInstrument().getSymbol());
    j.put("action", String.valueOf(o.getAction()));
    j.put("type", String.valueOf(o.getType()));
    if (o.getStatus() != null) j.put("status", o.getStatus().name());
    if (o.getTif() != null) j.put("tif", o.getTif().name());
    // an order not sent yet (an exit held for its entry's fill, a draft) at the quantity and prices it is to be sent at
    j.put("quantity", o.isNew() ? o.getAdjustedQuantity() : o.getQuantity());
    j.put("filled", o.getFilled());
    j.put("limitPrice", (double) (o.isNew() ? o.getAdjustedLimitPrice() : o.getLimitPrice()));
    j.put("auxPrice", (double) (o.isNew() ? o.getAdjustedAuxPrice() : o.getAuxPrice()));
    if (o.getOCAId() != null) j.put("oca", o.getOCAId());
    if (o.getParentId() != null) j.put("parent", o.getParentId());
    if (o.getTag() != null) j.put("tag", o.getTag());
    return j;
  }

  static MWOrder fromJSON(JSONObject j)
  {
    MWInstrument instr = MWInstrument.get(j.str("symbol"));
    if (instr == null) return null;
    String st = j.str("status");
    MWOrder o = new MWOrder(j.str("account"), j.str("id"), LiveTicker.get(instr), OrderAction.valueOf(j.str("action")),
        OrderType.valueOf(j.str("type")), st == null ? null : OrderStatus.valueOf(st));
    if (j.str("tif") != null) o.setTif(TIF.valueOf(j.str("tif")));
    o.setQuantity(j.getFloat("quantity", 0));
    o.setFilled(j.getFloat("filled", 0));
    o.setLimitPrice(j.getFloat("limitPrice", 0));
    o.setAuxPrice(j.getFloat("auxPrice", 0));
    o.setOCAId(j.str("oca"));
    o.setParentId(j.str("parent"));
    o.setTag(j.str("tag"));
    // the ids made this session (L, OCO, OSO and a number) go on past those read back, so no new order takes one
    for (String id : new String[] { o.getOrderId(), o.getOCAId() }) if (id != null && id.matches("(L|OCO|OSO)\\d+")) seq.accumulateAndGet(Long.parseLong(id.replaceAll("\\D", "")), Math::max);
    return o;
  }

  private static final Map orders = new LinkedHashMap();
  /** The sent orders dropped at a reload or saved in orders.json, by id: their group and parent go onto the orders made again (regroup). */
  private static final Map sent = new java.util.HashMap();
  private static final List<OrderListener> listeners = new CopyOnWriteArrayList<>();
  private static final AtomicLong seq = new AtomicLong();
}
