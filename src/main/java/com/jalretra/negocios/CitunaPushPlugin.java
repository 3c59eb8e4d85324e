/*
 * Capacitor plugin "CitunaPush" with status, bind and deactivate for the web layer. All three work
 * on the private "cituna_push_binding" preferences that CitunaMessagingService reads to filter
 * messages. bind must run before any message can be shown, and deactivate wipes the binding and
 * removes posted notifications.
 */
package com.jalretra.negocios;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.FirebaseApp;

@CapacitorPlugin(name = "CitunaPush")
public class CitunaPushPlugin extends Plugin {
    /**
     * Package-private so that the messaging service opens the same preference file.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("cituna_push_binding", Context.MODE_PRIVATE);
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject data = new JSObject();
        // True when at least one FirebaseApp exists for this context.
        data.put("configured", !FirebaseApp.getApps(getContext()).isEmpty());
        data.put("active", preferences(getContext()).getBoolean("active", false));
        data.put("binding", preferences(getContext()).getString("binding", ""));
        data.put("permitted", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        call.resolve(data);
    }

    @PluginMethod
    public void bind(PluginCall call) {
        String installationId = call.getString("installationId");
        String binding = call.getString("binding");
        // Rejects a missing value or one that is not 36 hex digits or hyphens, the same shape the
        // service requires for eventId.
        if (
            installationId == null ||
            binding == null ||
            !installationId.matches("[a-fA-F0-9-]{36}") ||
            !binding.matches("[a-fA-F0-9-]{36}")
        ) {
            call.reject("Identificador de avisos inválido.");
            return;
        }
        preferences(getContext())
            .edit()
            .putBoolean("active", true)
            .putString("installationId", installationId)
            .putString("binding", binding)
            .commit();
        call.resolve();
    }

    @PluginMethod
    public void deactivate(PluginCall call) {
        // Clearing removes the active flag too, so the service drops every message until bind runs
        // again.
        preferences(getContext()).edit().clear().commit();
        NotificationManager manager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
        call.resolve();
    }
}
