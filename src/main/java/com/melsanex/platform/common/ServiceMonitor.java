package com.melsanex.platform.common;

import com.melsanex.platform.service.BrokerService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The broker services that are running: each adds itself when it starts and removes itself when it
 * stops.
 */
public class ServiceMonitor
{
  private static final List<BrokerService> services = new CopyOnWriteArrayList<>();

  public static void add(BrokerService service) { if (!services.contains(service)) services.add(service); }
  public static void remove(BrokerService service) { services.remove(service); }
}
