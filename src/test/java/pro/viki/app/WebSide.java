/*
 * Drives MainActivity's Capacitor bridge as the page would. post writes a message in the bridge's
 * JSON form to the androidBridge JavaScript interface, and answer runs the main looper until the
 * WebView's last evaluated script names the callback id. Answers are matched by text, so tests
 * read one answer at a time; answer then evaluates an empty script so that a later poll does not
 * see the same reply again.
 */
package pro.viki.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The page in MainActivity's WebView: calls plugins through the bridge and reads its answers. */
class WebSide {
    final MainActivity activity;
    final ShadowWebView view;

    WebSide(MainActivity activity) {
        this.activity = activity;
        view = shadowOf(activity.getBridge().getWebView());
    }

    static WebSide start() {
        return new WebSide(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    String call(String id, String plugin, String method, String options) {
        post(id, plugin, method, options);
        return answer(id);
    }

    /**
     * options is spliced in raw, so it must already be a JSON object such as "{}".
     */
    void post(String id, String plugin, String method, String options) {
        ((MessageHandler) view.getJavascriptInterface("androidBridge")).postMessage("{\"callbackId\":\"" + id
            + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
    }

    /** Runs the main looper until the bridge answers callback id, then clears that answer. */
    String answer(String id) {
        for (int i = 0; i < 500; i++, pause()) {
            String js = last();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                activity.getBridge().getWebView().evaluateJavascript("", null);
                return js;
            }
        }
        fail("no answer for callback " + id);
        return null;
    }

    String last() {
        // Idling the main looper first runs the work queued on the main thread, such as the
        // bridge's replies to the page.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getLastEvaluatedJavascript();
    }

    static void pause() {
        try {
            // At 10 ms each, the 500-try loops wait about five seconds plus looper time before
            // giving up.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
