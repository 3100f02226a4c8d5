package rules_1;

import com.google.protobuf.MessageOrBuilder;

/**
 * Read-only view of rules_1.RulesListResult shared by the message and its builder.
 */
public interface Rules1$RulesListResultOrBuilder extends
        MessageOrBuilder {
    java.util.List getRuleDefinitionList();

    Rules1$RuleDefinition getRuleDefinition(int index);

    int getRuleDefinitionCount();

    java.util.List getRuleDefinitionOrBuilderList();

    Rules1$RuleDefinitionOrBuilder getRuleDefinitionOrBuilder(
            int index);
}
