package com.melsanex.platform.sdk.common;

import java.util.List;

/** The market depth: ask rows from the best ask up, bid rows from the best bid down. */
public interface DOM
{
  List<DOMRow> getAskRows();
  List<DOMRow> getBidRows();
}
