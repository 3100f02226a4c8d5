package com.melsanex.platform.service;

/**
 * Something that resumes work after the computer wakes from sleep.
 */
public interface Wakeable
{
  void onWakeup();
}
