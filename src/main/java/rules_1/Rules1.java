package rules_1;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.LazyStringArrayList;
import com.google.protobuf.LazyStringList;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.ProtocolMessageEnum;
import com.google.protobuf.ProtocolStringList;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.SingleFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import google.protobuf.TimestampProto;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import shared_1.Shared1;

public final class Rules1 {

    private Rules1() {
    }

    public static void registerAllExtensions(ExtensionRegistryLite registry) {
    }

    public static void registerAllExtensions(ExtensionRegistry registry) {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor() {
        return descriptor;
    }

    static final Descriptors.Descriptor internal_static_rules_1_RuleRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_RuleRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_RuleResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_RuleResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_RuleDefinition_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_RuleDefinition_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_Action_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_Action_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_OrderEventRule_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_OrderEventRule_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_SetRuleRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_SetRuleRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_SetRuleResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_SetRuleResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_DeleteRuleRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_DeleteRuleRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_DeleteRuleResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_DeleteRuleResult_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_RulesListRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_RulesListRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_rules_1_RulesListResult_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_rules_1_RulesListResult_fieldAccessorTable;
    static Descriptors.FileDescriptor descriptor;

    static {
        String[] descriptorData = {"\n\rrules_1.proto\u0012\u0007rules_1\u001a\u0015common/shared_1.proto\u001a\u0016common/timestamp.proto\"\u00c4\u0001\n\u000bRuleRequest\u0012\u0012\n\nrequest_id\u0018\u0001 \u0002(\t\u00121\n\u0010set_rule_request\u0018\u0002 \u0001(\u000b2\u0017.rules_1.SetRuleRequest\u00127\n\u0013delete_rule_request\u0018\u0003 \u0001(\u000b2\u001a.rules_1.DeleteRuleRequest\u00125\n\u0012rules_list_request\u0018\u0004 \u0001(\u000b2\u0019.rules_1.RulesListRequest\"\u009b\u0002\n\nRuleResult\u0012\u0012\n\nrequest_id\u0018\u0001 \u0002(\t\u0012\u0013\n\u000bresult_code\u0018\u0002 \u0002(\r\u0012\u001f\n\u0007details\u0018\u0003 \u0001(\u000b2\u000e.shared_1.Text\u0012/\n\u000fset_rule_result\u0018\u0004 \u0001(\u000b2\u0016.rules_1.SetRuleResult\u00125\n\u0012delete_rule_result\u0018\u0005 \u0001(\u000b2\u0019.rules_1.DeleteRuleResult\u00123\n\u0011rules_list_result\u0018\u0006 \u0001(\u000b2\u0018.rules_1.RulesListResult\"&\n\nResultCode\u0012\u000b\n\u0007SUCCESS\u0010\u0000\u0012\u000b\n\u0007FAILURE\u0010e\"\u00c0\u0001\n\u000eRuleDefinition\u0012\u000f\n\u0007rule_id\u0018\u0001 \u0002(\t\u0012\u0010\n\brule_tag\u0018\u0002 \u0003(\t\u00127\n\u0013expiration_utc_time\u0018\u0003 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u0012\u001f\n\u0006action\u0018\u0004 \u0003(\u000b2\u000f.rules_1.Action\u00121\n\u0010order_event_rule\u0018\u0005 \u0001(\u000b2\u0017.rules_1.OrderEventRule\"4\n\u0006Action\u0012*\n\u000bdestination\u0018\u0004 \u0003(\u000b2\u0015.shared_1.Destination\"V\n\u000eOrderEventRule\u0012\u0012\n\naccount_id\u0018\u0001 \u0003(\u0011\u0012\u0014\n\forder_status\u0018\u0002 \u0003(\r\u0012\u001a\n\u0012transaction_status\u0018\u0003 \u0003(\r\"B\n\u000eSetRuleRequest\u00120\n\u000frule_definition\u0018\u0001 \u0002(\u000b2\u0017.rules_1.RuleDefinition\"\u000f\n\rSetRuleResult\"$\n\u0011DeleteRuleRequest\u0012\u000f\n\u0007rule_id\u0018\u0001 \u0002(\t\"\u0012\n\u0010DeleteRuleResult\"$\n\u0010RulesListRequest\u0012\u0010\n\brule_tag\u0018\u0001 \u0003(\t\"C\n\u000fRulesListResult\u00120\n\u000frule_definition\u0018\u0001 \u0003(\u000b2\u0017.rules_1.RuleDefinition"};
        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                descriptor = root;
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
                new Descriptors.FileDescriptor[]{Shared1.getDescriptor(), TimestampProto.getDescriptor()}, assigner);
        internal_static_rules_1_RuleRequest_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(0);
        internal_static_rules_1_RuleRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_RuleRequest_descriptor, new String[]{"RequestId", "SetRuleRequest", "DeleteRuleRequest", "RulesListRequest"});
        internal_static_rules_1_RuleResult_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(1);
        internal_static_rules_1_RuleResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_RuleResult_descriptor, new String[]{"RequestId", "ResultCode", "Details", "SetRuleResult", "DeleteRuleResult", "RulesListResult"});
        internal_static_rules_1_RuleDefinition_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(2);
        internal_static_rules_1_RuleDefinition_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_RuleDefinition_descriptor, new String[]{"RuleId", "RuleTag", "ExpirationUtcTime", "Action", "OrderEventRule"});
        internal_static_rules_1_Action_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(3);
        internal_static_rules_1_Action_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_Action_descriptor, new String[]{"Destination"});
        internal_static_rules_1_OrderEventRule_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(4);
        internal_static_rules_1_OrderEventRule_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_OrderEventRule_descriptor, new String[]{"AccountId", "OrderStatus", "TransactionStatus"});
        internal_static_rules_1_SetRuleRequest_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(5);
        internal_static_rules_1_SetRuleRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_SetRuleRequest_descriptor, new String[]{"RuleDefinition"});
        internal_static_rules_1_SetRuleResult_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(6);
        internal_static_rules_1_SetRuleResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_SetRuleResult_descriptor, new String[0]);
        internal_static_rules_1_DeleteRuleRequest_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(7);
        internal_static_rules_1_DeleteRuleRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_DeleteRuleRequest_descriptor, new String[]{"RuleId"});
        internal_static_rules_1_DeleteRuleResult_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(8);
        internal_static_rules_1_DeleteRuleResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_DeleteRuleResult_descriptor, new String[0]);
        internal_static_rules_1_RulesListRequest_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(9);
        internal_static_rules_1_RulesListRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_RulesListRequest_descriptor, new String[]{"RuleTag"});
        internal_static_rules_1_RulesListResult_descriptor = (Descriptors.Descriptor) Rules1.getDescriptor().getMessageTypes().get(10);
        internal_static_rules_1_RulesListResult_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(internal_static_rules_1_RulesListResult_descriptor, new String[]{"RuleDefinition"});
        Shared1.getDescriptor();
        TimestampProto.getDescriptor();
    }

/**
 * Read view shared by RuleRequest and its builder, so code can read fields from either one without
 * building first.
 */
public  interface RuleRequestOrBuilder extends
    MessageOrBuilder {

    boolean hasRequestId();

    /**
     * When unset, this returns the default value; use hasRequestId to tell unset apart from
     * set-to-default.
     */
    String getRequestId();

    ByteString
        getRequestIdBytes();

    boolean hasSetRuleRequest();

     SetRuleRequest getSetRuleRequest();

     SetRuleRequestOrBuilder getSetRuleRequestOrBuilder();

    boolean hasDeleteRuleRequest();

     DeleteRuleRequest getDeleteRuleRequest();

     DeleteRuleRequestOrBuilder getDeleteRuleRequestOrBuilder();

    boolean hasRulesListRequest();

     RulesListRequest getRulesListRequest();

     RulesListRequestOrBuilder getRulesListRequestOrBuilder();
  }

    /** A request to set, delete or list rules, under a request id; its builder follows. */
    public static final class RuleRequest extends GeneratedMessageV3 implements RuleRequestOrBuilder {
        private static final RuleRequest DEFAULT_INSTANCE = new RuleRequest();
        @Deprecated
        public static final Parser<RuleRequest> PARSER = new DescriptorParser<RuleRequest>(RuleRequest::newBuilder);

        // Presence: 0x1 requestId, 0x2 setRuleRequest, 0x4 deleteRuleRequest, 0x8 rulesListRequest.
        private int bitField0_;
        private Object requestId_ = "";
        private SetRuleRequest setRuleRequest_;
        private DeleteRuleRequest deleteRuleRequest_;
        private RulesListRequest rulesListRequest_;

        private RuleRequest() {
        }

        private RuleRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_RuleRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(RuleRequest.class, RuleRequest.Builder.class);
        }

        public boolean hasRequestId() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public String getRequestId() {
            return stringOf(requestId_);
        }

        public ByteString getRequestIdBytes() {
            return bytesOf(requestId_);
        }

        public boolean hasSetRuleRequest() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        public SetRuleRequest getSetRuleRequest() {
            return setRuleRequest_ == null ? SetRuleRequest.getDefaultInstance() : setRuleRequest_;
        }

        public SetRuleRequestOrBuilder getSetRuleRequestOrBuilder() {
            return getSetRuleRequest();
        }

        public boolean hasDeleteRuleRequest() {
            return (bitField0_ & 0x00000004) == 0x00000004;
        }

        public DeleteRuleRequest getDeleteRuleRequest() {
            return deleteRuleRequest_ == null ? DeleteRuleRequest.getDefaultInstance() : deleteRuleRequest_;
        }

        public DeleteRuleRequestOrBuilder getDeleteRuleRequestOrBuilder() {
            return getDeleteRuleRequest();
        }

        public boolean hasRulesListRequest() {
            return (bitField0_ & 0x00000008) == 0x00000008;
        }

        public RulesListRequest getRulesListRequest() {
            return rulesListRequest_ == null ? RulesListRequest.getDefaultInstance() : rulesListRequest_;
        }

        public RulesListRequestOrBuilder getRulesListRequestOrBuilder() {
            return getRulesListRequest();
        }

        public static RuleRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public RuleRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static RuleRequest.Builder newBuilder() {
            return new RuleRequest.Builder();
        }

        public static RuleRequest.Builder newBuilder(RuleRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public RuleRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public RuleRequest.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected RuleRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new RuleRequest.Builder(parent);
        }

/**
 * Builder for a request with a required id and three optional sub-requests; bitField0_ bit 0x1
 * marks the id, 0x2 the set request, 0x4 the delete request and 0x8 the list request.
 */
public static final class Builder extends
      GeneratedMessageV3.Builder<RuleRequest.Builder> implements
     RuleRequestOrBuilder {   
    public static final Descriptors.Descriptor
        getDescriptor() {
      return Rules1.internal_static_rules_1_RuleRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable
        internalGetFieldAccessorTable() {
      return Rules1.internal_static_rules_1_RuleRequest_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              RuleRequest.class,
               RuleRequest.Builder.class);
    }

    Builder() {
      maybeForceBuilderInitialization();
    }

    private  Builder(
        GeneratedMessageV3.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }

    /**
     * When alwaysUseFieldBuilders is on, all three nested field builders are created up front, so
     * every later access goes through the builder path instead of the plain message fields.
     */
    private void maybeForceBuilderInitialization() {
      if ( RuleRequest.alwaysUseFieldBuilders) {
        getSetRuleRequestFieldBuilder();
        getDeleteRuleRequestFieldBuilder();
        getRulesListRequestFieldBuilder();
      }
    }

    /**
     * Resets every field and its presence bit; a nested field builder that already exists is
     * cleared in place rather than dropped, so views of it handed out earlier stay attached.
     */
    public  RuleRequest.Builder clear() {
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

    public Descriptors.Descriptor
        getDescriptorForType() {
      return Rules1.internal_static_rules_1_RuleRequest_descriptor;
    }

    public  RuleRequest getDefaultInstanceForType() {
      return  RuleRequest.getDefaultInstance();
    }

    /**
     * Throws if the id is missing or a present set or delete sub-request is itself incomplete; use
     * buildPartial to get the message without that check.
     */
    public  RuleRequest build() {
       RuleRequest result = buildPartial();
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    /**
     * Presence bits are copied one by one into a fresh mask, and each nested value is taken from
     * its field builder when one exists, else from the plain field, which may be null.
     */
    public  RuleRequest buildPartial() {
       RuleRequest result = new  RuleRequest(this);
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
        result.setRuleRequest_ = (SetRuleRequest)setRuleRequestBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000004) == 0x00000004)) {
        to_bitField0_ |= 0x00000004;
      }
      if (deleteRuleRequestBuilder_ == null) {
        result.deleteRuleRequest_ = deleteRuleRequest_;
      } else {
        result.deleteRuleRequest_ = (DeleteRuleRequest)deleteRuleRequestBuilder_.build();
      }
      if (((from_bitField0_ & 0x00000008) == 0x00000008)) {
        to_bitField0_ |= 0x00000008;
      }
      if (rulesListRequestBuilder_ == null) {
        result.rulesListRequest_ = rulesListRequest_;
      } else {
        result.rulesListRequest_ = (RulesListRequest)rulesListRequestBuilder_.build();
      }
      // The mask is assigned only after every field is copied, so the result never carries a bit
      // for a field that was not copied.
      result.bitField0_ = to_bitField0_;
      onBuilt();
      return result;
    }

    public  RuleRequest.Builder clone() {
      return ( RuleRequest.Builder) super.clone();
    }
    public  RuleRequest.Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return ( RuleRequest.Builder) super.setField(field, value);
    }
    public  RuleRequest.Builder clearField(
        Descriptors.FieldDescriptor field) {
      return ( RuleRequest.Builder) super.clearField(field);
    }
    public  RuleRequest.Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return ( RuleRequest.Builder) super.clearOneof(oneof);
    }
    public  RuleRequest.Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return ( RuleRequest.Builder) super.setRepeatedField(field, index, value);
    }
    public  RuleRequest.Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return ( RuleRequest.Builder) super.addRepeatedField(field, value);
    }
    /**
     * Any message that is not a RuleRequest falls back to the generic field-by-field merge of the
     * base class.
     */
    public  RuleRequest.Builder mergeFrom(Message other) {
      if (other instanceof  RuleRequest) {
        return mergeFrom(( RuleRequest)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    /**
     * Merging the shared default instance is a no-op; otherwise a present id overwrites ours,
     * while present sub-requests are merged into ours field by field instead of replacing them.
     */
    public  RuleRequest.Builder mergeFrom( RuleRequest other) {
      if (other ==  RuleRequest.getDefaultInstance()) return this;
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
    public  RuleRequest.Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
       RuleRequest parsedMessage = null;
      try {
        parsedMessage = ( RuleRequest) RuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = ( RuleRequest) e.getUnfinishedMessage();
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
    public  RuleRequest.Builder setRequestId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      requestId_ = value;
      onChanged();
      return this;
    }

    public  RuleRequest.Builder clearRequestId() {
      bitField0_ = (bitField0_ & ~0x00000001);
      // Reset to the default instance's value rather than a literal, so it matches whatever the
      // default message holds.
      requestId_ =  RuleRequest.getDefaultInstance().getRequestId();
      onChanged();
      return this;
    }

    /**
     * The bytes are stored as given without a UTF-8 check; getRequestId decodes them later.
     */
    public  RuleRequest.Builder setRequestIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  bitField0_ |= 0x00000001;
      requestId_ = value;
      onChanged();
      return this;
    }

    private  SetRuleRequest setRuleRequest_ = null;
    private SingleFieldBuilderV3<
         SetRuleRequest,  SetRuleRequest.Builder,  SetRuleRequestOrBuilder> setRuleRequestBuilder_;

    public boolean hasSetRuleRequest() {
      return ((bitField0_ & 0x00000002) == 0x00000002);
    }

    public  SetRuleRequest getSetRuleRequest() {
      if (setRuleRequestBuilder_ == null) {
        return setRuleRequest_ == null ?  SetRuleRequest.getDefaultInstance() : setRuleRequest_;
      } else {
        return setRuleRequestBuilder_.getMessage();
      }
    }

    /**
     * Null is rejected only on the plain-field path; once a field builder exists, the value is
     * handed to setMessage.
     */
    public  RuleRequest.Builder setSetRuleRequest( SetRuleRequest value) {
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
    public  RuleRequest.Builder setSetRuleRequest(
         SetRuleRequest.Builder builderForValue) {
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
    public  RuleRequest.Builder mergeSetRuleRequest( SetRuleRequest value) {
      if (setRuleRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000002) == 0x00000002) &&
            setRuleRequest_ != null &&
            setRuleRequest_ !=  SetRuleRequest.getDefaultInstance()) {
          setRuleRequest_ =  SetRuleRequest.newBuilder(setRuleRequest_).mergeFrom(value).buildPartial();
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

    public  RuleRequest.Builder clearSetRuleRequest() {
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
    public  SetRuleRequest.Builder getSetRuleRequestBuilder() {
      bitField0_ |= 0x00000002;
      onChanged();
      return getSetRuleRequestFieldBuilder().getBuilder();
    }

    public  SetRuleRequestOrBuilder getSetRuleRequestOrBuilder() {
      if (setRuleRequestBuilder_ != null) {
        return setRuleRequestBuilder_.getMessageOrBuilder();
      } else {
        return setRuleRequest_ == null ?
             SetRuleRequest.getDefaultInstance() : setRuleRequest_;
      }
    }

    /**
     * Created lazily from the current value, which then lives only in the builder; setRuleRequest_
     * is nulled so there is one source of truth.
     */
    private SingleFieldBuilderV3<
         SetRuleRequest,  SetRuleRequest.Builder,  SetRuleRequestOrBuilder>
        getSetRuleRequestFieldBuilder() {
      if (setRuleRequestBuilder_ == null) {
        setRuleRequestBuilder_ = new SingleFieldBuilderV3<
             SetRuleRequest,  SetRuleRequest.Builder,  SetRuleRequestOrBuilder>(
                getSetRuleRequest(),
                getParentForChildren(),
                isClean());
        setRuleRequest_ = null;
      }
      return setRuleRequestBuilder_;
    }

    private  DeleteRuleRequest deleteRuleRequest_ = null;
    private SingleFieldBuilderV3<
         DeleteRuleRequest,  DeleteRuleRequest.Builder,  DeleteRuleRequestOrBuilder> deleteRuleRequestBuilder_;

    public boolean hasDeleteRuleRequest() {
      return ((bitField0_ & 0x00000004) == 0x00000004);
    }

    public  DeleteRuleRequest getDeleteRuleRequest() {
      if (deleteRuleRequestBuilder_ == null) {
        return deleteRuleRequest_ == null ?  DeleteRuleRequest.getDefaultInstance() : deleteRuleRequest_;
      } else {
        return deleteRuleRequestBuilder_.getMessage();
      }
    }

    public  RuleRequest.Builder setDeleteRuleRequest( DeleteRuleRequest value) {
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

    public  RuleRequest.Builder setDeleteRuleRequest(
         DeleteRuleRequest.Builder builderForValue) {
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
    public  RuleRequest.Builder mergeDeleteRuleRequest( DeleteRuleRequest value) {
      if (deleteRuleRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000004) == 0x00000004) &&
            deleteRuleRequest_ != null &&
            deleteRuleRequest_ !=  DeleteRuleRequest.getDefaultInstance()) {
          deleteRuleRequest_ =  DeleteRuleRequest.newBuilder(deleteRuleRequest_).mergeFrom(value).buildPartial();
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

    public  RuleRequest.Builder clearDeleteRuleRequest() {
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
    public  DeleteRuleRequest.Builder getDeleteRuleRequestBuilder() {
      bitField0_ |= 0x00000004;
      onChanged();
      return getDeleteRuleRequestFieldBuilder().getBuilder();
    }

    public  DeleteRuleRequestOrBuilder getDeleteRuleRequestOrBuilder() {
      if (deleteRuleRequestBuilder_ != null) {
        return deleteRuleRequestBuilder_.getMessageOrBuilder();
      } else {
        return deleteRuleRequest_ == null ?
             DeleteRuleRequest.getDefaultInstance() : deleteRuleRequest_;
      }
    }

    /**
     * Lazily moves the current delete request into a field builder and nulls the plain field.
     */
    private SingleFieldBuilderV3<
         DeleteRuleRequest,  DeleteRuleRequest.Builder,  DeleteRuleRequestOrBuilder>
        getDeleteRuleRequestFieldBuilder() {
      if (deleteRuleRequestBuilder_ == null) {
        deleteRuleRequestBuilder_ = new SingleFieldBuilderV3<
             DeleteRuleRequest,  DeleteRuleRequest.Builder,  DeleteRuleRequestOrBuilder>(
                getDeleteRuleRequest(),
                getParentForChildren(),
                isClean());
        deleteRuleRequest_ = null;
      }
      return deleteRuleRequestBuilder_;
    }

    private  RulesListRequest rulesListRequest_ = null;
    private SingleFieldBuilderV3<
         RulesListRequest,  RulesListRequest.Builder,  RulesListRequestOrBuilder> rulesListRequestBuilder_;

    public boolean hasRulesListRequest() {
      return ((bitField0_ & 0x00000008) == 0x00000008);
    }

    public  RulesListRequest getRulesListRequest() {
      if (rulesListRequestBuilder_ == null) {
        return rulesListRequest_ == null ?  RulesListRequest.getDefaultInstance() : rulesListRequest_;
      } else {
        return rulesListRequestBuilder_.getMessage();
      }
    }

    public  RuleRequest.Builder setRulesListRequest( RulesListRequest value) {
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

    public  RuleRequest.Builder setRulesListRequest(
         RulesListRequest.Builder builderForValue) {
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
    public  RuleRequest.Builder mergeRulesListRequest( RulesListRequest value) {
      if (rulesListRequestBuilder_ == null) {
        if (((bitField0_ & 0x00000008) == 0x00000008) &&
            rulesListRequest_ != null &&
            rulesListRequest_ !=  RulesListRequest.getDefaultInstance()) {
          rulesListRequest_ =  RulesListRequest.newBuilder(rulesListRequest_).mergeFrom(value).buildPartial();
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

    public  RuleRequest.Builder clearRulesListRequest() {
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
    public  RulesListRequest.Builder getRulesListRequestBuilder() {
      bitField0_ |= 0x00000008;
      onChanged();
      return getRulesListRequestFieldBuilder().getBuilder();
    }

    public  RulesListRequestOrBuilder getRulesListRequestOrBuilder() {
      if (rulesListRequestBuilder_ != null) {
        return rulesListRequestBuilder_.getMessageOrBuilder();
      } else {
        return rulesListRequest_ == null ?
             RulesListRequest.getDefaultInstance() : rulesListRequest_;
      }
    }

    /**
     * Lazily moves the current list request into a field builder and nulls the plain field.
     */
    private SingleFieldBuilderV3<
         RulesListRequest,  RulesListRequest.Builder,  RulesListRequestOrBuilder>
        getRulesListRequestFieldBuilder() {
      if (rulesListRequestBuilder_ == null) {
        rulesListRequestBuilder_ = new SingleFieldBuilderV3<
             RulesListRequest,  RulesListRequest.Builder,  RulesListRequestOrBuilder>(
                getRulesListRequest(),
                getParentForChildren(),
                isClean());
        rulesListRequest_ = null;
      }
      return rulesListRequestBuilder_;
    }
    public final  RuleRequest.Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    public final  RuleRequest.Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }
  }
    }

public interface RuleResultOrBuilder extends
    MessageOrBuilder {

  boolean hasRequestId();

  String getRequestId();

  ByteString
      getRequestIdBytes();

  boolean hasResultCode();

  /**
   * Returned as a plain int rather than ResultCode, so numbers with no matching constant still
   * come through.
   */
  int getResultCode();

  boolean hasDetails();

  Shared1.Text getDetails();

  Shared1.TextOrBuilder getDetailsOrBuilder();

  /**
   * The three result accessors below each carry their own presence check; a caller reads the one
   * whose has method is true.
   */
  boolean hasSetRuleResult();

  SetRuleResult getSetRuleResult();

  SetRuleResultOrBuilder getSetRuleResultOrBuilder();

  boolean hasDeleteRuleResult();

  DeleteRuleResult getDeleteRuleResult();

  DeleteRuleResultOrBuilder getDeleteRuleResultOrBuilder();

  boolean hasRulesListResult();

  RulesListResult getRulesListResult();

  RulesListResultOrBuilder getRulesListResultOrBuilder();
}

    /** The answer to a RuleRequest: its id, a result code, details and the answer of its kind. */
    public static final class RuleResult extends GeneratedMessageV3 implements RuleResultOrBuilder {
        private static final RuleResult DEFAULT_INSTANCE = new RuleResult();
        @Deprecated
        public static final Parser<RuleResult> PARSER = new DescriptorParser<RuleResult>(RuleResult::newBuilder);

        // Presence: 0x01 requestId, 0x02 resultCode, 0x04 details, 0x08 setRuleResult,
        // 0x10 deleteRuleResult, 0x20 rulesListResult.
        private int bitField0_;
        private Object requestId_ = "";
        private int resultCode_;
        private Shared1.Text details_;
        private SetRuleResult setRuleResult_;
        private DeleteRuleResult deleteRuleResult_;
        private RulesListResult rulesListResult_;

        private RuleResult() {
        }

        private RuleResult(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Rules1.internal_static_rules_1_RuleResult_descriptor;
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_RuleResult_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(RuleResult.class, RuleResult.Builder.class);
        }

        public boolean hasRequestId() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public String getRequestId() {
            return stringOf(requestId_);
        }

        public ByteString getRequestIdBytes() {
            return bytesOf(requestId_);
        }

        public boolean hasResultCode() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        public int getResultCode() {
            return resultCode_;
        }

        public boolean hasDetails() {
            return (bitField0_ & 0x00000004) == 0x00000004;
        }

        public Shared1.Text getDetails() {
            return details_ == null ? Shared1.Text.getDefaultInstance() : details_;
        }

        public Shared1.TextOrBuilder getDetailsOrBuilder() {
            return getDetails();
        }

        public boolean hasSetRuleResult() {
            return (bitField0_ & 0x00000008) == 0x00000008;
        }

        public SetRuleResult getSetRuleResult() {
            return setRuleResult_ == null ? SetRuleResult.getDefaultInstance() : setRuleResult_;
        }

        public SetRuleResultOrBuilder getSetRuleResultOrBuilder() {
            return getSetRuleResult();
        }

        public boolean hasDeleteRuleResult() {
            return (bitField0_ & 0x00000010) == 0x00000010;
        }

        public DeleteRuleResult getDeleteRuleResult() {
            return deleteRuleResult_ == null ? DeleteRuleResult.getDefaultInstance() : deleteRuleResult_;
        }

        public DeleteRuleResultOrBuilder getDeleteRuleResultOrBuilder() {
            return getDeleteRuleResult();
        }

        public boolean hasRulesListResult() {
            return (bitField0_ & 0x00000020) == 0x00000020;
        }

        public RulesListResult getRulesListResult() {
            return rulesListResult_ == null ? RulesListResult.getDefaultInstance() : rulesListResult_;
        }

        public RulesListResultOrBuilder getRulesListResultOrBuilder() {
            return getRulesListResult();
        }

        public static RuleResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public RuleResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static RuleResult.Builder newBuilder() {
            return new RuleResult.Builder();
        }

        public static RuleResult.Builder newBuilder(RuleResult prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public RuleResult.Builder newBuilderForType() {
            return newBuilder();
        }

        public RuleResult.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected RuleResult.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new RuleResult.Builder(parent);
        }

/** Protobuf enum {@code rules_1.RuleResult.ResultCode} */
public enum ResultCode implements ProtocolMessageEnum {
  /** <code>SUCCESS = 0;</code> */
  SUCCESS(0),
  /** <code>FAILURE = 101;</code> */
  FAILURE(101),
  ;

  /** <code>SUCCESS = 0;</code> */
  public static final int SUCCESS_VALUE = 0;
  /** <code>FAILURE = 101;</code> */
  public static final int FAILURE_VALUE = 101;

  private final int value;

  @Override
  public final int getNumber() {
    return value;
  }

  /** @deprecated Use {@link #forNumber(int)} instead. */
  @Deprecated
  public static RuleResult.ResultCode valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Returns null for any number other than 0 or 101, so callers must handle unrecognised wire
   * values.
   */
  public static RuleResult.ResultCode forNumber(int value) {
    switch (value) {
      case 0:
        return SUCCESS;
      case FAILURE_VALUE:
        return FAILURE;
      default:
        return null;
    }
  }

  public static Internal.EnumLiteMap
      internalGetValueMap() {
    return internalValueMap;
  }

  private static final Internal.EnumLiteMap
      internalValueMap =
        new Internal.EnumLiteMap() {
          @Override
          public RuleResult.ResultCode findValueByNumber(int number) {
            return RuleResult.ResultCode.forNumber(number);
          }
        };

  @Override
  public final Descriptors.EnumValueDescriptor
      getValueDescriptor() {
    // Looks up by ordinal, so the constants must stay in the same order as the values in the proto
    // enum descriptor.
    return (Descriptors.EnumValueDescriptor) getDescriptor().getValues().get(ordinal());
  }

  @Override
  public final Descriptors.EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }

  public static final Descriptors.EnumDescriptor
      getDescriptor() {
    // Assumes this is the first enum type nested in RuleResult; adding an enum before it would
    // shift this index.
    return (Descriptors.EnumDescriptor) RuleResult.getDescriptor().getEnumTypes().get(0);
  }

  private static final RuleResult.ResultCode[] VALUES = values();

  public static RuleResult.ResultCode valueOf(
      Descriptors.EnumValueDescriptor desc) {
    // Rejects a descriptor from another enum type, since its index would otherwise pick an
    // unrelated constant.
    if (desc.getType() != getDescriptor()) {
      throw new IllegalArgumentException(
        "EnumValueDescriptor is not for this type.");
    }
    // The index is the value's position in the descriptor, which matches declaration order here,
    // so reordering constants would map descriptors to the wrong value.
    return VALUES[desc.getIndex()];
  }

  private ResultCode(int value) {
    this.value = value;
  }
}

/**
 * Protobuf type {@code rules_1.RuleResult}
 */
public static final class Builder extends
    GeneratedMessageV3.Builder<RuleResult.Builder> implements
    rules_1.Rules1.RuleResultOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            rules_1.Rules1.RuleResult.class, rules_1.Rules1.RuleResult.Builder.class);
  }

  Builder() {
    maybeForceBuilderInitialization();
  }

  private Builder(
      GeneratedMessageV3.BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }

  /**
   * When alwaysUseFieldBuilders is set, all nested field builders are created up front instead of
   * lazily. Getters then always read through them.
   */
  private void maybeForceBuilderInitialization() {
    if (RuleResult.alwaysUseFieldBuilders) {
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
  public  RuleResult.Builder clear() {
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

  public Descriptors.Descriptor
      getDescriptorForType() {
    return rules_1.Rules1.internal_static_rules_1_RuleResult_descriptor;
  }

  @Override
  public  RuleResult getDefaultInstanceForType() {
    return rules_1.Rules1.RuleResult.getDefaultInstance();
  }

  /**
   * Throws if a required field is missing; use buildPartial to get the message anyway.
   */
  @Override
  public  RuleResult build() {
    RuleResult result = buildPartial();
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
  public  RuleResult buildPartial() {
    RuleResult result = new RuleResult(this);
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
  public  RuleResult.Builder clone() {
    return (RuleResult.Builder) super.clone();
  }
  @Override
  public  RuleResult.Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (RuleResult.Builder) super.setField(field, value);
  }
  @Override
  public  RuleResult.Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (RuleResult.Builder) super.clearField(field);
  }
  @Override
  public  RuleResult.Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (RuleResult.Builder) super.clearOneof(oneof);
  }
  @Override
  public  RuleResult.Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (RuleResult.Builder) super.setRepeatedField(field, index, value);
  }
  @Override
  public  RuleResult.Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (RuleResult.Builder) super.addRepeatedField(field, value);
  }
  /**
   * A RuleResult takes the typed path above; any other message goes through the reflective merge
   * in the superclass.
   */
  @Override
  public  RuleResult.Builder mergeFrom(Message other) {
    if (other instanceof rules_1.Rules1.RuleResult) {
      return mergeFrom((rules_1.Rules1.RuleResult)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merging the default instance changes nothing. Otherwise only fields present in other overwrite
   * or merge: scalars and requestId are replaced, while nested messages are merged field by field.
   */
  public  RuleResult.Builder mergeFrom(rules_1.Rules1.RuleResult other) {
    // An identity check against the shared default instance, not an equality test.
    if (other == rules_1.Rules1.RuleResult.getDefaultInstance()) return this;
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
  public  RuleResult.Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      RuleResult parsedMessage = null;
      try {
        parsedMessage = (RuleResult) RuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // The partially parsed message is kept so the finally block can merge it; the unwrapped
        // IOException is what the caller sees.
        parsedMessage = (rules_1.Rules1.RuleResult) e.getUnfinishedMessage();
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
  public RuleResult.Builder setRequestId(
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
  public RuleResult.Builder clearRequestId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    requestId_ = RuleResult.getDefaultInstance().getRequestId();
    onChanged();
    return this;
  }
  /**
   * The bytes are stored unchecked; UTF-8 validity only matters later, when getRequestId decides
   * whether to cache the decoded String.
   */
  public RuleResult.Builder setRequestIdBytes(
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
  public RuleResult.Builder setResultCode(int value) {
    bitField0_ |= 0x00000002;
    resultCode_ = value;
    onChanged();
    return this;
  }
  /**
   * Clearing restores 0 and drops presence, so isInitialized fails again until resultCode is set.
   */
  public RuleResult.Builder clearResultCode() {
    bitField0_ = (bitField0_ & ~0x00000002);
    resultCode_ = 0;
    onChanged();
    return this;
  }

  private Shared1.Text details_ = null;
  private SingleFieldBuilderV3<
      Shared1.Text, Shared1.Text.Builder, Shared1.TextOrBuilder> detailsBuilder_;
  @Override
  public boolean hasDetails() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * An unset field reads as the default instance and never as null; use hasDetails to tell unset
   * from empty.
   */
  @Override
  public Shared1.Text getDetails() {
    if (detailsBuilder_ == null) {
      return details_ == null ? Shared1.Text.getDefaultInstance() : details_;
    } else {
      return detailsBuilder_.getMessage();
    }
  }
  /**
   * A null value is rejected here only while no field builder exists; once one does, the null
   * check is left to setMessage.
   */
  public RuleResult.Builder setDetails(Shared1.Text value) {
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
  public RuleResult.Builder setDetails(
      Shared1.Text.Builder builderForValue) {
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
  public RuleResult.Builder mergeDetails(Shared1.Text value) {
    if (detailsBuilder_ == null) {
      if (((bitField0_ & 0x00000004) == 0x00000004) &&
          details_ != null &&
          details_ != Shared1.Text.getDefaultInstance()) {
        details_ =
          Shared1.Text.newBuilder(details_).mergeFrom(value).buildPartial();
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
  public RuleResult.Builder clearDetails() {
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
  public Shared1.Text.Builder getDetailsBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getDetailsFieldBuilder().getBuilder();
  }
  @Override
  public Shared1.TextOrBuilder getDetailsOrBuilder() {
    if (detailsBuilder_ != null) {
      return detailsBuilder_.getMessageOrBuilder();
    } else {
      return details_ == null ?
          Shared1.Text.getDefaultInstance() : details_;
    }
  }
  /**
   * The field builder is created on first use and takes over the current value; details_ is nulled
   * so the builder is the only holder from then on.
   */
  private SingleFieldBuilderV3<
      Shared1.Text, Shared1.Text.Builder, Shared1.TextOrBuilder>
      getDetailsFieldBuilder() {
    if (detailsBuilder_ == null) {
      detailsBuilder_ = new SingleFieldBuilderV3<
              Shared1.Text, Shared1.Text.Builder, Shared1.TextOrBuilder>(
              getDetails(),
              getParentForChildren(),
              isClean());
      details_ = null;
    }
    return detailsBuilder_;
  }

  private rules_1.Rules1.SetRuleResult setRuleResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1.SetRuleResult, rules_1.Rules1.SetRuleResult.Builder, rules_1.Rules1.SetRuleResultOrBuilder> setRuleResultBuilder_;
  @Override
  public boolean hasSetRuleResult() {
    return ((bitField0_ & 0x00000008) == 0x00000008);
  }
  @Override
  public rules_1.Rules1.SetRuleResult getSetRuleResult() {
    if (setRuleResultBuilder_ == null) {
      return setRuleResult_ == null ? rules_1.Rules1.SetRuleResult.getDefaultInstance() : setRuleResult_;
    } else {
      return setRuleResultBuilder_.getMessage();
    }
  }
  /**
   * Same pattern as details: the null check applies only before a field builder exists, and
   * presence bit 0x08 is set in both branches.
   */
  public RuleResult.Builder setSetRuleResult(rules_1.Rules1.SetRuleResult value) {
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
  public RuleResult.Builder setSetRuleResult(
      rules_1.Rules1.SetRuleResult.Builder builderForValue) {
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
  public RuleResult.Builder mergeSetRuleResult(rules_1.Rules1.SetRuleResult value) {
    if (setRuleResultBuilder_ == null) {
      if (((bitField0_ & 0x00000008) == 0x00000008) &&
          setRuleResult_ != null &&
          setRuleResult_ != rules_1.Rules1.SetRuleResult.getDefaultInstance()) {
        setRuleResult_ =
          rules_1.Rules1.SetRuleResult.newBuilder(setRuleResult_).mergeFrom(value).buildPartial();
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
  public RuleResult.Builder clearSetRuleResult() {
    if (setRuleResultBuilder_ == null) {
      setRuleResult_ = null;
      onChanged();
    } else {
      setRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000008);
    return this;
  }
  public rules_1.Rules1.SetRuleResult.Builder getSetRuleResultBuilder() {
    bitField0_ |= 0x00000008;
    onChanged();
    return getSetRuleResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1.SetRuleResultOrBuilder getSetRuleResultOrBuilder() {
    if (setRuleResultBuilder_ != null) {
      return setRuleResultBuilder_.getMessageOrBuilder();
    } else {
      return setRuleResult_ == null ?
          rules_1.Rules1.SetRuleResult.getDefaultInstance() : setRuleResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1.SetRuleResult, rules_1.Rules1.SetRuleResult.Builder, rules_1.Rules1.SetRuleResultOrBuilder>
      getSetRuleResultFieldBuilder() {
    if (setRuleResultBuilder_ == null) {
      setRuleResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1.SetRuleResult, rules_1.Rules1.SetRuleResult.Builder, rules_1.Rules1.SetRuleResultOrBuilder>(
              getSetRuleResult(),
              getParentForChildren(),
              isClean());
      setRuleResult_ = null;
    }
    return setRuleResultBuilder_;
  }

  private rules_1.Rules1.DeleteRuleResult deleteRuleResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1.DeleteRuleResult, rules_1.Rules1.DeleteRuleResult.Builder, rules_1.Rules1.DeleteRuleResultOrBuilder> deleteRuleResultBuilder_;
  @Override
  public boolean hasDeleteRuleResult() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  @Override
  public rules_1.Rules1.DeleteRuleResult getDeleteRuleResult() {
    if (deleteRuleResultBuilder_ == null) {
      return deleteRuleResult_ == null ? rules_1.Rules1.DeleteRuleResult.getDefaultInstance() : deleteRuleResult_;
    } else {
      return deleteRuleResultBuilder_.getMessage();
    }
  }
  /**
   * Presence bit 0x10 is set whichever branch stores the value.
   */
  public RuleResult.Builder setDeleteRuleResult(rules_1.Rules1.DeleteRuleResult value) {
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
  public RuleResult.Builder setDeleteRuleResult(
      rules_1.Rules1.DeleteRuleResult.Builder builderForValue) {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResult_ = builderForValue.build();
      onChanged();
    } else {
      deleteRuleResultBuilder_.setMessage(builderForValue.build());
    }
    bitField0_ |= 0x00000010;
    return this;
  }
  public RuleResult.Builder mergeDeleteRuleResult(rules_1.Rules1.DeleteRuleResult value) {
    if (deleteRuleResultBuilder_ == null) {
      if (((bitField0_ & 0x00000010) == 0x00000010) &&
          deleteRuleResult_ != null &&
          deleteRuleResult_ != rules_1.Rules1.DeleteRuleResult.getDefaultInstance()) {
        deleteRuleResult_ =
          rules_1.Rules1.DeleteRuleResult.newBuilder(deleteRuleResult_).mergeFrom(value).buildPartial();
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
  public RuleResult.Builder clearDeleteRuleResult() {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResult_ = null;
      onChanged();
    } else {
      deleteRuleResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000010);
    return this;
  }
  public rules_1.Rules1.DeleteRuleResult.Builder getDeleteRuleResultBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getDeleteRuleResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1.DeleteRuleResultOrBuilder getDeleteRuleResultOrBuilder() {
    if (deleteRuleResultBuilder_ != null) {
      return deleteRuleResultBuilder_.getMessageOrBuilder();
    } else {
      return deleteRuleResult_ == null ?
          rules_1.Rules1.DeleteRuleResult.getDefaultInstance() : deleteRuleResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1.DeleteRuleResult, rules_1.Rules1.DeleteRuleResult.Builder, rules_1.Rules1.DeleteRuleResultOrBuilder>
      getDeleteRuleResultFieldBuilder() {
    if (deleteRuleResultBuilder_ == null) {
      deleteRuleResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1.DeleteRuleResult, rules_1.Rules1.DeleteRuleResult.Builder, rules_1.Rules1.DeleteRuleResultOrBuilder>(
              getDeleteRuleResult(),
              getParentForChildren(),
              isClean());
      deleteRuleResult_ = null;
    }
    return deleteRuleResultBuilder_;
  }

  private rules_1.Rules1.RulesListResult rulesListResult_ = null;
  private SingleFieldBuilderV3<
      rules_1.Rules1.RulesListResult, rules_1.Rules1.RulesListResult.Builder, rules_1.Rules1.RulesListResultOrBuilder> rulesListResultBuilder_;
  @Override
  public boolean hasRulesListResult() {
    return ((bitField0_ & 0x00000020) == 0x00000020);
  }
  @Override
  public rules_1.Rules1.RulesListResult getRulesListResult() {
    if (rulesListResultBuilder_ == null) {
      return rulesListResult_ == null ? rules_1.Rules1.RulesListResult.getDefaultInstance() : rulesListResult_;
    } else {
      return rulesListResultBuilder_.getMessage();
    }
  }
  /**
   * rulesListResult is checked by isInitialized when present, so storing an incomplete value here
   * can make build() fail.
   */
  public RuleResult.Builder setRulesListResult(rules_1.Rules1.RulesListResult value) {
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
  public RuleResult.Builder setRulesListResult(
      rules_1.Rules1.RulesListResult.Builder builderForValue) {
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
  public RuleResult.Builder mergeRulesListResult(rules_1.Rules1.RulesListResult value) {
    if (rulesListResultBuilder_ == null) {
      if (((bitField0_ & 0x00000020) == 0x00000020) &&
          rulesListResult_ != null &&
          rulesListResult_ != rules_1.Rules1.RulesListResult.getDefaultInstance()) {
        rulesListResult_ =
          rules_1.Rules1.RulesListResult.newBuilder(rulesListResult_).mergeFrom(value).buildPartial();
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
  public RuleResult.Builder clearRulesListResult() {
    if (rulesListResultBuilder_ == null) {
      rulesListResult_ = null;
      onChanged();
    } else {
      rulesListResultBuilder_.clear();
    }
    bitField0_ = (bitField0_ & ~0x00000020);
    return this;
  }
  public rules_1.Rules1.RulesListResult.Builder getRulesListResultBuilder() {
    bitField0_ |= 0x00000020;
    onChanged();
    return getRulesListResultFieldBuilder().getBuilder();
  }
  @Override
  public rules_1.Rules1.RulesListResultOrBuilder getRulesListResultOrBuilder() {
    if (rulesListResultBuilder_ != null) {
      return rulesListResultBuilder_.getMessageOrBuilder();
    } else {
      return rulesListResult_ == null ?
          rules_1.Rules1.RulesListResult.getDefaultInstance() : rulesListResult_;
    }
  }
  private SingleFieldBuilderV3<
      rules_1.Rules1.RulesListResult, rules_1.Rules1.RulesListResult.Builder, rules_1.Rules1.RulesListResultOrBuilder>
      getRulesListResultFieldBuilder() {
    if (rulesListResultBuilder_ == null) {
      rulesListResultBuilder_ = new SingleFieldBuilderV3<
              rules_1.Rules1.RulesListResult, rules_1.Rules1.RulesListResult.Builder, rules_1.Rules1.RulesListResultOrBuilder>(
              getRulesListResult(),
              getParentForChildren(),
              isClean());
      rulesListResult_ = null;
    }
    return rulesListResultBuilder_;
  }
  @Override
  public final RuleResult.Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.setUnknownFields(unknownFields);
  }

  @Override
  public final RuleResult.Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
    }

/**
 * Read access shared by RuleDefinition and its builder. The has methods report presence for the
 * singular fields; unset message fields return their default instance.
 */
public  interface RuleDefinitionOrBuilder extends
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
    TimestampProto.Timestamp getExpirationUtcTime();
    /**
     * <pre>
     * Ruleset expiration time
     * </pre>
     */
    TimestampProto.TimestampOrBuilder getExpirationUtcTimeOrBuilder();

    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    List<Action>
    getActionList();
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    Action getAction(int index);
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
    List<? extends ActionOrBuilder>
    getActionOrBuilderList();
    /**
     * <pre>
     * List of effective actions
     * </pre>
     */
    ActionOrBuilder getActionOrBuilder(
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
    OrderEventRule getOrderEventRule();
    /**
     * <pre>
     * Type-specific rules
     * </pre>
     */
    OrderEventRuleOrBuilder getOrderEventRuleOrBuilder();
}

    /** A rule: its id and tags, when it expires, its actions and the order events it watches. */
    public static final class RuleDefinition extends GeneratedMessageV3 implements RuleDefinitionOrBuilder {
        private static final RuleDefinition DEFAULT_INSTANCE = new RuleDefinition();
        @Deprecated
        public static final Parser<RuleDefinition> PARSER = new DescriptorParser<RuleDefinition>(RuleDefinition::newBuilder);

        // Presence: 0x1 ruleId, 0x2 expirationUtcTime, 0x4 orderEventRule.
        private int bitField0_;
        private Object ruleId_ = "";
        private LazyStringList ruleTag_ = LazyStringArrayList.EMPTY;
        private TimestampProto.Timestamp expirationUtcTime_;
        private List<Action> action_ = Collections.emptyList();
        private OrderEventRule orderEventRule_;

        private RuleDefinition() {
        }

        private RuleDefinition(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_RuleDefinition_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(RuleDefinition.class, RuleDefinition.Builder.class);
        }

        public boolean hasRuleId() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public String getRuleId() {
            return stringOf(ruleId_);
        }

        public ByteString getRuleIdBytes() {
            return bytesOf(ruleId_);
        }

        public ProtocolStringList getRuleTagList() {
            return ruleTag_;
        }

        public int getRuleTagCount() {
            return ruleTag_.size();
        }

        public String getRuleTag(int index) {
            return ruleTag_.get(index);
        }

        public ByteString getRuleTagBytes(int index) {
            return ruleTag_.getByteString(index);
        }

        public boolean hasExpirationUtcTime() {
            return (bitField0_ & 0x00000002) == 0x00000002;
        }

        public TimestampProto.Timestamp getExpirationUtcTime() {
            return expirationUtcTime_ == null ? TimestampProto.Timestamp.getDefaultInstance() : expirationUtcTime_;
        }

        public TimestampProto.TimestampOrBuilder getExpirationUtcTimeOrBuilder() {
            return getExpirationUtcTime();
        }

        public List<Action> getActionList() {
            return action_;
        }

        public Action getAction(int index) {
            return action_.get(index);
        }

        public int getActionCount() {
            return action_.size();
        }

        public List<? extends ActionOrBuilder> getActionOrBuilderList() {
            return action_;
        }

        public ActionOrBuilder getActionOrBuilder(int index) {
            return action_.get(index);
        }

        public boolean hasOrderEventRule() {
            return (bitField0_ & 0x00000004) == 0x00000004;
        }

        public OrderEventRule getOrderEventRule() {
            return orderEventRule_ == null ? OrderEventRule.getDefaultInstance() : orderEventRule_;
        }

        public OrderEventRuleOrBuilder getOrderEventRuleOrBuilder() {
            return getOrderEventRule();
        }

        public static RuleDefinition getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public RuleDefinition getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static RuleDefinition.Builder newBuilder() {
            return new RuleDefinition.Builder();
        }

        public static RuleDefinition.Builder newBuilder(RuleDefinition prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public RuleDefinition.Builder newBuilderForType() {
            return newBuilder();
        }

        public RuleDefinition.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected RuleDefinition.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new RuleDefinition.Builder(parent);
        }

/**
 * Protobuf type {@code rules_1.RuleDefinition}
 */
public static final class Builder extends
    GeneratedMessageV3.Builder<RuleDefinition.Builder> implements
    // @@protoc_insertion_point(builder_implements:rules_1.RuleDefinition)
    RuleDefinitionOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_RuleDefinition_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable
      internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_RuleDefinition_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            RuleDefinition.class, RuleDefinition.Builder.class);
  }

  Builder() {
    maybeForceBuilderInitialization();
  }

  private Builder(
      GeneratedMessageV3.BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  /**
   * Creates every nested field builder up front when the message class requires it. Otherwise they
   * are created lazily on first use.
   */
  private void maybeForceBuilderInitialization() {
    if (RuleDefinition.alwaysUseFieldBuilders) {
      getExpirationUtcTimeFieldBuilder();
      getActionFieldBuilder();
      getOrderEventRuleFieldBuilder();
    }
  }
  /**
   * Resets every field and presence bit. Existing field builders are cleared in place rather than
   * dropped.
   */
  public RuleDefinition.Builder clear() {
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

  public Descriptors.Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_RuleDefinition_descriptor;
  }

  public RuleDefinition getDefaultInstanceForType() {
    return RuleDefinition.getDefaultInstance();
  }

  public RuleDefinition build() {
    RuleDefinition result = buildPartial();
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
  public RuleDefinition buildPartial() {
    RuleDefinition result = new RuleDefinition(this);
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

  public RuleDefinition.Builder clone() {
    return (RuleDefinition.Builder) super.clone();
  }
  public RuleDefinition.Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (RuleDefinition.Builder) super.setField(field, value);
  }
  public RuleDefinition.Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (RuleDefinition.Builder) super.clearField(field);
  }
  public RuleDefinition.Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (RuleDefinition.Builder) super.clearOneof(oneof);
  }
  public RuleDefinition.Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (RuleDefinition.Builder) super.setRepeatedField(field, index, value);
  }
  public RuleDefinition.Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (RuleDefinition.Builder) super.addRepeatedField(field, value);
  }
  /**
   * Messages of this same type take the typed merge path. Any other message is merged field by
   * field through descriptors.
   */
  public RuleDefinition.Builder mergeFrom(Message other) {
    if (other instanceof RuleDefinition) {
      return mergeFrom((RuleDefinition)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  /**
   * Merging the shared empty default instance changes nothing, so it returns at once. The ruleId
   * and sub-messages use set/merge rules, while repeated fields are appended.
   */
  public RuleDefinition.Builder mergeFrom(RuleDefinition other) {
    if (other == RuleDefinition.getDefaultInstance()) return this;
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
            RuleDefinition.alwaysUseFieldBuilders ?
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
  public RuleDefinition.Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      RuleDefinition parsedMessage = null;
      try {
        parsedMessage = RuleDefinition.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        parsedMessage = (RuleDefinition) e.getUnfinishedMessage();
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
  public RuleDefinition.Builder setRuleId(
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
  public RuleDefinition.Builder clearRuleId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resets to the default instance's value and drops the presence bit, so hasRuleId becomes
    // false.
    ruleId_ = RuleDefinition.getDefaultInstance().getRuleId();
    onChanged();
    return this;
  }
  /**
   * The bytes are stored without a UTF-8 check. Invalid input shows up only when getRuleId decodes
   * it.
   */
  public RuleDefinition.Builder setRuleIdBytes(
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
  public RuleDefinition.Builder setRuleTag(
      int index, String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRuleTagIsMutable();
    ruleTag_.set(index, value);
    onChanged();
    return this;
  }
  public RuleDefinition.Builder addRuleTag(
      String value) {
    if (value == null) {
    throw new NullPointerException();
  }
  ensureRuleTagIsMutable();
    ruleTag_.add(value);
    onChanged();
    return this;
  }
  public RuleDefinition.Builder addAllRuleTag(
      Iterable<String> values) {
    ensureRuleTagIsMutable();
    // The list is made mutable first because this helper appends into it directly.
    AbstractMessageLite.Builder.addAll(
        values, ruleTag_);
    onChanged();
    return this;
  }
  public RuleDefinition.Builder clearRuleTag() {
    // Swaps back to the shared empty list instead of emptying it, since the current list may
    // belong to a built message.
    ruleTag_ = LazyStringArrayList.EMPTY;
    bitField0_ = (bitField0_ & ~0x00000002);
    onChanged();
    return this;
  }
  public RuleDefinition.Builder addRuleTagBytes(
      ByteString value) {
    if (value == null) {
      throw new NullPointerException();
    }
    ensureRuleTagIsMutable();
    ruleTag_.add(value);
    onChanged();
    return this;
  }

  private TimestampProto.Timestamp expirationUtcTime_ = null;
  private SingleFieldBuilderV3<
      TimestampProto.Timestamp, TimestampProto.Timestamp.Builder, TimestampProto.TimestampOrBuilder> expirationUtcTimeBuilder_;
  public boolean hasExpirationUtcTime() {
    return ((bitField0_ & 0x00000004) == 0x00000004);
  }
  /**
   * With no field builder, an unset field reads as the default Timestamp, never null.
   */
  public TimestampProto.Timestamp getExpirationUtcTime() {
    if (expirationUtcTimeBuilder_ == null) {
      return expirationUtcTime_ == null ? TimestampProto.Timestamp.getDefaultInstance() : expirationUtcTime_;
    } else {
      return expirationUtcTimeBuilder_.getMessage();
    }
  }
  public RuleDefinition.Builder setExpirationUtcTime(TimestampProto.Timestamp value) {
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
  public RuleDefinition.Builder setExpirationUtcTime(
      TimestampProto.Timestamp.Builder builderForValue) {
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
  public RuleDefinition.Builder mergeExpirationUtcTime(TimestampProto.Timestamp value) {
    if (expirationUtcTimeBuilder_ == null) {
      if (((bitField0_ & 0x00000004) == 0x00000004) &&
          expirationUtcTime_ != null &&
          expirationUtcTime_ != TimestampProto.Timestamp.getDefaultInstance()) {
        expirationUtcTime_ =
          TimestampProto.Timestamp.newBuilder(expirationUtcTime_).mergeFrom(value).buildPartial();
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
  public RuleDefinition.Builder clearExpirationUtcTime() {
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
  public TimestampProto.Timestamp.Builder getExpirationUtcTimeBuilder() {
    bitField0_ |= 0x00000004;
    onChanged();
    return getExpirationUtcTimeFieldBuilder().getBuilder();
  }
  public TimestampProto.TimestampOrBuilder getExpirationUtcTimeOrBuilder() {
    if (expirationUtcTimeBuilder_ != null) {
      return expirationUtcTimeBuilder_.getMessageOrBuilder();
    } else {
      return expirationUtcTime_ == null ?
          TimestampProto.Timestamp.getDefaultInstance() : expirationUtcTime_;
    }
  }
  private SingleFieldBuilderV3<
      TimestampProto.Timestamp, TimestampProto.Timestamp.Builder, TimestampProto.TimestampOrBuilder> 
      getExpirationUtcTimeFieldBuilder() {
    // Once the field builder exists it holds the value, and the plain field is nulled. Every
    // accessor checks the builder first for that reason.
    if (expirationUtcTimeBuilder_ == null) {
      expirationUtcTimeBuilder_ = new SingleFieldBuilderV3<
          TimestampProto.Timestamp, TimestampProto.Timestamp.Builder, TimestampProto.TimestampOrBuilder>(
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
  private List<Action> action_ =
    Collections.emptyList();
  private void ensureActionIsMutable() {
    if (!((bitField0_ & 0x00000008) == 0x00000008)) {
      action_ = new ArrayList<Action>(action_);
      bitField0_ |= 0x00000008;
     }
  }

  private RepeatedFieldBuilderV3<
      Action, Action.Builder, ActionOrBuilder> actionBuilder_;

  public List<Action> getActionList() {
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
  public Action getAction(int index) {
    if (actionBuilder_ == null) {
      return action_.get(index);
    } else {
      return actionBuilder_.getMessage(index);
    }
  }
  public RuleDefinition.Builder setAction(
      int index, Action value) {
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
  public RuleDefinition.Builder setAction(
      int index, Action.Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.set(index, builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.setMessage(index, builderForValue.build());
    }
    return this;
  }
  public RuleDefinition.Builder addAction(Action value) {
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
  public RuleDefinition.Builder addAction(
      int index, Action value) {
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
  public RuleDefinition.Builder addAction(
      Action.Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.add(builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.addMessage(builderForValue.build());
    }
    return this;
  }
  public RuleDefinition.Builder addAction(
      int index, Action.Builder builderForValue) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.add(index, builderForValue.build());
      onChanged();
    } else {
      actionBuilder_.addMessage(index, builderForValue.build());
    }
    return this;
  }
  public RuleDefinition.Builder addAllAction(
      Iterable<? extends Action> values) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      AbstractMessageLite.Builder.addAll(
          values, action_);
      onChanged();
    } else {
      actionBuilder_.addAllMessages(values);
    }
    return this;
  }
  public RuleDefinition.Builder clearAction() {
    if (actionBuilder_ == null) {
      action_ = Collections.emptyList();
      bitField0_ = (bitField0_ & ~0x00000008);
      onChanged();
    } else {
      actionBuilder_.clear();
    }
    return this;
  }
  public RuleDefinition.Builder removeAction(int index) {
    if (actionBuilder_ == null) {
      ensureActionIsMutable();
      action_.remove(index);
      onChanged();
    } else {
      actionBuilder_.remove(index);
    }
    return this;
  }
  public Action.Builder getActionBuilder(
      int index) {
    return getActionFieldBuilder().getBuilder(index);
  }
  public ActionOrBuilder getActionOrBuilder(
      int index) {
    if (actionBuilder_ == null) {
      return action_.get(index);  } else {
      return actionBuilder_.getMessageOrBuilder(index);
    }
  }
  public List<? extends ActionOrBuilder> 
       getActionOrBuilderList() {
    if (actionBuilder_ != null) {
      return actionBuilder_.getMessageOrBuilderList();
    } else {
      return Collections.unmodifiableList(action_);
    }
  }
  public Action.Builder addActionBuilder() {
    return getActionFieldBuilder().addBuilder(
        Action.getDefaultInstance());
  }
  public Action.Builder addActionBuilder(
      int index) {
    return getActionFieldBuilder().addBuilder(
        index, Action.getDefaultInstance());
  }
  public List<Action.Builder> 
       getActionBuilderList() {
    return getActionFieldBuilder().getBuilderList();
  }
  private RepeatedFieldBuilderV3<
      Action, Action.Builder, ActionOrBuilder> 
      getActionFieldBuilder() {
    if (actionBuilder_ == null) {
      // The builder takes over the current list along with whether this builder owns it, so a
      // shared list is still copied before it is changed.
      actionBuilder_ = new RepeatedFieldBuilderV3<
          Action, Action.Builder, ActionOrBuilder>(
              action_,
              ((bitField0_ & 0x00000008) == 0x00000008),
              getParentForChildren(),
              isClean());
      action_ = null;
    }
    return actionBuilder_;
  }

  private OrderEventRule orderEventRule_ = null;
  private SingleFieldBuilderV3<
      OrderEventRule, OrderEventRule.Builder, OrderEventRuleOrBuilder> orderEventRuleBuilder_;
  public boolean hasOrderEventRule() {
    return ((bitField0_ & 0x00000010) == 0x00000010);
  }
  public OrderEventRule getOrderEventRule() {
    if (orderEventRuleBuilder_ == null) {
      return orderEventRule_ == null ? OrderEventRule.getDefaultInstance() : orderEventRule_;
    } else {
      return orderEventRuleBuilder_.getMessage();
    }
  }
  public RuleDefinition.Builder setOrderEventRule(OrderEventRule value) {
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
  public RuleDefinition.Builder setOrderEventRule(
      OrderEventRule.Builder builderForValue) {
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
  public RuleDefinition.Builder mergeOrderEventRule(OrderEventRule value) {
    if (orderEventRuleBuilder_ == null) {
      if (((bitField0_ & 0x00000010) == 0x00000010) &&
          orderEventRule_ != null &&
          orderEventRule_ != OrderEventRule.getDefaultInstance()) {
        orderEventRule_ =
          OrderEventRule.newBuilder(orderEventRule_).mergeFrom(value).buildPartial();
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
  public RuleDefinition.Builder clearOrderEventRule() {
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
  public OrderEventRule.Builder getOrderEventRuleBuilder() {
    bitField0_ |= 0x00000010;
    onChanged();
    return getOrderEventRuleFieldBuilder().getBuilder();
  }
  public OrderEventRuleOrBuilder getOrderEventRuleOrBuilder() {
    if (orderEventRuleBuilder_ != null) {
      return orderEventRuleBuilder_.getMessageOrBuilder();
    } else {
      return orderEventRule_ == null ?
          OrderEventRule.getDefaultInstance() : orderEventRule_;
    }
  }
  private SingleFieldBuilderV3<
      OrderEventRule, OrderEventRule.Builder, OrderEventRuleOrBuilder> 
      getOrderEventRuleFieldBuilder() {
    // After this, the field builder holds the value and orderEventRule_ stays null.
    if (orderEventRuleBuilder_ == null) {
      orderEventRuleBuilder_ = new SingleFieldBuilderV3<
          OrderEventRule, OrderEventRule.Builder, OrderEventRuleOrBuilder>(
              getOrderEventRule(),
              getParentForChildren(),
              isClean());
      orderEventRule_ = null;
    }
    return orderEventRuleBuilder_;
  }
  public final RuleDefinition.Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (RuleDefinition.Builder) super.setUnknownFields(unknownFields);
  }

  public final RuleDefinition.Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (RuleDefinition.Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // @@protoc_insertion_point(builder_scope:rules_1.RuleDefinition)
}
    }

/**
 * Read-only access to the destination list, shared by the Action message and its builder.
 */
public interface ActionOrBuilder extends MessageOrBuilder {

    List<Shared1.Destination> getDestinationList();

    Shared1.Destination getDestination(int index);

    int getDestinationCount();

    List<? extends Shared1.DestinationOrBuilder> getDestinationOrBuilderList();

    Shared1.DestinationOrBuilder getDestinationOrBuilder(int index);
}

    /** What a rule does when it fires: the destinations it notifies. */
    public static final class Action extends GeneratedMessageV3 implements ActionOrBuilder {
        private static final Action DEFAULT_INSTANCE = new Action();
        @Deprecated
        public static final Parser<Action> PARSER = new DescriptorParser<Action>(Action::newBuilder);

        private List<Shared1.Destination> destination_ = Collections.emptyList();

        private Action() {
        }

        private Action(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_Action_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(Action.class, Action.Builder.class);
        }

        public List<Shared1.Destination> getDestinationList() {
            return destination_;
        }

        public Shared1.Destination getDestination(int index) {
            return destination_.get(index);
        }

        public int getDestinationCount() {
            return destination_.size();
        }

        public List<? extends Shared1.DestinationOrBuilder> getDestinationOrBuilderList() {
            return destination_;
        }

        public Shared1.DestinationOrBuilder getDestinationOrBuilder(int index) {
            return destination_.get(index);
        }

        public static Action getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public Action getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static Action.Builder newBuilder() {
            return new Action.Builder();
        }

        public static Action.Builder newBuilder(Action prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Action.Builder newBuilderForType() {
            return newBuilder();
        }

        public Action.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected Action.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new Action.Builder(parent);
        }

/**
 * Builder for Action, whose only field is the repeated destination list. The list lives either in
 * destination_ or in destinationBuilder_, never both. Bit 0x1 of bitField0_ means destination_ is
 * a private ArrayList this builder may edit in place.
 */
public static final class Builder extends GeneratedMessageV3.Builder<Action.Builder> implements ActionOrBuilder {
    private int bitField0_;

    public static final Descriptors.Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_Action_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_Action_fieldAccessorTable.ensureFieldAccessorsInitialized(Action.class, Action.Builder.class);
    }

    Builder() {
        maybeForceBuilderInitialization();
    }

    private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        // When alwaysUseFieldBuilders is set, the builder switches to field-builder mode from the
        // start, so destination_ is never used.
        if (Action.alwaysUseFieldBuilders) {
            getDestinationFieldBuilder();
        }
    }

    public Action.Builder clear() {
        super.clear();
        // Resets to the shared empty list and clears the ownership bit, so the next edit copies
        // before writing.
        if (destinationBuilder_ == null) {
            destination_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
        } else {
            destinationBuilder_.clear();
        }
        return this;
    }

    public Descriptors.Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_Action_descriptor;
    }

    public Action getDefaultInstanceForType() {
        return Action.getDefaultInstance();
    }

    public Action build() {
        Action result = buildPartial();
        // Fails if any nested destination lacks required fields; buildPartial skips this check.
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    public Action buildPartial() {
        Action result = new Action(this);
        int from_bitField0_ = bitField0_;
        if (destinationBuilder_ == null) {
            // Freezes the list and gives up ownership, so the built message and this builder can
            // share it. A later edit here then copies first instead of changing the built message.
            if (((bitField0_ & 0x00000001) == 1)) {
                destination_ = Collections.unmodifiableList(destination_);
                bitField0_ = (bitField0_ & ~0x00000001);
            }
            result.destination_ = destination_;
        } else {
            result.destination_ = destinationBuilder_.build();
        }
        onBuilt();
        return result;
    }

    public Action.Builder clone() {
        return (Action.Builder) super.clone();
    }

    public Action.Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (Action.Builder) super.setField(field, value);
    }

    public Action.Builder clearField(Descriptors.FieldDescriptor field) {
        return (Action.Builder) super.clearField(field);
    }

    public Action.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (Action.Builder) super.clearOneof(oneof);
    }

    public Action.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return (Action.Builder) super.setRepeatedField(field, index, value);
    }

    public Action.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return (Action.Builder) super.addRepeatedField(field, value);
    }

    public Action.Builder mergeFrom(Message other) {
        if (other instanceof Action) {
            return mergeFrom((Action) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public Action.Builder mergeFrom(Action other) {
        // Merging the default instance changes nothing, so it returns early.
        if (other == Action.getDefaultInstance()) return this;
        if (destinationBuilder_ == null) {
            if (!other.destination_.isEmpty()) {
                if (destination_.isEmpty()) {
                    // While this list is empty, it adopts the other message's immutable list
                    // without copying. The bit is cleared, so any later edit copies before
                    // writing.
                    destination_ = other.destination_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                } else {
                    ensureDestinationIsMutable();
                    destination_.addAll(other.destination_);
                }
                onChanged();
            }
        } else {
            if (!other.destination_.isEmpty()) {
                // An empty field builder is dropped and replaced by the other's list, which avoids
                // wrapping each element. It is recreated only when alwaysUseFieldBuilders demands
                // it.
                if (destinationBuilder_.isEmpty()) {
                    destinationBuilder_.dispose();
                    destinationBuilder_ = null;
                    destination_ = other.destination_;
                    bitField0_ = (bitField0_ & ~0x00000001);
                    destinationBuilder_ = Action.alwaysUseFieldBuilders ? getDestinationFieldBuilder() : null;
                } else {
                    destinationBuilder_.addAllMessages(other.destination_);
                }
            }
        }
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
    }

    /**
     * Action has no required fields of its own, so it is initialized exactly when every
     * destination is.
     */
    public final boolean isInitialized() {
        for (int i = 0; i < getDestinationCount(); i++) {
            if (!getDestination(i).isInitialized()) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a parse error, the part read so far is still merged in the finally block before the
     * exception escapes. SneakyThrows lets the IOException pass without a throws clause.
     */
    @SneakyThrows
    public Action.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        Action parsedMessage = null;
        try {
            parsedMessage = (Action) Action.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (Action) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    private List<Shared1.Destination> destination_ = Collections.emptyList();

    private void ensureDestinationIsMutable() {
        // Copy-on-write: the first edit after sharing or freezing copies into a fresh ArrayList
        // and takes ownership.
        if (!((bitField0_ & 0x00000001) == 1)) {
            destination_ = new ArrayList<Shared1.Destination>(destination_);
            bitField0_ |= 0x00000001;
        }
    }

    private RepeatedFieldBuilderV3<Shared1.Destination, Shared1.Destination.Builder, Shared1.DestinationOrBuilder> destinationBuilder_;

    public List<Shared1.Destination> getDestinationList() {
        if (destinationBuilder_ == null) {
            return Collections.unmodifiableList(destination_);
        } else {
            return destinationBuilder_.getMessageList();
        }
    }

    public int getDestinationCount() {
        if (destinationBuilder_ == null) {
            return destination_.size();
        } else {
            return destinationBuilder_.getCount();
        }
    }

    public Shared1.Destination getDestination(int index) {
        if (destinationBuilder_ == null) {
            return destination_.get(index);
        } else {
            return destinationBuilder_.getMessage(index);
        }
    }

    public Action.Builder setDestination(int index, Shared1.Destination value) {
        if (destinationBuilder_ == null) {
            // A null element is rejected here before any copy is made.
            if (value == null) {
                throw new NullPointerException();
            }
            ensureDestinationIsMutable();
            destination_.set(index, value);
            onChanged();
        } else {
            destinationBuilder_.setMessage(index, value);
        }
        return this;
    }

    /**
     * The value is built at call time, so later changes to builderForValue do not reach this list.
     */
    public Action.Builder setDestination(int index, Shared1.Destination.Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.set(index, builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
    }

    public Action.Builder addDestination(Shared1.Destination value) {
        if (destinationBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureDestinationIsMutable();
            destination_.add(value);
            onChanged();
        } else {
            destinationBuilder_.addMessage(value);
        }
        return this;
    }

    public Action.Builder addDestination(int index, Shared1.Destination value) {
        if (destinationBuilder_ == null) {
            if (value == null) {
                throw new NullPointerException();
            }
            ensureDestinationIsMutable();
            destination_.add(index, value);
            onChanged();
        } else {
            destinationBuilder_.addMessage(index, value);
        }
        return this;
    }

    public Action.Builder addDestination(Shared1.Destination.Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.add(builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.addMessage(builderForValue.build());
        }
        return this;
    }

    public Action.Builder addDestination(int index, Shared1.Destination.Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.add(index, builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
    }

    public Action.Builder addAllDestination(Iterable<? extends Shared1.Destination> values) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(values, destination_);
            onChanged();
        } else {
            destinationBuilder_.addAllMessages(values);
        }
        return this;
    }

    public Action.Builder clearDestination() {
        if (destinationBuilder_ == null) {
            destination_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
        } else {
            destinationBuilder_.clear();
        }
        return this;
    }

    public Action.Builder removeDestination(int index) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.remove(index);
            onChanged();
        } else {
            destinationBuilder_.remove(index);
        }
        return this;
    }

    /**
     * Calling this moves the field into field-builder mode for the rest of this builder's life.
     */
    public Shared1.Destination.Builder getDestinationBuilder(int index) {
        return getDestinationFieldBuilder().getBuilder(index);
    }

    public Shared1.DestinationOrBuilder getDestinationOrBuilder(int index) {
        if (destinationBuilder_ == null) {
            return destination_.get(index);
        } else {
            return (Shared1.DestinationOrBuilder) destinationBuilder_.getMessageOrBuilder(index);
        }
    }

    public List<? extends Shared1.DestinationOrBuilder> getDestinationOrBuilderList() {
        if (destinationBuilder_ != null) {
            return destinationBuilder_.getMessageOrBuilderList();
        } else {
            return Collections.unmodifiableList(destination_);
        }
    }

    /**
     * Appends a default Destination and returns its live builder. Edits to it show up in this
     * list.
     */
    public Shared1.Destination.Builder addDestinationBuilder() {
        return getDestinationFieldBuilder().addBuilder(Shared1.Destination.getDefaultInstance());
    }

    public Shared1.Destination.Builder addDestinationBuilder(int index) {
        return getDestinationFieldBuilder().addBuilder(index, Shared1.Destination.getDefaultInstance());
    }

    public List<Shared1.Destination.Builder> getDestinationBuilderList() {
        return getDestinationFieldBuilder().getBuilderList();
    }

    private RepeatedFieldBuilderV3<Shared1.Destination, Shared1.Destination.Builder, Shared1.DestinationOrBuilder> getDestinationFieldBuilder() {
        if (destinationBuilder_ == null) {
            // Hands the current list to the field builder, telling it whether the list is already
            // owned and mutable. Nulling destination_ keeps a single source of truth.
            destinationBuilder_ = new RepeatedFieldBuilderV3<Shared1.Destination, Shared1.Destination.Builder, Shared1.DestinationOrBuilder>(destination_, (bitField0_ & 0x00000001) == 1, getParentForChildren(), isClean());
            destination_ = null;
        }
        return destinationBuilder_;
    }

    public final Action.Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return (Action.Builder) super.setUnknownFields(unknownFields);
    }

    public final Action.Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return (Action.Builder) super.mergeUnknownFields(unknownFields);
    }
}
    }

/**
 * Read access shared by the OrderEventRule message and its builder. Each repeated int list returns
 * an empty list, not null, when it has no values.
 */
public  interface OrderEventRuleOrBuilder extends
        MessageOrBuilder {

    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    List<Integer> getAccountIdList();
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    int getAccountIdCount();
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    int getAccountId(int index);

    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    List<Integer> getOrderStatusList();
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    int getOrderStatusCount();
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    int getOrderStatus(int index);

    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    List<Integer> getTransactionStatusList();
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    int getTransactionStatusCount();
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    int getTransactionStatus(int index);
}

    /** The order events a rule watches: accounts, order statuses and transaction statuses. */
    public static final class OrderEventRule extends GeneratedMessageV3 implements OrderEventRuleOrBuilder {
        private static final OrderEventRule DEFAULT_INSTANCE = new OrderEventRule();
        @Deprecated
        public static final Parser<OrderEventRule> PARSER = new DescriptorParser<OrderEventRule>(OrderEventRule::newBuilder);

        private List<Integer> accountId_ = Collections.emptyList();
        private List<Integer> orderStatus_ = Collections.emptyList();
        private List<Integer> transactionStatus_ = Collections.emptyList();

        private OrderEventRule() {
        }

        private OrderEventRule(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_OrderEventRule_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(OrderEventRule.class, OrderEventRule.Builder.class);
        }

        public List<Integer> getAccountIdList() {
            return accountId_;
        }

        public int getAccountIdCount() {
            return accountId_.size();
        }

        public int getAccountId(int index) {
            return accountId_.get(index);
        }

        public List<Integer> getOrderStatusList() {
            return orderStatus_;
        }

        public int getOrderStatusCount() {
            return orderStatus_.size();
        }

        public int getOrderStatus(int index) {
            return orderStatus_.get(index);
        }

        public List<Integer> getTransactionStatusList() {
            return transactionStatus_;
        }

        public int getTransactionStatusCount() {
            return transactionStatus_.size();
        }

        public int getTransactionStatus(int index) {
            return transactionStatus_.get(index);
        }

        public static OrderEventRule getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public OrderEventRule getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static OrderEventRule.Builder newBuilder() {
            return new OrderEventRule.Builder();
        }

        public static OrderEventRule.Builder newBuilder(OrderEventRule prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public OrderEventRule.Builder newBuilderForType() {
            return newBuilder();
        }

        public OrderEventRule.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected OrderEventRule.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new OrderEventRule.Builder(parent);
        }

/**
 * Protobuf type {@code rules_1.OrderEventRule}
 */
public static final class Builder extends
        GeneratedMessageV3.Builder<OrderEventRule.Builder> implements
        OrderEventRuleOrBuilder {
    /**
     * Descriptor for the OrderEventRule message type, shared by every builder and message of that
     * type.
     */
    public static final Descriptors.Descriptor
    getDescriptor() {
        return Rules1.internal_static_rules_1_OrderEventRule_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable
    internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_OrderEventRule_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        OrderEventRule.class, OrderEventRule.Builder.class);
    }


    /**
     * Package-private; callers obtain builders through the message class rather than constructing
     * them directly.
     */
    Builder() {
        maybeForceBuilderInitialization();
    }

    /**
     * Used when this builder is nested in a parent builder, so that changes here can notify the
     * parent via onChanged.
     */
    private Builder(
            GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * The message has no message-typed fields, so there are no nested field builders to create and
     * the branch is empty.
     */
    private void maybeForceBuilderInitialization() {
        if (OrderEventRule.alwaysUseFieldBuilders) {
        }
    }

    /**
     * Each list is reset to the shared empty list and its mutability bit is cleared, so the next
     * write copies into a fresh ArrayList.
     */
    @Override
    public OrderEventRule.Builder clear() {
        super.clear();
        accountId_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        orderStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        transactionStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
    }

    public Descriptors.Descriptor
    getDescriptorForType() {
        return Rules1.internal_static_rules_1_OrderEventRule_descriptor;
    }

    @Override
    public OrderEventRule getDefaultInstanceForType() {
        return OrderEventRule.getDefaultInstance();
    }

    /**
     * isInitialized always returns true here (no required fields), so this never throws in
     * practice; it keeps the standard build contract.
     */
    @Override
    public OrderEventRule build() {
        OrderEventRule result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    /**
     * Hands the builder's lists to the message without copying. Each list that the builder owns is
     * wrapped unmodifiable and its bit cleared, so any later edit through this builder copies
     * first and cannot change the built message.
     */
    @Override
    public OrderEventRule buildPartial() {
        OrderEventRule result = new OrderEventRule(this);
        // Captured but not read afterwards; no presence bits are copied to the message because all
        // three fields are repeated.
        int from_bitField0_ = bitField0_;
        if (((bitField0_ & 0x00000001) == 0x00000001)) {
            accountId_ = Collections.unmodifiableList(accountId_);
            bitField0_ = (bitField0_ & ~0x00000001);
        }
        result.accountId_ = accountId_;
        if (((bitField0_ & 0x00000002) == 0x00000002)) {
            orderStatus_ = Collections.unmodifiableList(orderStatus_);
            bitField0_ = (bitField0_ & ~0x00000002);
        }
        result.orderStatus_ = orderStatus_;
        if (((bitField0_ & 0x00000004) == 0x00000004)) {
            transactionStatus_ = Collections.unmodifiableList(transactionStatus_);
            bitField0_ = (bitField0_ & ~0x00000004);
        }
        result.transactionStatus_ = transactionStatus_;
        onBuilt();
        return result;
    }

    @Override
    public OrderEventRule.Builder clone() {
        return (OrderEventRule.Builder) super.clone();
    }

    @Override
    public OrderEventRule.Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return (OrderEventRule.Builder) super.setField(field, value);
    }

    @Override
    public OrderEventRule.Builder clearField(
            Descriptors.FieldDescriptor field) {
        return (OrderEventRule.Builder) super.clearField(field);
    }

    @Override
    public OrderEventRule.Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
        return (OrderEventRule.Builder) super.clearOneof(oneof);
    }

    @Override
    public OrderEventRule.Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
        return (OrderEventRule.Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public OrderEventRule.Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return (OrderEventRule.Builder) super.addRepeatedField(field, value);
    }

    /**
     * Messages of this same type take the typed fast path; any other Message falls back to the
     * reflective merge in the superclass.
     */
    @Override
    public OrderEventRule.Builder mergeFrom(Message other) {
        if (other instanceof OrderEventRule) {
            return mergeFrom((OrderEventRule)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * Repeated fields are appended, not replaced. When this builder's list is empty it borrows the
     * other message's list and clears its bit, so a later add copies it instead of mutating the
     * other message.
     */
    public OrderEventRule.Builder mergeFrom(OrderEventRule other) {
        // Merging the default instance would add nothing, so it returns early without calling
        // onChanged.
        if (other == OrderEventRule.getDefaultInstance()) return this;
        if (!other.accountId_.isEmpty()) {
            if (accountId_.isEmpty()) {
                accountId_ = other.accountId_;
                bitField0_ = (bitField0_ & ~0x00000001);
            } else {
                ensureAccountIdIsMutable();
                accountId_.addAll(other.accountId_);
            }
            onChanged();
        }
        if (!other.orderStatus_.isEmpty()) {
            if (orderStatus_.isEmpty()) {
                orderStatus_ = other.orderStatus_;
                bitField0_ = (bitField0_ & ~0x00000002);
            } else {
                ensureOrderStatusIsMutable();
                orderStatus_.addAll(other.orderStatus_);
            }
            onChanged();
        }
        if (!other.transactionStatus_.isEmpty()) {
            if (transactionStatus_.isEmpty()) {
                transactionStatus_ = other.transactionStatus_;
                bitField0_ = (bitField0_ & ~0x00000004);
            } else {
                ensureTransactionStatusIsMutable();
                transactionStatus_.addAll(other.transactionStatus_);
            }
            onChanged();
        }
        // Unknown fields from the other message are kept so they survive a round trip through this
        // builder.
        this.mergeUnknownFields(other.unknownFields);
        onChanged();
        return this;
    }

    public final boolean isInitialized() {
        return true;
    }

    /**
     * Parses a full message and then merges it in, so repeated values are appended to the ones
     * already present.
     */
    @Override
    @SneakyThrows
    public OrderEventRule.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) {
        OrderEventRule parsedMessage = null;
        try {
            parsedMessage = (OrderEventRule) OrderEventRule.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (OrderEventRule) e.getUnfinishedMessage();
            // SneakyThrows lets the checked IOException escape even though the signature declares
            // none.
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }
    /**
     * Bit 0x1 = accountId_, 0x2 = orderStatus_, 0x4 = transactionStatus_. A set bit means the list
     * is a private ArrayList that this builder may mutate. A clear bit means it may be shared,
     * empty or unmodifiable and must be copied before writing.
     */
    private int bitField0_;

    private List<Integer> accountId_ = Collections.emptyList();
    /**
     * Copy-on-write: it must run before every mutation of accountId_, or the write would hit an
     * immutable or shared list.
     */
    private void ensureAccountIdIsMutable() {
        if (!((bitField0_ & 0x00000001) == 0x00000001)) {
            accountId_ = new ArrayList<Integer>(accountId_);
            bitField0_ |= 0x00000001;
        }
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    @Override
    public List<Integer>
    getAccountIdList() {
        // Read-only view, so callers cannot bypass the mutability bit and alter the list directly.
        return Collections.unmodifiableList(accountId_);
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    @Override
    public int getAccountIdCount() {
        return accountId_.size();
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    @Override
    public int getAccountId(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0..count-1.
        return accountId_.get(index);
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    public OrderEventRule.Builder setAccountId(
            int index, int value) {
        ensureAccountIdIsMutable();
        // set replaces an existing element only; an index equal to the count throws rather than
        // appending.
        accountId_.set(index, value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    public OrderEventRule.Builder addAccountId(int value) {
        ensureAccountIdIsMutable();
        accountId_.add(value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    public OrderEventRule.Builder addAllAccountId(
            Iterable<? extends Integer> values) {
        ensureAccountIdIsMutable();
        // Adds the elements one by one. The library helper rejects null elements, so values should
        // hold no nulls.
        AbstractMessageLite.Builder.addAll(
                values, accountId_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    public OrderEventRule.Builder clearAccountId() {
        // Reassigns the list rather than clearing it, because the current list may be shared with
        // a built message.
        accountId_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        onChanged();
        return this;
    }

    private List<Integer> orderStatus_ = Collections.emptyList();
    /**
     * Same copy-on-write rule as ensureAccountIdIsMutable, using bit 0x2.
     */
    private void ensureOrderStatusIsMutable() {
        if (!((bitField0_ & 0x00000002) == 0x00000002)) {
            orderStatus_ = new ArrayList<Integer>(orderStatus_);
            bitField0_ |= 0x00000002;
        }
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    @Override
    public List<Integer>
    getOrderStatusList() {
        return Collections.unmodifiableList(orderStatus_);
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    @Override
    public int getOrderStatusCount() {
        return orderStatus_.size();
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    @Override
    public int getOrderStatus(int index) {
        return orderStatus_.get(index);
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    public OrderEventRule.Builder setOrderStatus(
            int index, int value) {
        ensureOrderStatusIsMutable();
        orderStatus_.set(index, value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    public OrderEventRule.Builder addOrderStatus(int value) {
        ensureOrderStatusIsMutable();
        orderStatus_.add(value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    public OrderEventRule.Builder addAllOrderStatus(
            Iterable<? extends Integer> values) {
        ensureOrderStatusIsMutable();
        AbstractMessageLite.Builder.addAll(
                values, orderStatus_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    public OrderEventRule.Builder clearOrderStatus() {
        orderStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        onChanged();
        return this;
    }

    private List<Integer> transactionStatus_ = Collections.emptyList();
    /**
     * Same copy-on-write rule as ensureAccountIdIsMutable, using bit 0x4.
     */
    private void ensureTransactionStatusIsMutable() {
        if (!((bitField0_ & 0x00000004) == 0x00000004)) {
            transactionStatus_ = new ArrayList<Integer>(transactionStatus_);
            bitField0_ |= 0x00000004;
        }
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    @Override
    public List<Integer>
    getTransactionStatusList() {
        return Collections.unmodifiableList(transactionStatus_);
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    @Override
    public int getTransactionStatusCount() {
        return transactionStatus_.size();
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    @Override
    public int getTransactionStatus(int index) {
        return transactionStatus_.get(index);
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    public OrderEventRule.Builder setTransactionStatus(
            int index, int value) {
        ensureTransactionStatusIsMutable();
        transactionStatus_.set(index, value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    public OrderEventRule.Builder addTransactionStatus(int value) {
        ensureTransactionStatusIsMutable();
        transactionStatus_.add(value);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    public OrderEventRule.Builder addAllTransactionStatus(
            Iterable<? extends Integer> values) {
        ensureTransactionStatusIsMutable();
        AbstractMessageLite.Builder.addAll(
                values, transactionStatus_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    public OrderEventRule.Builder clearTransactionStatus() {
        transactionStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
        return this;
    }
    @Override
    public final OrderEventRule.Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (OrderEventRule.Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final OrderEventRule.Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (OrderEventRule.Builder) super.mergeUnknownFields(unknownFields);
    }
}
    }

/**
 * Read view shared by the request message and its builder.
 */
public interface SetRuleRequestOrBuilder extends
        MessageOrBuilder {

    /**
     * @return Whether the ruleDefinition field is set.
     */
    boolean hasRuleDefinition();
    /**
     * @return The ruleDefinition.
     */
    RuleDefinition getRuleDefinition();

    /**
     * Never null: falls back to the default RuleDefinition when unset.
     */
    RuleDefinitionOrBuilder getRuleDefinitionOrBuilder();
}

    /** Asks to set (add or replace) a rule. */
    public static final class SetRuleRequest extends GeneratedMessageV3 implements SetRuleRequestOrBuilder {
        private static final SetRuleRequest DEFAULT_INSTANCE = new SetRuleRequest();
        @Deprecated
        public static final Parser<SetRuleRequest> PARSER = new DescriptorParser<SetRuleRequest>(SetRuleRequest::newBuilder);

        // Presence: 0x1 ruleDefinition.
        private int bitField0_;
        private RuleDefinition ruleDefinition_;

        private SetRuleRequest() {
        }

        private SetRuleRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_SetRuleRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(SetRuleRequest.class, SetRuleRequest.Builder.class);
        }

        public boolean hasRuleDefinition() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public RuleDefinition getRuleDefinition() {
            return ruleDefinition_ == null ? RuleDefinition.getDefaultInstance() : ruleDefinition_;
        }

        public RuleDefinitionOrBuilder getRuleDefinitionOrBuilder() {
            return getRuleDefinition();
        }

        public static SetRuleRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public SetRuleRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static SetRuleRequest.Builder newBuilder() {
            return new SetRuleRequest.Builder();
        }

        public static SetRuleRequest.Builder newBuilder(SetRuleRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public SetRuleRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public SetRuleRequest.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected SetRuleRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new SetRuleRequest.Builder(parent);
        }

/**
 * <p>Protobuf type {@code rules_1.SetRuleRequest}</p>
 */
public static final class Builder extends
        GeneratedMessageV3.Builder<SetRuleRequest.Builder> implements
        SetRuleRequestOrBuilder {

    /**
     * Shared schema descriptor for rules_1.SetRuleRequest; getDescriptorForType returns the same
     * object.
     */
    public static final  Descriptors.Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_SetRuleRequest_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        // Accessor table is filled in on first use, so reflective setField/clearField calls work
        // only after this returns.
        return Rules1.internal_static_rules_1_SetRuleRequest_fieldAccessorTable
                .ensureFieldAccessorsInitialized(SetRuleRequest.class, SetRuleRequest.Builder.class);
    }

    Builder() {
        maybeForceBuilderInitialization();
    }

    private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * When field builders are forced on, the nested builder is created eagerly so the
     * ruleDefinition value always lives in ruleDefinitionBuilder_.
     */
    private void maybeForceBuilderInitialization() {
        if (SetRuleRequest.alwaysUseFieldBuilders) {
            getRuleDefinitionFieldBuilder();
        }
    }

    @Override
    public SetRuleRequest.Builder clear() {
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
    public Descriptors.Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_SetRuleRequest_descriptor;
    }

    @Override
    public SetRuleRequest getDefaultInstanceForType() {
        return SetRuleRequest.getDefaultInstance();
    }

    @Override
    public SetRuleRequest build() {
        SetRuleRequest result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    @Override
    public SetRuleRequest buildPartial() {
        // Presence bits are copied explicitly below; the new message does not read bitField0_ from
        // this builder.
        SetRuleRequest result = new SetRuleRequest(this);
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
    public SetRuleRequest.Builder clone() {
        return (SetRuleRequest.Builder) super.clone();
    }

    @Override
    public SetRuleRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (SetRuleRequest.Builder) super.setField(field, value);
    }

    @Override
    public SetRuleRequest.Builder clearField(Descriptors.FieldDescriptor field) {
        return (SetRuleRequest.Builder) super.clearField(field);
    }

    @Override
    public SetRuleRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (SetRuleRequest.Builder) super.clearOneof(oneof);
    }

    @Override
    public SetRuleRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field,
                                                          int index, Object value) {
        return (SetRuleRequest.Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public SetRuleRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field,
                                                          Object value) {
        return (SetRuleRequest.Builder) super.addRepeatedField(field, value);
    }

    @Override
    public SetRuleRequest.Builder mergeFrom(Message other) {
        if (other instanceof SetRuleRequest) {
            return mergeFrom((SetRuleRequest)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public SetRuleRequest.Builder mergeFrom(SetRuleRequest other) {
        // Merging the default instance is a no-op and skips onChanged, so parents are not marked
        // dirty.
        if (other == SetRuleRequest.getDefaultInstance()) return this;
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
    public SetRuleRequest.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        // Parsing is partial, so required-field checks are deferred until build.
        SetRuleRequest parsedMessage = null;
        try {
            parsedMessage = (SetRuleRequest) SetRuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            // Keep whatever was parsed before the failure
            parsedMessage = (SetRuleRequest) e.getUnfinishedMessage();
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
    private RuleDefinition ruleDefinition_ = null;
    private SingleFieldBuilderV3<
            RuleDefinition, RuleDefinition.Builder, RuleDefinitionOrBuilder> ruleDefinitionBuilder_;
    /**
     * @return Whether the ruleDefinition field is set.
     */
    public boolean hasRuleDefinition() {
        return ((bitField0_ & 0x00000001) == 0x00000001);
    }
    /**
     * @return The ruleDefinition.
     */
    public RuleDefinition getRuleDefinition() {
        // An unset field reads as the default instance, never null.
        if (ruleDefinitionBuilder_ == null) {
            return ruleDefinition_ == null ? RuleDefinition.getDefaultInstance() : ruleDefinition_;
        } else {
            return ruleDefinitionBuilder_.getMessage();
        }
    }

    public SetRuleRequest.Builder setRuleDefinition(RuleDefinition value) {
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

    public SetRuleRequest.Builder setRuleDefinition(
            RuleDefinition.Builder builderForValue) {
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

    public SetRuleRequest.Builder mergeRuleDefinition(RuleDefinition value) {
        if (ruleDefinitionBuilder_ == null) {
            // Combine only when a non-default value is already present; otherwise the incoming
            // message is taken directly, avoiding a copy.
            if (((bitField0_ & 0x00000001) == 0x00000001) &&
                    ruleDefinition_ != null &&
                    ruleDefinition_ != RuleDefinition.getDefaultInstance()) {
                ruleDefinition_ =
                        RuleDefinition.newBuilder(ruleDefinition_).mergeFrom(value).buildPartial();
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

    public SetRuleRequest.Builder clearRuleDefinition() {
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = null;
            onChanged();
        } else {
            ruleDefinitionBuilder_.clear();
        }
        bitField0_ = (bitField0_ & ~0x00000001);
        return this;
    }

    public RuleDefinition.Builder getRuleDefinitionBuilder() {
        // Asking for the nested builder marks the field present even if nothing is then set on it.
        bitField0_ |= 0x00000001;
        onChanged();
        return getRuleDefinitionFieldBuilder().getBuilder();
    }

    /**
     * Returns a live view: with a nested builder it reflects later edits, without one the stored
     * message or the default.
     */
    public RuleDefinitionOrBuilder getRuleDefinitionOrBuilder() {
        if (ruleDefinitionBuilder_ != null) {
            return ruleDefinitionBuilder_.getMessageOrBuilder();
        } else {
            return ruleDefinition_ == null ?
                    RuleDefinition.getDefaultInstance() : ruleDefinition_;
        }
    }
    /**
     * Lazily creates the nested field builder, moving the current value into it.
     */
    private SingleFieldBuilderV3<
            RuleDefinition, RuleDefinition.Builder, RuleDefinitionOrBuilder>
    getRuleDefinitionFieldBuilder() {
        // After this switch, ruleDefinition_ is nulled so there is a single owner of the value;
        // every later access goes through the builder.
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinitionBuilder_ = new SingleFieldBuilderV3<
                    RuleDefinition, RuleDefinition.Builder, RuleDefinitionOrBuilder>(
                    getRuleDefinition(),
                    getParentForChildren(),
                    isClean());
            ruleDefinition_ = null;
        }
        return ruleDefinitionBuilder_;
    }
    @Override
    public final SetRuleRequest.Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (SetRuleRequest.Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final SetRuleRequest.Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (SetRuleRequest.Builder) super.mergeUnknownFields(unknownFields);
    }
}
    }

/**
 * Empty view: SetRuleResult defines no fields, only the common message accessors.
 */
public interface SetRuleResultOrBuilder extends
        MessageOrBuilder {

}

    /** The answer to a SetRuleRequest; it holds no field. */
    public static final class SetRuleResult extends GeneratedMessageV3 implements SetRuleResultOrBuilder {
        private static final SetRuleResult DEFAULT_INSTANCE = new SetRuleResult();
        @Deprecated
        public static final Parser<SetRuleResult> PARSER = new DescriptorParser<SetRuleResult>(SetRuleResult::newBuilder);

        private SetRuleResult() {
        }

        private SetRuleResult(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_SetRuleResult_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(SetRuleResult.class, SetRuleResult.Builder.class);
        }

        public static SetRuleResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public SetRuleResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static SetRuleResult.Builder newBuilder() {
            return new SetRuleResult.Builder();
        }

        public static SetRuleResult.Builder newBuilder(SetRuleResult prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public SetRuleResult.Builder newBuilderForType() {
            return newBuilder();
        }

        public SetRuleResult.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected SetRuleResult.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new SetRuleResult.Builder(parent);
        }

/**
 * <p>Protobuf type {@code rules_1.SetRuleResult}</p>
 */
public static final class Builder extends
        GeneratedMessageV3.Builder<SetRuleResult.Builder> implements
        SetRuleResultOrBuilder {

    public static final  Descriptors.Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_SetRuleResult_descriptor;
    }

    @Override
    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_SetRuleResult_fieldAccessorTable
                .ensureFieldAccessorsInitialized(SetRuleResult.class, SetRuleResult.Builder.class);
    }

    Builder() {
        maybeForceBuilderInitialization();
    }

    private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * SetRuleResult has no message fields, so there is nothing to create eagerly.
     */
    private void maybeForceBuilderInitialization() {
        if (SetRuleResult.alwaysUseFieldBuilders) {
        }
    }

    /**
     * No fields of its own; only unknown fields are reset by super.clear.
     */
    @Override
    public SetRuleResult.Builder clear() {
        super.clear();
        return this;
    }

    @Override
    public Descriptors.Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_SetRuleResult_descriptor;
    }

    @Override
    public SetRuleResult getDefaultInstanceForType() {
        return SetRuleResult.getDefaultInstance();
    }

    /**
     * Cannot throw in practice because isInitialized is always true for this type.
     */
    @Override
    public SetRuleResult build() {
        SetRuleResult result = buildPartial();
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    /**
     * No fields or presence bits to copy; the result carries only unknown fields.
     */
    @Override
    public SetRuleResult buildPartial() {
        SetRuleResult result = new SetRuleResult(this);
        onBuilt();
        return result;
    }

    @Override
    public SetRuleResult.Builder clone() {
        return (SetRuleResult.Builder) super.clone();
    }

    @Override
    public SetRuleResult.Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (SetRuleResult.Builder) super.setField(field, value);
    }

    @Override
    public SetRuleResult.Builder clearField(Descriptors.FieldDescriptor field) {
        return (SetRuleResult.Builder) super.clearField(field);
    }

    @Override
    public SetRuleResult.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (SetRuleResult.Builder) super.clearOneof(oneof);
    }

    @Override
    public SetRuleResult.Builder setRepeatedField(Descriptors.FieldDescriptor field,
                                                         int index, Object value) {
        return (SetRuleResult.Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public SetRuleResult.Builder addRepeatedField(Descriptors.FieldDescriptor field,
                                                         Object value) {
        return (SetRuleResult.Builder) super.addRepeatedField(field, value);
    }

    @Override
    public SetRuleResult.Builder mergeFrom(Message other) {
        if (other instanceof SetRuleResult) {
            return mergeFrom((SetRuleResult)other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    /**
     * The only content to merge is unknown fields, which keeps data from newer schemas across a
     * round trip.
     */
    public SetRuleResult.Builder mergeFrom(SetRuleResult other) {
        if (other == SetRuleResult.getDefaultInstance()) return this;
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
    public SetRuleResult.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry)
            throws IOException {
        SetRuleResult parsedMessage = null;
        try {
            parsedMessage = (SetRuleResult) SetRuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            // Keep whatever was parsed before the failure
            parsedMessage = (SetRuleResult) e.getUnfinishedMessage();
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
    public final SetRuleResult.Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (SetRuleResult.Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final SetRuleResult.Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (SetRuleResult.Builder) super.mergeUnknownFields(unknownFields);
    }
}
    }

public  interface DeleteRuleRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * True only when ruleId was explicitly set, even if it was set to an empty value.
   */
  boolean hasRuleId();
  String getRuleId();
  ByteString
      getRuleIdBytes();
}

    /** Asks to delete the rule of an id. */
    public static final class DeleteRuleRequest extends GeneratedMessageV3 implements DeleteRuleRequestOrBuilder {
        private static final DeleteRuleRequest DEFAULT_INSTANCE = new DeleteRuleRequest();
        @Deprecated
        public static final Parser<DeleteRuleRequest> PARSER = new DescriptorParser<DeleteRuleRequest>(DeleteRuleRequest::newBuilder);

        // Presence: 0x1 ruleId.
        private int bitField0_;
        private Object ruleId_ = "";

        private DeleteRuleRequest() {
        }

        private DeleteRuleRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_DeleteRuleRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(DeleteRuleRequest.class, DeleteRuleRequest.Builder.class);
        }

        public boolean hasRuleId() {
            return (bitField0_ & 0x00000001) == 0x00000001;
        }

        public String getRuleId() {
            return stringOf(ruleId_);
        }

        public ByteString getRuleIdBytes() {
            return bytesOf(ruleId_);
        }

        public static DeleteRuleRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public DeleteRuleRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static DeleteRuleRequest.Builder newBuilder() {
            return new DeleteRuleRequest.Builder();
        }

        public static DeleteRuleRequest.Builder newBuilder(DeleteRuleRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public DeleteRuleRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public DeleteRuleRequest.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected DeleteRuleRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new DeleteRuleRequest.Builder(parent);
        }

/**
 * Builder for protobuf type {@code rules_1.DeleteRuleRequest}
 */
public static final class Builder extends
    GeneratedMessageV3.Builder<DeleteRuleRequest.Builder> implements
    DeleteRuleRequestOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DeleteRuleRequest.class, DeleteRuleRequest.Builder.class);
  }

  Builder() {
    maybeForceBuilderInitialization();
  }

  private Builder(
      GeneratedMessageV3.BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (DeleteRuleRequest.alwaysUseFieldBuilders) {
    }
  }
  public DeleteRuleRequest.Builder clear() {
    super.clear();
    ruleId_ = "";
    // Clearing the presence bit together with the value keeps hasRuleId false after a reset.
    bitField0_ = (bitField0_ & ~0x00000001);
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_DeleteRuleRequest_descriptor;
  }

  public DeleteRuleRequest getDefaultInstanceForType() {
    return DeleteRuleRequest.getDefaultInstance();
  }

  public DeleteRuleRequest build() {
    DeleteRuleRequest result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  public DeleteRuleRequest buildPartial() {
    DeleteRuleRequest result = new DeleteRuleRequest(this);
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

  public DeleteRuleRequest.Builder clone() {
    return (DeleteRuleRequest.Builder) super.clone();
  }
  public DeleteRuleRequest.Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (DeleteRuleRequest.Builder) super.setField(field, value);
  }
  public DeleteRuleRequest.Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (DeleteRuleRequest.Builder) super.clearField(field);
  }
  public DeleteRuleRequest.Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (DeleteRuleRequest.Builder) super.clearOneof(oneof);
  }
  public DeleteRuleRequest.Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (DeleteRuleRequest.Builder) super.setRepeatedField(field, index, value);
  }
  public DeleteRuleRequest.Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (DeleteRuleRequest.Builder) super.addRepeatedField(field, value);
  }
  public DeleteRuleRequest.Builder mergeFrom(Message other) {
    if (other instanceof DeleteRuleRequest) {
      return mergeFrom((DeleteRuleRequest)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public DeleteRuleRequest.Builder mergeFrom(DeleteRuleRequest other) {
    // Merging the shared default instance changes nothing, so it returns early without calling
    // onChanged.
    if (other == DeleteRuleRequest.getDefaultInstance()) return this;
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

  public DeleteRuleRequest.Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      DeleteRuleRequest parsedMessage = null;
      try {
        parsedMessage = (DeleteRuleRequest) DeleteRuleRequest.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // A parse error still merges whatever fields were read before the failure, through the
        // finally block, and then rethrows the underlying exception.
        parsedMessage = (DeleteRuleRequest) e.getUnfinishedMessage();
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
  public DeleteRuleRequest.Builder setRuleId(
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
  public DeleteRuleRequest.Builder clearRuleId() {
    bitField0_ = (bitField0_ & ~0x00000001);
    // Resets to the default instance's value, which is the same empty default that clear() uses.
    ruleId_ = DeleteRuleRequest.getDefaultInstance().getRuleId();
    onChanged();
    return this;
  }
  public DeleteRuleRequest.Builder setRuleIdBytes(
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
  public final DeleteRuleRequest.Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (DeleteRuleRequest.Builder) super.setUnknownFields(unknownFields);
  }

  public final DeleteRuleRequest.Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (DeleteRuleRequest.Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
    }

/**
 * Protobuf type {@code rules_1.DeleteRuleResult}, which has no fields.
 */
public  interface DeleteRuleResultOrBuilder extends
    MessageOrBuilder {
}

    /** The answer to a DeleteRuleRequest; it holds no field. */
    public static final class DeleteRuleResult extends GeneratedMessageV3 implements DeleteRuleResultOrBuilder {
        private static final DeleteRuleResult DEFAULT_INSTANCE = new DeleteRuleResult();
        @Deprecated
        public static final Parser<DeleteRuleResult> PARSER = new DescriptorParser<DeleteRuleResult>(DeleteRuleResult::newBuilder);

        private DeleteRuleResult() {
        }

        private DeleteRuleResult(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_DeleteRuleResult_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(DeleteRuleResult.class, DeleteRuleResult.Builder.class);
        }

        public static DeleteRuleResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public DeleteRuleResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static DeleteRuleResult.Builder newBuilder() {
            return new DeleteRuleResult.Builder();
        }

        public static DeleteRuleResult.Builder newBuilder(DeleteRuleResult prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public DeleteRuleResult.Builder newBuilderForType() {
            return newBuilder();
        }

        public DeleteRuleResult.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected DeleteRuleResult.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new DeleteRuleResult.Builder(parent);
        }

/**
 * Builder for protobuf type {@code rules_1.DeleteRuleResult}
 */
public static final class Builder extends
    GeneratedMessageV3.Builder<DeleteRuleResult.Builder> implements
    DeleteRuleResultOrBuilder {
  public static final Descriptors.Descriptor
      getDescriptor() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_descriptor;
  }

  protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            DeleteRuleResult.class, DeleteRuleResult.Builder.class);
  }

  Builder() {
    maybeForceBuilderInitialization();
  }

  private Builder(
      GeneratedMessageV3.BuilderParent parent) {
    super(parent);
    maybeForceBuilderInitialization();
  }
  private void maybeForceBuilderInitialization() {
    if (DeleteRuleResult.alwaysUseFieldBuilders) {
    }
  }
  /**
   * Only unknown fields are reset here, since the message declares no fields of its own.
   */
  public DeleteRuleResult.Builder clear() {
    super.clear();
    return this;
  }

  public Descriptors.Descriptor
      getDescriptorForType() {
    return Rules1.internal_static_rules_1_DeleteRuleResult_descriptor;
  }

  public DeleteRuleResult getDefaultInstanceForType() {
    return DeleteRuleResult.getDefaultInstance();
  }

  public DeleteRuleResult build() {
    DeleteRuleResult result = buildPartial();
    if (!result.isInitialized()) {
      throw newUninitializedMessageException(result);
    }
    return result;
  }

  public DeleteRuleResult buildPartial() {
    // With no fields to copy, the result carries only the unknown fields held by this builder.
    DeleteRuleResult result = new DeleteRuleResult(this);
    onBuilt();
    return result;
  }

  public DeleteRuleResult.Builder clone() {
    return (DeleteRuleResult.Builder) super.clone();
  }
  public DeleteRuleResult.Builder setField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (DeleteRuleResult.Builder) super.setField(field, value);
  }
  public DeleteRuleResult.Builder clearField(
      Descriptors.FieldDescriptor field) {
    return (DeleteRuleResult.Builder) super.clearField(field);
  }
  public DeleteRuleResult.Builder clearOneof(
      Descriptors.OneofDescriptor oneof) {
    return (DeleteRuleResult.Builder) super.clearOneof(oneof);
  }
  public DeleteRuleResult.Builder setRepeatedField(
      Descriptors.FieldDescriptor field,
      int index, Object value) {
    return (DeleteRuleResult.Builder) super.setRepeatedField(field, index, value);
  }
  public DeleteRuleResult.Builder addRepeatedField(
      Descriptors.FieldDescriptor field,
      Object value) {
    return (DeleteRuleResult.Builder) super.addRepeatedField(field, value);
  }
  public DeleteRuleResult.Builder mergeFrom(Message other) {
    if (other instanceof DeleteRuleResult) {
      return mergeFrom((DeleteRuleResult)other);
    } else {
      super.mergeFrom(other);
      return this;
    }
  }

  public DeleteRuleResult.Builder mergeFrom(DeleteRuleResult other) {
    // The message has no fields, so only unknown fields are merged; the default instance is
    // skipped because it has none.
    if (other == DeleteRuleResult.getDefaultInstance()) return this;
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

  public DeleteRuleResult.Builder mergeFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry) {
    try {
      DeleteRuleResult parsedMessage = null;
      try {
        parsedMessage = (DeleteRuleResult) DeleteRuleResult.PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // A parse error still merges the partial message that was read, through the finally block,
        // then rethrows the underlying exception.
        parsedMessage = (DeleteRuleResult) e.getUnfinishedMessage();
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
  public final DeleteRuleResult.Builder setUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (DeleteRuleResult.Builder) super.setUnknownFields(unknownFields);
  }

  public final DeleteRuleResult.Builder mergeUnknownFields(
      final UnknownFieldSet unknownFields) {
    return (DeleteRuleResult.Builder) super.mergeUnknownFields(unknownFields);
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
    }

public interface RulesListRequestOrBuilder extends
    MessageOrBuilder {

  /**
   * Read-only list of tags in insertion order; empty when none were added.
   */
  List
      getRuleTagList();

  int getRuleTagCount();

  String getRuleTag(int index);

  ByteString
      getRuleTagBytes(int index);
}

    /** Asks for the rules that carry the given tags. */
    public static final class RulesListRequest extends GeneratedMessageV3 implements RulesListRequestOrBuilder {
        private static final RulesListRequest DEFAULT_INSTANCE = new RulesListRequest();
        @Deprecated
        public static final Parser<RulesListRequest> PARSER = new DescriptorParser<RulesListRequest>(RulesListRequest::newBuilder);

        private LazyStringList ruleTag_ = LazyStringArrayList.EMPTY;

        private RulesListRequest() {
        }

        private RulesListRequest(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_RulesListRequest_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(RulesListRequest.class, RulesListRequest.Builder.class);
        }

        public ProtocolStringList getRuleTagList() {
            return ruleTag_;
        }

        public int getRuleTagCount() {
            return ruleTag_.size();
        }

        public String getRuleTag(int index) {
            return ruleTag_.get(index);
        }

        public ByteString getRuleTagBytes(int index) {
            return ruleTag_.getByteString(index);
        }

        public static RulesListRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public RulesListRequest getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static RulesListRequest.Builder newBuilder() {
            return new RulesListRequest.Builder();
        }

        public static RulesListRequest.Builder newBuilder(RulesListRequest prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public RulesListRequest.Builder newBuilderForType() {
            return newBuilder();
        }

        public RulesListRequest.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected RulesListRequest.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new RulesListRequest.Builder(parent);
        }

/**
 * Protobuf type {@code rules_1.RulesListRequest}
 */
public static final class Builder extends GeneratedMessageV3.Builder<RulesListRequest.Builder>
		implements
			RulesListRequestOrBuilder {
	public static final Descriptors.Descriptor getDescriptor() {
		return Rules1.internal_static_rules_1_RulesListRequest_descriptor;
	}

	protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
		return Rules1.internal_static_rules_1_RulesListRequest_fieldAccessorTable
				.ensureFieldAccessorsInitialized(RulesListRequest.class, RulesListRequest.Builder.class);
	}

	Builder() {
		maybeForceBuilderInitialization();
	}

	private Builder(GeneratedMessageV3.BuilderParent parent) {
		super(parent);
		maybeForceBuilderInitialization();
	}

	private void maybeForceBuilderInitialization() {
		if (RulesListRequest.alwaysUseFieldBuilders) {
			// Do nothing.
		}
	}

	@Override
	public RulesListRequest.Builder clear() {
		super.clear();
		// Resets to the shared empty list and clears ownership, so the next add makes a fresh
		// copy.
		ruleTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
		bitField0_ = (bitField0_ & ~0x00000001);
		return this;
	}

	@Override
	public Descriptors.Descriptor getDescriptorForType() {
		return Rules1.internal_static_rules_1_RulesListRequest_descriptor;
	}

	@Override
	public RulesListRequest getDefaultInstanceForType() {
		return RulesListRequest.getDefaultInstance();
	}

	@Override
	public RulesListRequest build() {
		RulesListRequest result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public RulesListRequest buildPartial() {
		RulesListRequest result = new RulesListRequest(this);
		int from_bitField0_ = bitField0_;
		// Freezes the owned list before handing it to the message and drops ownership, so a later
		// edit copies instead of changing the built message.
		if (((bitField0_ & 0x00000001) == 0x00000001)) {
			ruleTag_ = ruleTag_.getUnmodifiableView();
			bitField0_ = (bitField0_ & ~0x00000001);
		}
		result.ruleTag_ = ruleTag_;
		onBuilt();
		return result;
	}

	@Override
	public RulesListRequest.Builder clone() {
		return (RulesListRequest.Builder) super.clone();
	}

	@Override
	public RulesListRequest.Builder setField(Descriptors.FieldDescriptor field, Object value) {
		return (RulesListRequest.Builder) super.setField(field, value);
	}

	@Override
	public RulesListRequest.Builder clearField(Descriptors.FieldDescriptor field) {
		return (RulesListRequest.Builder) super.clearField(field);
	}

	@Override
	public RulesListRequest.Builder clearOneof(Descriptors.OneofDescriptor oneof) {
		return (RulesListRequest.Builder) super.clearOneof(oneof);
	}

	@Override
	public RulesListRequest.Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
		return (RulesListRequest.Builder) super.setRepeatedField(field, index, value);
	}

	@Override
	public RulesListRequest.Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
		return (RulesListRequest.Builder) super.addRepeatedField(field, value);
	}

	@Override
	public RulesListRequest.Builder mergeFrom(Message other) {
		if (other instanceof RulesListRequest) {
			return mergeFrom((RulesListRequest) other);
		} else {
			super.mergeFrom(other);
			return this;
		}
	}

	public RulesListRequest.Builder mergeFrom(RulesListRequest other) {
		// Merging the default instance changes nothing, so it returns at once.
		if (other == RulesListRequest.getDefaultInstance())
			return this;
		if (!other.ruleTag_.isEmpty()) {
			// When this builder holds nothing, it shares the other message's list without copying;
			// bit 0 stays clear so the first edit makes a private copy.
			if (ruleTag_.isEmpty()) {
				ruleTag_ = other.ruleTag_;
				bitField0_ = (bitField0_ & ~0x00000001);
			} else {
				// Copies before appending so a list shared with another message is never modified.
				ensureRuleTagIsMutable();
				ruleTag_.addAll(other.ruleTag_);
			}
			onChanged();
		}
		this.mergeUnknownFields(other.unknownFields);
		onChanged();
		return this;
	}

	@Override
	public final boolean isInitialized() {
		// No required fields, so any state builds.
		return true;
	}

	@Override
	public RulesListRequest.Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
		try {
			RulesListRequest parsedMessage = null;
			try {
				// On a parse failure the partly read message is still merged in the finally block
				// before the exception is rethrown.
				parsedMessage = (RulesListRequest) RulesListRequest.PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (RulesListRequest) e.getUnfinishedMessage();
				throw e.unwrapIOException();
			} finally {
				if (parsedMessage != null) {
					mergeFrom(parsedMessage);
				}
			}
			return this;
		} catch (Throwable thrown) {
			// Rethrows the IOException unwrapped above without declaring it in the signature.
			throw sneakyThrow(thrown);
		}
	}

	// Bit 0 set: ruleTag_ is this builder's own mutable copy.
	private int bitField0_;

	private com.google.protobuf.LazyStringList ruleTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;

	/**
	 * Copy-on-write: until bit 0 is set, ruleTag_ may be the shared empty list or another
	 * message's list, which must not be modified.
	 */
	private void ensureRuleTagIsMutable() {
		if (!((bitField0_ & 0x00000001) == 0x00000001)) {
			ruleTag_ = new com.google.protobuf.LazyStringArrayList(ruleTag_);
			bitField0_ |= 0x00000001;
		}
	}

	@Override
	public com.google.protobuf.ProtocolStringList getRuleTagList() {
		// Read-only view; changes must go through the builder methods.
		return ruleTag_.getUnmodifiableView();
	}

	@Override
	public int getRuleTagCount() {
		return ruleTag_.size();
	}

	@Override
	public String getRuleTag(int index) {
		return (String) ruleTag_.get(index);
	}

	@Override
	public com.google.protobuf.ByteString getRuleTagBytes(int index) {
		return ruleTag_.getByteString(index);
	}

	public RulesListRequest.Builder setRuleTag(int index, String value) {
		// Null tags are rejected up front; a repeated string field cannot hold null.
		if (value == null) {
			throw new NullPointerException();
		}
		ensureRuleTagIsMutable();
		ruleTag_.set(index, value);
		onChanged();
		return this;
	}

	public RulesListRequest.Builder addRuleTag(String value) {
		if (value == null) {
			throw new NullPointerException();
		}
		ensureRuleTagIsMutable();
		ruleTag_.add(value);
		onChanged();
		return this;
	}

	/**
	 * The null check is left to the library addAll helper; a list of two tags appends both in
	 * order.
	 */
	public RulesListRequest.Builder addAllRuleTag(Iterable<String> values) {
		ensureRuleTagIsMutable();
		AbstractMessageLite.Builder.addAll(values, ruleTag_);
		onChanged();
		return this;
	}

	public RulesListRequest.Builder clearRuleTag() {
		ruleTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
		bitField0_ = (bitField0_ & ~0x00000001);
		onChanged();
		return this;
	}

	public RulesListRequest.Builder addRuleTagBytes(com.google.protobuf.ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		ensureRuleTagIsMutable();
		ruleTag_.add(value);
		onChanged();
		return this;
	}

	@Override
	public final RulesListRequest.Builder setUnknownFields(final UnknownFieldSet unknownFields) {
		return (RulesListRequest.Builder) super.setUnknownFields(unknownFields);
	}

	@Override
	public final RulesListRequest.Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
		return (RulesListRequest.Builder) super.mergeUnknownFields(unknownFields);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
    }

/**
 * Read-only view of rules_1.RulesListResult shared by the message and its builder.
 */
public interface RulesListResultOrBuilder extends
        MessageOrBuilder {
    java.util.List getRuleDefinitionList();

    RuleDefinition getRuleDefinition(int index);

    int getRuleDefinitionCount();

    java.util.List getRuleDefinitionOrBuilderList();

    RuleDefinitionOrBuilder getRuleDefinitionOrBuilder(
            int index);
}

    /** The answer to a RulesListRequest: the definitions of the rules found. */
    public static final class RulesListResult extends GeneratedMessageV3 implements RulesListResultOrBuilder {
        private static final RulesListResult DEFAULT_INSTANCE = new RulesListResult();
        @Deprecated
        public static final Parser<RulesListResult> PARSER = new DescriptorParser<RulesListResult>(RulesListResult::newBuilder);

        private List<RuleDefinition> ruleDefinition_ = Collections.emptyList();

        private RulesListResult() {
        }

        private RulesListResult(GeneratedMessageV3.Builder<?> builder) {
            super(builder);
        }

        @Override
        protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
            return Rules1.internal_static_rules_1_RulesListResult_fieldAccessorTable
                    .ensureFieldAccessorsInitialized(RulesListResult.class, RulesListResult.Builder.class);
        }

        public List<RuleDefinition> getRuleDefinitionList() {
            return ruleDefinition_;
        }

        public RuleDefinition getRuleDefinition(int index) {
            return ruleDefinition_.get(index);
        }

        public int getRuleDefinitionCount() {
            return ruleDefinition_.size();
        }

        public List<? extends RuleDefinitionOrBuilder> getRuleDefinitionOrBuilderList() {
            return ruleDefinition_;
        }

        public RuleDefinitionOrBuilder getRuleDefinitionOrBuilder(int index) {
            return ruleDefinition_.get(index);
        }

        public static RulesListResult getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public RulesListResult getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        public static RulesListResult.Builder newBuilder() {
            return new RulesListResult.Builder();
        }

        public static RulesListResult.Builder newBuilder(RulesListResult prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public RulesListResult.Builder newBuilderForType() {
            return newBuilder();
        }

        public RulesListResult.Builder toBuilder() {
            return newBuilder(this);
        }

        @Override
        protected RulesListResult.Builder newBuilderForType(GeneratedMessageV3.BuilderParent parent) {
            return new RulesListResult.Builder(parent);
        }

/**
 * Protobuf type {@code rules_1.RulesListResult}
 */
public static final class Builder extends
        GeneratedMessageV3.Builder<RulesListResult.Builder> implements
        RulesListResultOrBuilder {
    public static final Descriptors.Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_RulesListResult_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_RulesListResult_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        RulesListResult.class,
                        RulesListResult.Builder.class);
    }

    Builder() {
        maybeForceBuilderInitialization();
    }

    private Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * When alwaysUseFieldBuilders is true, the field builder is created eagerly, so the
     * builder-form path is always taken.
     */
    private void maybeForceBuilderInitialization() {
        if (RulesListResult.alwaysUseFieldBuilders) {
            getRuleDefinitionFieldBuilder();
        }
    }

    public RulesListResult.Builder clear() {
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

    public Descriptors.Descriptor getDescriptorForType() {
        return Rules1.internal_static_rules_1_RulesListResult_descriptor;
    }

    public RulesListResult getDefaultInstanceForType() {
        return RulesListResult.getDefaultInstance();
    }

    public RulesListResult build() {
        RulesListResult result = buildPartial();
        // build rejects the result when any nested RuleDefinition is uninitialized, and
        // buildPartial does not check this.
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    public RulesListResult buildPartial() {
        RulesListResult result = new RulesListResult(this);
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

    public RulesListResult.Builder clone() {
        return (RulesListResult.Builder) super.clone();
    }

    public RulesListResult.Builder setField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return (RulesListResult.Builder) super.setField(field, value);
    }

    public RulesListResult.Builder clearField(
            Descriptors.FieldDescriptor field) {
        return (RulesListResult.Builder) super.clearField(field);
    }

    public RulesListResult.Builder clearOneof(
            Descriptors.OneofDescriptor oneof) {
        return (RulesListResult.Builder) super.clearOneof(oneof);
    }

    public RulesListResult.Builder setRepeatedField(
            Descriptors.FieldDescriptor field,
            int index, Object value) {
        return (RulesListResult.Builder) super.setRepeatedField(field, index, value);
    }

    public RulesListResult.Builder addRepeatedField(
            Descriptors.FieldDescriptor field,
            Object value) {
        return (RulesListResult.Builder) super.addRepeatedField(field, value);
    }

    public RulesListResult.Builder mergeFrom(Message other) {
        if (other instanceof RulesListResult) {
            return mergeFrom((RulesListResult) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public RulesListResult.Builder mergeFrom(RulesListResult other) {
        // Merging the default instance adds nothing, so the method returns before touching state
        // or firing onChanged.
        if (other == RulesListResult.getDefaultInstance()) {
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
                            RulesListResult.alwaysUseFieldBuilders ? getRuleDefinitionFieldBuilder() : null;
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

    public RulesListResult.Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) {
        try {
            RulesListResult parsedMessage = null;
            try {
                parsedMessage = (RulesListResult) RulesListResult.PARSER.parsePartialFrom(input, extensionRegistry);
            } catch (InvalidProtocolBufferException e) {
                // On a parse failure, whatever was read before the error is still merged by the
                // finally block, and then the underlying IOException is rethrown.
                parsedMessage = (RulesListResult) e.getUnfinishedMessage();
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

    public RuleDefinition getRuleDefinition(int index) {
        if (ruleDefinitionBuilder_ == null) {
            return (RuleDefinition) ruleDefinition_.get(index);
        } else {
            return (RuleDefinition) ruleDefinitionBuilder_.getMessage(index);
        }
    }

    public RulesListResult.Builder setRuleDefinition(
            int index,
            RuleDefinition value) {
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

    public RulesListResult.Builder setRuleDefinition(
            int index,
            RuleDefinition.Builder builderForValue) {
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

    public RulesListResult.Builder addRuleDefinition(RuleDefinition value) {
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

    public RulesListResult.Builder addRuleDefinition(
            int index,
            RuleDefinition value) {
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

    public RulesListResult.Builder addRuleDefinition(
            RuleDefinition.Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(builderForValue.build());
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(builderForValue.build());
        }
        return this;
    }

    public RulesListResult.Builder addRuleDefinition(
            int index,
            RuleDefinition.Builder builderForValue) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            ruleDefinition_.add(index, builderForValue.build());
            onChanged();
        } else {
            ruleDefinitionBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
    }

    public RulesListResult.Builder addAllRuleDefinition(
            Iterable values) {
        if (ruleDefinitionBuilder_ == null) {
            ensureRuleDefinitionIsMutable();
            // AbstractMessageLite.Builder.addAll checks the values for nulls while appending them.
            AbstractMessageLite.Builder.addAll(
                    values, ruleDefinition_);
            onChanged();
        } else {
            ruleDefinitionBuilder_.addAllMessages(values);
        }
        return this;
    }

    public RulesListResult.Builder clearRuleDefinition() {
        if (ruleDefinitionBuilder_ == null) {
            ruleDefinition_ = java.util.Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
        } else {
            ruleDefinitionBuilder_.clear();
        }
        return this;
    }

    public RulesListResult.Builder removeRuleDefinition(int index) {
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
    public RuleDefinition.Builder getRuleDefinitionBuilder(
            int index) {
        return (RuleDefinition.Builder) getRuleDefinitionFieldBuilder().getBuilder(index);
    }

    public RuleDefinitionOrBuilder getRuleDefinitionOrBuilder(
            int index) {
        if (ruleDefinitionBuilder_ == null) {
            return (RuleDefinitionOrBuilder) ruleDefinition_.get(index);
        } else {
            return (RuleDefinitionOrBuilder) ruleDefinitionBuilder_.getMessageOrBuilder(index);
        }
    }

    public java.util.List getRuleDefinitionOrBuilderList() {
        if (ruleDefinitionBuilder_ != null ) {
            return ruleDefinitionBuilder_.getMessageOrBuilderList();
        } else {
            return java.util.Collections.unmodifiableList(ruleDefinition_);
        }
    }

    public RuleDefinition.Builder addRuleDefinitionBuilder() {
        // Appends a new element that starts from the RuleDefinition default instance and returns
        // its live builder.
        return (RuleDefinition.Builder) getRuleDefinitionFieldBuilder().addBuilder(
                RuleDefinition.getDefaultInstance());
    }

    public RuleDefinition.Builder addRuleDefinitionBuilder(
            int index) {
        return (RuleDefinition.Builder) getRuleDefinitionFieldBuilder().addBuilder(
                index, RuleDefinition.getDefaultInstance());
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

    public final RulesListResult.Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (RulesListResult.Builder) super.setUnknownFields(unknownFields);
    }

    public final RulesListResult.Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (RulesListResult.Builder) super.mergeUnknownFields(unknownFields);
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
    }

    /** A string field's value, held as the String or the ByteString that its builder was given. */
    static String stringOf(Object ref) {
        return ref instanceof String ? (String) ref : ((ByteString) ref).toStringUtf8();
    }

    static ByteString bytesOf(Object ref) {
        return ref instanceof String ? ByteString.copyFromUtf8((String) ref) : (ByteString) ref;
    }

    /**
     * The PARSER of each message: protobuf's DynamicMessage reads the wire format over the message's
     * descriptor, and the result is merged into a new builder of the message class. What was read
     * before a failure goes with the exception as its unfinished message.
     */
    private static final class DescriptorParser<T extends Message> extends AbstractParser<T> {
        private final Supplier<? extends Message.Builder> newBuilder;

        DescriptorParser(Supplier<? extends Message.Builder> newBuilder) {
            this.newBuilder = newBuilder;
        }

        @SuppressWarnings("unchecked")
        public T parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            Message.Builder builder = newBuilder.get();
            DynamicMessage.Builder message = DynamicMessage.newBuilder(builder.getDescriptorForType());
            try {
                message.mergeFrom(input, extensionRegistry);
            } catch (IOException e) {
                InvalidProtocolBufferException invalid = e instanceof InvalidProtocolBufferException
                        ? (InvalidProtocolBufferException) e : new InvalidProtocolBufferException(e);
                throw invalid.setUnfinishedMessage(builder.mergeFrom(message.buildPartial()).buildPartial());
            }
            return (T) builder.mergeFrom(message.buildPartial()).buildPartial();
        }
    }
}
