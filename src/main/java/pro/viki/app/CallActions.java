package pro.viki.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * Действия звонка, общие для уведомления и IncomingCallActivity.
 */
public class CallActions {

    /** Cancels the notification that VikiMessagingService.show posted under this tag and id 1. */
    public static void stop(Context ctx, String tag) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(tag, 1);
    }

    // Кнопка «Ответить» открывает MainActivity с url (answer=1) и stop_tag
    static Intent answer(Context ctx, String url, String tag) {
        Intent ansIntent = new Intent(ctx, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // answer=1 joins with '&' where the url has a query, else with '?'. The fallback already
        // carries a '?' query.
        if (url == null) url = "/?app=1";
        String ansUrl = url + (url.contains("?") ? "&" : "?") + "answer=1";
        ansIntent.putExtra("url", ansUrl);
        ansIntent.putExtra("stop_tag", tag);
        ansIntent.putExtra("google.message_id", "answer-" + tag);
        return ansIntent;
    }

    // «Отклонить» — CallDeclineReceiver с tag и звонящим
    static Intent decline(Context ctx, String tag, String from) {
        return new Intent(ctx, CallDeclineReceiver.class)
            .putExtra("tag", tag)
            .putExtra("from", from);
    }
}
