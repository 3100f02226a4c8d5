package com.melsanex.platform.databean;

/** Told when a bean is added to, changed in or deleted from the list it is kept in. */
public interface DirectoryListener
{
  default void created(Object bean) {}
  default void updated(Object bean) {}
  default void deleted(Object bean) {}
}
