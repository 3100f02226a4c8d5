package cqg.service;

import com.melsanex.platform.databean.Account;

/**
 * An account of the CQG connection, filled from the server's accounts and balance reports.
 */
public class CqgAccount extends Account {

  public CqgAccount(String accountId) {
    super(accountId);
  }
}
