/*
 * Holds one exit order's type, quantity and offset, built directly or from JSON. getNVPs writes
 * the three values under the same keys that fromJSON reads, so a saved order reads back unchanged.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Enums.OrderType;

import java.util.List;

import org.json.JSONObject;

/** An exit order of an entry/exit strategy: its type, quantity and offset from the entry. */
public class ExitOrder implements JsonText, JsonPersistable
{
  public ExitOrder(OrderType type, int quantity, int offset)
  {
    this.type = type; this.quantity = quantity; this.offset = offset;
  }

  public ExitOrder(JSONObject jo) { fromJSON(jo); }

  @Override
  public List getNVPs() { return CollectionUtil.asList(nvp("type", type), nvp("quantity", quantity), nvp("offset", offset)); }

  @Override
  public void fromJSON(JSONObject jo)
  {
    // OrderType.valueOf throws on a null name or on a name matching no constant, so a stored type
    // must spell an enum constant exactly.
    type = OrderType.valueOf(jo.str("type"));
    // 1 and 0 are passed as the fallbacks for quantity and offset.
    quantity = jo.getInt("quantity", 1);
    offset = jo.getInt("offset", 0);
  }

  public OrderType getType() { return type; }
  public int getQuantity() { return quantity; }
  public int getOffset() { return offset; }

  private OrderType type;
  private int quantity, offset;
}
