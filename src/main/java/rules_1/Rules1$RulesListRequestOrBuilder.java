package rules_1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

import java.util.List;

public interface Rules1$RulesListRequestOrBuilder extends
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
