// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. The quote fields the gateway reports in tickPrice, tickSize and
// tickString.
package com.ib.client;

public enum TickType
{
  BID, ASK, LAST, BID_SIZE, ASK_SIZE, LAST_SIZE, OPEN, HIGH, LOW, CLOSE, VOLUME, LAST_TIMESTAMP
}
