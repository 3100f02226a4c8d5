/*
 * Holds one entry order's type, side, quantity and offset, which are set by the four-value
 * constructor or read from JSON under the same four keys getNVPs writes; only fromJSON changes
 * them afterwards.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.OrderAction;
import com.melsanex.platform.common.Enums.OrderType;

import java.util.List;

import org.json.JSONObject;

/** An entry order of an entry/exit strategy: its type and side, quantity and offset from the price. */
public class EntryOrder implements JsonText, JsonPersistable
{
  public EntryOrder(OrderType type, OrderAction action, int quantity, int offset)
  {
    this.type = type; this.action = action; this.quantity = quantity; this.offset = offset;
  }

  public EntryOrder(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvp("type", type), nvp("action", action), nvp("quantity", quantity), nvp("offset", offset)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // valueOf throws IllegalArgumentException for a name that is no constant, so an unknown type
    // or action stops the read.
    type = OrderType.valueOf(jo.str("type"));
    action = OrderAction.valueOf(jo.str("action"));
    // A missing quantity reads as 1 and a missing offset as 0.
    quantity = jo.getInt("quantity", 1);
    offset = jo.getInt("offset", 0);
  }

  public OrderType getType() { return type; }
  public OrderAction getAction() { return action; }
  public int getQuantity() { return quantity; }
  public int getOffset() { return offset; }

  private OrderType type;
  private OrderAction action;
  private int quantity, offset;
}
