package com.melsanex.platform.service;

/**
 * Told by ServiceHome when a service connected, dropped or changed, so its data can be reloaded.
 */
@FunctionalInterface
public interface ServiceListener
{
  void serviceChanged(AbstractService service);
}
