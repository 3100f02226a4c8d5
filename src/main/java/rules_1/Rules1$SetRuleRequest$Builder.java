package rules_1;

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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;
import java.io.IOException;

/**
 * <p>Protobuf type {@code rules_1.SetRuleRequest}</p>
 */
public  final   class Rules1$SetRuleRequest$Builder extends
        GeneratedMessageV3$Builder implements
        Rules1$SetRuleRequestOrBuilder {

    /**
     * Shared schema descriptor for rules_1.SetRuleRequest; getDescriptorForType returns the same
     * object.
     */
    public static final  Descriptors$Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_SetRuleRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        // Accessor table is filled in on first use, so reflective setField/clearField calls work
        // only after this returns.
        return Rules1.internal_static_rules_1_SetRuleRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(Rules1$SetRuleRequest.class, Rules1$SetRuleRequest$Builder.class);
    }

    Rules1$SetRuleRequest$Builder() {
        maybeForceBuilderInitialization();
    }

    private Rules1$SetRuleRequest$Builder(GeneratedMessageV3$BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * When field builders are forced on, the nested builder is created eagerly so the
     * ruleDefinition value always lives in ruleDefinitionBuilder_.
     */
    private void maybeForceBuilderInitialization() {
        if (Rules1$SetRuleRequest.alwaysUseFieldBuilders) {
            getRuleDefinitionFieldBuilder();
        }
    }

    @Override
    public Rules1$SetRuleRequest$Builder clear() {
        super.clear();
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = null;
        } else {
            ruleDefinitionBuilder_.clear();
        }
        // Clearing bit 0 makes hasRuleDefinition false even if a nested builder still exists.
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
    }

    @Override
    public Descriptors$Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_SetRuleRequest_descriptor;
    }

    @Override
    public Rules1$SetRuleRequest getDefaultInstanceForType() {
        return Rules1$SetRuleRequest.getDefaultInstance();
    }

    @Override
    public Rules1$SetRuleRequest build() {
        Rules1$SetRuleRequest result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public Rules1$SetRuleRequest buildPartial() {
        // Presence bits are copied explicitly below; the new message does not read bitField0_ from
        // this builder.
        Rules1$SetRuleRequest result = new Rules1$SetRuleRequest(this);
        int from_bitField0_ = bitField0_;
        int to_bitField0_ = 0;
        // Only bit 0 (ruleDefinition) is carried over, so a builder with bitField0_ 0x1 yields a
        // message whose hasRuleDefinition is true.
        if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
            to_bitField0_ = (to_bitField0_ | 0x00000001);
        }
        // With a nested builder the value is built from it; otherwise the held message is shared
        // as is and may be null when unset.
        if (ruleDefinitionBuilder_ == null) {
            result.ruleDefinition_ = ruleDefinition_;
        } else {
            result.ruleDefinition_ = ruleDefinitionBuilder_.build();
        }
        result.bitField0_ = to_bitField0_;
        onBuilt();
        return result;
    }

    @Override
    public Rules1$SetRuleRequest$Builder clone() {
        return (Rules1$SetRuleRequest$Builder) super.clone();
    }

    @Override
    public Rules1$SetRuleRequest$Builder setField(Descriptors$FieldDescriptor field, Object value) {
        return (Rules1$SetRuleRequest$Builder) super.setField(field, value);
    }

    @Override
    public Rules1$SetRuleRequest$Builder clearField(Descriptors$FieldDescriptor field) {
        return (Rules1$SetRuleRequest$Builder) super.clearField(field);
    }

    @Override
    public Rules1$SetRuleRequest$Builder clearOneof(Descriptors$OneofDescriptor oneof) {
        return (Rules1$SetRuleRequest$Builder) super.clearOneof(oneof);
    }

    @Override
    public Rules1$SetRuleRequest$Builder setRepeatedField(Descriptors$FieldDescriptor field,
                                                          int index, Object value) {
        return (Rules1$SetRuleRequest$Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public Rules1$SetRuleRequest$Builder addRepeatedField(Descriptors$FieldDescriptor field,
                                                          Object value) {
        return (Rules1$SetRuleRequest$Builder) super.addRepeatedField(field, value);
    }

    @Override
    public Rules1$SetRuleRequest$Builder mergeFrom(Message other) {
        if (other instanceof Rules1$SetRuleRequest) {
            return mergeFrom((Rules1$SetRuleRequest)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public Rules1$SetRuleRequest$Builder mergeFrom(Rules1$SetRuleRequest other) {
        // Merging the default instance is a no-op and skips onChanged, so parents are not marked
        // dirty.
        if (other == Rules1$SetRuleRequest.getDefaultInstance()) return this;
        // Fields are merged, not replaced: an existing ruleDefinition is combined field by field
        // with the incoming one.
        if (other.hasRuleDefinition()) {
            mergeRuleDefinition(other.getRuleDefinition());
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
    }

    @Override
    public final boolean isInitialized() {
        // ruleDefinition is required here: build throws while it is unset or itself not fully
        // initialized.
        if (!hasRuleDefinition()) {
            return false;
        }
        if (!getRuleDefinition().isInitialized()) {
            return false;
        }
        return true;
    }

    @Override
    public Rules1$SetRuleRequest$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        // Parsing is partial, so required-field checks are deferred until build.
        Rules1$SetRuleRequest parsedMessage = null;
        try {
            parsedMessage = (Rules1$SetRuleRequest) Rules1$SetRuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            // Keep whatever was parsed before the failure
            parsedMessage = (Rules1$SetRuleRequest) e.getUnfinishedMessage();
            // Even when parsing fails, the finally block still merges the fields read before the
            // error, then the IOException propagates.
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    /**
     * Bit 0x1 records whether ruleDefinition has been set; it is the only bit used.
     */
    private int bitField0_;

    /**
     * Holds the value only while ruleDefinitionBuilder_ is null; once the nested builder exists it
     * owns the value and this stays null.
     */
    private Rules1$RuleDefinition ruleDefinition_ = null;
    private SingleFieldBuilderV3<
            Rules1$RuleDefinition, Rules1$RuleDefinition$Builder, Rules1$RuleDefinitionOrBuilder> ruleDefinitionBuilder_;
    /**
     * @return Whether the ruleDefinition field is set.
     */
    public boolean hasRuleDefinition() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * @return The ruleDefinition.
     */
    public Rules1$RuleDefinition getRuleDefinition() {
        // An unset field reads as the default instance, never null.
        if (ruleDefinitionBuilder_ == null) {
            return ruleDefinition_ == null ? Rules1$RuleDefinition.getDefaultInstance() : ruleDefinition_;
        } else {
            return ruleDefinitionBuilder_.getMessage();
        }
    }

    public Rules1$SetRuleRequest$Builder setRuleDefinition(Rules1$RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            // Null is rejected only on this path; with a nested builder, setMessage decides how
            // null is handled.
            if (value == null) {
                throw new NullPointerException();
            }
            ruleDefinition_ = value;
            onChanged();
        } else {
            ruleDefinitionBuilder_.setMessage(value);
        }
        bitField0_ |= 0x00000001;
        return this;
    }

    public Rules1$SetRuleRequest$Builder setRuleDefinition(
            Rules1$RuleDefinition$Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            // The passed builder is built immediately, so later changes to it do not reach this
            // request.
            ruleDefinition_ = builderForValue.build();
            onChanged();
        } else {
            ruleDefinitionBuilder_.setMessage(builderForValue.build());
        }
        bitField0_ |= 0x00000001;
        return this;
    }

    public Rules1$SetRuleRequest$Builder mergeRuleDefinition(Rules1$RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            // Combine only when a non-default value is already present; otherwise the incoming
            // message is taken directly, avoiding a copy.
            if (((bitField0_ & 0x00000001) == 0x00000001) &&
                    ruleDefinition_ != null &&
                    ruleDefinition_ != Rules1$RuleDefinition.getDefaultInstance()) {
                ruleDefinition_ =
                        Rules1$RuleDefinition.newBuilder(ruleDefinition_).mergeFrom(value).buildPartial();
            } else {
                ruleDefinition_ = value;
            }
            onChanged();
        } else {
            ruleDefinitionBuilder_.mergeFrom(value);
        }
        bitField0_ |= 0x00000001;
        return this;
    }

    public Rules1$SetRuleRequest$Builder clearRuleDefinition() {
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = null;
            onChanged();
        } else {
            ruleDefinitionBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
    }

    public Rules1$RuleDefinition$Builder getRuleDefinitionBuilder() {
        // Asking for the nested builder marks the field present even if nothing is then set on it.
        bitField0_ |= 0x00000001;
        onChanged();
        return getRuleDefinitionFieldBuilder().getBuilder();
    }

    /**
     * Returns a live view: with a nested builder it reflects later edits, without one the stored
     * message or the default.
     */
    public Rules1$RuleDefinitionOrBuilder getRuleDefinitionOrBuilder() {
        if (ruleDefinitionBuilder_ != null) {
            return ruleDefinitionBuilder_.getMessageOrBuilder();
        } else {
            return ruleDefinition_ == null ?
                    Rules1$RuleDefinition.getDefaultInstance() : ruleDefinition_;
        }
    }
    /**
     * Lazily creates the nested field builder, moving the current value into it.
     */
    private SingleFieldBuilderV3<
            Rules1$RuleDefinition, Rules1$RuleDefinition$Builder, Rules1$RuleDefinitionOrBuilder>
    getRuleDefinitionFieldBuilder() {
        // After this switch, ruleDefinition_ is nulled so there is a single owner of the value;
        // every later access goes through the builder.
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinitionBuilder_ = new SingleFieldBuilderV3<
                    Rules1$RuleDefinition, Rules1$RuleDefinition$Builder, Rules1$RuleDefinitionOrBuilder>(
                    getRuleDefinition(),
                    getParentForChildren(),
                    isClean());
            ruleDefinition_ = null;
        }
        return ruleDefinitionBuilder_;
    }
    @Override
    public final Rules1$SetRuleRequest$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$SetRuleRequest$Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final Rules1$SetRuleRequest$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$SetRuleRequest$Builder) super.mergeUnknownFields(unknownFields);
    }
}
