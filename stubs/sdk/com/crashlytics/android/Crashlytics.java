// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), the crash reporter.
// Nothing is reported.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	public static void start(Context context) {
	}
}
