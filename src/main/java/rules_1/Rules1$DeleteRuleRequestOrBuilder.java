package rules_1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public  interface Rules1$DeleteRuleRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * True only when ruleId was explicitly set, even if it was set to an empty value.
   */
  boolean hasRuleId();
  String getRuleId();
  ByteString
      getRuleIdBytes();
}
