package rules_1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read view shared by the request message and its builder.
 */
public interface Rules1$SetRuleRequestOrBuilder extends
        MessageOrBuilder {

    /**
     * @return Whether the ruleDefinition field is set.
     */
    boolean hasRuleDefinition();
    /**
     * @return The ruleDefinition.
     */
    Rules1$RuleDefinition getRuleDefinition();

    /**
     * Never null: falls back to the default RuleDefinition when unset.
     */
    Rules1$RuleDefinitionOrBuilder getRuleDefinitionOrBuilder();
}
