package com.jalretra.negocios;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CitunaMessagingService extends FirebaseMessagingService {
    /**
     * Channel id used both when the channel is created and by the builder, so on Android O and
     * later the notification is posted into that high-importance channel.
     */
    private static final String CHANNEL = "cituna_reservas";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Passes the token on to the Capacitor plugin so the web layer can learn it; the stored
        // binding is left unchanged.
        PushNotificationsPlugin.onNewToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remote) {
        Map<String, String> data = remote.getData();
        SharedPreferences prefs = CitunaPushPlugin.preferences(this);
        // Only show messages addressed to this installation's active binding
        if (
            !prefs.getBoolean("active", false) ||
            !prefs.getString("installationId", "").equals(data.get("installationId")) ||
            !prefs.getString("binding", "").equals(data.get("binding"))
        ) return;

        String type = data.get("type");
        String eventId = data.get("eventId");
        boolean booking = "booking".equals(type);
        boolean test = "test".equals(type);
        // The eventId must be exactly 36 hex digits or hyphens, with hyphen positions not checked.
        // It later builds the notification tag and request code, so any other shape is dropped
        // silently.
        if ((!booking && !test) || eventId == null || !eventId.matches("[a-fA-F0-9-]{36}")) return;
        // On Android 13 and later, posting without the runtime permission would not be shown, so
        // the method stops here.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return;

        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                CHANNEL,
                "Nuevas reservas",
                NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Avisos de nuevas citas de tu negocio en Cituna");
            // Runs on every message; creating a channel whose id already exists does not reset its
            // importance or the user's settings.
            manager.createNotificationChannel(channel);
        }

        String date = data.get("date");
        Uri.Builder link = new Uri.Builder()
            .scheme("cituna")
            .authority("agenda")
            .appendQueryParameter("event", eventId)
            .appendQueryParameter("binding", data.get("binding"));
        // The date is added only when it has the shape of four digits, two digits and two digits
        // separated by dashes. Otherwise the link still opens, with no date.
        if (date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            link.appendQueryParameter("date", date);
        }
        Intent intent = new Intent(this, MainActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(link.build())
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(
            this,
            eventId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_cituna)
            .setColor(0xFF304E43)
            .setContentTitle(test ? "Cituna · Aviso de prueba" : "Cituna · Nueva cita")
            .setContentText(test ? "Los avisos funcionan en este móvil." : "Tienes una nueva reserva. Abre Cituna para ver los detalles.")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        // Tag "cituna:"+eventId with id 0 means a redelivered event replaces its notification, and
        // setOnlyAlertOnce keeps the replacement from alerting again.
        manager.notify("cituna:" + eventId, 0, notification.build());
    }
}
