/*
 * Stand-in for the IM SDK (io.rong.*): the base of the kit's full-screen screens (the app's
 * SightPlayerActivity extends it); a plain FragmentActivity, so the app theme applies.
 */
package io.rong.imkit;

import android.support.v4.app.FragmentActivity;

public class RongBaseNoActionbarActivity extends FragmentActivity {
}
