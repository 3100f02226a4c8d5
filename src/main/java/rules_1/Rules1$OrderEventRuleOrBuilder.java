package rules_1;

import com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read access shared by the OrderEventRule message and its builder. Each repeated int list returns
 * an empty list, not null, when it has no values.
 */
public  interface Rules1$OrderEventRuleOrBuilder extends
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
