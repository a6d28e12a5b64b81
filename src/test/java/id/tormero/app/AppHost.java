package id.tormero.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity under Robolectric, which stands in for the device, and calls its plugins
 * as the web layer does: through the bridge's "androidBridge" interface. The device's part that
 * Robolectric lacks (the WebView package, ServiceWorkerController) is set up here.
 */
final class AppHost {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final List<String> SCRIPTS = new ArrayList<>();
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final MessageHandler handler;

    private AppHost() {
        synchronized (SCRIPTS) {
            SCRIPTS.clear();
        }
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    static AppHost start() {
        return new AppHost();
    }

    /** Posts a call as the web layer does and returns its callbackId. */
    String post(String pluginId, String methodName, JSONObject options) {
        String callbackId = "cb" + NEXT_ID.incrementAndGet();
        try {
            JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", options == null ? new JSONObject() : options);
            handler.postMessage(message.toString());
        } catch (JSONException error) {
            throw new AssertionError(error);
        }
        return callbackId;
    }

    /** Calls a plugin method and waits for its answer: {"success": ..., "data"|"error": ...}. */
    JSONObject call(String pluginId, String methodName, JSONObject options) {
        return answer(post(pluginId, methodName, options));
    }

    /** Waits for the first message the web layer is sent for a callbackId and returns it. */
    JSONObject answer(String callbackId) {
        await("an answer for " + callbackId, () -> !messages(callbackId).isEmpty());
        return messages(callbackId).get(0);
    }

    /** Runs the main looper's due tasks while plugin threads work, until done holds. */
    static void await(String what, BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("No " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Every message sent to the web layer so far for a callbackId, oldest first. */
    static List<JSONObject> messages(String callbackId) {
        List<JSONObject> found = new ArrayList<>();
        synchronized (SCRIPTS) {
            for (String script : SCRIPTS) {
                if (!script.startsWith(FROM_NATIVE)) {
                    continue;
                }
                try {
                    JSONObject message = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    if (callbackId.equals(message.optString("callbackId"))) {
                        found.add(message);
                    }
                } catch (JSONException error) {
                    throw new AssertionError(error);
                }
            }
        }
        return found;
    }

    /** ServiceWorkerController.getInstance throws under Robolectric: this one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Keeps every script the bridge evaluates, so each answer and event can be read. */
    @Implements(WebView.class)
    public static class Scripts extends ShadowWebView {
        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
            }
            super.evaluateJavascript(script, callback);
        }
    }
}
