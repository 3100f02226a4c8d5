package com.melsanex.platform.databean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/** The currency balances of all accounts; BalanceTotal adds them up. */
public class BalanceDirectory
{
  private BalanceDirectory() {}

  public static List<Balance> getAll() { return new ArrayList<>(balances); }

  public static List<Balance> getByAccount(String accountId)
  {
    List<Balance> l = new ArrayList<>();
    for (Balance b : balances) if (Objects.equals(accountId, b.getAccountId())) l.add(b);
    return l;
  }

  /** Replaces the balances of an account with the list a service reported. */
  public static void update(List<Balance> list, String accountId)
  {
    for (Balance b : getByAccount(accountId)) {
      if (list.contains(b)) continue;
      balances.remove(b);
      BalanceTotal.getInstance().remove(b);
    }
    for (Balance b : list) {
      if (balances.contains(b)) continue;
      balances.add(b);
      BalanceTotal.getInstance().add(b);
    }
    BalanceTotal.getInstance().update();
  }

  private static final List<Balance> balances = new CopyOnWriteArrayList<>();
}
