/*
 * Robolectric tests that drive MainActivity through its WebView: they build the activity, reach
 * the JavaScript bridge registered as "Android", and check the last script the activity evaluated.
 * USB reader events are simulated by registering a device with the shadow UsbManager and sending
 * broadcasts whose permission extra mirrors the shadow's grant state. The main looper is then
 * idled so receivers run before the assertions. Page and asset loads are checked by calling the
 * WebViewClient's request interception directly rather than over a network.
 */
package com.ai.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String HOST = "https://appassets.androidplatform.net";
    static final String PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Reassigned by every start(), so a second start() in one test replaces the activity, its
     * WebView and the shadow; device is set only by startWithReader().
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView view;
    ShadowWebView web;
    UsbDevice device;

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(R.id.webview);
        web = shadowOf(view);
    }

    // Il lettore ACS collegato prima dell'avvio
    void startWithReader() {
        // Vendor id 0x072F is the one the Reader stub's isSupported accepts, and the device is
        // registered with permission granted before start so it is already attached when the
        // activity is created.
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x072F, 0x2200, 0, 0, 0, "ACS", "ACR", "1.0",
                new UsbConfiguration[0], null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        start();
    }

    UsbManager usb() {
        return RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
    }

    void broadcast(String action) {
        // EXTRA_PERMISSION_GRANTED is read from the shadow at send time, so a test changes the
        // grant with addOrUpdateUsbDevice before broadcasting.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, usb().hasPermission(device)));
        // Runs the queued receivers now, so the caller's assertions see their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    JsInterface bridge() {
        return (JsInterface) web.getJavascriptInterface("Android");
    }

    String fetch(String path) throws IOException {
        // Calls the interception hook directly with an absolute URL on HOST; a null response would
        // throw here, so only paths the client serves can be fetched.
        WebResourceResponse r = web.getWebViewClient().shouldInterceptRequest(view, HOST + path);
        return new String(r.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    void writeTag() {
        JsInterface js = bridge();
        js.setPwd("");
        js.setStr("Ciao\nl'amico \\");
        js.setNewPwd("ab12");
        // The text mixes a newline, a quote and a backslash to exercise escaping; oper 1 is what
        // the callers expect to give a SCRITTURA result, and the permission broadcast is what
        // starts the operation.
        js.setOper(1);
        broadcast(PERMISSION);
    }

    @Test
    public void startLoadsThePageAndPushesTheDefaultText() throws IOException {
        start();
        assertEquals(HOST + "/web/index.html", web.getLastLoadedUrl());
        assertTrue(fetch("/web/index.html").contains("Android.getDefStr()"));
        assertEquals("getStr ('');", web.getLastEvaluatedJavascript());
    }

    @Test
    public void savedTextIsPushedAtNextStart() {
        start();
        bridge().saveStr("l'a\nb");
        assertTrue(new File(activity.getExternalFilesDir(""), "secret").exists());
        start();
        // The new activity pushes the saved text with the quote escaped and the newline written as
        // \n, so l'a, newline, b becomes getStr ('l\'a\nb');.
        assertEquals("getStr ('l\\'a\\nb');", web.getLastEvaluatedJavascript());
        assertEquals("l'a\nb", JsInterface.getDefStr());
    }

    @Test
    public void callGetStrEscapesNewlines() {
        start();
        activity.callGetStr("x'\ny");
        assertEquals("getStr ('x\\'\\ny');", web.getLastEvaluatedJavascript());
    }

    @Test
    public void usbBroadcastsOpenAndCloseTheReader() {
        startWithReader();
        bridge().setOper(0);
        // Before any permission broadcast no read is expected to succeed.
        assertNull(activity.nfcRead(0));
        // permesso negato: il lettore resta chiuso
        shadowOf(usb()).addOrUpdateUsbDevice(device, false);
        broadcast(PERMISSION);
        assertNull(activity.nfcRead(0));
        shadowOf(usb()).addOrUpdateUsbDevice(device, true);
        broadcast(PERMISSION);
        // tag vuoto letto senza errori
        assertEquals("getStr ('');", web.getLastEvaluatedJavascript());
        assertEquals("", activity.nfcRead(0));
        // Detaching must close the reader, and after destroy a permission broadcast must not
        // reopen it.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertNull(activity.nfcRead(0));
        broadcast(PERMISSION);
        controller.destroy();
        assertNull(activity.nfcRead(0));
        broadcast(PERMISSION);
        assertNull(activity.nfcRead(0));
    }

    @Test
    public void writeStoresTheTextAndReadsItBack() {
        startWithReader();
        writeTag();
        assertEquals("setResult ('SCRITTURA',true);", web.getLastEvaluatedJavascript());
        // oltre le pagine utente: scrittura fallita, password del tag intatta
        JsInterface js = bridge();
        js.setPwd("ab12");
        // 200 characters need more pages than the 45-page tag in the Reader stub holds, so the
        // write fails; a later read with a wrong password still reports 0, showing the protection
        // was kept.
        js.setStr("x".repeat(200));
        broadcast(PERMISSION);
        assertEquals("setResult ('SCRITTURA',false);", web.getLastEvaluatedJavascript());
        js.setOper(0);
        js.setPwd("zz99");
        broadcast(PERMISSION);
        assertEquals("setResult ('LETTURA',0);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void readNeedsThePassword() {
        startWithReader();
        writeTag();
        JsInterface js = bridge();
        js.setOper(0);
        js.setPwd("ab12");
        broadcast(PERMISSION);
        // The backslash is doubled too: Ciao, newline, l'amico, space, backslash becomes
        // 'Ciao\nl\'amico \\'.
        assertEquals("getStr ('Ciao\\nl\\'amico \\\\');", web.getLastEvaluatedJavascript());
        js.setPwd("zz99");
        broadcast(PERMISSION);
        assertEquals("setResult ('LETTURA',0);", web.getLastEvaluatedJavascript());
    }

    @Test
    public void cloudFolderIsRefreshedFromTheServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("body {}"));
        server.enqueue(new MockResponse().setResponseCode(304));
        server.start();
        // Points the app's downloads at the mock server; the property is cleared in finally so
        // other tests see the default.
        System.setProperty("ram67.domain", "127.0.0.1:" + server.getPort());
        try {
            start();
            assertEquals("body {}", fetch("/aireader/style.css"));
            File cached = new File(activity.getExternalFilesDir("aireader"), "style.css");
            assertEquals("body {}", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
            // Even the first request carries If-Modified-Since; the queued 304 then makes the
            // second fetch serve the cached file, so the server sees exactly two requests.
            assertNotNull(server.takeRequest().getHeader("If-Modified-Since"));
            assertEquals("body {}", fetch("/aireader/style.css"));
            assertEquals(2, server.getRequestCount());
        } finally {
            System.clearProperty("ram67.domain");
            server.shutdown();
        }
    }
}
