package rules_1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;

import google.protobuf.TimestampProto;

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
}
