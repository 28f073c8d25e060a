/*
 * Runs a WebView page and connects it to a USB smart-card reader. USB broadcasts request
 * permission and then open or close the reader. When a card appears, the state listener sends
 * authCmd and then either reads the card's text into the page's getStr, or writes the static str
 * with three configuration pages and reads it back to report through setResult. The page's
 * JavaScript fills readerOp, str, authCmd and writePwd through JsInterface, so they must be set
 * before a card is presented. Files under the aireader path come from external storage and are
 * refreshed from a remote server when a network is up.
 */
package com.ai.reader;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;
import androidx.webkit.internal.AssetHelper;

import com.acs.smartcard.Reader;
import com.acs.smartcard.ReaderException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class MainActivity extends Activity {

    static final String TAG = "AIREADER";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    // Nuvola

    static final String RAM67_PROTO = "http://";
    static final String RAM67_DOMAIN = "203.0.113.10:90";
    static final String APP_FOLDER = "aireader";
    static final String RAM67_PATH = "/" + APP_FOLDER + "/";

    /**
     * Sends every request to the asset loader. A null result for an unmatched URL lets the WebView
     * load the request normally.
     */
    private static class LocalContentWebViewClient extends WebViewClientCompat {

        private final WebViewAssetLoader mAssetLoader;

        LocalContentWebViewClient(WebViewAssetLoader assetLoader) {
            mAssetLoader = assetLoader;
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view,
                                                          WebResourceRequest request) {
            return mAssetLoader.shouldInterceptRequest(request.getUrl());
        }

        /**
         * Older callback that passes the URL as a string. It is parsed to a Uri so both overloads
         * route the same way.
         */
        @SuppressWarnings("deprecation")
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return mAssetLoader.shouldInterceptRequest(Uri.parse(url));
        }
    }

    /**
     * Inner (non-static) because its field initializers call the activity's getSystemService, so
     * it can only be built once the activity exists.
     */
    private final class ExternalStoragePathHandler implements WebViewAssetLoader.PathHandler {
        private static final String TAG = "ExternalStoragePathHandler";
        private final File mDirectory;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService (Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        public ExternalStoragePathHandler(File directory) {
            mDirectory = directory;
        }

        private boolean isNetworkAvailable() {
            // Queried on every request instead of using activeNetworkInfo, which is captured once
            // at construction.
            NetworkInfo currentNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return ((currentNetworkInfo != null) && currentNetworkInfo.isConnected());
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                // Null means the requested path resolves outside mDirectory. That case is only
                // logged and gets a null response.
                File file = AssetHelper.getCanonicalFileIfChild(mDirectory, path);

                if (file != null) {
                    if (isNetworkAvailable()) {
                        // Try as recent version via internet
                        URL url = new URL(RAM67_PROTO + System.getProperty("ram67.domain", RAM67_DOMAIN) + RAM67_PATH + path);
                        HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                        // Asks the server only for a copy newer than the local one, plus one
                        // second. A 304 falls outside 200 to 299 and keeps the local file. A
                        // missing local file has lastModified 0, so any server copy counts as
                        // newer.
                        ucon.setIfModifiedSince(file.lastModified() + 1000); // +1s
                        ucon.setRequestMethod("GET");
                        ucon.connect();
                        int resp = ucon.getResponseCode();

                        if ((200 <= resp) && (resp <= 299)) {
                            // get the InputStream
                            InputStream is = ucon.getInputStream();
                            BufferedInputStream bis = new BufferedInputStream(is);
                            // Overwrites the local copy in place, so later requests serve it even
                            // when offline.
                            FileOutputStream fos = new FileOutputStream(file);
                            int current = 0;
                            while ((current = bis.read()) != -1) {
                                fos.write(current);
                            }
                            fos.flush();
                            fos.close();
                            ucon.disconnect();
                        }
                    }

                    // Reached whether or not the download happened. An IOException from any step
                    // is logged and null is returned.
                    InputStream is = AssetHelper.openFile(file);
                    String mimeType = AssetHelper.guessMimeType(path);
                    return new WebResourceResponse(mimeType, null, is);
                } else {
                    Log.e(TAG, String.format(
                            "The requested file: %s is outside the mounted directory: %s", path,
                            mDirectory));
                }
            } catch (IOException e) {
                Log.e(TAG, "Error opening the requested path: " + path, e);
            }

            return null;
        }
    }

    private UsbManager mManager;
    private Reader mReader;
    private PendingIntent mPermissionIntent;

    /**
     * 0 makes the card listener read; any other value makes it write.
     */
    static int readerOp = 0; //read
    static String str = "";
    /**
     * Its last four bytes are the password slot that setPwd overwrites; nfcAuth sends the whole
     * array.
     */
    static byte[] authCmd = new byte[]{(byte)0xFF, 0x00, 0x00, 0x00, 0x07, (byte)0xD4, 0x42, 0x1B, 0x00, 0x00, 0x00, 0x00};
    /**
     * Written as is to page 0x2B by nfcWrite; setNewPwd fills it.
     */
    static byte[] writePwd = new byte[4];

    private WebView mWebView;

    /**
     * Backslashes are escaped before quotes and newlines, so the backslashes those later steps add
     * are not doubled. For example, text a'b followed by a newline becomes getStr ('a\'b\n');
     */
    public void callGetStr(String s) {
        // evaluateJavascript must run on the UI thread, so the call is posted there.
        runOnUiThread(new Runnable() {
            public void run() {
                if (s != null) {
                    String tmpJsCode = "getStr ('";
                    String nlString = "\\n";
                    String newLineMask = "\n";
                    String eJsCode = "');";
                    String finalJsCode = tmpJsCode + s.replace("\\", "\\\\").replace("'", "\\'").replace(newLineMask, nlString) + eJsCode;
                    mWebView.evaluateJavascript(finalJsCode, null);
                }
            }
        });
    }

    /**
     * Warm-resets the card, selects T1 and sends authCmd. The response is discarded and exceptions
     * are only printed, so the caller goes on to read or write either way.
     */
    public void nfcAuth(int slot) {
        byte[] rspAuthCmd = new byte[15];

        try {
            mReader.power(slot, Reader.CARD_WARM_RESET);
            mReader.setProtocol(slot, Reader.PROTOCOL_T1);
            mReader.transmit(slot, authCmd, authCmd.length, rspAuthCmd, rspAuthCmd.length);
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    public String nfcRead(int slot) {
        byte[] readCmd = new byte[]{(byte)0xFF, 0x00, 0x00, 0x00, 0x05, (byte)0xD4, 0x42,
                                    0x3A, // read
                                    0x04, // start page
                                    0x27  // 39 pages => 156 Bytes
        };
        // 159 bytes are three leading response bytes plus the 156 data bytes.
        byte[] rspReadCmd = new byte[159];
        try {
            mReader.transmit(slot, readCmd, readCmd.length, rspReadCmd, rspReadCmd.length);
            // Drops the three leading characters and keeps the text before the first NUL. Data
            // "hello" followed by zero padding gives "hello". Null is returned only on
            // ReaderException.
            String s = new String(rspReadCmd, StandardCharsets.UTF_8).substring(3);
            return s.split("\0", 2)[0];
        } catch (ReaderException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void nfcWritePage(int slot, int pageIndex, byte[] arr, int offset) {
        byte[] writeCmd = new byte[]{(byte)0xA2,   // write
                                     0x00,         // page
                                     0x00, 0x00, 0x00, 0x00}; // data
        byte[] rspWriteCmd = new byte[3];

        writeCmd[1] = (byte) pageIndex;
        // arr must hold at least offset + 4 bytes; the page number is cast to one byte.
        System.arraycopy(arr, offset, writeCmd, 2, 4);

        try {
            mReader.transmit(slot, writeCmd, writeCmd.length, rspWriteCmd, rspWriteCmd.length);
        } catch (ReaderException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the configuration pages 41 to 43 first, then the text from page 4 up to page 0x27 (at
     * most 36 pages, 144 bytes), then zero pages.
     */
    public void nfcWrite(int slot) {
        int pageIndex = 0;
        int offset = 0;
        // conf: empty, auth0 de RFID
        byte[] conf0 = new byte[]{0x04, 0x00, 0x00, 0x04};
        byte[] conf1 = new byte[]{(byte)0x80, 0x05, 0x00, 0x00};
        // recovers bytes from string
        byte[] strB = str.getBytes(StandardCharsets.UTF_8);
        byte[] str160;
        int strLen = strB.length;
        byte[] pBytes = new byte[]{0x00, 0x00, 0x00, 0x00};

        // CONF 12
        pageIndex = 0x29; // decimal 41
        nfcWritePage(slot, pageIndex++, conf0, 0);

        pageIndex = 0x2A; // decimal 42
        nfcWritePage(slot, pageIndex++, conf1, 0);

        pageIndex = 0x2B; // decimal 43
        nfcWritePage(slot, pageIndex++, writePwd, 0);
        // end CONF 12

        // padding to 4
        if ((strLen % 4) != 0) {
            strLen = 4*((strLen/4) + 1);
        }
        // set bytes
        str160 = new byte[strLen];
        System.arraycopy(strB, 0, str160, 0, strB.length);

        // page write
        pageIndex = 0x04; // decimal 4
        offset = 0;
        while ((offset < str160.length) && (pageIndex <= 0x27)) { // ultima pagina utente
            nfcWritePage(slot, pageIndex++, str160, offset);
            offset += 4;
        }

        // pad
        while (offset < 140) {
            nfcWritePage(slot, pageIndex++, pBytes, 0);
            offset += 4;
        }
    }

    /**
     * Attach requests permission for a supported device, a granted permission opens it, and detach
     * closes it. The permission broadcast is the one set up by mPermissionIntent.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                if (mReader.isSupported(device)) {
                    mManager.requestPermission(device, mPermissionIntent);
                }

            } else
            if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    mReader.open(device);
                }

            } else
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                if (mReader.isSupported(device)) {
                    mReader.close();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Smartcard reader
        mManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION), 0);
        mReader = new Reader(mManager);

        mReader.setOnStateChangeListener(new Reader.OnStateChangeListener() {
            @Override
            public void onStateChange(final int slot, int prevState, int currState) {
                if (currState == Reader.CARD_PRESENT) {
                    nfcAuth(slot);
                    // After nfcAuth, the branch is chosen by readerOp as last set from JavaScript.
                    if (readerOp == 0) {
                        // Read NFC
                        final String finalResult = nfcRead(slot);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (finalResult != null) {
                                    String tmpJsCode = "getStr ('";
                                    String nlString = "\\n";
                                    String newLineMask = "\n";
                                    String eJsCode = "');";
                                    String finalJsCode = tmpJsCode + finalResult.replace("\\", "\\\\").replace("'", "\\'").replace(newLineMask, nlString) + eJsCode;
                                    mWebView.evaluateJavascript(finalJsCode, null);
                                } else {
                                    // A failed read reports LETTURA with 0 instead of calling
                                    // getStr.
                                    mWebView.evaluateJavascript("setResult ('LETTURA',0);", null);
                                }
                            }
                        });
                    } else {
                        nfcWrite(slot);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // Read NFC
                                boolean verified = str.equals(nfcRead(slot));
                                mWebView.evaluateJavascript("setResult ('SCRITTURA'," + verified + ");", null);
                            }
                        });
                    }
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(mReceiver, filter);

        // Devices already attached at launch send no ATTACHED broadcast, so permission is
        // requested here.
        for (UsbDevice device : mManager.getDeviceList().values()) {
            if (mReader.isSupported(device)) {
                mManager.requestPermission(device, mPermissionIntent);
            }
        }

        // Visualizzazione
        mWebView = findViewById(R.id.webview);

        // Abilita JavaScript
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Interfaccia dagli script JS
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/web/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler(RAM67_PATH, new ExternalStoragePathHandler(getExternalFilesDir(APP_FOLDER)))
                .build();

        mWebView.setWebViewClient(new LocalContentWebViewClient(assetLoader));
        // JavaScript reaches JsInterface's annotated methods through the global name "Android".
        mWebView.addJavascriptInterface(new JsInterface(this), "Android");
        // The host is WebViewAssetLoader's default domain, so the client intercepts this load and
        // serves index.html from assets.
        mWebView.loadUrl("https://appassets.androidplatform.net/web/index.html");

        // Pila di inizializzazione
        JsInterface.getDefStr();
        // Funzioni Js
        runOnUiThread(new Runnable() {
            public void run() {
                String tmpJsCode = "getStr ('";
                String nlString = "\\n";
                String newLineMask = "\n";
                String eJsCode = "');";
                String finalJsCode = tmpJsCode + str.replace("\\", "\\\\").replace("'", "\\'").replace(newLineMask, nlString) + eJsCode;
                mWebView.evaluateJavascript(finalJsCode, null);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Closes the reader before the receiver goes away, so no USB broadcast can reopen it.
        mReader.close();
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

}
