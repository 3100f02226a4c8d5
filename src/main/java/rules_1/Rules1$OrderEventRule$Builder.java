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

import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf type {@code rules_1.OrderEventRule}
 */
public  final class Rules1$OrderEventRule$Builder extends
        GeneratedMessageV3$Builder<Rules1$OrderEventRule$Builder> implements
        Rules1$OrderEventRuleOrBuilder {
    /**
     * Descriptor for the OrderEventRule message type, shared by every builder and message of that
     * type.
     */
    public static final Descriptors$Descriptor
    getDescriptor() {
        return Rules1.internal_static_rules_1_OrderEventRule_descriptor;
    }

    protected GeneratedMessageV3$FieldAccessorTable
    internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_OrderEventRule_fieldAccessorTable
                .ensureFieldAccessorsInitialized(
                        Rules1$OrderEventRule.class, Rules1$OrderEventRule$Builder.class);
    }


    /**
     * Package-private; callers obtain builders through the message class rather than constructing
     * them directly.
     */
    Rules1$OrderEventRule$Builder() {
        maybeForceBuilderInitialization();
    }

    /**
     * Used when this builder is nested in a parent builder, so that changes here can notify the
     * parent via onChanged.
     */
    private Rules1$OrderEventRule$Builder(
            GeneratedMessageV3$BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    /**
     * The message has no message-typed fields, so there are no nested field builders to create and
     * the branch is empty.
     */
    private void maybeForceBuilderInitialization() {
        if (Rules1$OrderEventRule.alwaysUseFieldBuilders) {
        }
    }

    /**
     * Each list is reset to the shared empty list and its mutability bit is cleared, so the next
     * write copies into a fresh ArrayList.
     */
    @Override
    public Rules1$OrderEventRule$Builder clear() {
        super.clear();
        accountId_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000001);
        orderStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000002);
        transactionStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        return this;
    }

    public Descriptors$Descriptor
    getDescriptorForType() {
        return Rules1.internal_static_rules_1_OrderEventRule_descriptor;
    }

    @Override
    public Rules1$OrderEventRule getDefaultInstanceForType() {
        return Rules1$OrderEventRule.getDefaultInstance();
    }

    /**
     * isInitialized always returns true here (no required fields), so this never throws in
     * practice; it keeps the standard build contract.
     */
    @Override
    public Rules1$OrderEventRule build() {
        Rules1$OrderEventRule result = buildPartial();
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
    public Rules1$OrderEventRule buildPartial() {
        Rules1$OrderEventRule result = new Rules1$OrderEventRule(this);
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
    public Rules1$OrderEventRule$Builder clone() {
        return (Rules1$OrderEventRule$Builder) super.clone();
    }

    @Override
    public Rules1$OrderEventRule$Builder setField(
            Descriptors$FieldDescriptor field,
            Object value) {
        return (Rules1$OrderEventRule$Builder) super.setField(field, value);
    }

    @Override
    public Rules1$OrderEventRule$Builder clearField(
            Descriptors$FieldDescriptor field) {
        return (Rules1$OrderEventRule$Builder) super.clearField(field);
    }

    @Override
    public Rules1$OrderEventRule$Builder clearOneof(
            Descriptors$OneofDescriptor oneof) {
        return (Rules1$OrderEventRule$Builder) super.clearOneof(oneof);
    }

    @Override
    public Rules1$OrderEventRule$Builder setRepeatedField(
            Descriptors$FieldDescriptor field,
            int index, Object value) {
        return (Rules1$OrderEventRule$Builder) super.setRepeatedField(field, index, value);
    }

    @Override
    public Rules1$OrderEventRule$Builder addRepeatedField(
            Descriptors$FieldDescriptor field,
            Object value) {
        return (Rules1$OrderEventRule$Builder) super.addRepeatedField(field, value);
    }

    /**
     * Messages of this same type take the typed fast path; any other Message falls back to the
     * reflective merge in the superclass.
     */
    @Override
    public Rules1$OrderEventRule$Builder mergeFrom(Message other) {
        if (other instanceof Rules1$OrderEventRule) {
            return mergeFrom((Rules1$OrderEventRule)other);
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
    public Rules1$OrderEventRule$Builder mergeFrom(Rules1$OrderEventRule other) {
        // Merging the default instance would add nothing, so it returns early without calling
        // onChanged.
        if (other == Rules1$OrderEventRule.getDefaultInstance()) return this;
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
    public Rules1$OrderEventRule$Builder mergeFrom(
            CodedInputStream input,
            ExtensionRegistryLite extensionRegistry) {
        Rules1$OrderEventRule parsedMessage = null;
        try {
            parsedMessage = (Rules1$OrderEventRule) Rules1$OrderEventRule.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (Rules1$OrderEventRule) e.getUnfinishedMessage();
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
    public Rules1$OrderEventRule$Builder setAccountId(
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
    public Rules1$OrderEventRule$Builder addAccountId(int value) {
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
    public Rules1$OrderEventRule$Builder addAllAccountId(
            Iterable<? extends Integer> values) {
        ensureAccountIdIsMutable();
        // Adds the elements one by one. The library helper rejects null elements, so values should
        // hold no nulls.
        AbstractMessageLite$Builder.addAll(
                values, accountId_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * AccountID rule
     * </pre>
     */
    public Rules1$OrderEventRule$Builder clearAccountId() {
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
    public Rules1$OrderEventRule$Builder setOrderStatus(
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
    public Rules1$OrderEventRule$Builder addOrderStatus(int value) {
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
    public Rules1$OrderEventRule$Builder addAllOrderStatus(
            Iterable<? extends Integer> values) {
        ensureOrderStatusIsMutable();
        AbstractMessageLite$Builder.addAll(
                values, orderStatus_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Order status type rules list
     * </pre>
     */
    public Rules1$OrderEventRule$Builder clearOrderStatus() {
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
    public Rules1$OrderEventRule$Builder setTransactionStatus(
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
    public Rules1$OrderEventRule$Builder addTransactionStatus(int value) {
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
    public Rules1$OrderEventRule$Builder addAllTransactionStatus(
            Iterable<? extends Integer> values) {
        ensureTransactionStatusIsMutable();
        AbstractMessageLite$Builder.addAll(
                values, transactionStatus_);
        onChanged();
        return this;
    }
    /**
     * <pre>
     * Transaction status rules list
     * </pre>
     */
    public Rules1$OrderEventRule$Builder clearTransactionStatus() {
        transactionStatus_ = Collections.emptyList();
        bitField0_ = (bitField0_ & ~0x00000004);
        onChanged();
        return this;
    }
    @Override
    public final Rules1$OrderEventRule$Builder setUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$OrderEventRule$Builder) super.setUnknownFields(unknownFields);
    }

    @Override
    public final Rules1$OrderEventRule$Builder mergeUnknownFields(
            final UnknownFieldSet unknownFields) {
        return (Rules1$OrderEventRule$Builder) super.mergeUnknownFields(unknownFields);
    }
}
