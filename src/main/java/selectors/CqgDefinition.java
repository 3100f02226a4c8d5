package selectors;

import com.melsanex.platform.common.Enums;
import com.melsanex.platform.service.ServiceDefinition;

/**
 * The CQG service's definition, which a CqgService made without one is given: it trades.
 */
public class CqgDefinition extends ServiceDefinition {

  public CqgDefinition() {
    super(Enums.ServiceType.CQG, "CQG", "CQG", null, null, null, false);
  }

  @Override
  public boolean supportsTrading() {
    return true;
  }
}
