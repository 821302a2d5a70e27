package pro.viki.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * Старт приложения: Capacitor BridgeActivity с плагинами VikiCall и VikiContacts.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(VikiCallPlugin.class);
        registerPlugin(VikiContactsPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The Answer action carries stop_tag: its ring notification is cancelled.
        String stopTag = intent.getStringExtra("stop_tag");
        if (stopTag != null) CallActions.stop(this, stopTag);
    }
}
