// Replacement for the Resonos core library's ProgressDialog (written from its callers): a progress dialog
// shown over a CoreActivity.
package com.resonos.core.dialogs;

import android.os.Bundle;

import com.resonos.core.internal.CoreActivity;

public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(CoreActivity activity, Bundle args) {
        super(activity);
    }
}
