package rules_1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Empty view: SetRuleResult defines no fields, only the common message accessors.
 */
public interface Rules1$SetRuleResultOrBuilder extends
        MessageOrBuilder {

}
