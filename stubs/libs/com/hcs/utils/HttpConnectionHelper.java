// Replacement for the HCS utility library's HttpConnectionHelper (written from its callers): runs Apache HTTP
// requests through httpclient's DefaultHttpClient. close() frees the connections; a later execute opens anew.
package com.hcs.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpConnectionHelper {
    private DefaultHttpClient mClient;
    private HttpRequestRetryHandler mRetryHandler;

    public static HttpConnectionHelper newIstance() {
        return new HttpConnectionHelper();
    }

    public static HttpConnectionHelper getNewIstance() {
        return new HttpConnectionHelper();
    }

    public synchronized void setHttpRequestRetryHandler(HttpRequestRetryHandler retryHandler) {
        mRetryHandler = retryHandler;
        if (mClient != null) {
            mClient.setHttpRequestRetryHandler(retryHandler);
        }
    }

    public synchronized HttpResponse execute(HttpUriRequest request) throws IOException {
        if (mClient == null) {
            mClient = new DefaultHttpClient();
            if (mRetryHandler != null) {
                mClient.setHttpRequestRetryHandler(mRetryHandler);
            }
        }
        return mClient.execute(request);
    }

    public synchronized void close() {
        if (mClient != null) {
            mClient.getConnectionManager().shutdown();
            mClient = null;
        }
    }
}
