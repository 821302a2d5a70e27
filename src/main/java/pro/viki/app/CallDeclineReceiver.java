/*
 * Handles the decline broadcast built by CallActions.decline. It cancels the ring notification for
 * the tag at once, then POSTs the tag and caller as JSON to the server's /api/call/decline on a
 * background thread. The request carries the bearer token saved in the "viki" preferences, which
 * VikiCall's setToken fills, and uses the server base from Capacitor's config.
 */
package pro.viki.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.getcapacitor.CapConfig;
import com.getcapacitor.JSObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Кнопка «Отклонить»: гасит уведомление звонка и сообщает серверу, что звонок отклонён.
 */
public class CallDeclineReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String tag = intent.getStringExtra("tag");
        // Cancelling first means the ring stops even when the request below fails or hangs.
        CallActions.stop(context, tag);

        JSObject body = new JSObject();
        body.put("tag", tag);
        body.put("from", intent.getStringExtra("from"));
        // A token that was never set reads as an empty string, so the header is then just "Bearer
        // ".
        String token = context.getSharedPreferences("viki", Context.MODE_PRIVATE).getString("token", "");
        String url = CapConfig.loadDefault(context).getServerUrl() + "/api/call/decline";

        // The request runs off the main thread; goAsync keeps the receiver alive until it ends.
        PendingResult pending = goAsync();
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.setRequestProperty("Authorization", "Bearer " + token);
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
                // Reading the response code completes the exchange with the server; its value is
                // not checked.
                c.getResponseCode();
                c.disconnect();
            } catch (Exception ignored) {
            } finally {
                // Finishing in finally releases the receiver both after a reply and after any
                // exception the empty catch takes.
                pending.finish();
            }
        }).start();
    }
}
