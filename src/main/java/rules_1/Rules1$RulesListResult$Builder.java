package rules_1;

import com.google.protobuf.AbstractMessageLite$Builder;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors$Descriptor;
import com.google.protobuf.Descriptors$FieldDescriptor;
import com.google.protobuf.Descriptors$OneofDescriptor;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3$Builder;
import com.google.protobuf.GeneratedMessageV3$BuilderParent;
import com.google.protobuf.GeneratedMessageV3$FieldAccessorTable;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code rules_1.RulesListResult}
 */
public final class Rules1$RulesListResult$Builder extends
        GeneratedMessageV3$Builder implements
        Rules1$RulesListResultOrBuilder {
    public static final Descriptors$Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_RulesListResult_descriptor;
    }

    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_RulesListResult_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Rules1$RulesListResult.class,
                        Rules1$RulesListResult$Builder.class);
    }

    Rules1$RulesListResult$Builder() {
        maybeForceBuilderInitialization();
    }

    private Rules1$RulesListResult$Builder(GeneratedMessageV3$BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * When alwaysUseFieldBuilders is true, the field builder is created eagerly, so the
     * builder-form path is always taken.
     */
    private void maybeForceBuilderInitialization() {
        if (Rules1$RulesListResult.alwaysUseFieldBuilders) {
            getRuleDefinitionFieldBuilder();
        }
    }

    public Rules1$RulesListResult$Builder clear() {
        super.clear();
        // In list form, resetting to the shared empty list drops ownership. In builder form, the
        // field builder clears itself and keeps its parent link.
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
        } else {
            ruleDefinitionBuilder_.clear();
        }
        return this;
    }

    public Descriptors$Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_RulesListResult_descriptor;
    }

    public Rules1$RulesListResult getDefaultInstanceForType() {
        return Rules1$RulesListResult.getDefaultInstance();
    }

    public Rules1$RulesListResult build() {
        Rules1$RulesListResult result = buildPartial();
        // build rejects the result when any nested RuleDefinition is uninitialized, and
        // buildPartial does not check this.
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    public Rules1$RulesListResult buildPartial() {
        Rules1$RulesListResult result = new Rules1$RulesListResult(this);
        int from_bitField0_ = bitField0_;
        if (ruleDefinitionBuilder_ == null) {
            // Freezing the owned list and clearing the bit hands it to the message. A later edit
            // on this builder then copies it first, so the built message never changes.
            if (((bitField0_ & 0x00000001) == 0x00000001)) {
                ruleDefinition_ = java.util.Collections.unmodifiableList(ruleDefinition_);
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.ruleDefinition_ = ruleDefinition_;
        } else {
            result.ruleDefinition_ = ruleDefinitionBuilder_.build();
        }
        onBuilt();
        return result;
    }

    public Rules1$RulesListResult$Builder clone() {
        return (Rules1$RulesListResult$Builder) super.clone();
    }

    public Rules1$RulesListResult$Builder setField(
            Descriptors$FieldDescriptor field,
            Object value) {
        return (Rules1$RulesListResult$Builder) super.setField(field, value);
    }

    public Rules1$RulesListResult$Builder clearField(
            Descriptors$FieldDescriptor field) {
        return (Rules1$RulesListResult$Builder) super.clearField(field);
    }

    public Rules1$RulesListResult$Builder clearOneof(
            Descriptors$OneofDescriptor oneof) {
        return (Rules1$RulesListResult$Builder) super.clearOneof(oneof);
    }

    public Rules1$RulesListResult$Builder setRepeatedField(
            Descriptors$FieldDescriptor field,
            int index, Object value) {
        return (Rules1$RulesListResult$Builder) super.setRepeatedField(field, index, value);
    }

    public Rules1$RulesListResult$Builder addRepeatedField(
            Descriptors$FieldDescriptor field,
            Object value) {
        return (Rules1$RulesListResult$Builder) super.addRepeatedField(field, value);
    }

    public Rules1$RulesListResult$Builder mergeFrom(Message other) {
        if (other instanceof Rules1$RulesListResult) {
            return mergeFrom((Rules1$RulesListResult) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public Rules1$RulesListResult$Builder mergeFrom(Rules1$RulesListResult other) {
        // Merging the default instance adds nothing, so the method returns before touching state
        // or firing onChanged.
        if (other == Rules1$RulesListResult.getDefaultInstance()) {
            return this;
        }
        if (ruleDefinitionBuilder_ == null) {
            if (!other.ruleDefinition_.isEmpty()) {
                if (ruleDefinition_.isEmpty()) {
                    // If this builder is empty, it shares the other message's immutable list
                    // instead of copying it. The bit is cleared so that any later write copies
                    // first.
                    ruleDefinition_ = other.ruleDefinition_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    ensureRuleDefinitionIsMutable();
                    ruleDefinition_.addAll(other.ruleDefinition_);
                }
                onChanged();
            }
        } else {
            if (!other.ruleDefinition_.isEmpty()) {
                // An empty field builder is discarded so the other message's list can be shared
                // directly. It is recreated only when alwaysUseFieldBuilders forces it.
                if (ruleDefinitionBuilder_.isEmpty()) {
                    ruleDefinitionBuilder_.dispose();
                    ruleDefinitionBuilder_ = null;
                    ruleDefinition_ = other.ruleDefinition_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                    ruleDefinitionBuilder_ =
                            Rules1$RulesListResult.alwaysUseFieldBuilders ? getRuleDefinitionFieldBuilder() : null;
                } else {
                    ruleDefinitionBuilder_.addAllMessages(other.ruleDefinition_);
                }
            }
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
    }

    /**
     * Initialized only when every element is initialized, so an empty list counts as initialized.
     */
    public final boolean isInitialized() {
        for (int i = 0; i < getRuleDefinitionCount(); i++) {
            if (!getRuleDefinition(i).isInitialized()) {
                return false;
            }
        }
        return true;
    }

    public Rules1$RulesListResult$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) {
        try {
            Rules1$RulesListResult parsedMessage = null;
            try {
                parsedMessage = (Rules1$RulesListResult) Rules1$RulesListResult.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse failure, whatever was read before the error is still merged by the
                // finally block, and then the underlying IOException is rethrown.
                parsedMessage = (Rules1$RulesListResult) e.getUnfinishedMessage();
                throw e.unwrapIOException();
            } finally {
                if (parsedMessage != null) {
                    mergeFrom(parsedMessage);
                }
            }
            return this;
        } catch (Throwable undeclared) {
            // Lets checked exceptions escape without being declared on this signature.
            throw rethrow$(undeclared);
        }
    }

    /**
     * Bit 0x00000001 set means ruleDefinition_ is a private ArrayList this builder may change in
     * place. When it is clear, the list may be shared (empty list, another message's list, or an
     * unmodifiable view) and must be copied before any write.
     */
    private int bitField0_;

    private java.util.List ruleDefinition_ = java.util.Collections.emptyList();

    /**
     * Copy-on-write guard: the first mutation copies the possibly shared list into an ArrayList,
     * and later mutations reuse it until the bit is cleared again.
     */
    private void ensureRuleDefinitionIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
            ruleDefinition_ = new java.util.ArrayList(ruleDefinition_);
            bitField0_ |= 0x00000001;
        }
    }

    private RepeatedFieldBuilderV3 ruleDefinitionBuilder_;

    public java.util.List getRuleDefinitionList() {
        if (ruleDefinitionBuilder_ == null) {
            // An unmodifiable view stops callers from bypassing the ownership bit.
            return java.util.Collections.unmodifiableList(ruleDefinition_);
        } else {
            return ruleDefinitionBuilder_.getMessageList();
        }
    }

    public int getRuleDefinitionCount() {
        if (ruleDefinitionBuilder_ == null) {
            return ruleDefinition_.size();
        } else {
            return ruleDefinitionBuilder_.getCount();
        }
    }

    public Rules1$RuleDefinition getRuleDefinition(int index) {
        if (ruleDefinitionBuilder_ == null) {
            return (Rules1$RuleDefinition) ruleDefinition_.get(index);
        } else {
            return (Rules1$RuleDefinition) ruleDefinitionBuilder_.getMessage(index);
        }
    }

    public Rules1$RulesListResult$Builder setRuleDefinition(
            int index,
            Rules1$RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            // A null element is rejected here. In builder form the null check is left to the field
            // builder.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.set(index, value);
            onChanged();
        } else {
            ruleDefinitionBuilder_.setMessage(index, value);
        }
        return this;
    }

    public Rules1$RulesListResult$Builder setRuleDefinition(
            int index,
            Rules1$RuleDefinition$Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            // builderForValue is built at call time, so later changes to that builder do not reach
            // this list.
            ruleDefinition_.set(index, builderForValue.build());
            onChanged();
        } else {
            ruleDefinitionBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
    }

    public Rules1$RulesListResult$Builder addRuleDefinition(Rules1$RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(value);
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(value);
        }
        return this;
    }

    public Rules1$RulesListResult$Builder addRuleDefinition(
            int index,
            Rules1$RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(index, value);
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(index, value);
        }
        return this;
    }

    public Rules1$RulesListResult$Builder addRuleDefinition(
            Rules1$RuleDefinition$Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(builderForValue.build());
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(builderForValue.build());
        }
        return this;
    }

    public Rules1$RulesListResult$Builder addRuleDefinition(
            int index,
            Rules1$RuleDefinition$Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(index, builderForValue.build());
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
    }

    public Rules1$RulesListResult$Builder addAllRuleDefinition(
            Iterable values) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            // AbstractMessageLite$Builder.addAll checks the values for nulls while appending them.
            AbstractMessageLite$Builder.addAll(
                    values, ruleDefinition_);
            onChanged();
        } else {
            ruleDefinitionBuilder_.addAllMessages(values);
        }
        return this;
    }

    public Rules1$RulesListResult$Builder clearRuleDefinition() {
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
        } else {
            ruleDefinitionBuilder_.clear();
        }
        return this;
    }

    public Rules1$RulesListResult$Builder removeRuleDefinition(int index) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.remove(index);
            onChanged();
        } else {
            ruleDefinitionBuilder_.remove(index);
        }
        return this;
    }

    /**
     * Asking for a nested builder always forces the field-builder form for the rest of this
     * builder's life.
     */
    public Rules1$RuleDefinition$Builder getRuleDefinitionBuilder(
            int index) {
        return (Rules1$RuleDefinition$Builder) getRuleDefinitionFieldBuilder().getBuilder(index);
    }

    public Rules1$RuleDefinitionOrBuilder getRuleDefinitionOrBuilder(
            int index) {
        if (ruleDefinitionBuilder_ == null) {
            return (Rules1$RuleDefinitionOrBuilder) ruleDefinition_.get(index);
        } else {
            return (Rules1$RuleDefinitionOrBuilder) ruleDefinitionBuilder_.getMessageOrBuilder(index);
        }
    }

    public java.util.List getRuleDefinitionOrBuilderList() {
        if (ruleDefinitionBuilder_ != null ) {
            return ruleDefinitionBuilder_.getMessageOrBuilderList();
        } else {
            return java.util.Collections.unmodifiableList(ruleDefinition_);
        }
    }

    public Rules1$RuleDefinition$Builder addRuleDefinitionBuilder() {
        // Appends a new element that starts from the RuleDefinition default instance and returns
        // its live builder.
        return (Rules1$RuleDefinition$Builder) getRuleDefinitionFieldBuilder().addBuilder(
                Rules1$RuleDefinition.getDefaultInstance());
    }

    public Rules1$RuleDefinition$Builder addRuleDefinitionBuilder(
            int index) {
        return (Rules1$RuleDefinition$Builder) getRuleDefinitionFieldBuilder().addBuilder(
                index, Rules1$RuleDefinition.getDefaultInstance());
    }

    public java.util.List getRuleDefinitionBuilderList() {
        return getRuleDefinitionFieldBuilder().getBuilderList();
    }

    /**
     * Lazily switches to the field-builder form. The ownership bit tells the field builder whether
     * it may mutate the handed-over list. Nulling ruleDefinition_ afterwards keeps the two forms
     * from diverging.
     */
    private RepeatedFieldBuilderV3 getRuleDefinitionFieldBuilder() {
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinitionBuilder_ = new RepeatedFieldBuilderV3(
                    ruleDefinition_,
                    ((bitField0_ & 0x00000001) == 0x00000001),
                    getParentForChildren(),
                    isClean());
            ruleDefinition_ = null;
        }
        return ruleDefinitionBuilder_;
    }

    public final Rules1$RulesListResult$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$RulesListResult$Builder) super.setUnknownFields(unknownFields);
    }

    public final Rules1$RulesListResult$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$RulesListResult$Builder) super.mergeUnknownFields(unknownFields);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
