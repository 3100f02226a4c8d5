package rules_1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Descriptors;

import org.junit.jupiter.api.Test;

/** rules_1's schema, embedded in Rules1, loads over the shared_1 and timestamp files it imports. */
class Rules1Test {

  @Test
  void schemaResolvesItsImportedMessages() {
    Descriptors.Descriptor result = Rules1.getDescriptor().findMessageTypeByName("RuleResult");
    assertEquals("shared_1.Text", result.findFieldByName("details").getMessageType().getFullName());
    Descriptors.Descriptor definition = Rules1.getDescriptor().findMessageTypeByName("RuleDefinition");
    assertEquals("google.protobuf.Timestamp", definition.findFieldByName("expiration_utc_time").getMessageType().getFullName());
    assertEquals("shared_1.Destination",
        Rules1.getDescriptor().findMessageTypeByName("Action").findFieldByName("destination").getMessageType().getFullName());
  }
}
