// Replacement for the Resonos core library's CoreApplication (written from its callers): the Application base
// class whose subclass names the server, debug mode, network manager and progress dialog of the app.
package com.resonos.core.internal;

import android.app.Application;
import android.os.Bundle;

import com.resonos.core.dialogs.ProgressDialog;
import com.resonos.core.network.NetworkManager;
import com.resonos.core.utilities.Dbg;

public abstract class CoreApplication extends Application {
    public abstract String getServerBasePath();

    public abstract Dbg.Config getDebugConfig();

    public abstract NetworkManager getNetworkManager();

    public abstract ProgressDialog newProgressDialog(CoreActivity activity, Bundle args);
}
