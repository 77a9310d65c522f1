/*
 * Stand-in for the IM SDK (io.rong.*): the answer of ConversationListFragment.getConversationList.
 */
package io.rong.imkit.fragment;

public interface IHistoryDataResultCallback<T> {
    void onResult(T data);

    void onError();
}
