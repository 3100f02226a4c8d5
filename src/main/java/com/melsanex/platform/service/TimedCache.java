package com.melsanex.platform.service;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxSize entries, each kept for ttl ms; the oldest entry goes first when full.
 */
class TimedCache
{
  TimedCache(int maxSize, long ttl)
  {
    this.maxSize=maxSize;
    this.ttl=ttl;
  }

  synchronized Object get(Object key)
  {
    Object[] e=map.get(key);
    if (e==null) return null;
    if (System.currentTimeMillis()-(Long)e[1]>ttl)
    {
      map.remove(key);
      return null;
    }
    return e[0];
  }

  synchronized void put(Object key, Object value)
  {
    map.put(key, new Object[] { value, System.currentTimeMillis() });
  }

  private final int maxSize;
  private final long ttl;
  private final Map<Object, Object[]> map=new LinkedHashMap<Object, Object[]>()
  {
    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object[]> eldest)
    {
      return size()>maxSize;
    }
  };
}
