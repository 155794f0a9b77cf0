/* Stand-in for the MIB SDK, which no registry serves: its helpers for the app. */
package com.obvobex.sdk;

import android.content.Context;
import android.content.Intent;

public class MIBHelpers {

    /** Starts the activity anew, in a new task. */
    public static void relaunchApp(Context context, Class<?> activityClass) {
        context.startActivity(new Intent(context, activityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
