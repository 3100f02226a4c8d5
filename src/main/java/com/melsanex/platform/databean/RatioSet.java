/*
 * Holds a named set of ratios: a sorted set of standard ratios plus twelve custom slots, each with
 * an enable flag and a value. updateAllRatios merges the standard ratios with the enabled custom
 * values into allRatios, so callers edit standard or custom entries first and then call it before
 * reading getAllRatios. Both sets are written as comma-joined text by getNVPs and split back and
 * parsed by fromJSON. The isGann and isFib checks classify a set only by its name.
 */
package com.melsanex.platform.databean;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONObject;

import com.melsanex.common.CollectionUtil;
import com.melsanex.platform.common.Messages;

import app.util.JsonPersistable;
import app.util.JsonText;

/**
 * A set of ratios used as a reference for ratio analysis.
 */
public class RatioSet implements JsonText, JsonPersistable
{
 public RatioSet(JSONObject jo) { fromJSON(jo); }
 public RatioSet()
 {
   for(int i=0; i < customEnabled.length; i++) customEnabled[i]=false;
   for(int i=0; i < customValues.length; i++) customValues[i]=0.0;
 }
 public RatioSet(String name)
 {
   this();
   this.name=name;
 }
  
 public boolean isDefault() { return defaultSet; }
 public void setDefault(boolean d) { defaultSet=d; }

 /**
  * Classification rests on the name alone, compared with the localized names Messages.get returns
  * for these keys, so a renamed set no longer matches.
  */
 public boolean isGann() { return CollectionUtil.isOneOf(getName(),new String[] {Messages.get("SET_GANN_RATIOS"),Messages.get("SET_GANN_EXT_RATIOS")}); }
 public boolean isFibNormal() { return CollectionUtil.isEqual(getName(),Messages.get("SET_FIB_NORMAL_RATIOS")); }
 public boolean isFibExt() { return CollectionUtil.isEqual(getName(),Messages.get("SET_FIB_EXT_RATIOS")); }
 public boolean isFibonacci() { return CollectionUtil.isOneOf(getName(),new String[] {Messages.get("SET_FIB_NORMAL_RATIOS"),Messages.get("SET_FIB_EXT_RATIOS")}); }
 
 public String getName() { return name; }
 public void setName(String name) { this.name = name; }

 public boolean isCustomEnabled(int index) { return customEnabled[index]; }
 public void setCustomEnabled(int index, boolean enabled) { customEnabled[index]=enabled; }
 public double getCustomValue(int index) { return customValues[index]; }
 public void setCustomValue(int index, double value) { customValues[index]=value; }
 
 public SortedSet getStandardRatios() { return standardRatios; }
 public SortedSet getAllRatios() { return allRatios; }
 /**
  * Rebuilds allRatios from scratch into a sorted set where duplicates collapse, e.g. standard
  * {0.382, 0.618} with slot 0 enabled at 1.272 and slot 1 enabled at 0.618 gives {0.382, 0.618,
  * 1.272}.
  */
 public void updateAllRatios() 
 {
   allRatios.clear();
   allRatios.addAll(standardRatios);
   for(int i=0; i < customEnabled.length; i++) 
   {
     if (customEnabled[i]) allRatios.add(customValues[i]);
   }
 }
 
 @Override
 public boolean equals(Object o)
 {
   // allRatios is left out of the comparison below because updateAllRatios derives it from the
   // fields that are compared.
   if (o == null || !(o instanceof RatioSet)) return false; 
   RatioSet b = (RatioSet)o;
   if (!CollectionUtil.isEqual(name, b.name)) return false;
   if (defaultSet != b.defaultSet) return false;
   for(int i=0; i < customEnabled.length; i++)
   {
     if (customEnabled[i] != b.customEnabled[i]) return false;
     if (customValues[i] != b.customValues[i]) return false;
   }
   if (!standardRatios.equals(b.standardRatios)) return false;
   return true;
 }

 @Override
 public String toString() { return name; }

 @Override
 public RatioSet clone()
 {
   try
   {
	   // super.clone copies fields shallowly, so the sets and arrays are copied here to keep edits
	   // to the copy from reaching the original.
	   RatioSet copy = (RatioSet)super.clone();
	   copy.standardRatios = new TreeSet(standardRatios);
	   copy.allRatios = new TreeSet(allRatios);
	   if (customEnabled != null) copy.customEnabled = customEnabled.clone();
	   if (customValues != null) copy.customValues = customValues.clone();
	   return copy;
   } catch (Exception e) { return null; }
 }
 
 @Override
 public List getNVPs()
 {
   return CollectionUtil.asList(nvpString("name",name),
     nvp("default",defaultSet,false),
     nvp("customEnabled",customEnabled),
     nvp("customValues",customValues),
     nvpText("standardRatios",CollectionUtil.join(standardRatios,",")),
     nvpText("allRatios",CollectionUtil.join(allRatios,",")));     
 }

 @Override
 public void fromJSON(JSONObject jo)
 {
   name = jo.str("name");
   defaultSet = jo.is("default",false);
   // The custom arrays are replaced by whatever the JSON reader returns, so their length follows
   // the stored data rather than the twelve slots made at construction.
   customEnabled = jo.getBooleanArray("customEnabled");
   customValues = jo.getDoubleArray("customValues");
   
   standardRatios.clear();
   for(String r : (List<String>)CollectionUtil.split(jo.str("standardRatios"),',')) standardRatios.add(CollectionUtil.parseRatio(r));
   // allRatios is restored from its own stored text, so a loaded set can be read without calling
   // updateAllRatios.
   allRatios.clear();
   for(String r : (List<String>)CollectionUtil.split(jo.str("allRatios"),',')) allRatios.add(CollectionUtil.parseRatio(r));
 }
 
 private String name;
 private boolean defaultSet=false;
 private boolean customEnabled[] = new boolean[12];
 private double customValues[] = new double[12];
 private SortedSet standardRatios = new TreeSet();
 private SortedSet allRatios = new TreeSet();
}
