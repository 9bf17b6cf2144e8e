/*
 * Shows the about screen: a title bar with a back button, the app name and version, the host part
 * of the server base URL and the native geocore version, with the basemap section hidden. Tapping
 * the contact label starts a send intent addressed to the support list, with a subject built from
 * the same name and version fields that onCreate fills, so onClick relies on onCreate having run
 * first.
 */
package it.brinotor.settings;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;
import it.brinotor.widgets.TitleBarHandler;

import java.net.URI;

public class AboutActivity extends TranslucentActivity implements View.OnClickListener{

    private LinearLayout mBasemapLayout;
    private String mAppName;
    private  String mAppVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.aboutpage);

        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if(handler != null){
            handler.setTitle(R.string.about);
            handler.setBackButton(R.string.back, new View.OnClickListener(){
                public void onClick(View v) {
                    AboutActivity.this.finish();
                }
            });
            handler.closeHandler();
        }

        // Kept in a field because onClick reuses it for the mail subject.
        mAppName = "Ski: Europe";
        mAppVersion = ApplicationCommonCostants.getAppVersion(getApplicationContext());

        TextView tv = (TextView)findViewById(R.id.postaBrinotor);
        tv.setOnClickListener(this);

        tv = (TextView)findViewById(R.id.appName);
        tv.setText(mAppName);

        tv = (TextView)findViewById(R.id.versionLabel);
        tv.setText(getString(R.string.ver) + " ");

        tv = (TextView)findViewById(R.id.appVersion);
        tv.setText(mAppVersion);

        tv = (TextView)findViewById(R.id.serverName);
        // URI.create throws IllegalArgumentException on a malformed BASE_URL, and a URI without a
        // host gives null here, which the concatenation shows as " null".
        tv.setText(" " + URI.create(TargetCostants.BASE_URL).getHost());

        tv = (TextView)findViewById(R.id.geocoreVersion);
        tv.setText(" "+ NavManager.getGeoCoreVersion());

        mBasemapLayout = (LinearLayout)findViewById(R.id.basemapLayout);
        // The null check lets layouts that lack basemapLayout load without a crash.
        if (mBasemapLayout != null)
        mBasemapLayout.setVisibility(View.GONE);

    }

    private static String NAV_EMAIL[] = new String[]{"help@company.example"};
    private Intent emailIntent;
    public void onClick(View v) {
        // A new intent is built on every tap, so the field only ever holds the latest one.
        emailIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, NAV_EMAIL);
        // For example, name "A", version "1.2" and release "4.4" give the subject "A, ver 1.2,
        // Android 4.4".
        String subject = new StringBuilder(mAppName).append(", ver ").append(mAppVersion).append(", ").append("Android ").append(Build.VERSION.RELEASE).toString();
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // startActivity throws ActivityNotFoundException when no installed app handles text/plain
        // ACTION_SEND.
        startActivity(emailIntent);

    }

}
