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
import com.google.protobuf.UnknownFieldSet;
import java.io.IOException;

/**
 * <p>Protobuf type {@code rules_1.SetRuleResult}</p>
 */
public  final   class Rules1$SetRuleResult$Builder extends
        GeneratedMessageV3$Builder implements
        Rules1$SetRuleResultOrBuilder {

    public static final  Descriptors$Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_SetRuleResult_descriptor;
    }

    @Override
    protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_SetRuleResult_fieldAccessorTable
                .ensureFieldAccessorsInitialized(Rules1$SetRuleResult.class, Rules1$SetRuleResult$Builder.class);
    }

    Rules1$SetRuleResult$Builder() {
        maybeForceBuilderInitialization();
    }

    private Rules1$SetRuleResult$Builder(GeneratedMessageV3$BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * SetRuleResult has no message fields, so there is nothing to create eagerly.
     */
    private void maybeForceBuilderInitialization() {
        if (Rules1$SetRuleResult.alwaysUseFieldBuilders) {
        }
    }

    /**
     * No fields of its own; only unknown fields are reset by super.clear.
     */
    @Override
    public Rules1$SetRuleResult$Builder clear() {
        super.clear();
        return this;
    }

    @Override
    public Descriptors$Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_SetRuleResult_descriptor;
    }

    @Override
    public Rules1$SetRuleResult getDefaultInstanceForType() {
        return Rules1$SetRuleResult.getDefaultInstance();
    }

    /**
     * Cannot throw in practice because isInitialized is always true for this type.
     */
    @Override
    public Rules1$SetRuleResult build() {
        Rules1$SetRuleResult result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    /**
     * No fields or presence bits to copy; the result carries only unknown fields.
     */
    @Override
    public Rules1$SetRuleResult buildPartial() {
        Rules1$SetRuleResult result = new Rules1$SetRuleResult(this);
        onBuilt();
        return result;
    }

    @Override
    public Rules1$SetRuleResult$Builder clone() {
        return (Rules1$SetRuleResult$Builder) super.clone();
    }

    @Override
    public Rules1$SetRuleResult$Builder setField(Descriptors$FieldDescriptor field, Object value) {
        return (Rules1$SetRuleResult$Builder) super.setField(field, value);
    }

    @Override
    public Rules1$SetRuleResult$Builder clearField(Descriptors$FieldDescriptor field) {
        return (Rules1$SetRuleResult$Builder) super.clearField(field);
    }

    @Override
    public Rules1$SetRuleResult$Builder clearOneof(Descriptors$OneofDescriptor oneof) {
        return (Rules1$SetRuleResult$Builder) super.clearOneof(oneof);
    }

    @Override
    public Rules1$SetRuleResult$Builder setRepeatedField(Descriptors$FieldDescriptor field,
                                                         int index, Object value) {
        return (Rules1$SetRuleResult$Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public Rules1$SetRuleResult$Builder addRepeatedField(Descriptors$FieldDescriptor field,
                                                         Object value) {
        return (Rules1$SetRuleResult$Builder) super.addRepeatedField(field, value);
    }

    @Override
    public Rules1$SetRuleResult$Builder mergeFrom(Message other) {
        if (other instanceof Rules1$SetRuleResult) {
            return mergeFrom((Rules1$SetRuleResult)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * The only content to merge is unknown fields, which keeps data from newer schemas across a
     * round trip.
     */
    public Rules1$SetRuleResult$Builder mergeFrom(Rules1$SetRuleResult other) {
        if (other == Rules1$SetRuleResult.getDefaultInstance()) return this;
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
    }

    /**
     * No required fields, so every instance is initialized.
     */
    @Override
    public final boolean isInitialized() {
        return true;
    }

    @Override
    public Rules1$SetRuleResult$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        Rules1$SetRuleResult parsedMessage = null;
        try {
            parsedMessage = (Rules1$SetRuleResult) Rules1$SetRuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            // Keep whatever was parsed before the failure
            parsedMessage = (Rules1$SetRuleResult) e.getUnfinishedMessage();
            // Fields already parsed are merged in the finally block before this exception leaves
            // the method.
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }
    @Override
    public final Rules1$SetRuleResult$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$SetRuleResult$Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final Rules1$SetRuleResult$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$SetRuleResult$Builder) super.mergeUnknownFields(unknownFields);
    }
}
