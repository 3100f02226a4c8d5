package com.melsanex.platform.databean;

/**
 * Account built from replay settings; its name is its account ID.
 */
public class ReplayAccount extends Account
{
  public ReplayAccount(ReplaySettings replaySettings)
  {
    // Balance and cash balance both start from the replay cash balance.
    super(replaySettings.getAccountID());
    setBalance(replaySettings.getCashBalance());
    setCashBalance(replaySettings.getCashBalance());
    setBaseCurrency(replaySettings.getBaseCurrency());
    includeCommission = replaySettings.isIncludeCommission();
  }

  /** Replay fills are charged commission when the replay settings say so. */
  public boolean isIncludeCommission() { return includeCommission; }

  @Override
  public String getAccountName()
  {
    return getAccountID();
  }

  /**
   * Designates this type of account as a Replay account.
   */
  @Override
  public boolean isReplay()
  {
    return true;
  }

  private boolean includeCommission;
}
