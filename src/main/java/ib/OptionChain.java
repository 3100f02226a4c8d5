package ib;

import java.util.Set;

/**
 * The options of an underlying on one exchange, as the gateway lists them: their expiries
 * ("yyyyMMdd", ContractMapper.EXPIRY_FORMAT) and strikes.
 */
class OptionChain
{
  final String exchange;
  final Set<String> expirations;
  final Set<Double> strikes;

  OptionChain(String exchange, Set<String> expirations, Set<Double> strikes)
  {
    this.exchange = exchange;
    this.expirations = expirations;
    this.strikes = strikes;
  }
}
