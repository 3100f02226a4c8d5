/*
 * Checks the generated protobuf class Rules1 in two ways. Its file descriptor must resolve fields
 * whose types come from shared_1 and from the Timestamp file. A RuleRequest built through nested
 * builders must come back equal after it is serialized to bytes and parsed again.
 */
package rules_1;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Descriptors;

import google.protobuf.TimestampProto;

import java.util.List;

import org.junit.jupiter.api.Test;

import shared_1.Shared1;

/** rules_1's schema, embedded in Rules1, loads over the shared_1 and timestamp files it imports. */
class Rules1Test {

  @Test
  void schemaResolvesItsImportedMessages() {
    // findMessageTypeByName takes the simple name within the file's package; an unknown name would
    // give null and fail on the next line.
    Descriptors.Descriptor result = Rules1.getDescriptor().findMessageTypeByName("RuleResult");
    assertEquals("shared_1.Text", result.findFieldByName("details").getMessageType().getFullName());
    Descriptors.Descriptor definition = Rules1.getDescriptor().findMessageTypeByName("RuleDefinition");
    assertEquals("google.protobuf.Timestamp", definition.findFieldByName("expiration_utc_time").getMessageType().getFullName());
    assertEquals("shared_1.Destination",
        Rules1.getDescriptor().findMessageTypeByName("Action").findFieldByName("destination").getMessageType().getFullName());
  }

  @Test
  void ruleRequestBuiltThroughItsBuildersReadsBackEqualFromItsBytes() throws Exception {
    // The request fills repeated strings, a message type from another file, a repeated message and
    // repeated ints including a negative one, so the round trip covers several field kinds.
    Rules1.RuleRequest request = Rules1.RuleRequest.newBuilder()
        .setRequestId("req-1")
        .setSetRuleRequest(Rules1.SetRuleRequest.newBuilder()
            .setRuleDefinition(Rules1.RuleDefinition.newBuilder()
                .setRuleId("fill-alert")
                .addRuleTag("fills")
                .addRuleTag("ES")
                .setExpirationUtcTime(TimestampProto.Timestamp.newBuilder().setSeconds(1767225600L).setNanos(500))
                .addAction(Rules1.Action.newBuilder().addDestination(Shared1.Destination.getDefaultInstance()))
                .setOrderEventRule(Rules1.OrderEventRule.newBuilder().addAccountId(17).addAccountId(-4))))
        .build();

    // mergeFrom into a fresh builder parses the bytes; equals then compares every field, including
    // the order of repeated values.
    Rules1.RuleRequest read = Rules1.RuleRequest.newBuilder().mergeFrom(request.toByteArray()).build();

    assertEquals(request, read);
    Rules1.RuleDefinition definition = read.getSetRuleRequest().getRuleDefinition();
    assertEquals(List.of("fills", "ES"), definition.getRuleTagList());
    assertEquals(List.of(17, -4), definition.getOrderEventRule().getAccountIdList());
    assertEquals(1, definition.getAction(0).getDestinationCount());
  }
}
