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
import com.google.protobuf.UnknownFieldSet;

/**
 * Protobuf type {@code rules_1.RulesListRequest}
 */
public final class Rules1$RulesListRequest$Builder extends GeneratedMessageV3$Builder
		implements
			Rules1$RulesListRequestOrBuilder {
	public static final Descriptors$Descriptor getDescriptor() {
		return Rules1.internal_static_rules_1_RulesListRequest_descriptor;
	}

	protected GeneratedMessageV3$FieldAccessorTable internalGetFieldAccessorTable() {
		return Rules1.internal_static_rules_1_RulesListRequest_fieldAccessorTable
				.ensureFieldAccessorsInitialized(Rules1$RulesListRequest.class, Rules1$RulesListRequest$Builder.class);
	}

	Rules1$RulesListRequest$Builder() {
		maybeForceBuilderInitialization();
	}

	private Rules1$RulesListRequest$Builder(GeneratedMessageV3$BuilderParent parent) {
		super(parent);
		maybeForceBuilderInitialization();
	}

	private void maybeForceBuilderInitialization() {
		if (Rules1$RulesListRequest.alwaysUseFieldBuilders) {
			// Do nothing.
		}
	}

	@Override
	public Rules1$RulesListRequest$Builder clear() {
		super.clear();
		// Resets to the shared empty list and clears ownership, so the next add makes a fresh
		// copy.
		ruleTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
		bitField0_ = (bitField0_ & ~0x00000001);
		return this;
	}

	@Override
	public Descriptors$Descriptor getDescriptorForType() {
		return Rules1.internal_static_rules_1_RulesListRequest_descriptor;
	}

	@Override
	public Rules1$RulesListRequest getDefaultInstanceForType() {
		return Rules1$RulesListRequest.getDefaultInstance();
	}

	@Override
	public Rules1$RulesListRequest build() {
		Rules1$RulesListRequest result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public Rules1$RulesListRequest buildPartial() {
		Rules1$RulesListRequest result = new Rules1$RulesListRequest(this);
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
	public Rules1$RulesListRequest$Builder clone() {
		return (Rules1$RulesListRequest$Builder) super.clone();
	}

	@Override
	public Rules1$RulesListRequest$Builder setField(Descriptors$FieldDescriptor field, Object value) {
		return (Rules1$RulesListRequest$Builder) super.setField(field, value);
	}

	@Override
	public Rules1$RulesListRequest$Builder clearField(Descriptors$FieldDescriptor field) {
		return (Rules1$RulesListRequest$Builder) super.clearField(field);
	}

	@Override
	public Rules1$RulesListRequest$Builder clearOneof(Descriptors$OneofDescriptor oneof) {
		return (Rules1$RulesListRequest$Builder) super.clearOneof(oneof);
	}

	@Override
	public Rules1$RulesListRequest$Builder setRepeatedField(Descriptors$FieldDescriptor field, int index, Object value) {
		return (Rules1$RulesListRequest$Builder) super.setRepeatedField(field, index, value);
	}

	@Override
	public Rules1$RulesListRequest$Builder addRepeatedField(Descriptors$FieldDescriptor field, Object value) {
		return (Rules1$RulesListRequest$Builder) super.addRepeatedField(field, value);
	}

	@Override
	public Rules1$RulesListRequest$Builder mergeFrom(Message other) {
		if (other instanceof Rules1$RulesListRequest) {
			return mergeFrom((Rules1$RulesListRequest) other);
		} else {
			super.mergeFrom(other);
			return this;
		}
	}

	public Rules1$RulesListRequest$Builder mergeFrom(Rules1$RulesListRequest other) {
		// Merging the default instance changes nothing, so it returns at once.
		if (other == Rules1$RulesListRequest.getDefaultInstance())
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
	public Rules1$RulesListRequest$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
		try {
			Rules1$RulesListRequest parsedMessage = null;
			try {
				// On a parse failure the partly read message is still merged in the finally block
				// before the exception is rethrown.
				parsedMessage = (Rules1$RulesListRequest) Rules1$RulesListRequest.PARSER.parsePartialFrom(input, extensionRegistry);
			} catch (InvalidProtocolBufferException e) {
				parsedMessage = (Rules1$RulesListRequest) e.getUnfinishedMessage();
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

	public Rules1$RulesListRequest$Builder setRuleTag(int index, String value) {
		// Null tags are rejected up front; a repeated string field cannot hold null.
		if (value == null) {
			throw new NullPointerException();
		}
		ensureRuleTagIsMutable();
		ruleTag_.set(index, value);
		onChanged();
		return this;
	}

	public Rules1$RulesListRequest$Builder addRuleTag(String value) {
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
	public Rules1$RulesListRequest$Builder addAllRuleTag(Iterable<String> values) {
		ensureRuleTagIsMutable();
		AbstractMessageLite$Builder.addAll(values, ruleTag_);
		onChanged();
		return this;
	}

	public Rules1$RulesListRequest$Builder clearRuleTag() {
		ruleTag_ = com.google.protobuf.LazyStringArrayList.EMPTY;
		bitField0_ = (bitField0_ & ~0x00000001);
		onChanged();
		return this;
	}

	public Rules1$RulesListRequest$Builder addRuleTagBytes(com.google.protobuf.ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		ensureRuleTagIsMutable();
		ruleTag_.add(value);
		onChanged();
		return this;
	}

	@Override
	public final Rules1$RulesListRequest$Builder setUnknownFields(final UnknownFieldSet unknownFields) {
		return (Rules1$RulesListRequest$Builder) super.setUnknownFields(unknownFields);
	}

	@Override
	public final Rules1$RulesListRequest$Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
		return (Rules1$RulesListRequest$Builder) super.mergeUnknownFields(unknownFields);
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
