package rules_1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Protobuf type {@code rules_1.DeleteRuleResult}, which has no fields.
 */
public  interface Rules1$DeleteRuleResultOrBuilder extends
    MessageOrBuilder {
}
