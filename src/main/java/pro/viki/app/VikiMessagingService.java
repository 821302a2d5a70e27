/*
 * Firebase messaging service that handles the app's pushes and passes new tokens and messages on
 * to the Capacitor push plugin. onMessageReceived routes by data type. A "cancel" push stops a
 * call notification through CallActions.stop and returns early. Any other push is drawn by show()
 * if it has a title or body, then forwarded to JS. show() builds the channel, the PendingIntents
 * and the notification, all keyed by one tag. For type "call" it also adds a full-screen
 * IncomingCallActivity, answer and decline buttons, a ringtone and an optional round avatar.
 */
package pro.viki.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * FirebaseMessagingService — кастомная обработка пушей для Viki.
 *
 * Показывает notification сам с нашей иконкой, каналом и priority и
 * дополнительно передаёт пуш в Capacitor через
 * PushNotificationsPlugin.sendRemoteMessage().
 *
 * Пуш с data.type='cancel' и data.tag гасит уведомление звонка.
 */
public class VikiMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Each refreshed FCM token is handed to the Capacitor plugin here, because this service
        // receives token refreshes.
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        super.onMessageReceived(msg);
        Map<String, String> data = msg.getData();
        String type = data.get("type");

        // 1) Отмена звонка — только стираем нотификацию
        if ("cancel".equals(type)) {
            String tag = data.get("tag");
            CallActions.stop(this, tag);
            // Returning early means cancel pushes are neither shown nor delivered to JS.
            return;
        }

        // 2) Пуш с title/body: показываем сами
        if (data.containsKey("title") || data.containsKey("body")) {
            show(data, msg.getMessageId());
        }

        // 3) В JS всё равно прокидываем — для pushNotificationReceived
        try {
            // Bridge exceptions are swallowed, so a failure there cannot affect the notification
            // already posted.
            PushNotificationsPlugin.sendRemoteMessage(msg);
        } catch (Exception ignored) {}
    }

    private void show(Map<String, String> data, String messageId) {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isCall = "call".equals(data.get("type"));
        // Only type "call" gets the ringing channel; every other message, typed or untyped, goes
        // to "msgs".
        String channelId = isCall ? "calls_ring" : "msgs";

        // Канал создаётся, только если его ещё нет
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(channelId) == null) {
            // Android fixes a channel's sound and vibration once it is created, so edits here only
            // reach devices where the channel does not exist yet.
            NotificationChannel ch = new NotificationChannel(
                channelId,
                isCall ? "Входящие звонки" : "Сообщения",
                NotificationManager.IMPORTANCE_HIGH
            );
            ch.enableVibration(true);
            if (isCall) {
                Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                AudioAttributes audioAttrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
                ch.setSound(ringtone, audioAttrs);
                // Pattern values are milliseconds: no delay, vibrate 800, pause 600, vibrate 800,
                // pause 600.
                ch.setVibrationPattern(new long[]{0, 800, 600, 800, 600});
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            }
            nm.createNotificationChannel(ch);
        }

        // tag = явный, иначе message_id, иначе текущее время
        String tag = data.get("tag");
        if (tag == null) tag = messageId != null ? messageId : String.valueOf(System.currentTimeMillis());

        // Основной Intent — открыть MainActivity с полным data из пуша
        Intent openIntent = new Intent(this, MainActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Кладём как extra с тем же именем, что делает FCM-SDK по умолчанию
        openIntent.putExtra("google.message_id", messageId != null ? messageId : tag);
        // Every data key is copied as a string extra after the line above, so a data key named
        // google.message_id overwrites that extra.
        for (Map.Entry<String, String> e : data.entrySet()) openIntent.putExtra(e.getKey(), e.getValue());
        // Request codes are tag.hashCode() plus offsets 0 to 3, which keeps the four
        // PendingIntents of one notification apart; a later push with the same tag updates them
        // through FLAG_UPDATE_CURRENT.
        PendingIntent contentPi = PendingIntent.getActivity(
            this, tag.hashCode(), openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Большая иконка — логотип из ресурсов
        Bitmap big = BitmapFactory.decodeResource(getResources(), R.drawable.viki_logo_large);
        // Для звонка пробуем скачать аватар звонящего (https://) и обрезать по кругу
        if (isCall && data.get("photo") != null && data.get("photo").startsWith("https://")) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(data.get("photo")).openConnection();
                // The 3-second connect and read timeouts limit the wait for the avatar; on any
                // exception or an undecodable image, big stays the logo.
                c.setConnectTimeout(3000); c.setReadTimeout(3000);
                try (InputStream in = c.getInputStream()) {
                    Bitmap fetched = BitmapFactory.decodeStream(in);
                    if (fetched != null) big = round(fetched);
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
        }

        // The title falls back to "Viki" and the body to an empty string when they are missing.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_stat_viki)
            .setColor(0xFF0A0A0A)
            .setLargeIcon(big)
            .setContentTitle(data.get("title") != null ? data.get("title") : "Viki")
            .setContentText(data.get("body") != null ? data.get("body") : "")
            .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("body") != null ? data.get("body") : ""))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(isCall ? NotificationCompat.CATEGORY_CALL : NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(contentPi);

        if (isCall) {
            // Полноэкранное уведомление: на locked screen показывает нашу
            // IncomingCallActivity
            Intent callIntent = new Intent(this, IncomingCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            for (Map.Entry<String, String> e : data.entrySet()) callIntent.putExtra(e.getKey(), e.getValue());
            callIntent.putExtra("tag", tag);
            PendingIntent callPi = PendingIntent.getActivity(
                this, tag.hashCode() + 2, callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // For calls this replaces the MainActivity content intent set above, so tapping opens
            // IncomingCallActivity.
            b.setContentIntent(callPi);

            Intent ansIntent = CallActions.answer(this, data.get("url"), tag);
            PendingIntent ansPi = PendingIntent.getActivity(
                this, tag.hashCode() + 3, ansIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // The call notification disappears after 45 seconds and cannot be swiped away while
            // ongoing; the builder's sound and vibration apply on devices older than O, which have
            // no channels.
            b.setTimeoutAfter(45_000)
             .setOngoing(true)
             .setFullScreenIntent(callPi, true)
             .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
                       android.media.AudioManager.STREAM_RING)
             .setVibrate(new long[]{0, 800, 600, 800, 600});

            // Кнопки в heads-up/шторке
            Intent declineIntent = CallActions.decline(this, tag, data.get("caller"));
            PendingIntent declinePi = PendingIntent.getBroadcast(
                this, tag.hashCode() + 1, declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            // Icon 0 means the buttons have no icon; Decline is added before Answer, which sets
            // their order.
            b.addAction(0, "Отклонить", declinePi);
            b.addAction(0, "Ответить", ansPi);
        }

        Notification n = b.build();
        // FLAG_INSISTENT repeats the sound until the notification is cancelled or opened.
        if (isCall) n.flags |= Notification.FLAG_INSISTENT;
        // The id is always 1, so the tag alone tells notifications apart, and a new push with the
        // same tag replaces the old one.
        nm.notify(tag, 1, n);
    }

    private static Bitmap round(Bitmap src) {
        // The image is cropped to a centered square of its shorter side and masked to a circle.
        // For example, a 200x100 image gives a 100x100 output with the source drawn at x = -50.
        int size = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        c.drawCircle(size / 2f, size / 2f, size / 2f, p);
        // SRC_IN keeps source pixels only where the circle was painted, which leaves the corners
        // transparent.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        c.drawBitmap(src, (size - src.getWidth()) / 2f, (size - src.getHeight()) / 2f, p);
        return out;
    }
}
