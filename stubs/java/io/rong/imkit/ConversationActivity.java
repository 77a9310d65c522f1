/*
 * Stand-in for the IM SDK (io.rong.*): the conversation screen that RongIM.startPrivateChat /
 * startGroupChat / startConversation open (extras "conversationType" = ConversationType value,
 * "targetId", "title"). A FragmentActivity hosting ConversationFragment; results of activities
 * started for a result go on to the plugins.
 */
package io.rong.imkit;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import io.rong.imlib.model.Conversation;

public class ConversationActivity extends FragmentActivity {
    public static final String EXTRA_TYPE = "conversationType";
    public static final String EXTRA_TARGET_ID = "targetId";
    public static final String EXTRA_TITLE = "title";
    private static final String TAG = "conversation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            Conversation.ConversationType type = Conversation.ConversationType.setValue(
                    intent.getIntExtra(EXTRA_TYPE, Conversation.ConversationType.PRIVATE.getValue()));
            ConversationFragment fragment = ConversationFragment.newInstance(type,
                    intent.getStringExtra(EXTRA_TARGET_ID), intent.getStringExtra(EXTRA_TITLE));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment, TAG).commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests a fragment started come back to that fragment (high bits set); the rest go to the plugins here.
        if ((requestCode & 0xffff0000) == 0) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG);
            if (fragment instanceof ConversationFragment) {
                ((ConversationFragment) fragment).forwardToPlugins(requestCode, resultCode, data);
            }
        }
    }
}
