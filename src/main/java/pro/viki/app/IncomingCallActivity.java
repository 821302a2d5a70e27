/*
 * Shows the incoming-call screen from the extras of the ring notification's full-screen intent:
 * title and body, with defaults when they are absent, and two buttons. Answer starts MainActivity
 * through CallActions.answer, and Decline sends CallActions.decline's broadcast. Either way the
 * screen finishes, and the tag read in onCreate ties both actions to the ring notification.
 */
package pro.viki.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Экран входящего звонка поверх lock screen: кто звонит, «Ответить» и «Отклонить».
 */
public class IncomingCallActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        Intent in = getIntent();
        String tag = in.getStringExtra("tag");
        // Title and body as the notification shows them.
        String title = in.getStringExtra("title");
        String body = in.getStringExtra("body");
        ((TextView) findViewById(R.id.title)).setText(title != null ? title : "Viki");
        ((TextView) findViewById(R.id.body)).setText(body != null ? body : "");

        findViewById(R.id.answer).setOnClickListener(v -> {
            // A missing url is passed on as null, and CallActions.answer then uses /?app=1.
            startActivity(CallActions.answer(this, in.getStringExtra("url"), tag));
            finish();
        });
        findViewById(R.id.decline).setOnClickListener(v -> {
            sendBroadcast(CallActions.decline(this, tag, in.getStringExtra("caller")));
            finish();
        });
    }
}
