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

/**
 * Builder for a request with a required id and three optional sub-requests; bitField0_ bit 0x1
 * marks the id, 0x2 the set request, 0x4 the delete request and 0x8 the list request.
 */
public  final class Rules1$RuleRequest$Builder extends
      GeneratedMessageV3$Builder<Rules1$RuleRequest$Builder> implements
     Rules1$RuleRequestOrBuilder {   
    public static final Descriptors$Descriptor
        getDescriptor() {
      return Rules1.internal_static_rules_1_RuleRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3$FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Rules1.internal_static_rules_1_RuleRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              Rules1$RuleRequest.class,
               Rules1$RuleRequest$Builder.class);
    }

    Rules1$RuleRequest$Builder() {
      maybeForceBuilderInitialization();
    }

    private  Rules1$RuleRequest$Builder(
        GeneratedMessageV3$BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    /**
     * When alwaysUseFieldBuilders is on, all three nested field builders are created up front, so
     * every later access goes through the builder path instead of the plain message fields.
     */
    private void maybeForceBuilderInitialization() {
      if ( Rules1$RuleRequest.alwaysUseFieldBuilders) {
        getSetRuleRequestFieldBuilder();
        getDeleteRuleRequestFieldBuilder();
        getRulesListRequestFieldBuilder();
      }
    }

    /**
     * Resets every field and its presence bit; a nested field builder that already exists is
     * cleared in place rather than dropped, so views of it handed out earlier stay attached.
     */
    public  Rules1$RuleRequest$Builder clear() {
      super.clear();
      requestId_ = "";
      bitField0_ = (bitField0_ & ~0x00000001);
      if (setRuleRequestBuilder_ == null) {
        setRuleRequest_ = null;
      } else {
        setRuleRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      if (deleteRuleRequestBuilder_ == null) {
        deleteRuleRequest_ = null;
      } else {
        deleteRuleRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      if (rulesListRequestBuilder_ == null) {
        rulesListRequest_ = null;
      } else {
        rulesListRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }

    public Descriptors$Descriptor
        getDescriptorForType() {
      return Rules1.internal_static_rules_1_RuleRequest_descriptor;
    }

    public  Rules1$RuleRequest getDefaultInstanceForType() {
      return  Rules1$RuleRequest.getDefaultInstance();
    }

    /**
     * Throws if the id is missing or a present set or delete sub-request is itself incomplete; use
     * buildPartial to get the message without that check.
     */
    public  Rules1$RuleRequest build() {
       Rules1$RuleRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Presence bits are copied one by one into a fresh mask, and each nested value is taken from
     * its field builder when one exists, else from the plain field, which may be null.
     */
    public  Rules1$RuleRequest buildPartial() {
       Rules1$RuleRequest result = new  Rules1$RuleRequest(this);
      int from_bitField0_ = bitField0_;
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000001) == 0x00000001)) {
        to_bitField0_ |= 0x00000001;
      }
      result.requestId_ = requestId_;
      if (((from_bitField0_ & 0x00000002) == 0x00000002)) {
        to_bitField0_ |= 0x00000002;
      }
      if (setRuleRequestBuilder_ == null) {
        result.setRuleRequest_ = setRuleRequest_;
      } else {
        result.setRuleRequest_ = (Rules1$SetRuleRequest)setRuleRequestBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      if (deleteRuleRequestBuilder_ == null) {
        result.deleteRuleRequest_ = deleteRuleRequest_;
      } else {
        result.deleteRuleRequest_ = (Rules1$DeleteRuleRequest)deleteRuleRequestBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
        to_bitField0_ |= 0x00000008;
      }
      if (rulesListRequestBuilder_ == null) {
        result.rulesListRequest_ = rulesListRequest_;
      } else {
        result.rulesListRequest_ = (Rules1$RulesListRequest)rulesListRequestBuilder_.build();
      }
      // The mask is assigned only after every field is copied, so the result never carries a bit
      // for a field that was not copied.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    public  Rules1$RuleRequest$Builder clone() {
      return ( Rules1$RuleRequest$Builder) super.clone();
    }
    public  Rules1$RuleRequest$Builder setField(
        Descriptors$FieldDescriptor field,
        Object value) {
      return ( Rules1$RuleRequest$Builder) super.setField(field, value);
    }
    public  Rules1$RuleRequest$Builder clearField(
        Descriptors$FieldDescriptor field) {
      return ( Rules1$RuleRequest$Builder) super.clearField(field);
    }
    public  Rules1$RuleRequest$Builder clearOneof(
        Descriptors$OneofDescriptor oneof) {
      return ( Rules1$RuleRequest$Builder) super.clearOneof(oneof);
    }
    public  Rules1$RuleRequest$Builder setRepeatedField(
        Descriptors$FieldDescriptor field,
        int index, Object value) {
      return ( Rules1$RuleRequest$Builder) super.setRepeatedField(field, index, value);
    }
    public  Rules1$RuleRequest$Builder addRepeatedField(
        Descriptors$FieldDescriptor field,
        Object value) {
      return ( Rules1$RuleRequest$Builder) super.addRepeatedField(field, value);
    }
    /**
     * Any message that is not a RuleRequest falls back to the generic field-by-field merge of the
     * base class.
     */
    public  Rules1$RuleRequest$Builder mergeFrom(Message other) {
      if (other instanceof  Rules1$RuleRequest) {
        return mergeFrom(( Rules1$RuleRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the shared default instance is a no-op; otherwise a present id overwrites ours,
     * while present sub-requests are merged into ours field by field instead of replacing them.
     */
    public  Rules1$RuleRequest$Builder mergeFrom( Rules1$RuleRequest other) {
      if (other ==  Rules1$RuleRequest.getDefaultInstance()) return this;
      if (other.hasRequestId()) {
        bitField0_ |= 0x00000001;
        requestId_ = other.requestId_;
        onChanged();
      }
      if (other.hasSetRuleRequest()) {
        mergeSetRuleRequest(other.getSetRuleRequest());
      }
      if (other.hasDeleteRuleRequest()) {
        mergeDeleteRuleRequest(other.getDeleteRuleRequest());
      }
      if (other.hasRulesListRequest()) {
        mergeRulesListRequest(other.getRulesListRequest());
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    /**
     * The list sub-request is not checked here, so only the id and the set and delete sub-requests
     * decide completeness.
     */
    public final boolean isInitialized() {
      if (!hasRequestId()) {
        return false;
      }
      if (hasSetRuleRequest()) {
        if (!getSetRuleRequest().isInitialized()) {
          return false;
        }
      }
      if (hasDeleteRuleRequest()) {
        if (!getDeleteRuleRequest().isInitialized()) {
          return false;
        }
      }
      return true;
    }

    /**
     * On a parse error the partly read message is still merged in the finally block before the
     * exception is rethrown, so fields read before the failure stay in this builder.
     */
    public  Rules1$RuleRequest$Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
       Rules1$RuleRequest parsedMessage = null;
      try {
        parsedMessage = ( Rules1$RuleRequest) Rules1$RuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = ( Rules1$RuleRequest) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    // Holds either a String or a ByteString; converted lazily on access.
    private Object requestId_ = "";

    public boolean hasRequestId() {
      return ((bitField0_ & 0x00000001) == 0x00000001);
    }

    /**
     * A ByteString value is decoded on each call; the decoded String is cached only when the bytes
     * are valid UTF-8, so invalid bytes keep their raw form and are not replaced.
     */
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
     * Caches the UTF-8 encoding in place of the String, so later calls return the same ByteString
     * without encoding it again.
     */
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
     * Null is rejected so that requestId_ always holds a String or a ByteString.
     */
    public  Rules1$RuleRequest$Builder setRequestId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      requestId_ = value;
      onChanged();
      return this;
    }

    public  Rules1$RuleRequest$Builder clearRequestId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Reset to the default instance's value rather than a literal, so it matches whatever the
      // default message holds.
      requestId_ =  Rules1$RuleRequest.getDefaultInstance().getRequestId();
      onChanged();
      return this;
    }

    /**
     * The bytes are stored as given without a UTF-8 check; getRequestId decodes them later.
     */
    public  Rules1$RuleRequest$Builder setRequestIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      requestId_ = value;
      onChanged();
      return this;
    }

    private  Rules1$SetRuleRequest setRuleRequest_ = null;
    private SingleFieldBuilderV3<
         Rules1$SetRuleRequest,  Rules1$SetRuleRequest$Builder,  Rules1$SetRuleRequestOrBuilder> setRuleRequestBuilder_;

    public boolean hasSetRuleRequest() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    public  Rules1$SetRuleRequest getSetRuleRequest() {
      if (setRuleRequestBuilder_ == null) {
        return setRuleRequest_ == null ?  Rules1$SetRuleRequest.getDefaultInstance() : setRuleRequest_;
      } else {
        return setRuleRequestBuilder_.getMessage();
      }
    }

    /**
     * Null is rejected only on the plain-field path; once a field builder exists, the value is
     * handed to setMessage.
     */
    public  Rules1$RuleRequest$Builder setSetRuleRequest( Rules1$SetRuleRequest value) {
      if (setRuleRequestBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        setRuleRequest_ = value;
        onChanged();
      } else {
        setRuleRequestBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }

    /**
     * The given builder is built at once, so later edits to it do not reach this request.
     */
    public  Rules1$RuleRequest$Builder setSetRuleRequest(
         Rules1$SetRuleRequest$Builder builderForValue) {
      if (setRuleRequestBuilder_ == null) {
        setRuleRequest_ = builderForValue.build();
        onChanged();
      } else {
        setRuleRequestBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000002;
      return this;
    }

    /**
     * Merges into the current value only if it is present and not the shared default; otherwise
     * the incoming value is stored as is, which avoids copying into an empty message.
     */
    public  Rules1$RuleRequest$Builder mergeSetRuleRequest( Rules1$SetRuleRequest value) {
      if (setRuleRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000002) == 0x00000002) &&
            setRuleRequest_ != null &&
            setRuleRequest_ !=  Rules1$SetRuleRequest.getDefaultInstance()) {
          setRuleRequest_ =  Rules1$SetRuleRequest.newBuilder(setRuleRequest_).mergeFrom(value).buildPartial();
        } else {
          setRuleRequest_ = value;
        }
        onChanged();
      } else {
        setRuleRequestBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000002;
      return this;
    }

    public  Rules1$RuleRequest$Builder clearSetRuleRequest() {
      if (setRuleRequestBuilder_ == null) {
        setRuleRequest_ = null;
        onChanged();
      } else {
        setRuleRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000002);
      return this;
    }

    /**
     * Marks the field present before returning, so editing the returned builder changes the result
     * even if nothing is set on it.
     */
    public  Rules1$SetRuleRequest$Builder getSetRuleRequestBuilder() {
      bitField0_ |= 0x00000002;
      onChanged();
      return getSetRuleRequestFieldBuilder().getBuilder();
    }

    public  Rules1$SetRuleRequestOrBuilder getSetRuleRequestOrBuilder() {
      if (setRuleRequestBuilder_ != null) {
        return setRuleRequestBuilder_.getMessageOrBuilder();
      } else {
        return setRuleRequest_ == null ?
             Rules1$SetRuleRequest.getDefaultInstance() : setRuleRequest_;
      }
    }

    /**
     * Created lazily from the current value, which then lives only in the builder; setRuleRequest_
     * is nulled so there is one source of truth.
     */
    private SingleFieldBuilderV3<
         Rules1$SetRuleRequest,  Rules1$SetRuleRequest$Builder,  Rules1$SetRuleRequestOrBuilder>
        getSetRuleRequestFieldBuilder() {
      if (setRuleRequestBuilder_ == null) {
        setRuleRequestBuilder_ = new SingleFieldBuilderV3<
             Rules1$SetRuleRequest,  Rules1$SetRuleRequest$Builder,  Rules1$SetRuleRequestOrBuilder>(
                getSetRuleRequest(),
                getParentForChildren(),
                isClean());
        setRuleRequest_ = null;
      }
      return setRuleRequestBuilder_;
    }

    private  Rules1$DeleteRuleRequest deleteRuleRequest_ = null;
    private SingleFieldBuilderV3<
         Rules1$DeleteRuleRequest,  Rules1$DeleteRuleRequest$Builder,  Rules1$DeleteRuleRequestOrBuilder> deleteRuleRequestBuilder_;

    public boolean hasDeleteRuleRequest() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    public  Rules1$DeleteRuleRequest getDeleteRuleRequest() {
      if (deleteRuleRequestBuilder_ == null) {
        return deleteRuleRequest_ == null ?  Rules1$DeleteRuleRequest.getDefaultInstance() : deleteRuleRequest_;
      } else {
        return deleteRuleRequestBuilder_.getMessage();
      }
    }

    public  Rules1$RuleRequest$Builder setDeleteRuleRequest( Rules1$DeleteRuleRequest value) {
      if (deleteRuleRequestBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        deleteRuleRequest_ = value;
        onChanged();
      } else {
        deleteRuleRequestBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000004;
      return this;
    }

    public  Rules1$RuleRequest$Builder setDeleteRuleRequest(
         Rules1$DeleteRuleRequest$Builder builderForValue) {
      if (deleteRuleRequestBuilder_ == null) {
        deleteRuleRequest_ = builderForValue.build();
        onChanged();
      } else {
        deleteRuleRequestBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000004;
      return this;
    }

    /**
     * Same rule as the set request merge: merge into a present non-default value, otherwise
     * replace it.
     */
    public  Rules1$RuleRequest$Builder mergeDeleteRuleRequest( Rules1$DeleteRuleRequest value) {
      if (deleteRuleRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000004) == 0x00000004) &&
            deleteRuleRequest_ != null &&
            deleteRuleRequest_ !=  Rules1$DeleteRuleRequest.getDefaultInstance()) {
          deleteRuleRequest_ =  Rules1$DeleteRuleRequest.newBuilder(deleteRuleRequest_).mergeFrom(value).buildPartial();
        } else {
          deleteRuleRequest_ = value;
        }
        onChanged();
      } else {
        deleteRuleRequestBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000004;
      return this;
    }

    public  Rules1$RuleRequest$Builder clearDeleteRuleRequest() {
      if (deleteRuleRequestBuilder_ == null) {
        deleteRuleRequest_ = null;
        onChanged();
      } else {
        deleteRuleRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000004);
      return this;
    }

    /**
     * Marks the delete request present, even if the returned builder is left unchanged.
     */
    public  Rules1$DeleteRuleRequest$Builder getDeleteRuleRequestBuilder() {
      bitField0_ |= 0x00000004;
      onChanged();
      return getDeleteRuleRequestFieldBuilder().getBuilder();
    }

    public  Rules1$DeleteRuleRequestOrBuilder getDeleteRuleRequestOrBuilder() {
      if (deleteRuleRequestBuilder_ != null) {
        return deleteRuleRequestBuilder_.getMessageOrBuilder();
      } else {
        return deleteRuleRequest_ == null ?
             Rules1$DeleteRuleRequest.getDefaultInstance() : deleteRuleRequest_;
      }
    }

    /**
     * Lazily moves the current delete request into a field builder and nulls the plain field.
     */
    private SingleFieldBuilderV3<
         Rules1$DeleteRuleRequest,  Rules1$DeleteRuleRequest$Builder,  Rules1$DeleteRuleRequestOrBuilder>
        getDeleteRuleRequestFieldBuilder() {
      if (deleteRuleRequestBuilder_ == null) {
        deleteRuleRequestBuilder_ = new SingleFieldBuilderV3<
             Rules1$DeleteRuleRequest,  Rules1$DeleteRuleRequest$Builder,  Rules1$DeleteRuleRequestOrBuilder>(
                getDeleteRuleRequest(),
                getParentForChildren(),
                isClean());
        deleteRuleRequest_ = null;
      }
      return deleteRuleRequestBuilder_;
    }

    private  Rules1$RulesListRequest rulesListRequest_ = null;
    private SingleFieldBuilderV3<
         Rules1$RulesListRequest,  Rules1$RulesListRequest$Builder,  Rules1$RulesListRequestOrBuilder> rulesListRequestBuilder_;

    public boolean hasRulesListRequest() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    public  Rules1$RulesListRequest getRulesListRequest() {
      if (rulesListRequestBuilder_ == null) {
        return rulesListRequest_ == null ?  Rules1$RulesListRequest.getDefaultInstance() : rulesListRequest_;
      } else {
        return rulesListRequestBuilder_.getMessage();
      }
    }

    public  Rules1$RuleRequest$Builder setRulesListRequest( Rules1$RulesListRequest value) {
      if (rulesListRequestBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        rulesListRequest_ = value;
        onChanged();
      } else {
        rulesListRequestBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }

    public  Rules1$RuleRequest$Builder setRulesListRequest(
         Rules1$RulesListRequest$Builder builderForValue) {
      if (rulesListRequestBuilder_ == null) {
        rulesListRequest_ = builderForValue.build();
        onChanged();
      } else {
        rulesListRequestBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      return this;
    }

    /**
     * Same rule as the other merges: merge into a present non-default value, otherwise replace it.
     */
    public  Rules1$RuleRequest$Builder mergeRulesListRequest( Rules1$RulesListRequest value) {
      if (rulesListRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000008) == 0x00000008) &&
            rulesListRequest_ != null &&
            rulesListRequest_ !=  Rules1$RulesListRequest.getDefaultInstance()) {
          rulesListRequest_ =  Rules1$RulesListRequest.newBuilder(rulesListRequest_).mergeFrom(value).buildPartial();
        } else {
          rulesListRequest_ = value;
        }
        onChanged();
      } else {
        rulesListRequestBuilder_.mergeFrom(value);
      }
      bitField0_ |= 0x00000008;
      return this;
    }

    public  Rules1$RuleRequest$Builder clearRulesListRequest() {
      if (rulesListRequestBuilder_ == null) {
        rulesListRequest_ = null;
        onChanged();
      } else {
        rulesListRequestBuilder_.clear();
      }
      bitField0_ = (bitField0_ & ~0x00000008);
      return this;
    }

    /**
     * Marks the list request present, even if the returned builder is left unchanged.
     */
    public  Rules1$RulesListRequest$Builder getRulesListRequestBuilder() {
      bitField0_ |= 0x00000008;
      onChanged();
      return getRulesListRequestFieldBuilder().getBuilder();
    }

    public  Rules1$RulesListRequestOrBuilder getRulesListRequestOrBuilder() {
      if (rulesListRequestBuilder_ != null) {
        return rulesListRequestBuilder_.getMessageOrBuilder();
      } else {
        return rulesListRequest_ == null ?
             Rules1$RulesListRequest.getDefaultInstance() : rulesListRequest_;
      }
    }

    /**
     * Lazily moves the current list request into a field builder and nulls the plain field.
     */
    private SingleFieldBuilderV3<
         Rules1$RulesListRequest,  Rules1$RulesListRequest$Builder,  Rules1$RulesListRequestOrBuilder>
        getRulesListRequestFieldBuilder() {
      if (rulesListRequestBuilder_ == null) {
        rulesListRequestBuilder_ = new SingleFieldBuilderV3<
             Rules1$RulesListRequest,  Rules1$RulesListRequest$Builder,  Rules1$RulesListRequestOrBuilder>(
                getRulesListRequest(),
                getParentForChildren(),
                isClean());
        rulesListRequest_ = null;
      }
      return rulesListRequestBuilder_;
    }
    public final  Rules1$RuleRequest$Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    public final  Rules1$RuleRequest$Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }
