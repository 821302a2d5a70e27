/*
 * Robolectric tests that drive VikiMessagingService with hand-built FCM data messages and check
 * what follows: notifications posted under a tag and id 1, events delivered to the page's
 * PushNotifications listeners, and the Answer and Decline paths through CallActions,
 * IncomingCallActivity and CallDeclineReceiver. Notification intents are followed by reading the
 * saved intent from each shadow PendingIntent and starting MainActivity or IncomingCallActivity
 * with it. Each test gets a fresh activity and service from the field initialisers. The decline
 * test also starts an AppServer on the port of the configured server url.
 */
package pro.viki.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.getcapacitor.CapConfig;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import pro.viki.stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VikiMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow reads back what the code under test posts and cancels, looked up by tag and id.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    private final WebSide web = WebSide.start();
    private final VikiMessagingService fcm = Robolectric.setupService(VikiMessagingService.class);

    private void push(String id, String... data) {
        Bundle b = new Bundle();
        b.putString("google.message_id", id);
        // data holds keys and values in turn, each put into the bundle as a string.
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        fcm.onMessageReceived(new RemoteMessage(b));
    }

    /** The page adds a PushNotifications listener and returns the event that it gets. */
    private static String event(WebSide page, String id, String name) {
        page.post(id, "PushNotifications", "addListener", "{\"eventName\":\"" + name + "\"}");
        return page.answer(id);
    }

    /** MainActivity opened with the intent of a notification's tap or action. */
    private static WebSide open(PendingIntent pi) {
        Intent intent = shadowOf(pi).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // A second activity stands for the app opened from the notification, and its listener
        // receives the action event.
        return new WebSide(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    private Notification callPush() {
        push("c1", "type", "call", "title", "Ivan", "body", "Video call", "caller", "+7900", "tag", "call-7", "url", "/call/7");
        return notifications.getNotification("call-7", 1);
    }

    @Test
    public void newTokenReachesThePageAsRegistration() {
        fcm.onNewToken("fcm-1");
        assertTrue(event(web, "1", "registration").contains("\"value\":\"fcm-1\""));
    }

    @Test
    public void messagePushIsShownOnMsgsReachesThePageAndOpensTheApp() {
        push("m1", "title", "Hi", "body", "See you", "tag", "chat-5");
        push("m2", "title", "Hello");
        // Without a tag field the message id serves as the notification tag, as m2 shows; with
        // one, the tag is used, as chat-5 shows.
        assertNotNull(notifications.getNotification("m2", 1));
        Notification n = notifications.getNotification("chat-5", 1);
        assertEquals("msgs", n.getChannelId());
        assertEquals("Hi", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("See you", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(event(web, "1", "pushNotificationReceived").contains("\"id\":\"m2\""));

        push("d1", "kind", "sync"); // neither title nor body: not shown, still on the page
        // Only m1 and m2 were shown, so the data-only push added nothing.
        assertEquals(2, notifications.size());
        assertTrue(web.answer("1").contains("\"kind\":\"sync\""));

        String tapped = event(open(n.contentIntent), "2", "pushNotificationActionPerformed");
        assertTrue(tapped, tapped.contains("\"id\":\"m1\"") && tapped.contains("\"tag\":\"chat-5\"") && tapped.contains("\"body\":\"See you\""));
    }

    @Test
    public void callPushRingsAndAnswerCancelsTheRingAndOpensTheCall() {
        Notification n = callPush();
        assertEquals("calls_ring", n.getChannelId());
        // Both flags are masked out before comparing, so other flags the builder sets do not
        // matter.
        int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_INSISTENT;
        assertEquals(flags, n.flags & flags);
        assertEquals(IncomingCallActivity.class.getName(), shadowOf(n.fullScreenIntent).getSavedIntent().getComponent().getClassName());
        // Decline is action 0 and Answer is action 1; the taps below rely on that order.
        assertEquals("Отклонить", n.actions[0].title);
        assertEquals("Ответить", n.actions[1].title);

        String answered = event(open(n.actions[1].actionIntent), "1", "pushNotificationActionPerformed");
        assertNull(notifications.getNotification("call-7", 1));
        // "/call/7" has no query, so answer=1 joins with '?'; the slashes appear escaped as \/ in
        // the JSON.
        assertTrue(answered, answered.contains("\"url\":\"\\/call\\/7?answer=1\""));
    }

    @Test
    public void declineCancelsTheRingAndTellsTheServer() throws Exception {
        web.call("1", "VikiCall", "setToken", "{\"token\":\"tk\"}");
        // The port comes from the configured server url, so CallDeclineReceiver's POST reaches
        // this server.
        AppServer server = new AppServer(Uri.parse(CapConfig.loadDefault(app).getServerUrl()).getPort());
        try {
            callPush().actions[0].actionIntent.send();
            // Running the looper delivers the broadcast to CallDeclineReceiver, which cancels the
            // ring before it starts its request thread.
            web.last();
            assertNull(notifications.getNotification("call-7", 1));
            // The POST runs on its own thread, so the test waits up to 500 pauses of 10 ms for it
            // to be recorded.
            for (int i = 0; i < 500 && server.declines.isEmpty(); i++) WebSide.pause();
            assertArrayEquals(new String[] { "tk", "call-7", "+7900" }, server.declines.get(0));
        } finally {
            server.stop();
        }
    }

    @Test
    public void callScreenShowsTheCallerAndAnswersOrDeclines() {
        // With no caller, tag or url, the message id c2 becomes the tag and the answer url falls
        // back to /?app=1.
        push("c2", "type", "call", "title", "Ivan", "body", "Video call");
        Intent shown = shadowOf(notifications.getNotification("c2", 1).fullScreenIntent).getSavedIntent();
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        assertEquals("Ivan", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Video call", ((TextView) screen.findViewById(R.id.body)).getText().toString());
        screen.findViewById(R.id.answer).performClick();
        Intent answer = shadowOf(screen).getNextStartedActivity();
        assertEquals("/?app=1&answer=1", answer.getStringExtra("url"));
        assertEquals("c2", answer.getStringExtra("stop_tag"));
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(IncomingCallActivity.class, shown).setup().get();
        screen.findViewById(R.id.decline).performClick();
        // The decline broadcast is only delivered when the looper runs; this test checks just the
        // cancelled ring and the finished screen.
        web.last();
        assertNull(notifications.getNotification("c2", 1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cancelPushRemovesTheCallAndNothingReachesThePage() {
        callPush();
        event(web, "1", "pushNotificationReceived");
        push("x1", "type", "cancel", "tag", "call-7");
        assertNull(notifications.getNotification("call-7", 1));
        // answer cleared the listener's reply, so an empty last script shows that the cancel push
        // sent nothing to the page.
        assertEquals("", web.last());
    }
}
