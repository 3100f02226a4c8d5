package rules_1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import google.protobuf.TimestampProto$Timestamp;
import google.protobuf.TimestampProto$TimestampOrBuilder;

import java.util.List;

/**
 * Read access shared by RuleDefinition and its builder. The has methods report presence for the
 * singular fields; unset message fields return their default instance.
 */
public  interface Rules1$RuleDefinitionOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * Ruleset ID
     * </pre>
     */
    boolean hasRuleId();
    /**
     * <pre>
     * Ruleset ID
     * </pre>
     */
    String getRuleId();
    /**
     * <pre>
     * Ruleset ID
     * </pre>
     */
    ByteString
    getRuleIdBytes();

    /**
     * <pre>
     * A list of tags
     * </pre>
     */
    List<String>
    getRuleTagList();
    /**
     * <pre>
     * A list of tags
     * </pre>
     */
    int getRuleTagCount();
    /**
     * <pre>
     * A list of tags
     * </pre>
     */
    String getRuleTag(int index);
    /**
     * <pre>
     * A list of tags
     * </pre>
     */
    ByteString
    getRuleTagBytes(int index);

    /**
     * <pre>
     * Ruleset expiration time
     * </pre>
     */
    boolean hasExpirationUtcTime();
    /**
     * <pre>
     * Ruleset expiration time
     * </pre>
     */
    TimestampProto$Timestamp getExpirationUtcTime();
    /**
     * <pre>
     * Ruleset expiration time
     * </pre>
     */
    TimestampProto$TimestampOrBuilder getExpirationUtcTimeOrBuilder();

    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    List<Rules1$Action>
    getActionList();
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    Rules1$Action getAction(int index);
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    int getActionCount();
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    List<? extends Rules1$ActionOrBuilder>
    getActionOrBuilderList();
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    Rules1$ActionOrBuilder getActionOrBuilder(
            int index);

    /**
     * <pre>
     * Type-specific rules
     * </pre>
     */
    boolean hasOrderEventRule();
    /**
     * <pre>
     * Type-specific rules
     * </pre>
     */
    Rules1$OrderEventRule getOrderEventRule();
    /**
     * <pre>
     * Type-specific rules
     * </pre>
     */
    Rules1$OrderEventRuleOrBuilder getOrderEventRuleOrBuilder();
}
