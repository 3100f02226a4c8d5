// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. One message of the plain wire format that this replacement and its
// stand-in gateway (standin.IbGateway) speak over their socket: one line of tab-separated fields,
// the first naming the message (a request's method or a callback's name); a tab, line break or
// backslash inside a field is written \t, \n or \\; an absent text is empty, a flag is 1 or 0. A
// contract, order and the other structures go as their fields in a fixed order.
package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the broker's real library, which frames each message with a four-byte length prefix and
 * ends each field with a null byte, this stub keeps one message as text fields. The fields are
 * filled in order by the add overloads and read back through one cursor that starts just past the
 * name. A field that is missing, or one that is empty, reads as 0, false or an empty text.
 */
public class EMessage
{
  private final List<String> fields = new ArrayList<>();
  private int next = 1;

  public EMessage(String name)
  {
    fields.add(name);
  }

  private EMessage() { }

  public String name() { return fields.get(0); }

  public boolean hasNext() { return next < fields.size(); }

  public EMessage add(Object value)
  {
    if (value instanceof Boolean) fields.add((Boolean)value ? "1" : "0");
    else fields.add(value == null ? "" : value.toString());
    return this;
  }

  public String nextString()
  {
    return next < fields.size() ? fields.get(next++) : "";
  }

  public int nextInt()
  {
    String s = nextString();
    return s.isEmpty() ? 0 : Integer.parseInt(s);
  }

  public long nextLong()
  {
    String s = nextString();
    return s.isEmpty() ? 0L : Long.parseLong(s);
  }

  public double nextDouble()
  {
    String s = nextString();
    return s.isEmpty() ? 0D : Double.parseDouble(s);
  }

  public boolean nextBool()
  {
    return "1".equals(nextString());
  }

  public EMessage add(Contract c)
  {
    return add(c.conid()).add(c.symbol()).add(c.secType()).add(c.lastTradeDateOrContractMonth()).add(c.strike()).add(c.right())
        .add(c.multiplier()).add(c.exchange()).add(c.primaryExch()).add(c.currency()).add(c.localSymbol()).add(c.includeExpired());
  }

  public Contract nextContract()
  {
    Contract c = new Contract();
    c.conid(nextInt());
    c.symbol(nextString());
    c.secType(nextString());
    c.lastTradeDateOrContractMonth(nextString());
    c.strike(nextDouble());
    c.right(nextString());
    c.multiplier(nextString());
    c.exchange(nextString());
    c.primaryExch(nextString());
    c.currency(nextString());
    c.localSymbol(nextString());
    c.includeExpired(nextBool());
    return c;
  }

  public EMessage add(ContractDetails d)
  {
    return add(d.contract()).add(d.longName()).add(d.minTick()).add(d.priceMagnifier()).add(d.underConid()).add(d.underSymbol());
  }

  public ContractDetails nextContractDetails()
  {
    ContractDetails d = new ContractDetails();
    d.contract(nextContract());
    d.longName(nextString());
    d.minTick(nextDouble());
    d.priceMagnifier(nextInt());
    d.underConid(nextInt());
    d.underSymbol(nextString());
    return d;
  }

  public EMessage add(Order o)
  {
    return add(o.orderId()).add(o.clientId()).add(o.permId()).add(o.parentId()).add(o.action()).add(o.totalQuantity())
        .add(o.orderType()).add(o.lmtPrice()).add(o.auxPrice()).add(o.tif()).add(o.goodTillDate()).add(o.outsideRth())
        .add(o.account()).add(o.faGroup()).add(o.faMethod()).add(o.faProfile()).add(o.ocaGroup()).add(o.ocaType());
  }

  public Order nextOrder()
  {
    Order o = new Order();
    o.orderId(nextInt());
    o.clientId(nextInt());
    o.permId(nextInt());
    o.parentId(nextInt());
    o.action(nextString());
    o.totalQuantity(nextDouble());
    o.orderType(nextString());
    o.lmtPrice(nextDouble());
    o.auxPrice(nextDouble());
    o.tif(nextString());
    o.goodTillDate(nextString());
    o.outsideRth(nextBool());
    o.account(nextString());
    o.faGroup(nextString());
    o.faMethod(nextString());
    o.faProfile(nextString());
    o.ocaGroup(nextString());
    o.ocaType(nextInt());
    return o;
  }

  public EMessage add(Execution e)
  {
    return add(e.execId()).add(e.orderId()).add(e.clientId()).add(e.permId()).add(e.time()).add(e.acctNumber()).add(e.side())
        .add(e.shares()).add(e.price()).add(e.cumQty()).add(e.avgPrice());
  }

  public Execution nextExecution()
  {
    Execution e = new Execution();
    e.execId(nextString());
    e.orderId(nextInt());
    e.clientId(nextInt());
    e.permId(nextInt());
    e.time(nextString());
    e.acctNumber(nextString());
    e.side(nextString());
    e.shares(nextDouble());
    e.price(nextDouble());
    e.cumQty(nextDouble());
    e.avgPrice(nextDouble());
    return e;
  }

  public EMessage add(ExecutionFilter f)
  {
    return add(f.clientId()).add(f.acctCode()).add(f.time());
  }

  public ExecutionFilter nextExecutionFilter()
  {
    ExecutionFilter f = new ExecutionFilter();
    f.clientId(nextInt());
    f.acctCode(nextString());
    f.time(nextString());
    return f;
  }

  public EMessage add(Bar b)
  {
    return add(b.time()).add(b.open()).add(b.high()).add(b.low()).add(b.close()).add(b.volume());
  }

  public Bar nextBar()
  {
    return new Bar(nextString(), nextDouble(), nextDouble(), nextDouble(), nextDouble(), nextLong());
  }

  public EMessage add(HistoricalTick t)
  {
    return add(t.time()).add(t.price()).add(t.size()).add(t.priceBid()).add(t.sizeBid()).add(t.priceAsk()).add(t.sizeAsk());
  }

  public HistoricalTick nextHistoricalTick()
  {
    return new HistoricalTick(nextLong(), nextDouble(), nextLong(), nextDouble(), nextLong(), nextDouble(), nextLong());
  }

  /** The message as one line, without its line break. */
  public String encode()
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < fields.size(); i++) {
      if (i > 0) sb.append('\t');
      String f = fields.get(i);
      for (int j = 0; j < f.length(); j++) {
        char ch = f.charAt(j);
        if (ch == '\\') sb.append("\\\\");
        else if (ch == '\t') sb.append("\\t");
        else if (ch == '\n') sb.append("\\n");
        else if (ch != '\r') sb.append(ch);
      }
    }
    return sb.toString();
  }

  public static EMessage decode(String line)
  {
    EMessage m = new EMessage();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (ch == '\t') {
        m.fields.add(sb.toString());
        sb.setLength(0);
      }
      else if (ch == '\\' && i + 1 < line.length()) {
        char esc = line.charAt(++i);
        sb.append(esc == 't' ? '\t' : esc == 'n' ? '\n' : esc);
      }
      else sb.append(ch);
    }
    m.fields.add(sb.toString());
    return m;
  }

  /** The next message on the stream, or null at its end. */
  public static EMessage read(BufferedReader in) throws IOException
  {
    String line = in.readLine();
    while (line != null && line.isEmpty())
      line = in.readLine();
    return line == null ? null : decode(line);
  }
}
