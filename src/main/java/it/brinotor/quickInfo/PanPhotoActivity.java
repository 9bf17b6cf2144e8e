/*
 * Shows a photo that native code draws from a path, downloading and installing the file first when
 * it is not yet on the device. onCreate parses a '|'-separated intent extra into photoName and
 * url, then either draws at once or starts a PanPhotoDownloader thread. The thread fetches the
 * file with a token, writes it under ApplicationCommonPaths.rootPath, installs it and posts the
 * drawing back to the main thread through mHandler. Errors travel as empty messages whose what is
 * a string resource id, and showErrorDialog turns them into a dialog that closes the screen.
 */
package it.brinotor.quickInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.hcs.utils.HttpConnectionHelper;
import com.hcs.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.NavActivity;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

public class PanPhotoActivity extends NavActivity {

    private final String TAG = PanPhotoActivity.class.getSimpleName();

    private String photoName, url;
    private Bitmap mBitmap;
    private Activity mActivity;
    private Handler mHandler;
    /**
     * Appended to photoName to name the downloaded file in rootPath.
     */
    private static final String SUFFIX = ".g1"; // .g1 file

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before the layout is set, extracting one entry of the basemaps
        // archive into the maps folder under appPath.
        FileUtils.unzip(this, "basemap/basemaps.zip", "BM037XL.ck", ApplicationCommonPaths.appPath + "/maps/nav.ck");
        mActivity = this;
        // Built in onCreate, so its messages and posted Runnables run on the main thread. msg.what
        // is a string resource id, and removing other pending messages with the same id keeps a
        // burst of identical errors to a single dialog.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                mHandler.removeMessages(msg.what);
                showErrorDialog(mActivity.getString(msg.what));
            };
        };

        setContentView(R.layout.panphoto);
        // Expected format has four '|'-separated fields: ignored, photoName, present flag, url.
        // For example "x|P01|NO|/maps/p.g1" gives photoName "P01", present false and url
        // "/maps/p.g1". Fewer fields make nextToken throw NoSuchElementException.
        String data = getIntent().getStringExtra("Info");
        StringTokenizer st = new StringTokenizer(data, "|");
        st.nextToken();
        photoName = st.nextToken();
        // Only the exact text "YES" counts as present, so "yes" starts a download.
        boolean present = st.nextToken().equals("YES");

        url = st.nextToken();
        if (present) {
            // File downloaded, draw the image on the screen
            mBitmap = NavManager.DrawPanPho(url);
            ((ImageView) findViewById(R.id.panphotoimage)).setImageBitmap(mBitmap);
            ((ImageView) findViewById(R.id.panphotoimage)).setVisibility(View.VISIBLE);
            findViewById(R.id.progressBar).setVisibility(View.GONE);
            // Black background behind the shown photo; the same steps are repeated after a
            // download.
            findViewById(R.id.panPhotoLayout).setBackgroundColor(0xff000000);
        } else {
            Log.d(TAG, "DOWNLOAD");

            // File not downloaded starts downloader
            Thread downloader = new PanPhotoDownloader();
            downloader.start();
        }
    }

    /**
     * Network and file I/O run here, off the main thread. Every view change is posted back through
     * mHandler.
     */
    private class PanPhotoDownloader extends Thread {
        @Override
        public void run() {
            // download the image and places it in ApplicationCommonPaths.rootPath
            // name is photoName + SUFFIX

            if (!GetToken.GETTOKENINSTANCE.isValid()) {
                // Both callbacks only log the outcome.
                GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

                    @Override
                    public void onGetTokenSucceed() {
                        Log.i(TAG, "INFO token retrieved");
                    }

                    @Override
                    public void onGetTokenError() {
                        Log.e(TAG, "ERROR error retrieving the token");
                    }
                });
            }

            String token = GetToken.GETTOKENINSTANCE.getToken();
            // The token goes in the query string, while the log line below prints the URL without
            // it.
            String downUrl = TargetCostants.BASE_URL + "/pp/" + photoName + "/?token=" + token;

            // Request http
            HttpConnectionHelper mHttpClient = HttpConnectionHelper.newIstance();

            // Retries a failed request up to 3 times, including requests that were already sent.
            HttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(3, true);
            Log.d(TAG, "downUrl:" + TargetCostants.BASE_URL + "/pp/" + photoName);

            mHttpClient.setHttpRequestRetryHandler(retryHandler);
            HttpGet mHttpGet = new HttpGet();
            URI uri;
            try {
                // A malformed URI returns at once without sending any error message.
                uri = new URI(downUrl);
            } catch (URISyntaxException e1) {
                return;
            }
            mHttpGet.setURI(uri);
            try {
                HttpResponse response = mHttpClient.execute(mHttpGet);
                int mStatus = response.getStatusLine().getStatusCode();
                if (mStatus == HttpStatus.SC_OK) {
                    HttpEntity entity = response.getEntity();
                    InputStream is = null;
                    is = entity.getContent();
                    // Any older copy is deleted first, so the stream is written to a new file.
                    File outFile = new File(ApplicationCommonPaths.rootPath, photoName.concat(SUFFIX));
                    if (outFile.exists())
                        outFile.delete();
                    StreamUtils.copy(is, outFile);
                    StreamUtils.close(is);

                    // Installation happens on this thread before the draw is posted, because
                    // DrawPanPho on the main thread reads by url, not by the downloaded file.
                    NavManager.installPanPho(outFile.getAbsolutePath());
                    mHandler.post(new Runnable() {
                        public void run() {
                            mBitmap = NavManager.DrawPanPho(url);
                            // A null bitmap after a successful download is reported with the same
                            // server alert.
                            if (mBitmap == null) {
                                Log.e(TAG, "BITMAP NULL");
                                mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
                            } else {
                                ((ImageView) findViewById(R.id.panphotoimage)).setImageBitmap(mBitmap);
                                ((ImageView) findViewById(R.id.panphotoimage)).setVisibility(View.VISIBLE);
                                findViewById(R.id.progressBar).setVisibility(View.GONE);
                                findViewById(R.id.panPhotoLayout).setBackgroundColor(0xff000000);
                            }
                        };
                    });
                } else {
                    // On 401 the token is invalidated and refreshed so a later attempt can use a
                    // new one; this request still ends in the error dialog.
                    if (mStatus == 401) {
                        GetToken.GETTOKENINSTANCE.invalidateToken();
                        GetToken.GETTOKENINSTANCE.refreshToken(new GetTokenInterface() {

                            @Override
                            public void onGetTokenSucceed() {
                                Log.i(TAG, "INFO token retrieved");
                            }

                            @Override
                            public void onGetTokenError() {
                                Log.e(TAG, "ERROR error retriving the token");
                            }
                        });
                    }
                    Log.e(TAG, " status code error: " + mStatus);
                    mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
                }
            } catch (ClientProtocolException e) {
                mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
                e.printStackTrace();
            } catch (SocketException e) {
                mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
                e.printStackTrace();
            } catch (IOException e) {
                mHandler.sendEmptyMessage(R.string.alert_server_not_respond);
                e.printStackTrace();
            } finally {
                // Runs on success, on HTTP error and on exception. The URI early return happens
                // before this try, so it does not reach here.
                mHttpClient.close();
            }
        }
    }

    /**
     * Show Error dialog
     * 
     * @param Message
     */
    private void showErrorDialog(String Message) {
        Log.i(TAG, "showErrorDialog()");
        // Skips the dialog when the activity is already closing, since it would have no live
        // window to attach to.
        if (!isFinishing()) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle(getString(R.string.error));
            alert.setMessage(Message);
            alert.setNeutralButton(R.string.close, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Closing the dialog also finishes the activity, so every error ends this
                    // screen.
                    mActivity.finish();
                }
            });

            alert.show();
        }
    }

}
