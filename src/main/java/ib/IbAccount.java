package ib;

import com.melsanex.platform.common.Enums.IBAccountType;
import com.melsanex.platform.common.Enums.ServiceType;
import com.melsanex.platform.databean.Account;

/**
 * An account the broker's gateway manages: a plain account, or an advisor's group (with the
 * method its orders are allocated by) or allocation profile, which orders name instead of an
 * account.
 */
public class IbAccount extends Account
{
  private final IBAccountType accountType;
  private final String faMethod;

  public IbAccount(String accountId, IBAccountType accountType, String faMethod)
  {
    super(accountId);
    this.accountType = accountType;
    this.faMethod = faMethod;
    setServiceType(ServiceType.IB);
  }

  public IBAccountType getAccountType() { return accountType; }

  public String getFaMethod() { return faMethod; }
}
