package rules_1;

import com.google.protobuf.Descriptors$EnumDescriptor;
import com.google.protobuf.Descriptors$EnumValueDescriptor;
import com.google.protobuf.Internal$EnumLiteMap;
import com.google.protobuf.ProtocolMessageEnum;

/** Protobuf enum {@code rules_1.RuleResult.ResultCode} */
public enum Rules1$RuleResult$ResultCode implements ProtocolMessageEnum {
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
  public static Rules1$RuleResult$ResultCode valueOf(int value) {
    return forNumber(value);
  }

  /**
   * Returns null for any number other than 0 or 101, so callers must handle unrecognised wire
   * values.
   */
  public static Rules1$RuleResult$ResultCode forNumber(int value) {
    switch (value) {
      case 0:
        return SUCCESS;
      case FAILURE_VALUE:
        return FAILURE;
      default:
        return null;
    }
  }

  public static Internal$EnumLiteMap
      internalGetValueMap() {
    return internalValueMap;
  }

  private static final Internal$EnumLiteMap
      internalValueMap =
        new Internal$EnumLiteMap() {
          @Override
          public Rules1$RuleResult$ResultCode findValueByNumber(int number) {
            return Rules1$RuleResult$ResultCode.forNumber(number);
          }
        };

  @Override
  public final Descriptors$EnumValueDescriptor
      getValueDescriptor() {
    // Looks up by ordinal, so the constants must stay in the same order as the values in the proto
    // enum descriptor.
    return (Descriptors$EnumValueDescriptor) getDescriptor().getValues().get(ordinal());
  }

  @Override
  public final Descriptors$EnumDescriptor
      getDescriptorForType() {
    return getDescriptor();
  }

  public static final Descriptors$EnumDescriptor
      getDescriptor() {
    // Assumes this is the first enum type nested in RuleResult; adding an enum before it would
    // shift this index.
    return (Descriptors$EnumDescriptor) Rules1$RuleResult.getDescriptor().getEnumTypes().get(0);
  }

  private static final Rules1$RuleResult$ResultCode[] VALUES = values();

  public static Rules1$RuleResult$ResultCode valueOf(
      Descriptors$EnumValueDescriptor desc) {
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

  private Rules1$RuleResult$ResultCode(int value) {
    this.value = value;
  }
}
