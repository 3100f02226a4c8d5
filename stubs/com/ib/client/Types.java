// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. The kinds of security a contract names.
package com.ib.client;

public class Types
{
  public enum SecType
  {
    STK, OPT, FUT, CONTFUT, FOP, CASH, IND, CFD, CMDTY, BOND, WAR, FUND, CRYPTO
  }
}
