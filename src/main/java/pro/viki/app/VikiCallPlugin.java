/*
 * Capacitor plugin whose setToken method, called from JS, stores the given token string in the
 * private "viki" preferences under the key "token".
 */
package pro.viki.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Сохраняет токен, переданный из JS, в SharedPreferences "viki".
 */
@CapacitorPlugin(name = "VikiCall")
public class VikiCallPlugin extends Plugin {

    @PluginMethod
    public void setToken(PluginCall call) {
        String token = call.getString("token", "");
        SharedPreferences sp = getContext().getSharedPreferences("viki", Context.MODE_PRIVATE);
        // apply() writes in the background, and a null token is stored as an empty string, so the
        // saved value is never null.
        sp.edit().putString("token", token != null ? token : "").apply();
        call.resolve();
    }
}
