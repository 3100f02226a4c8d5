/*
 * Keeps a shared map of rates keyed by currency string. loadRates fills it from a JSON object, and
 * toJson serialises it back. Every map access synchronizes on the map itself.
 */
package com.melsanex.platform.common;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.melsanex.common.CollectionUtil;
import org.json.JSONObject;

public class InterestRates
{
  public static double getRate( String currency )
  {
    synchronized( rates )
    {
      Double rate = rates.get( currency );
      if ( rate == null )
      {
        // Unknown currencies borrow the USD rate, or get 0.0 if USD is missing too, so an empty
        // map gives 0.0 for every key.
        rate = rates.get( "USD" );
        return ( rate == null ) ? 0.0 : rate;
      }
      return rate;
    }
  }

  public static void loadRates( String json )
  {
    json = CollectionUtil.normalize( json );
    if ( CollectionUtil.isBlank( json ) ) return;

    try
    {
      JSONObject data = new JSONObject( json );
      for( Iterator iter = data.keys(); iter.hasNext(); )
      {
        String key = CollectionUtil.asString( iter.next() );
        // JSON nulls are skipped and keep any earlier rate; a non-numeric value throws, ending the
        // loop with earlier keys already stored.
        if ( data.isNull(key) ) continue;

        double rate = data.getDouble( key );
        putRate( key, rate );
      }
    }
    catch( Exception e )
    {
      CollectionUtil.logger.warning( "InterestRates::read() bad json string: "+json );
    }
  }

  public static String toJson()
  {
    String result = "{";
    boolean first = true;
    synchronized( rates )
    {
      for( String key : rates.keySet() )
      {
        if ( first ) first = false;
        else result += ",";
        // Keys come out in insertion order, e.g. { "USD":0.05, "EUR":0.03 }.
        result += " \"" + key + "\":" + rates.get( key );
      }
    }
    result += " }";
    return result;
  }

  static void putRate( String key, double val )
  {
    synchronized( rates )
    {
      rates.put( key, val );
    }
  }

  static Map<String, Double> rates = new LinkedHashMap<String, Double>();
}
