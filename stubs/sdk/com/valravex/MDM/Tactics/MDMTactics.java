// Stand-in for the MDM tactics (policy) component of the phone's MDM app (not served by any
// registry). The MDM app keeps the policy keys it granted in its SharedPreferences "MDMTactics",
// as the string set "granted"; a list of tactics is valid when every key in it was granted.
// HXiMateSDK looks this class up with Class.forName and, when found, builds it in its own
// constructor, so the constructor must not fail.
package com.valravex.MDM.Tactics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Set;

public class MDMTactics {
    private final Context context;

    public MDMTactics(Context context) {
        this.context = context;
    }

    /**
     * Checks the tactics (policy keys) read from the iMate against the keys the MDM app granted:
     * 1 all granted (valid), 0 one is not granted (not valid), -1 nothing granted yet (cannot tell).
     */
    public int isTacticsValid(ArrayList<String> tactics) {
        Set<String> granted = context.getSharedPreferences("MDMTactics", Context.MODE_PRIVATE)
                .getStringSet("granted", null);
        if (granted == null) {
            return -1;
        }
        for (String key : tactics) {
            if (!key.isEmpty() && !granted.contains(key)) {
                return 0;
            }
        }
        return 1;
    }
}
