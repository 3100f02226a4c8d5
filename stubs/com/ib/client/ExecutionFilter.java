// Part of the stand-in for the broker's Java client library (com.ib.client), which no registry here
// serves; see EClientSocket. Which fills reqExecutions asks for: those of a client id (0: any), an
// account (blank: any), at or after a time ("yyyyMMdd HH:mm:ss z", blank: any).
package com.ib.client;

public class ExecutionFilter
{
  private int clientId;
  private String acctCode;
  private String time;

  public int clientId() { return clientId; }
  public void clientId(int v) { clientId = v; }
  public String acctCode() { return acctCode; }
  public void acctCode(String v) { acctCode = v; }
  public String time() { return time; }
  public void time(String v) { time = v; }
}
