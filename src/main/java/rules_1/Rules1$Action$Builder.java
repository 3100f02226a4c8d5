package rules_1;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.RepeatedFieldBuilderV3;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

import shared_1.Shared1$Destination;
import shared_1.Shared1$Destination$Builder;
import shared_1.Shared1$DestinationOrBuilder;

/**
 * Builder for Action, whose only field is the repeated destination list. The list lives either in
 * destination_ or in destinationBuilder_, never both. Bit 0x1 of bitField0_ means destination_ is
 * a private ArrayList this builder may edit in place.
 */
public final class Rules1$Action$Builder extends GeneratedMessageV3.Builder implements Rules1$ActionOrBuilder {
    private int bitField0_;

    public static final Descriptors.Descriptor getDescriptor() {
        return Rules1.internal_static_rules_1_Action_descriptor;
    }

    protected GeneratedMessageV3.FieldAccessorTable internalGetFieldAccessorTable() {
        return Rules1.internal_static_rules_1_Action_fieldAccessorTable.ensureFieldAccessorsInitialized(Rules1$Action.class, Rules1$Action$Builder.class);
    }

    Rules1$Action$Builder() {
        maybeForceBuilderInitialization();
    }

    private Rules1$Action$Builder(GeneratedMessageV3.BuilderParent parent) {
        super(parent);
        maybeForceBuilderInitialization();
    }

    private void maybeForceBuilderInitialization() {
        // When alwaysUseFieldBuilders is set, the builder switches to field-builder mode from the
        // start, so destination_ is never used.
        if (Rules1$Action.alwaysUseFieldBuilders) {
            getDestinationFieldBuilder();
        }
    }

    public Rules1$Action$Builder clear() {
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

    public Rules1$Action getDefaultInstanceForType() {
        return Rules1$Action.getDefaultInstance();
    }

    public Rules1$Action build() {
        Rules1$Action result = buildPartial();
        // Fails if any nested destination lacks required fields; buildPartial skips this check.
        if (!result.isInitialized()) {
            throw newUninitializedMessageException(result);
        }
        return result;
    }

    public Rules1$Action buildPartial() {
        Rules1$Action result = new Rules1$Action(this);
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

    public Rules1$Action$Builder clone() {
        return (Rules1$Action$Builder) super.clone();
    }

    public Rules1$Action$Builder setField(Descriptors.FieldDescriptor field, Object value) {
        return (Rules1$Action$Builder) super.setField(field, value);
    }

    public Rules1$Action$Builder clearField(Descriptors.FieldDescriptor field) {
        return (Rules1$Action$Builder) super.clearField(field);
    }

    public Rules1$Action$Builder clearOneof(Descriptors.OneofDescriptor oneof) {
        return (Rules1$Action$Builder) super.clearOneof(oneof);
    }

    public Rules1$Action$Builder setRepeatedField(Descriptors.FieldDescriptor field, int index, Object value) {
        return (Rules1$Action$Builder) super.setRepeatedField(field, index, value);
    }

    public Rules1$Action$Builder addRepeatedField(Descriptors.FieldDescriptor field, Object value) {
        return (Rules1$Action$Builder) super.addRepeatedField(field, value);
    }

    public Rules1$Action$Builder mergeFrom(Message other) {
        if (other instanceof Rules1$Action) {
            return mergeFrom((Rules1$Action) other);
        } else {
            super.mergeFrom(other);
            return this;
        }
    }

    public Rules1$Action$Builder mergeFrom(Rules1$Action other) {
        // Merging the default instance changes nothing, so it returns early.
        if (other == Rules1$Action.getDefaultInstance()) return this;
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
                    destinationBuilder_ = Rules1$Action.alwaysUseFieldBuilders ? getDestinationFieldBuilder() : null;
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
    public Rules1$Action$Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) {
        Rules1$Action parsedMessage = null;
        try {
            parsedMessage = (Rules1$Action) Rules1$Action.PARSER.parsePartialFrom(input, extensionRegistry);
        } catch (InvalidProtocolBufferException e) {
            parsedMessage = (Rules1$Action) e.getUnfinishedMessage();
            throw e.unwrapIOException();
        } finally {
            if (parsedMessage != null) {
                mergeFrom(parsedMessage);
            }
        }
        return this;
    }

    private List<Shared1$Destination> destination_ = Collections.emptyList();

    private void ensureDestinationIsMutable() {
        // Copy-on-write: the first edit after sharing or freezing copies into a fresh ArrayList
        // and takes ownership.
        if (!((bitField0_ & 0x00000001) == 1)) {
            destination_ = new ArrayList<Shared1$Destination>(destination_);
            bitField0_ |= 0x00000001;
        }
    }

    private RepeatedFieldBuilderV3<Shared1$Destination, Shared1$Destination$Builder, Shared1$DestinationOrBuilder> destinationBuilder_;

    public List<Shared1$Destination> getDestinationList() {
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

    public Shared1$Destination getDestination(int index) {
        if (destinationBuilder_ == null) {
            return destination_.get(index);
        } else {
            return destinationBuilder_.getMessage(index);
        }
    }

    public Rules1$Action$Builder setDestination(int index, Shared1$Destination value) {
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
    public Rules1$Action$Builder setDestination(int index, Shared1$Destination$Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.set(index, builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.setMessage(index, builderForValue.build());
        }
        return this;
    }

    public Rules1$Action$Builder addDestination(Shared1$Destination value) {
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

    public Rules1$Action$Builder addDestination(int index, Shared1$Destination value) {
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

    public Rules1$Action$Builder addDestination(Shared1$Destination$Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.add(builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.addMessage(builderForValue.build());
        }
        return this;
    }

    public Rules1$Action$Builder addDestination(int index, Shared1$Destination$Builder builderForValue) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            destination_.add(index, builderForValue.build());
            onChanged();
        } else {
            destinationBuilder_.addMessage(index, builderForValue.build());
        }
        return this;
    }

    public Rules1$Action$Builder addAllDestination(Iterable<? extends Shared1$Destination> values) {
        if (destinationBuilder_ == null) {
            ensureDestinationIsMutable();
            com.google.protobuf.AbstractMessageLite.Builder.addAll(values, destination_);
            onChanged();
        } else {
            destinationBuilder_.addAllMessages(values);
        }
        return this;
    }

    public Rules1$Action$Builder clearDestination() {
        if (destinationBuilder_ == null) {
            destination_ = Collections.emptyList();
            bitField0_ = (bitField0_ & ~0x00000001);
            onChanged();
        } else {
            destinationBuilder_.clear();
        }
        return this;
    }

    public Rules1$Action$Builder removeDestination(int index) {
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
    public Shared1$Destination$Builder getDestinationBuilder(int index) {
        return getDestinationFieldBuilder().getBuilder(index);
    }

    public Shared1$DestinationOrBuilder getDestinationOrBuilder(int index) {
        if (destinationBuilder_ == null) {
            return destination_.get(index);
        } else {
            return (Shared1$DestinationOrBuilder) destinationBuilder_.getMessageOrBuilder(index);
        }
    }

    public List<? extends Shared1$DestinationOrBuilder> getDestinationOrBuilderList() {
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
    public Shared1$Destination$Builder addDestinationBuilder() {
        return getDestinationFieldBuilder().addBuilder(Shared1$Destination.getDefaultInstance());
    }

    public Shared1$Destination$Builder addDestinationBuilder(int index) {
        return getDestinationFieldBuilder().addBuilder(index, Shared1$Destination.getDefaultInstance());
    }

    public List<Shared1$Destination$Builder> getDestinationBuilderList() {
        return getDestinationFieldBuilder().getBuilderList();
    }

    private RepeatedFieldBuilderV3<Shared1$Destination, Shared1$Destination$Builder, Shared1$DestinationOrBuilder> getDestinationFieldBuilder() {
        if (destinationBuilder_ == null) {
            // Hands the current list to the field builder, telling it whether the list is already
            // owned and mutable. Nulling destination_ keeps a single source of truth.
            destinationBuilder_ = new RepeatedFieldBuilderV3<Shared1$Destination, Shared1$Destination$Builder, Shared1$DestinationOrBuilder>(destination_, (bitField0_ & 0x00000001) == 1, getParentForChildren(), isClean());
            destination_ = null;
        }
        return destinationBuilder_;
    }

    public final Rules1$Action$Builder setUnknownFields(final UnknownFieldSet unknownFields) {
        return (Rules1$Action$Builder) super.setUnknownFields(unknownFields);
    }

    public final Rules1$Action$Builder mergeUnknownFields(final UnknownFieldSet unknownFields) {
        return (Rules1$Action$Builder) super.mergeUnknownFields(unknownFields);
    }
}
