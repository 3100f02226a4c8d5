package rules_1;

import com.google.protobuf.ByteString;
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
 * Builder for protobuf type {@code rules_1.DeleteRuleRequest}
 */
public  final class Rules1$DeleteRuleRequest$Builder extends
    GeneratedMessageV3$Builder implements
    Rules1$DeleteRuleRequestOrBuilder {
  public static final Descriptors$Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Rules1$DeleteRuleRequest.class, Rules1$DeleteRuleRequest$Builder.class);
  }

  Rules1$DeleteRuleRequest$Builder() {
    maybeForceBuilderInitialization();
  }

  private Rules1$DeleteRuleRequest$Builder(
      GeneratedMessageV3$BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (Rules1$DeleteRuleRequest.alwaysUseFieldBuilders) {
    }
  }
  public Rules1$DeleteRuleRequest$Builder clear() {
    super.clear();
    ruleId_ = "";
    // Clearing the presence bit together with the value keeps hasRuleId false after a reset.
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }

  public Descriptors$Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_descriptor;
  }

  public Rules1$DeleteRuleRequest getDefaultInstanceForType() {
    return Rules1$DeleteRuleRequest.getDefaultInstance();
  }

  public Rules1$DeleteRuleRequest build() {
    Rules1$DeleteRuleRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  public Rules1$DeleteRuleRequest buildPartial() {
    Rules1$DeleteRuleRequest result = new Rules1$DeleteRuleRequest(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    // Bit 0 of bitField0_ records whether ruleId was set, and it is copied so the built message
    // reports hasRuleId the same way.
    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
      to_bitField0_ |= 0x00000001;
    }
    // The value is copied even when unset, in which case it is the empty default.
    result.ruleId_ = ruleId_;
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public Rules1$DeleteRuleRequest$Builder clone() {
    return (Rules1$DeleteRuleRequest$Builder) super.clone();
  }
  public Rules1$DeleteRuleRequest$Builder setField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$DeleteRuleRequest$Builder) super.setField(field, value);
  }
  public Rules1$DeleteRuleRequest$Builder clearField(
      Descriptors$FieldDescriptor field) {
    return (Rules1$DeleteRuleRequest$Builder) super.clearField(field);
  }
  public Rules1$DeleteRuleRequest$Builder clearOneof(
      Descriptors$OneofDescriptor oneof) {
    return (Rules1$DeleteRuleRequest$Builder) super.clearOneof(oneof);
  }
  public Rules1$DeleteRuleRequest$Builder setRepeatedField(
      Descriptors$FieldDescriptor field,
      int index, Object value) {
    return (Rules1$DeleteRuleRequest$Builder) super.setRepeatedField(field, index, value);
  }
  public Rules1$DeleteRuleRequest$Builder addRepeatedField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$DeleteRuleRequest$Builder) super.addRepeatedField(field, value);
  }
  public Rules1$DeleteRuleRequest$Builder mergeFrom(Message other) {
    if (other instanceof Rules1$DeleteRuleRequest) {
      return mergeFrom((Rules1$DeleteRuleRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public Rules1$DeleteRuleRequest$Builder mergeFrom(Rules1$DeleteRuleRequest other) {
    // Merging the shared default instance changes nothing, so it returns early without calling
    // onChanged.
    if (other == Rules1$DeleteRuleRequest.getDefaultInstance()) return this;
    // The other message's ruleId overwrites this one only when it was explicitly set.
    if (other.hasRuleId()) {
      bitField0_ |= 0x00000001;
      ruleId_ = other.ruleId_;
      onChanged();
    }
    this.mergeUnknownFields(other.unknownFields);
    onChanged();
    return this;
  }

  /**
   * ruleId is required, so build() throws when it has not been set, even to an empty string.
   */
  public final boolean isInitialized() {
    if (!hasRuleId()) {
      return false;
    }
    return true;
  }

  public Rules1$DeleteRuleRequest$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      Rules1$DeleteRuleRequest parsedMessage = null;
      try {
        parsedMessage = (Rules1$DeleteRuleRequest) Rules1$DeleteRuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // A parse error still merges whatever fields were read before the failure, through the
        // finally block, and then rethrows the underlying exception.
        parsedMessage = (Rules1$DeleteRuleRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable undeclared$) {
      // Checked exceptions such as IOException pass through undeclared here instead of being
      // wrapped.
      throw rethrow$(undeclared$);
    }
  }
  private int bitField0_;

  private Object ruleId_ = "";
  public boolean hasRuleId() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public String getRuleId() {
    Object ref = ruleId_;
    // ruleId_ holds either a String or a ByteString; the decoded String replaces the bytes only
    // when they are valid UTF-8, so invalid bytes are decoded again on every call.
    if (!(ref instanceof String)) {
      ByteString bs = (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        ruleId_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  public ByteString
      getRuleIdBytes() {
    Object ref = ruleId_;
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      // The encoded bytes replace the String, so repeated byte reads skip re-encoding; getRuleId
      // converts back on demand.
      ruleId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public Rules1$DeleteRuleRequest$Builder setRuleId(
      String value) {
    // Null is rejected because ruleId_ must always hold a String or a ByteString.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    ruleId_ = value;
    onChanged();
    return this;
  }
  public Rules1$DeleteRuleRequest$Builder clearRuleId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resets to the default instance's value, which is the same empty default that clear() uses.
    ruleId_ = Rules1$DeleteRuleRequest.getDefaultInstance().getRuleId();
    onChanged();
    return this;
  }
  public Rules1$DeleteRuleRequest$Builder setRuleIdBytes(
      ByteString value) {
    if (value == null) {
    throw new NullPointerException();
  }
  // The bytes are stored without a UTF-8 check; getRuleId decodes them later.
  bitField0_ |= 0x00000001;
    ruleId_ = value;
    onChanged();
    return this;
  }
  public final Rules1$DeleteRuleRequest$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$DeleteRuleRequest$Builder) super.setUnknownFields(unknownFields);
  }

  public final Rules1$DeleteRuleRequest$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$DeleteRuleRequest$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
