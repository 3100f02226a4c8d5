/*
 * Keeps a named strategy's entry and exit orders and two flags, and loads them from JSON or from
 * an XML element. Both readers end in the JSONObject constructors of EntryOrder and ExitOrder,
 * because attrs first turns the XML attributes into a JSONObject. The order lists are final and
 * handed out as they are, so changing what getEntries or getExits returns changes the strategy.
 */
package com.melsanex.platform.databean;

import app.util.JsonPersistable;
import app.util.JsonText;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.xml.XmlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * A named set of entry orders (placed around a price) and exit orders (placed around the entry),
 * with offsets in ticks from that price or, when absolute, as prices.
 */
public class EntryExitStrategy implements JsonText, JsonPersistable
{
  public EntryExitStrategy() {}

  public EntryExitStrategy(String name) { this.name = name; }

  public EntryExitStrategy(JSONObject jo) { fromJSON(jo); }

  /**
   * Appends in the given order; orders already in the list stay, and the same order may be added
   * twice.
   */
  public void addEntry(EntryOrder... orders) { entries.addAll(Arrays.asList(orders)); }
  public void addExit(ExitOrder... orders) { exits.addAll(Arrays.asList(orders)); }

  public String getName() { return name; }
  public List<EntryOrder> getEntries() { return entries; }
  public List<ExitOrder> getExits() { return exits; }
  public boolean isAbsoluteOffset() { return absoluteOffset; }
  public void setAbsoluteOffset(boolean b) { absoluteOffset = b; }
  /** The exits take the quantity of the filled entry. */
  public boolean isAdjustExitSize() { return adjustExitSize; }
  public void setAdjustExitSize(boolean b) { adjustExitSize = b; }

  @Override
  public List getNVPs()
  {
    return CollectionUtil.asList(nvpString("name", name), nvp("absoluteOffset", absoluteOffset, false),
      nvp("adjustExitSize", adjustExitSize, false), nvp("entries", entries), nvp("exits", exits));
  }

  @Override
  public void fromJSON(JSONObject jo)
  {
    name = jo.str("name");
    absoluteOffset = jo.is("absoluteOffset", false);
    adjustExitSize = jo.is("adjustExitSize", false);
    // The lists are cleared first, so fromJSON replaces the orders rather than adding to them.
    entries.clear();
    for (JSONObject o : jo.getObjList("entries")) entries.add(new EntryOrder(o));
    exits.clear();
    for (JSONObject o : jo.getObjList("exits")) exits.add(new ExitOrder(o));
  }

  /** Reads a strategy element of an older settings file: its attributes, entry and exit children. */
  public void readXML(Element e)
  {
    name = e.getAttribute("name");
    absoluteOffset = CollectionUtil.toBoolean(e.getAttribute("absoluteOffset"));
    adjustExitSize = CollectionUtil.toBoolean(e.getAttribute("adjustExitSize"));
    // Unlike fromJSON, nothing is cleared here, so each entry and exit child is added after any
    // orders already held.
    for (Element c : XmlUtil.getChildren("entry", e)) entries.add(new EntryOrder(attrs(c)));
    for (Element c : XmlUtil.getChildren("exit", e)) exits.add(new ExitOrder(attrs(c)));
  }

  /**
   * Copies every attribute into a new JSONObject under the attribute's own name, with its text as
   * the value; an element with type and quantity attributes gives two entries, both strings.
   */
  private static JSONObject attrs(Element e)
  {
    JSONObject jo = new JSONObject();
    for (int i = 0; i < e.getAttributes().getLength(); i++) jo.put(e.getAttributes().item(i).getNodeName(), e.getAttributes().item(i).getNodeValue());
    return jo;
  }

  @Override
  public String toString() { return name; }

  private String name;
  private boolean absoluteOffset, adjustExitSize;
  private final List<EntryOrder> entries = new ArrayList<>();
  private final List<ExitOrder> exits = new ArrayList<>();
}
