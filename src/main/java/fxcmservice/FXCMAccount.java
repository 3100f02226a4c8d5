package fxcmservice;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.databean.Account;

/**
 * An FXCM account: known to the program and its orders by its account number, and to FXCM's
 * messages by its account id (AcctID).
 */
public class FXCMAccount extends Account
{
  public FXCMAccount(String accountNumber)
  {
    super(accountNumber);
    setServiceType(Enums.ServiceType.FXCM);
  }

  /** The id FXCM's messages name the account by. */
  @Override
  public String getAccountId()
  {
    return accountId;
  }

  public void setAccountId(String accountId)
  {
    this.accountId = accountId;
  }

  private String accountId;
}
