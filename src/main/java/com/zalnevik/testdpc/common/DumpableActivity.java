package com.zalnevik.testdpc.common;

import android.app.Activity;

/**
 * Base of the app's activities. Subclasses override the public
 * {@code dump(String, FileDescriptor, PrintWriter, String[])} that it inherits from Activity.
 */
public abstract class DumpableActivity extends Activity {
}
