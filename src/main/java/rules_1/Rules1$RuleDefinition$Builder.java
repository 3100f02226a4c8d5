package rules_1;

import com.google.protobuf.AbstractMessageLite$Builder;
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
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import google.protobuf.TimestampProto$Timestamp;
import google.protobuf.TimestampProto$Timestamp$Builder;
import google.protobuf.TimestampProto$TimestampOrBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code rules_1.RuleDefinition}
 */
public  final class Rules1$RuleDefinition$Builder extends
    GeneratedMessageV3$Builder<Rules1$RuleDefinition$Builder> implements
    // @@protoc_insertion_point(builder_implements:rules_1.RuleDefinition)
    Rules1$RuleDefinitionOrBuilder {
  public static final Descriptors$Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_RuleDefinition_descriptor;
  }

  protected GeneratedMessageV3$FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_RuleDefinition_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            Rules1$RuleDefinition.class, Rules1$RuleDefinition$Builder.class);
  }

  Rules1$RuleDefinition$Builder() {
    maybeForceBuilderInitialization();
  }

  private Rules1$RuleDefinition$Builder(
      GeneratedMessageV3$BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  /**
   * Creates every nested field builder up front when the message class requires it. Otherwise they
   * are created lazily on first use.
   */
  private void maybeForceBuilderInitialization() {
    if (Rules1$RuleDefinition.alwaysUseFieldBuilders) {
      getExpirationUtcTimeFieldBuilder();
      getActionFieldBuilder();
      getOrderEventRuleFieldBuilder();
    }
  }
  /**
   * Resets every field and presence bit. Existing field builders are cleared in place rather than
   * dropped.
   */
  public Rules1$RuleDefinition$Builder clear() {
    super.clear();
    ruleId_ = "";
    bitField0_ = (bitField0_ & ~0x00000001);
    ruleTag_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    if (expirationUtcTimeBuilder_ == null) {
      expirationUtcTime_ = null;
    } else {
      expirationUtcTimeBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    if (actionBuilder_ == null) {
      action_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
    } else {
      actionBuilder_.clear();
    }
    if (orderEventRuleBuilder_ == null) {
      orderEventRule_ = null;
    } else {
      orderEventRuleBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }

  public Descriptors$Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_RuleDefinition_descriptor;
  }

  public Rules1$RuleDefinition getDefaultInstanceForType() {
    return Rules1$RuleDefinition.getDefaultInstance();
  }

  public Rules1$RuleDefinition build() {
    Rules1$RuleDefinition result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  /**
   * Builds without checking required fields. Presence bits are renumbered for the message: builder
   * 0x1, 0x4 and 0x10 become message 0x1, 0x2 and 0x4. For example, builder bits 0x1F give message
   * bits 0x07, because the list-ownership bits 0x2 and 0x8 are not carried over.
   */
  public Rules1$RuleDefinition buildPartial() {
    Rules1$RuleDefinition result = new Rules1$RuleDefinition(this);
    int from_bitField0_ = bitField0_;
    int to_bitField0_ = 0;
    if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
      to_bitField0_ |= 0x00000001;
    }
    result.ruleId_ = ruleId_;
    // The tag list is frozen and handed to the message, and its ownership bit is cleared. A later
    // edit on this builder therefore copies the list first instead of changing the built message.
    if (((bitField0_ & 0x00000002) == 0x00000002)) {
      ruleTag_ = ruleTag_.getUnmodifiableView();
      bitField0_ = (bitField0_ & ~0x00000002);
    }
    result.ruleTag_ = ruleTag_;
    if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
      to_bitField0_ |= 0x00000002;
    }
    if (expirationUtcTimeBuilder_ == null) {
      result.expirationUtcTime_ = expirationUtcTime_;
    } else {
      result.expirationUtcTime_ = expirationUtcTimeBuilder_.build();
    }
    // Without a field builder, the action list is shared with the result the same way as the tags.
    // Bit 0x8 is dropped so the next add or remove copies the list.
    if (actionBuilder_ == null) {
      if (((bitField0_ & 0x00000008) == 0x00000008)) {
        action_ = Collections.unmodifiableList(action_);
        bitField0_ = (bitField0_ & ~0x00000008);
      }
      result.action_ = action_;
    } else {
      result.action_ = actionBuilder_.build();
    }
    if (((from_bitField0_ & 0x00000010) == 0x00000010)) {
      to_bitField0_ |= 0x00000004;
    }
    if (orderEventRuleBuilder_ == null) {
      result.orderEventRule_ = orderEventRule_;
    } else {
      result.orderEventRule_ = orderEventRuleBuilder_.build();
    }
    // Only the presence bits are stored. Bits 0x2 and 0x8 mean "this builder owns a mutable list"
    // and have no meaning on the message.
    result.bitField0_ = to_bitField0_;
    onBuilt();
    return result;
  }

  public Rules1$RuleDefinition$Builder clone() {
    return (Rules1$RuleDefinition$Builder) super.clone();
  }
  public Rules1$RuleDefinition$Builder setField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$RuleDefinition$Builder) super.setField(field, value);
  }
  public Rules1$RuleDefinition$Builder clearField(
      Descriptors$FieldDescriptor field) {
    return (Rules1$RuleDefinition$Builder) super.clearField(field);
  }
  public Rules1$RuleDefinition$Builder clearOneof(
      Descriptors$OneofDescriptor oneof) {
    return (Rules1$RuleDefinition$Builder) super.clearOneof(oneof);
  }
  public Rules1$RuleDefinition$Builder setRepeatedField(
      Descriptors$FieldDescriptor field,
      int index, Object value) {
    return (Rules1$RuleDefinition$Builder) super.setRepeatedField(field, index, value);
  }
  public Rules1$RuleDefinition$Builder addRepeatedField(
      Descriptors$FieldDescriptor field,
      Object value) {
    return (Rules1$RuleDefinition$Builder) super.addRepeatedField(field, value);
  }
  /**
   * Messages of this same type take the typed merge path. Any other message is merged field by
   * field through descriptors.
   */
  public Rules1$RuleDefinition$Builder mergeFrom(Message other) {
    if (other instanceof Rules1$RuleDefinition) {
      return mergeFrom((Rules1$RuleDefinition)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merging the shared empty default instance changes nothing, so it returns at once. The ruleId
   * and sub-messages use set/merge rules, while repeated fields are appended.
   */
  public Rules1$RuleDefinition$Builder mergeFrom(Rules1$RuleDefinition other) {
    if (other == Rules1$RuleDefinition.getDefaultInstance()) return this;
    if (other.hasRuleId()) {
      bitField0_ |= 0x00000001;
      ruleId_ = other.ruleId_;
      onChanged();
    }
    // If this builder has no tags, it adopts the other message's list by reference and marks it
    // unowned. It is copied only if this builder later changes it.
    if (!other.ruleTag_.isEmpty()) {
      if (ruleTag_.isEmpty()) {
        ruleTag_ = other.ruleTag_;
        bitField0_ = (bitField0_ & ~0x00000002);
      } else {
        ensureRuleTagIsMutable();
        ruleTag_.addAll(other.ruleTag_);
      }
      onChanged();
    }
    if (other.hasExpirationUtcTime()) {
      mergeExpirationUtcTime(other.getExpirationUtcTime());
    }
    if (actionBuilder_ == null) {
      if (!other.action_.isEmpty()) {
        if (action_.isEmpty()) {
          action_ = other.action_;
          bitField0_ = (bitField0_ & ~0x00000008);
        } else {
          ensureActionIsMutable();
          action_.addAll(other.action_);
        }
        onChanged();
      }
    } else {
      // An empty field builder is thrown away so the other list can be adopted without copying. It
      // is rebuilt at once only when field builders are always required.
      if (!other.action_.isEmpty()) {
        if (actionBuilder_.isEmpty()) {
          actionBuilder_.dispose();
          actionBuilder_ = null;
          action_ = other.action_;
          bitField0_ = (bitField0_ & ~0x00000008);
          actionBuilder_ =
            Rules1$RuleDefinition.alwaysUseFieldBuilders ?
               getActionFieldBuilder() : null;
        } else {
          actionBuilder_.addAllMessages(other.action_);
        }
      }
    }
    if (other.hasOrderEventRule()) {
      mergeOrderEventRule(other.getOrderEventRule());
    }
    // Unknown fields from the other message are kept, so data this schema does not name survives a
    // merge.
    this.mergeUnknownFields(other.unknownFields);
    onChanged();
    return this;
  }

  /**
   * A message is complete only with a ruleId and with every action itself complete. An empty
   * action list passes.
   */
  public final boolean isInitialized() {
    if (!hasRuleId()) {
      
      return false;
    }
    for (int i = 0; i < getActionCount(); i++) {
      if (!getAction(i).isInitialized()) {
        
        return false;
      }
    }
    return true;
  }

  /**
   * Whatever was parsed before a failure is still merged, in the finally block, before the error
   * propagates. A truncated stream can therefore leave this builder partly filled.
   */
  public Rules1$RuleDefinition$Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      Rules1$RuleDefinition parsedMessage = null;
      try {
        parsedMessage = Rules1$RuleDefinition.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (Rules1$RuleDefinition) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    } catch (Throwable thrown) {
      // Rethrows the IOException unwrapped above as it is, even though this method declares no
      // checked exceptions.
      throw sneakyThrow(thrown);
    }
  }
  /**
   * Bit 0x1 means ruleId is set, 0x4 expirationUtcTime is set and 0x10 orderEventRule is set. Bits
   * 0x2 and 0x8 mean the ruleTag and action lists are private copies that may be changed in place.
   */
  private int bitField0_;

  /**
   * Holds either a String or a ByteString. Each getter converts and caches the form it returns.
   */
  private Object ruleId_ = "";
  public boolean hasRuleId() {
    return ((bitField0_ & 0x00000001) == 0x00000001);
  }
  public String getRuleId() {
    Object ref = ruleId_;
    if (!(ref instanceof String)) {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      // The decoded String is cached only for valid UTF-8, so invalid bytes are decoded again on
      // each call and never replace the raw bytes.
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
      // The encoded bytes replace the String, so a later getRuleId decodes them again.
      ruleId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }
  public Rules1$RuleDefinition$Builder setRuleId(
      String value) {
    // A null ruleId is rejected. The field is cleared with clearRuleId instead.
    if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
    ruleId_ = value;
    onChanged();
    return this;
  }
  public Rules1$RuleDefinition$Builder clearRuleId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resets to the default instance's value and drops the presence bit, so hasRuleId becomes
    // false.
    ruleId_ = Rules1$RuleDefinition.getDefaultInstance().getRuleId();
    onChanged();
    return this;
  }
  /**
   * The bytes are stored without a UTF-8 check. Invalid input shows up only when getRuleId decodes
   * it.
   */
  public Rules1$RuleDefinition$Builder setRuleIdBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    bitField0_ |= 0x00000001;
    ruleId_ = value;
    onChanged();
    return this;
  }

  private LazyStringList ruleTag_ = LazyStringArrayList.EMPTY;
  /**
   * Copy-on-write: the list may be the shared empty list or one taken from another message. It is
   * copied once before the first change, and bit 0x2 records ownership.
   */
  private void ensureRuleTagIsMutable() {
    if (!((bitField0_ & 0x00000002) == 0x00000002)) {
      ruleTag_ = new LazyStringArrayList(ruleTag_);
      bitField0_ |= 0x00000002;
    }
  }
  public ProtocolStringList
      getRuleTagList() {
    return ruleTag_.getUnmodifiableView();
  }
  public int getRuleTagCount() {
    return ruleTag_.size();
  }
  public String getRuleTag(int index) {
    return ruleTag_.get(index);
  }
  public ByteString
      getRuleTagBytes(int index) {
    return ruleTag_.getByteString(index);
  }
  public Rules1$RuleDefinition$Builder setRuleTag(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRuleTagIsMutable();
    ruleTag_.set(index, value);
    onChanged();
    return this;
  }
  public Rules1$RuleDefinition$Builder addRuleTag(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRuleTagIsMutable();
    ruleTag_.add(value);
    onChanged();
    return this;
  }
  public Rules1$RuleDefinition$Builder addAllRuleTag(
      Iterable<String> values) {
    ensureRuleTagIsMutable();
    // The list is made mutable first because this helper appends into it directly.
    AbstractMessageLite$Builder.addAll(
        values, ruleTag_);
    onChanged();
    return this;
  }
  public Rules1$RuleDefinition$Builder clearRuleTag() {
    // Swaps back to the shared empty list instead of emptying it, since the current list may
    // belong to a built message.
    ruleTag_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    onChanged();
    return this;
  }
  public Rules1$RuleDefinition$Builder addRuleTagBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureRuleTagIsMutable();
    ruleTag_.add(value);
    onChanged();
    return this;
  }

  private TimestampProto$Timestamp expirationUtcTime_ = null;
  private SingleFieldBuilderV3<
      TimestampProto$Timestamp, TimestampProto$Timestamp$Builder, TimestampProto$TimestampOrBuilder> expirationUtcTimeBuilder_;
  public boolean hasExpirationUtcTime() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * With no field builder, an unset field reads as the default Timestamp, never null.
   */
  public TimestampProto$Timestamp getExpirationUtcTime() {
    if (expirationUtcTimeBuilder_ == null) {
      return expirationUtcTime_ == null ? TimestampProto$Timestamp.getDefaultInstance() : expirationUtcTime_;
    } else {
      return expirationUtcTimeBuilder_.getMessage();
    }
  }
  public Rules1$RuleDefinition$Builder setExpirationUtcTime(TimestampProto$Timestamp value) {
    if (expirationUtcTimeBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      expirationUtcTime_ = value;
      onChanged();
    } else {
      expirationUtcTimeBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  public Rules1$RuleDefinition$Builder setExpirationUtcTime(
      TimestampProto$Timestamp$Builder builderForValue) {
    if (expirationUtcTimeBuilder_ == null) {
      expirationUtcTime_ = builderForValue.build();
      onChanged();
    } else {
      expirationUtcTimeBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  /**
   * Merges field by field only when a value is already set and is not the default instance.
   * Otherwise the given value replaces it outright. The field is marked set either way.
   */
  public Rules1$RuleDefinition$Builder mergeExpirationUtcTime(TimestampProto$Timestamp value) {
    if (expirationUtcTimeBuilder_ == null) {
      if (((bitField0_ & 0x00000004) == 0x00000004) &&
          expirationUtcTime_ != null &&
          expirationUtcTime_ != TimestampProto$Timestamp.getDefaultInstance()) {
        expirationUtcTime_ =
          TimestampProto$Timestamp.newBuilder(expirationUtcTime_).mergeFrom(value).buildPartial();
      } else {
        expirationUtcTime_ = value;
      }
      onChanged();
    } else {
      expirationUtcTimeBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000004;
    return this;
  }
  public Rules1$RuleDefinition$Builder clearExpirationUtcTime() {
    if (expirationUtcTimeBuilder_ == null) {
      expirationUtcTime_ = null;
      onChanged();
    } else {
      expirationUtcTimeBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000004);
    return this;
  }
  /**
   * Asking for the nested builder marks the field as set, even if nothing is then written to it.
   */
  public TimestampProto$Timestamp$Builder getExpirationUtcTimeBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getExpirationUtcTimeFieldBuilder().getBuilder();
  }
  public TimestampProto$TimestampOrBuilder getExpirationUtcTimeOrBuilder() {
    if (expirationUtcTimeBuilder_ != null) {
      return expirationUtcTimeBuilder_.getMessageOrBuilder();
    } else {
      return expirationUtcTime_ == null ?
          TimestampProto$Timestamp.getDefaultInstance() : expirationUtcTime_;
    }
  }
  private SingleFieldBuilderV3<
      TimestampProto$Timestamp, TimestampProto$Timestamp$Builder, TimestampProto$TimestampOrBuilder> 
      getExpirationUtcTimeFieldBuilder() {
    // Once the field builder exists it holds the value, and the plain field is nulled. Every
    // accessor checks the builder first for that reason.
    if (expirationUtcTimeBuilder_ == null) {
      expirationUtcTimeBuilder_ = new SingleFieldBuilderV3<
          TimestampProto$Timestamp, TimestampProto$Timestamp$Builder, TimestampProto$TimestampOrBuilder>(
              getExpirationUtcTime(),
              getParentForChildren(),
              isClean());
      expirationUtcTime_ = null;
    }
    return expirationUtcTimeBuilder_;
  }

  /**
   * Starts as the shared immutable empty list. ensureActionIsMutable copies it before any change.
   */
  private List<Rules1$Action> action_ =
    Collections.emptyList();
  private void ensureActionIsMutable() {
    if (!((bitField0_ & 0x00000008) == 0x00000008)) {
      action_ = new ArrayList<Rules1$Action>(action_);
      bitField0_ |= 0x00000008;
     }
  }

  private RepeatedFieldBuilderV3<
      Rules1$Action, Rules1$Action$Builder, Rules1$ActionOrBuilder> actionBuilder_;

  public List<Rules1$Action> getActionList() {
    if (actionBuilder_ == null) {
      return Collections.unmodifiableList(action_);
    } else {
      return actionBuilder_.getMessageList();
    }
  }
  public int getActionCount() {
    if (actionBuilder_ == null) {
      return action_.size();
    } else {
      return actionBuilder_.getCount();
    }
  }
  public Rules1$Action getAction(int index) {
    if (actionBuilder_ == null) {
      return action_.get(index);
    } else {
      return actionBuilder_.getMessage(index);
    }
  }
  public Rules1$RuleDefinition$Builder setAction(
      int index, Rules1$Action value) {
    if (actionBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureActionIsMutable();
      action_.set(index, value);
      onChanged();
    } else {
      actionBuilder_.setMessage(index, value);
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder setAction(
      int index, Rules1$Action$Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.set(index, builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder addAction(Rules1$Action value) {
    if (actionBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureActionIsMutable();
      action_.add(value);
      onChanged();
    } else {
      actionBuilder_.addMessage(value);
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder addAction(
      int index, Rules1$Action value) {
    if (actionBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      ensureActionIsMutable();
      action_.add(index, value);
      onChanged();
    } else {
      actionBuilder_.addMessage(index, value);
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder addAction(
      Rules1$Action$Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.add(builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder addAction(
      int index, Rules1$Action$Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.add(index, builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder addAllAction(
      Iterable<? extends Rules1$Action> values) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      AbstractMessageLite$Builder.addAll(
          values, action_);
      onChanged();
    } else {
      actionBuilder_.addAllMessages(values);
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder clearAction() {
    if (actionBuilder_ == null) {
      action_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
    } else {
      actionBuilder_.clear();
    }
    return this;
  }
  public Rules1$RuleDefinition$Builder removeAction(int index) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.remove(index);
      onChanged();
    } else {
      actionBuilder_.remove(index);
    }
    return this;
  }
  public Rules1$Action$Builder getActionBuilder(
      int index) {
    return getActionFieldBuilder().getBuilder(index);
  }
  public Rules1$ActionOrBuilder getActionOrBuilder(
      int index) {
    if (actionBuilder_ == null) {
      return action_.get(index);  } else {
      return actionBuilder_.getMessageOrBuilder(index);
    }
  }
  public List<? extends Rules1$ActionOrBuilder> 
       getActionOrBuilderList() {
    if (actionBuilder_ != null) {
      return actionBuilder_.getMessageOrBuilderList();
    } else {
      return Collections.unmodifiableList(action_);
    }
  }
  public Rules1$Action$Builder addActionBuilder() {
    return getActionFieldBuilder().addBuilder(
        Rules1$Action.getDefaultInstance());
  }
  public Rules1$Action$Builder addActionBuilder(
      int index) {
    return getActionFieldBuilder().addBuilder(
        index, Rules1$Action.getDefaultInstance());
  }
  public List<Rules1$Action$Builder> 
       getActionBuilderList() {
    return getActionFieldBuilder().getBuilderList();
  }
  private RepeatedFieldBuilderV3<
      Rules1$Action, Rules1$Action$Builder, Rules1$ActionOrBuilder> 
      getActionFieldBuilder() {
    if (actionBuilder_ == null) {
      // The builder takes over the current list along with whether this builder owns it, so a
      // shared list is still copied before it is changed.
      actionBuilder_ = new RepeatedFieldBuilderV3<
          Rules1$Action, Rules1$Action$Builder, Rules1$ActionOrBuilder>(
              action_,
              ((bitField0_ & 0x00000008) == 0x00000008),
              getParentForChildren(),
              isClean());
      action_ = null;
    }
    return actionBuilder_;
  }

  private Rules1$OrderEventRule orderEventRule_ = null;
  private SingleFieldBuilderV3<
      Rules1$OrderEventRule, Rules1$OrderEventRule$Builder, Rules1$OrderEventRuleOrBuilder> orderEventRuleBuilder_;
  public boolean hasOrderEventRule() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  public Rules1$OrderEventRule getOrderEventRule() {
    if (orderEventRuleBuilder_ == null) {
      return orderEventRule_ == null ? Rules1$OrderEventRule.getDefaultInstance() : orderEventRule_;
    } else {
      return orderEventRuleBuilder_.getMessage();
    }
  }
  public Rules1$RuleDefinition$Builder setOrderEventRule(Rules1$OrderEventRule value) {
    if (orderEventRuleBuilder_ == null) {
      if (value == null) {
        throw new NullPointerException();
      }
      orderEventRule_ = value;
      onChanged();
    } else {
      orderEventRuleBuilder_.setMessage(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public Rules1$RuleDefinition$Builder setOrderEventRule(
      Rules1$OrderEventRule$Builder builderForValue) {
    if (orderEventRuleBuilder_ == null) {
      orderEventRule_ = builderForValue.build();
      onChanged();
    } else {
      orderEventRuleBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  /**
   * Follows the same rule as mergeExpirationUtcTime: it merges into an existing non-default value,
   * otherwise it replaces, and the presence bit is set afterwards.
   */
  public Rules1$RuleDefinition$Builder mergeOrderEventRule(Rules1$OrderEventRule value) {
    if (orderEventRuleBuilder_ == null) {
      if (((bitField0_ & 0x00000010) == 0x00000010) &&
          orderEventRule_ != null &&
          orderEventRule_ != Rules1$OrderEventRule.getDefaultInstance()) {
        orderEventRule_ =
          Rules1$OrderEventRule.newBuilder(orderEventRule_).mergeFrom(value).buildPartial();
      } else {
        orderEventRule_ = value;
      }
      onChanged();
    } else {
      orderEventRuleBuilder_.mergeFrom(value);
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public Rules1$RuleDefinition$Builder clearOrderEventRule() {
    if (orderEventRuleBuilder_ == null) {
      orderEventRule_ = null;
      onChanged();
    } else {
      orderEventRuleBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }
  /**
   * Marks orderEventRule as set before handing out the nested builder.
   */
  public Rules1$OrderEventRule$Builder getOrderEventRuleBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getOrderEventRuleFieldBuilder().getBuilder();
  }
  public Rules1$OrderEventRuleOrBuilder getOrderEventRuleOrBuilder() {
    if (orderEventRuleBuilder_ != null) {
      return orderEventRuleBuilder_.getMessageOrBuilder();
    } else {
      return orderEventRule_ == null ?
          Rules1$OrderEventRule.getDefaultInstance() : orderEventRule_;
    }
  }
  private SingleFieldBuilderV3<
      Rules1$OrderEventRule, Rules1$OrderEventRule$Builder, Rules1$OrderEventRuleOrBuilder> 
      getOrderEventRuleFieldBuilder() {
    // After this, the field builder holds the value and orderEventRule_ stays null.
    if (orderEventRuleBuilder_ == null) {
      orderEventRuleBuilder_ = new SingleFieldBuilderV3<
          Rules1$OrderEventRule, Rules1$OrderEventRule$Builder, Rules1$OrderEventRuleOrBuilder>(
              getOrderEventRule(),
              getParentForChildren(),
              isClean());
      orderEventRule_ = null;
    }
    return orderEventRuleBuilder_;
  }
  public final Rules1$RuleDefinition$Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$RuleDefinition$Builder) super.setUnknownFields(unknownFields);
  }

  public final Rules1$RuleDefinition$Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (Rules1$RuleDefinition$Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // @@protoc_insertion_point(builder_scope:rules_1.RuleDefinition)
}
