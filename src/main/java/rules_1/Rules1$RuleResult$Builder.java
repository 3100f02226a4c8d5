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
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import shared_1.Shared1$Text;
import shared_1.Shared1$Text$Builder;
import shared_1.Shared1$TextOrBuilder;

/**
 * Protobuf type {@code rules_1.RuleResult}
 */
public  final class Rules1$RuleResult$Builder extends
    GeneratedMessageV3$Builder<Rules1$RuleResult$Builder> implements
    rules_1.Rules1$RuleResultOrBuilder {
  public static final Descriptors$Descriptor
      getDescriptor() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            rules_1.Rules1$RuleResult.class, rules_1.Rules1$RuleResult$Builder.class);
  }

  Rules1$RuleResult$Builder() {
    maybeForceBuilderInitialization();
  }

  private Rules1$RuleResult$Builder(
      GeneratedMessageV3$BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }

  /**
   * When alwaysUseFieldBuilders is set, all nested field builders are created up front instead of
   * lazily. Getters then always read through them.
   */
  private void maybeForceBuilderInitialization() {
    if (Rules1$RuleResult.alwaysUseFieldBuilders) {
      getDetailsFieldBuilder();
      getSetRuleResultFieldBuilder();
      getDeleteRuleResultFieldBuilder();
      getRulesListResultFieldBuilder();
    }
  }
  /**
   * Each field is reset together with its presence bit. Nested field builders are cleared rather
   * than dropped, so views handed out by get...Builder stay attached.
   */
  @Override
  public  Rules1$RuleResult$Builder clear() {
    super.clear();
    requestId_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    resultCode_ = 0;
    bitField0_ = (bitField0_ & ~0x00000002);
    if (detailsBuilder_ == null) {
      details_ = null;
    } else {
      detailsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    if (setRuleResultBuilder_ == null) {
      setRuleResult_ = null;
    } else {
      setRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResult_ = null;
    } else {
      deleteRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    if (rulesListResultBuilder_ == null) {
      rulesListResult_ = null;
    } else {
      rulesListResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }

  public Descriptors$Descriptor
      getDescriptorForType() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_descriptor;
  }

  @Override
  public  Rules1$RuleResult getDefaultInstanceForType() {
    return rules_1.Rules1$RuleResult.getDefaultInstance();
  }

  /**
   * Throws if a required field is missing; use buildPartial to get the message anyway.
   */
  @Override
  public  Rules1$RuleResult build() {
    Rules1$RuleResult result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Presence bits are copied one for one (bit 0x01 requestId through 0x20 rulesListResult). Scalar
   * values are copied even when their bit is clear, so an unset resultCode goes over as 0 with no
   * presence.
   */
  @Override
  public  Rules1$RuleResult buildPartial() {
    Rules1$RuleResult result = new Rules1$RuleResult(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
      to_bitField0_ |= 0x00000001;
    }
    result.requestId_ = requestId_;
    if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
      to_bitField0_ |= 0x00000002;
    }
    result.resultCode_ = resultCode_;
    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
      to_bitField0_ |= 0x00000004;
    }
    // When a nested field builder exists, it owns the value and details_ is null, so the value
    // must come from the builder.
    if (detailsBuilder_ == null) {
      result.details_ = details_;
    } else {
      result.details_ = detailsBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
      to_bitField0_ |= 0x00000008;
    }
    if (setRuleResultBuilder_ == null) {
      result.setRuleResult_ = setRuleResult_;
    } else {
      result.setRuleResult_ = setRuleResultBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
      to_bitField0_ |= 0x00000010;
    }
    if (deleteRuleResultBuilder_ == null) {
      result.deleteRuleResult_ = deleteRuleResult_;
    } else {
      result.deleteRuleResult_ = deleteRuleResultBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000020) == 0x00000020)) {
      to_bitField0_ |= 0x00000020;
    }
    if (rulesListResultBuilder_ == null) {
      result.rulesListResult_ = rulesListResult_;
    } else {
      result.rulesListResult_ = rulesListResultBuilder_.build();
    }
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  @Override
  public  Rules1$RuleResult$Builder clone() {
    return (Rules1$RuleResult$Builder) super.clone();
  }
  @Override
  public  Rules1$RuleResult$Builder setField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$RuleResult$Builder) super.setField(field, value);
  }
  @Override
  public  Rules1$RuleResult$Builder clearField(
      Descriptors$FieldDescriptor field) {
    return (Rules1$RuleResult$Builder) super.clearField(field);
  }
  @Override
  public  Rules1$RuleResult$Builder clearOneof(
      Descriptors$OneofDescriptor oneof) {
    return (Rules1$RuleResult$Builder) super.clearOneof(oneof);
  }
  @Override
  public  Rules1$RuleResult$Builder setRepeatedField(
      Descriptors$FieldDescriptor field,
      int index, Object value) {
    return (Rules1$RuleResult$Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public  Rules1$RuleResult$Builder addRepeatedField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$RuleResult$Builder) super.addRepeatedField(field, value);
  }
  /**
   * A RuleResult takes the typed path above; any other message goes through the reflective merge
   * in the superclass.
   */
  @Override
  public  Rules1$RuleResult$Builder mergeFrom(Message other) {
    if (other instanceof rules_1.Rules1$RuleResult) {
      return mergeFrom((rules_1.Rules1$RuleResult)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merging the default instance changes nothing. Otherwise only fields present in other overwrite
   * or merge: scalars and requestId are replaced, while nested messages are merged field by field.
   */
  public  Rules1$RuleResult$Builder mergeFrom(rules_1.Rules1$RuleResult other) {
    // An identity check against the shared default instance, not an equality test.
    if (other == rules_1.Rules1$RuleResult.getDefaultInstance()) return this;
    if (other.hasRequestId()) {
      bitField0_ |= 0x00000001;
      requestId_ = other.requestId_;
      onChanged();
    }
    if (other.hasResultCode()) {
      setResultCode(other.getResultCode());
    }
    if (other.hasDetails()) {
      mergeDetails(other.getDetails());
    }
    if (other.hasSetRuleResult()) {
      mergeSetRuleResult(other.getSetRuleResult());
    }
    if (other.hasDeleteRuleResult()) {
      mergeDeleteRuleResult(other.getDeleteRuleResult());
    }
    if (other.hasRulesListResult()) {
      mergeRulesListResult(other.getRulesListResult());
    }
    this.mergeUnknownFields(other.unknownFields);
    onChanged();
    return this;
  }

  /**
   * requestId and resultCode are required: build() fails until both presence bits are set, even if
   * resultCode is 0. details and rulesListResult are checked only when present; setRuleResult and
   * deleteRuleResult are not checked here.
   */
  public final boolean isInitialized() {
    if (!hasRequestId()) {
      return false;
    }
    if (!hasResultCode()) {
      return false;
    }
    if (hasDetails()) {
      if (!getDetails().isInitialized()) {
        return false;
      }
    }
    if (hasRulesListResult()) {
      if (!getRulesListResult().isInitialized()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Parsing merges whatever was read before a failure: the finally block merges a partial message
   * from an InvalidProtocolBufferException into this builder before the exception propagates, so a
   * failed parse can still leave fields set here.
   */
  @Override
  public  Rules1$RuleResult$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      Rules1$RuleResult parsedMessage = null;
      try {
        parsedMessage = (Rules1$RuleResult) Rules1$RuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partially parsed message is kept so the finally block can merge it; the unwrapped
        // IOException is what the caller sees.
        parsedMessage = (rules_1.Rules1$RuleResult) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable t) {
      // Checked exceptions from parsing leave through sneakyThrow, so callers can receive an
      // IOException that this signature does not declare.
      throw sneakyThrow(t);
    }
  }
  /**
   * Presence bits: 0x01 requestId, 0x02 resultCode, 0x04 details, 0x08 setRuleResult, 0x10
   * deleteRuleResult, 0x20 rulesListResult.
   */
  private int bitField0_;

  private Object requestId_ = "";
  @Override
  public boolean hasRequestId() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  /**
   * requestId_ holds either a String or a ByteString. Decoding caches the String only when the
   * bytes are valid UTF-8, so invalid input is decoded again on every call and the raw bytes are
   * kept for re-serialization.
   */
  @Override
  public String getRequestId() {
    Object ref = requestId_;
    if (!(ref instanceof String)) {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      if (bs.isValidUtf8()) {
        requestId_ = s;
      }
      return s;
    } else {
      return (String) ref;
    }
  }
  /**
   * Converting to bytes replaces the cached String with the ByteString, so the field flips between
   * the two forms depending on which getter ran last.
   */
  @Override
  public ByteString
      getRequestIdBytes() {
    Object ref = requestId_;
    if (ref instanceof String) {
      ByteString b =
          ByteString.copyFromUtf8(
              (String) ref);
      requestId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  /**
   * A null argument is rejected; to unset the field use clearRequestId.
   */
  public Rules1$RuleResult$Builder setRequestId(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    requestId_ = value;
    onChanged();
    return this;
  }
  /**
   * Restores the default instance's value instead of a literal, so the cleared value always
   * matches what an unset field reads as.
   */
  public Rules1$RuleResult$Builder clearRequestId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    requestId_ = Rules1$RuleResult.getDefaultInstance().getRequestId();
    onChanged();
    return this;
  }
  /**
   * The bytes are stored unchecked; UTF-8 validity only matters later, when getRequestId decides
   * whether to cache the decoded String.
   */
  public Rules1$RuleResult$Builder setRequestIdBytes(
      ByteString value) {
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    requestId_ = value;
    onChanged();
    return this;
  }

  private int resultCode_ ;
  @Override
  public boolean hasResultCode() {
    return ((bitField0_ & 0x00000002) == 0x00000002);
  }
  @Override
  public int getResultCode() {
    return resultCode_;
  }
  /**
   * Any int is accepted, 0 included; presence is tracked by bit 0x02, not by the value.
   */
  public Rules1$RuleResult$Builder setResultCode(int value) {
    bitField0_ |= 0x00000002;
    resultCode_ = value;
    onChanged();
    return this;
  }
  /**
   * Clearing restores 0 and drops presence, so isInitialized fails again until resultCode is set.
   */
  public Rules1$RuleResult$Builder clearResultCode() {
    bitField0_ = (bitField0_ & ~0x00000002);
    resultCode_ = 0;
    onChanged();
    return this;
  }

  private Shared1$Text details_ = null;
  private SingleFieldBuilderV3<
      Shared1$Text, Shared1$Text$Builder, Shared1$TextOrBuilder> detailsBuilder_;
  @Override
  public boolean hasDetails() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * An unset field reads as the default instance and never as null; use hasDetails to tell unset
   * from empty.
   */
  @Override
  public Shared1$Text getDetails() {
    if (detailsBuilder_ == null) {
      return details_ == null ? Shared1$Text.getDefaultInstance() : details_;
    } else {
      return detailsBuilder_.getMessage();
    }
  }
  /**
   * A null value is rejected here only while no field builder exists; once one does, the null
   * check is left to setMessage.
   */
  public Rules1$RuleResult$Builder setDetails(Shared1$Text value) {
    if (detailsBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      details_ = value;
      onChanged();
    } else {
      detailsBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  /**
   * builderForValue is built at once, so later changes to that builder are not seen by this one.
   */
  public Rules1$RuleResult$Builder setDetails(
      Shared1$Text$Builder builderForValue) {
    if (detailsBuilder_ == null) {
      details_ = builderForValue.build();
      onChanged();
    } else {
      detailsBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  /**
   * A nested value is merged only when one is already present and is not the default instance;
   * otherwise value replaces it outright. For example, merging into an unset details simply stores
   * value.
   */
  public Rules1$RuleResult$Builder mergeDetails(Shared1$Text value) {
    if (detailsBuilder_ == null) {
      if (((bitField0_ & 0x00000004) == 0x00000004) &&
          details_ != null &&
          details_ != Shared1$Text.getDefaultInstance()) {
        details_ =
          Shared1$Text.newBuilder(details_).mergeFrom(value).buildPartial();
      } else {
        details_ = value;
      }
      onChanged();
    } else {
      detailsBuilder_.mergeFrom(value);
    }
    // The presence bit is set even when value is the default instance, so hasDetails becomes true
    // after any merge.
    bitField0_ |= 0x00000004;
    return this;
  }
  /**
   * The presence bit is cleared in both branches; when a builder exists it is cleared in place
   * instead of being discarded.
   */
  public Rules1$RuleResult$Builder clearDetails() {
    if (detailsBuilder_ == null) {
      details_ = null;
      onChanged();
    } else {
      detailsBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }
  /**
   * Asking for the nested builder marks the field present, even if nothing is ever set on it.
   */
  public Shared1$Text$Builder getDetailsBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getDetailsFieldBuilder().getBuilder();
  }
  @Override
  public Shared1$TextOrBuilder getDetailsOrBuilder() {
    if (detailsBuilder_ != null) {
      return detailsBuilder_.getMessageOrBuilder();
    } else {
      return details_ == null ?
          Shared1$Text.getDefaultInstance() : details_;
    }
  }
  /**
   * The field builder is created on first use and takes over the current value; details_ is nulled
   * so the builder is the only holder from then on.
   */
  private SingleFieldBuilderV3<
      Shared1$Text, Shared1$Text$Builder, Shared1$TextOrBuilder>
      getDetailsFieldBuilder() {
    if (detailsBuilder_ == null) {
      detailsBuilder_ = new SingleFieldBuilderV3<
              Shared1$Text, Shared1$Text$Builder, Shared1$TextOrBuilder>(
              getDetails(),
              getParentForChildren(),
              isClean());
      details_ = null;
    }
    return detailsBuilder_;
  }

  private rules_1.Rules1$SetRuleResult setRuleResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1$SetRuleResult, rules_1.Rules1$SetRuleResult$Builder, rules_1.Rules1$SetRuleResultOrBuilder> setRuleResultBuilder_;
  @Override
  public boolean hasSetRuleResult() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  @Override
  public rules_1.Rules1$SetRuleResult getSetRuleResult() {
    if (setRuleResultBuilder_ == null) {
      return setRuleResult_ == null ? rules_1.Rules1$SetRuleResult.getDefaultInstance() : setRuleResult_;
    } else {
      return setRuleResultBuilder_.getMessage();
    }
  }
  /**
   * Same pattern as details: the null check applies only before a field builder exists, and
   * presence bit 0x08 is set in both branches.
   */
  public Rules1$RuleResult$Builder setSetRuleResult(rules_1.Rules1$SetRuleResult value) {
    if (setRuleResultBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      setRuleResult_ = value;
      onChanged();
    } else {
      setRuleResultBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  public Rules1$RuleResult$Builder setSetRuleResult(
      rules_1.Rules1$SetRuleResult$Builder builderForValue) {
    if (setRuleResultBuilder_ == null) {
      setRuleResult_ = builderForValue.build();
      onChanged();
    } else {
      setRuleResultBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  /**
   * A merge into an unset or default value stores value directly; only a non-default present value
   * is merged field by field.
   */
  public Rules1$RuleResult$Builder mergeSetRuleResult(rules_1.Rules1$SetRuleResult value) {
    if (setRuleResultBuilder_ == null) {
      if (((bitField0_ & 0x00000008) == 0x00000008) &&
          setRuleResult_ != null &&
          setRuleResult_ != rules_1.Rules1$SetRuleResult.getDefaultInstance()) {
        setRuleResult_ =
          rules_1.Rules1$SetRuleResult.newBuilder(setRuleResult_).mergeFrom(value).buildPartial();
      } else {
        setRuleResult_ = value;
      }
      onChanged();
    } else {
      setRuleResultBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000008;
    return this;
  }
  public Rules1$RuleResult$Builder clearSetRuleResult() {
    if (setRuleResultBuilder_ == null) {
      setRuleResult_ = null;
      onChanged();
    } else {
      setRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    return this;
  }
  public rules_1.Rules1$SetRuleResult$Builder getSetRuleResultBuilder() {
    bitField0_ |= 0x00000008;
    onChanged();
    return getSetRuleResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1$SetRuleResultOrBuilder getSetRuleResultOrBuilder() {
    if (setRuleResultBuilder_ != null) {
      return setRuleResultBuilder_.getMessageOrBuilder();
    } else {
      return setRuleResult_ == null ?
          rules_1.Rules1$SetRuleResult.getDefaultInstance() : setRuleResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1$SetRuleResult, rules_1.Rules1$SetRuleResult$Builder, rules_1.Rules1$SetRuleResultOrBuilder>
      getSetRuleResultFieldBuilder() {
    if (setRuleResultBuilder_ == null) {
      setRuleResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1$SetRuleResult, rules_1.Rules1$SetRuleResult$Builder, rules_1.Rules1$SetRuleResultOrBuilder>(
              getSetRuleResult(),
              getParentForChildren(),
              isClean());
      setRuleResult_ = null;
    }
    return setRuleResultBuilder_;
  }

  private rules_1.Rules1$DeleteRuleResult deleteRuleResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1$DeleteRuleResult, rules_1.Rules1$DeleteRuleResult$Builder, rules_1.Rules1$DeleteRuleResultOrBuilder> deleteRuleResultBuilder_;
  @Override
  public boolean hasDeleteRuleResult() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  @Override
  public rules_1.Rules1$DeleteRuleResult getDeleteRuleResult() {
    if (deleteRuleResultBuilder_ == null) {
      return deleteRuleResult_ == null ? rules_1.Rules1$DeleteRuleResult.getDefaultInstance() : deleteRuleResult_;
    } else {
      return deleteRuleResultBuilder_.getMessage();
    }
  }
  /**
   * Presence bit 0x10 is set whichever branch stores the value.
   */
  public Rules1$RuleResult$Builder setDeleteRuleResult(rules_1.Rules1$DeleteRuleResult value) {
    if (deleteRuleResultBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      deleteRuleResult_ = value;
      onChanged();
    } else {
      deleteRuleResultBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public Rules1$RuleResult$Builder setDeleteRuleResult(
      rules_1.Rules1$DeleteRuleResult$Builder builderForValue) {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResult_ = builderForValue.build();
      onChanged();
    } else {
      deleteRuleResultBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public Rules1$RuleResult$Builder mergeDeleteRuleResult(rules_1.Rules1$DeleteRuleResult value) {
    if (deleteRuleResultBuilder_ == null) {
      if (((bitField0_ & 0x00000010) == 0x00000010) &&
          deleteRuleResult_ != null &&
          deleteRuleResult_ != rules_1.Rules1$DeleteRuleResult.getDefaultInstance()) {
        deleteRuleResult_ =
          rules_1.Rules1$DeleteRuleResult.newBuilder(deleteRuleResult_).mergeFrom(value).buildPartial();
      } else {
        deleteRuleResult_ = value;
      }
      onChanged();
    } else {
      deleteRuleResultBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public Rules1$RuleResult$Builder clearDeleteRuleResult() {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResult_ = null;
      onChanged();
    } else {
      deleteRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }
  public rules_1.Rules1$DeleteRuleResult$Builder getDeleteRuleResultBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getDeleteRuleResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1$DeleteRuleResultOrBuilder getDeleteRuleResultOrBuilder() {
    if (deleteRuleResultBuilder_ != null) {
      return deleteRuleResultBuilder_.getMessageOrBuilder();
    } else {
      return deleteRuleResult_ == null ?
          rules_1.Rules1$DeleteRuleResult.getDefaultInstance() : deleteRuleResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1$DeleteRuleResult, rules_1.Rules1$DeleteRuleResult$Builder, rules_1.Rules1$DeleteRuleResultOrBuilder>
      getDeleteRuleResultFieldBuilder() {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1$DeleteRuleResult, rules_1.Rules1$DeleteRuleResult$Builder, rules_1.Rules1$DeleteRuleResultOrBuilder>(
              getDeleteRuleResult(),
              getParentForChildren(),
              isClean());
      deleteRuleResult_ = null;
    }
    return deleteRuleResultBuilder_;
  }

  private rules_1.Rules1$RulesListResult rulesListResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1$RulesListResult, rules_1.Rules1$RulesListResult$Builder, rules_1.Rules1$RulesListResultOrBuilder> rulesListResultBuilder_;
  @Override
  public boolean hasRulesListResult() {
    return ((bitField0_ & 0x00000020) == 0x00000020);
  }
  @Override
  public rules_1.Rules1$RulesListResult getRulesListResult() {
    if (rulesListResultBuilder_ == null) {
      return rulesListResult_ == null ? rules_1.Rules1$RulesListResult.getDefaultInstance() : rulesListResult_;
    } else {
      return rulesListResultBuilder_.getMessage();
    }
  }
  /**
   * rulesListResult is checked by isInitialized when present, so storing an incomplete value here
   * can make build() fail.
   */
  public Rules1$RuleResult$Builder setRulesListResult(rules_1.Rules1$RulesListResult value) {
    if (rulesListResultBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      rulesListResult_ = value;
      onChanged();
    } else {
      rulesListResultBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  public Rules1$RuleResult$Builder setRulesListResult(
      rules_1.Rules1$RulesListResult$Builder builderForValue) {
    if (rulesListResultBuilder_ == null) {
      rulesListResult_ = builderForValue.build();
      onChanged();
    } else {
      rulesListResultBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  /**
   * The merged result is built with buildPartial, so missing required nested fields are found only
   * by isInitialized.
   */
  public Rules1$RuleResult$Builder mergeRulesListResult(rules_1.Rules1$RulesListResult value) {
    if (rulesListResultBuilder_ == null) {
      if (((bitField0_ & 0x00000020) == 0x00000020) &&
          rulesListResult_ != null &&
          rulesListResult_ != rules_1.Rules1$RulesListResult.getDefaultInstance()) {
        rulesListResult_ =
          rules_1.Rules1$RulesListResult.newBuilder(rulesListResult_).mergeFrom(value).buildPartial();
      } else {
        rulesListResult_ = value;
      }
      onChanged();
    } else {
      rulesListResultBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000020;
    return this;
  }
  public Rules1$RuleResult$Builder clearRulesListResult() {
    if (rulesListResultBuilder_ == null) {
      rulesListResult_ = null;
      onChanged();
    } else {
      rulesListResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }
  public rules_1.Rules1$RulesListResult$Builder getRulesListResultBuilder() {
    bitField0_ |= 0x00000020;
    onChanged();
    return getRulesListResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1$RulesListResultOrBuilder getRulesListResultOrBuilder() {
    if (rulesListResultBuilder_ != null) {
      return rulesListResultBuilder_.getMessageOrBuilder();
    } else {
      return rulesListResult_ == null ?
          rules_1.Rules1$RulesListResult.getDefaultInstance() : rulesListResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1$RulesListResult, rules_1.Rules1$RulesListResult$Builder, rules_1.Rules1$RulesListResultOrBuilder>
      getRulesListResultFieldBuilder() {
    if (rulesListResultBuilder_ == null) {
      rulesListResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1$RulesListResult, rules_1.Rules1$RulesListResult$Builder, rules_1.Rules1$RulesListResultOrBuilder>(
              getRulesListResult(),
              getParentForChildren(),
              isClean());
      rulesListResult_ = null;
    }
    return rulesListResultBuilder_;
  }
  @Override
  public final Rules1$RuleResult$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final Rules1$RuleResult$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
