// Stand-in for the ad network's SDK (content ads in a screen's ad layout), which this project
// cannot have: it shows no ad and keeps the ad layout out of sight.
package com.mivorio.dev722938.app819171;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
