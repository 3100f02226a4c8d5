package com.melsanex.platform.service;

/**
 * A unit of work run by a service that may fail with any exception.
 */
public interface ThrowingTask
{
  void run() throws Exception;
}
