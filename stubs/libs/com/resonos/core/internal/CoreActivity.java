// Replacement for the Resonos core library's CoreActivity (written from its callers): the base Activity
// a CoreApplication's progress dialogs belong to.
package com.resonos.core.internal;

import android.app.Activity;

public class CoreActivity extends Activity {
}
