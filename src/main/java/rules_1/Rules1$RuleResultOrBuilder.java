package rules_1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import shared_1.Shared1$Text;
import shared_1.Shared1$TextOrBuilder;

public interface Rules1$RuleResultOrBuilder extends
    MessageOrBuilder {

  boolean hasRequestId();

  String getRequestId();

  ByteString
      getRequestIdBytes();

  boolean hasResultCode();

  /**
   * Returned as a plain int rather than ResultCode, so numbers with no matching constant still
   * come through.
   */
  int getResultCode();

  boolean hasDetails();

  Shared1$Text getDetails();

  Shared1$TextOrBuilder getDetailsOrBuilder();

  /**
   * The three result accessors below each carry their own presence check; a caller reads the one
   * whose has method is true.
   */
  boolean hasSetRuleResult();

  Rules1$SetRuleResult getSetRuleResult();

  Rules1$SetRuleResultOrBuilder getSetRuleResultOrBuilder();

  boolean hasDeleteRuleResult();

  Rules1$DeleteRuleResult getDeleteRuleResult();

  Rules1$DeleteRuleResultOrBuilder getDeleteRuleResultOrBuilder();

  boolean hasRulesListResult();

  Rules1$RulesListResult getRulesListResult();

  Rules1$RulesListResultOrBuilder getRulesListResultOrBuilder();
}
