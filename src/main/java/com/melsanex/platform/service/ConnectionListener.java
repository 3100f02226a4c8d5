package com.melsanex.platform.service;

/**
 * Told by ServiceHome when a service connects or drops; a blank message means it was closed on
 * purpose.
 */
public interface ConnectionListener
{
  void connected(AbstractService service);

  void onServiceDisconnected(AbstractService service, String msg);
}
