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

/**
 * Builder for protobuf type {@code rules_1.DeleteRuleResult}
 */
public  final class Rules1$DeleteRuleResult$Builder extends
    GeneratedMessageV3$Builder implements
    Rules1$DeleteRuleResultOrBuilder {
  public static final Descriptors$Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Rules1$DeleteRuleResult.class, Rules1$DeleteRuleResult$Builder.class);
  }

  Rules1$DeleteRuleResult$Builder() {
    maybeForceBuilderInitialization();
  }

  private Rules1$DeleteRuleResult$Builder(
      GeneratedMessageV3$BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (Rules1$DeleteRuleResult.alwaysUseFieldBuilders) {
    }
  }
  /**
   * Only unknown fields are reset here, since the message declares no fields of its own.
   */
  public Rules1$DeleteRuleResult$Builder clear() {
    super.clear();
    return this;
  }

  public Descriptors$Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_descriptor;
  }

  public Rules1$DeleteRuleResult getDefaultInstanceForType() {
    return Rules1$DeleteRuleResult.getDefaultInstance();
  }

  public Rules1$DeleteRuleResult build() {
    Rules1$DeleteRuleResult result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  public Rules1$DeleteRuleResult buildPartial() {
    // With no fields to copy, the result carries only the unknown fields held by this builder.
    Rules1$DeleteRuleResult result = new Rules1$DeleteRuleResult(this);
    onBuilt();
    return result;
  }

  public Rules1$DeleteRuleResult$Builder clone() {
    return (Rules1$DeleteRuleResult$Builder) super.clone();
  }
  public Rules1$DeleteRuleResult$Builder setField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$DeleteRuleResult$Builder) super.setField(field, value);
  }
  public Rules1$DeleteRuleResult$Builder clearField(
      Descriptors$FieldDescriptor field) {
    return (Rules1$DeleteRuleResult$Builder) super.clearField(field);
  }
  public Rules1$DeleteRuleResult$Builder clearOneof(
      Descriptors$OneofDescriptor oneof) {
    return (Rules1$DeleteRuleResult$Builder) super.clearOneof(oneof);
  }
  public Rules1$DeleteRuleResult$Builder setRepeatedField(
      Descriptors$FieldDescriptor field,
      int index, Object value) {
    return (Rules1$DeleteRuleResult$Builder) super.setRepeatedField(field, index, value);
  }
  public Rules1$DeleteRuleResult$Builder addRepeatedField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$DeleteRuleResult$Builder) super.addRepeatedField(field, value);
  }
  public Rules1$DeleteRuleResult$Builder mergeFrom(Message other) {
    if (other instanceof Rules1$DeleteRuleResult) {
      return mergeFrom((Rules1$DeleteRuleResult)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public Rules1$DeleteRuleResult$Builder mergeFrom(Rules1$DeleteRuleResult other) {
    // The message has no fields, so only unknown fields are merged; the default instance is
    // skipped because it has none.
    if (other == Rules1$DeleteRuleResult.getDefaultInstance()) return this;
    this.mergeUnknownFields(other.unknownFields);
    onChanged();
    return this;
  }

  /**
   * With no required fields, this builder is always initialized and build() never throws.
   */
  public final boolean isInitialized() {
    return true;
  }

  public Rules1$DeleteRuleResult$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      Rules1$DeleteRuleResult parsedMessage = null;
      try {
        parsedMessage = (Rules1$DeleteRuleResult) Rules1$DeleteRuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // A parse error still merges the partial message that was read, through the finally block,
        // then rethrows the underlying exception.
        parsedMessage = (Rules1$DeleteRuleResult) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable undeclared$) {
      // Checked exceptions such as IOException pass through undeclared instead of being wrapped.
      throw rethrow$(undeclared$);
    }
  }
  public final Rules1$DeleteRuleResult$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$DeleteRuleResult$Builder) super.setUnknownFields(unknownFields);
  }

  public final Rules1$DeleteRuleResult$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$DeleteRuleResult$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
