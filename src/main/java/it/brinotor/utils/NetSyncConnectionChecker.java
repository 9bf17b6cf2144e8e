/*
 * Probes the server at TargetCostants.BASE_URL with one GET and reports true only for an exact
 * 200. Any other code, including other 2xx codes, and each caught timeout, unknown host or I/O
 * error yields false.
 */
package it.brinotor.utils;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class NetSyncConnectionChecker {
    private static final String TAG =  NetSyncConnectionChecker.class.getSimpleName();
    private static final String SERVICE_TYPE_REQUEST = "GET";
    /**
     * Used only as the connect timeout. No read timeout is set, so a server that accepts the
     * connection but never answers can hold getResponseCode longer than this.
     */
    private static final int    TIMEOUT = 5000;

    
    /**
     * Checks whether a GET request to the base URL is answered with HTTP 200.
     * @return true if the server answers with HTTP 200
     */
    public boolean isConnectionAvailable() {
        boolean connectionResult = false;
        HttpURLConnection httpUrlConnection = null;
        
        try{
            URL urlObj = new URL(it.brinotor.target.TargetCostants.BASE_URL);
            httpUrlConnection = (HttpURLConnection) urlObj.openConnection();
            httpUrlConnection.setConnectTimeout(TIMEOUT);
            httpUrlConnection.setRequestMethod(SERVICE_TYPE_REQUEST);
            
            // getResponseCode sends the request and waits for the status line.
            int responseCode = httpUrlConnection.getResponseCode();
            String respCodeLabel = Integer.toString(responseCode);
            Log.d("NetworkUtils", "Response code = " + respCodeLabel);
            if (responseCode == 200){
                connectionResult = true;
            }

        } catch(SocketTimeoutException ste) {
            Log.d(TAG, "Time out");
        } catch(UnknownHostException uhe) {
            Log.d(TAG, "Unknown host");
        }catch(IOException ioException) {
            Log.d(TAG, "Something going wrong");
            ioException.printStackTrace();
        } finally {
             if (httpUrlConnection != null) {
                    try {
                        // For error statuses getInputStream throws instead of returning a stream;
                        // the empty catch absorbs that so disconnect still runs.
                        httpUrlConnection.getInputStream().close();
                    } catch (IOException ignore) {}
                    httpUrlConnection.disconnect();
             }
        }

        return connectionResult;
    }
}
