package rules_1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

import shared_1.Shared1$Destination;
import shared_1.Shared1$DestinationOrBuilder;

/**
 * Read-only access to the destination list, shared by the Action message and its builder.
 */
public interface Rules1$ActionOrBuilder extends MessageOrBuilder {

    List<Shared1$Destination> getDestinationList();

    Shared1$Destination getDestination(int index);

    int getDestinationCount();

    List<? extends Shared1$DestinationOrBuilder> getDestinationOrBuilderList();

    Shared1$DestinationOrBuilder getDestinationOrBuilder(int index);
}
