package com.melsanex.common;

/** Another name some callers use for {@link CollectionUtil}; every member is CollectionUtil's. */
public class U extends CollectionUtil
{
  protected U() {}
}
