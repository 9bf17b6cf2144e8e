/*
 * Shows the help page bundled in the app's assets in a full-screen WebView, under a title bar
 * whose left button closes the activity.
 */
package it.brinotor.settings;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

public class HelpActivity extends TranslucentActivity {
	private final String mBoatingApp = "NavSkiEUFree";
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        WebView webView = new WebView(this);
        setContentView(webView);
        
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if (handler != null)
        {
        	handler.setTitle(R.string.help);
        	handler.setLeftButton(R.string.map, new View.OnClickListener(){
                public void onClick(View v) {
    				HelpActivity.this.finish();
                }
        	});
        	handler.closeHandler();
        }
        	

        String helpFile = "file:///android_asset/skihelp.htm";
        webView.loadUrl(helpFile);
	}
}
