package rules_1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by RuleRequest and its builder, so code can read fields from either one without
 * building first.
 */
public  interface Rules1$RuleRequestOrBuilder extends
    MessageOrBuilder {

    boolean hasRequestId();

    /**
     * When unset, this returns the default value; use hasRequestId to tell unset apart from
     * set-to-default.
     */
    String getRequestId();

    ByteString
        getRequestIdBytes();

    boolean hasSetRuleRequest();

     Rules1$SetRuleRequest getSetRuleRequest();

     Rules1$SetRuleRequestOrBuilder getSetRuleRequestOrBuilder();

    boolean hasDeleteRuleRequest();

     Rules1$DeleteRuleRequest getDeleteRuleRequest();

     Rules1$DeleteRuleRequestOrBuilder getDeleteRuleRequestOrBuilder();

    boolean hasRulesListRequest();

     Rules1$RulesListRequest getRulesListRequest();

     Rules1$RulesListRequestOrBuilder getRulesListRequestOrBuilder();
  }
