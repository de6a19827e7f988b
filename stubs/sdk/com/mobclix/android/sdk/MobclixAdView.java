// Stand-in for Mobclix's MobclixAdView (com.mobclix.android.sdk): the view that a listener's callbacks name.
// The app makes no Mobclix view.
package com.mobclix.android.sdk;

public class MobclixAdView {
}
