/*
 * Stand-in for the IM SDK (io.rong.*): a button of the conversation screen's extension panel.
 * The screen shows obtainTitle/obtainDrawable and calls onClick with its fragment and extension;
 * results of activities started for a result come back through onActivityResult.
 */
package io.rong.imkit.plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import io.rong.imkit.RongExtension;

public interface IPluginModule {
    Drawable obtainDrawable(Context context);

    String obtainTitle(Context context);

    void onClick(Fragment currentFragment, RongExtension extension);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
