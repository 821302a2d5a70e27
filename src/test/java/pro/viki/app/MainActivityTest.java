/*
 * Robolectric tests that MainActivity's bridge carries the app's plugins and that VikiCall's
 * setToken stores its token in the "viki" preferences.
 */
package pro.viki.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheBridgeWithTheAppsPluginsEachTime() {
        // Two starts in one test check that the plugins are registered on every onCreate, not only
        // the first.
        for (int start = 0; start < 2; start++) {
            WebSide web = WebSide.start();
            for (String plugin : new String[] { "VikiCall", "VikiContacts", "PushNotifications" }) {
                assertNotNull(plugin, web.activity.getBridge().getPlugin(plugin));
            }
        }
    }

    @Test
    public void setTokenSavesTheTokenAndAMissingOneAsEmpty() {
        WebSide web = WebSide.start();
        String js = web.call("1", "VikiCall", "setToken", "{\"token\":\"abc\"}");
        assertTrue(js, js.contains("\"success\":true"));
        assertEquals("abc", prefs().getString("token", null));

        // With no token in the options the stored value is the empty string, not absent, so the
        // null default is never returned.
        web.call("2", "VikiCall", "setToken", "{}");
        assertEquals("", prefs().getString("token", null));
    }

    /**
     * These are the same preferences and key that CallDeclineReceiver reads its bearer token from.
     */
    static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("viki", Context.MODE_PRIVATE);
    }
}
