/*
 * Robolectric tests that start MainActivity, reach its Capacitor bridge, and drive the CitunaPush
 * and PushNotifications plugins and CitunaMessagingService as the web layer and Firebase would.
 * start() builds a fresh bridge with notifications permitted. call() invokes a plugin method and
 * stores its resolved or rejected result in answer. receive() feeds a message bundle to a new
 * service instance, and tap() reads back the intent of the notification posted for EVENT. A
 * message only yields a notification after bind() has stored matching ids, so tests bind first and
 * then assert on the shadow notification manager.
 */
package com.jalretra.negocios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * The shadow below replaces ServiceWorkerController for every test in this class, so building the
 * bridge doesn't depend on a real WebView provider.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.ShadowServiceWorkerController.class)
public class AppTest {
    /** On a device the WebView provider answers getInstance(); Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Any caller gets a controller whose settings are null and whose client setter ignores
            // its argument.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /**
     * Hyphenated hex identifiers; the bind test builds invalid ids by lengthening ID or giving it
     * a non-hex first character.
     */
    static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    static final String BINDING = "7c9e6679-7425-40de-944b-e07fc1f90ae7";
    static final String EVENT = "16fd2706-8baf-433b-82eb-8c7fada847da";

    /**
     * Field initializers run before start(), once per test instance, against the application
     * Robolectric prepares for that test.
     */
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    ShadowNotificationManager notifications = shadowOf(manager);
    Bridge bridge;
    /**
     * Holds only the latest plugin response, so each assertion must follow the call that produced
     * it.
     */
    String answer;

    @Before
    public void start() {
        // Sets a current WebView package for Robolectric to report before the activity is built.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // Permission is granted after setup, so every test starts with permitted reported as true.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** Calls a plugin method through the bridge as the web layer does; answer is what it resolves or rejects. */
    void call(String plugin, String method, String... keysAndValues) throws Exception {
        JSObject data = new JSObject();
        // Arguments are read as key and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                // An error takes precedence over a success; a null success result is stored as the
                // text "null", which is what bind is expected to give.
                answer = String.valueOf(error != null ? error : ok);
            }
        };
        // Assertions read answer as soon as this returns, so they rely on the plugin responding
        // before invoke returns.
        bridge.getPlugin(plugin).invoke(method, new PluginCall(handler, plugin, "1", method, data));
    }

    void bind() throws Exception {
        call("CitunaPush", "bind", "installationId", ID, "binding", BINDING);
    }

    void assertStatus(boolean configured, String binding, boolean permitted) throws Exception {
        call("CitunaPush", "status");
        // For example, assertStatus(false, "", true) expects
        // {"configured":false,"active":false,"binding":"","permitted":true}; active follows
        // whether binding is non-empty.
        assertEquals(
            "{\"configured\":" + configured + ",\"active\":" + !binding.isEmpty() + ",\"binding\":\"" + binding
                + "\",\"permitted\":" + permitted + "}",
            answer
        );
    }

    /** Delivers a message addressed to ID and BINDING unless extra keys say otherwise. */
    void receive(String type, String eventId, String... extra) {
        Bundle bundle = new Bundle();
        bundle.putString("installationId", ID);
        bundle.putString("binding", BINDING);
        bundle.putString("type", type);
        bundle.putString("eventId", eventId);
        // Extra pairs are written after the defaults, so passing "installationId", BINDING
        // overrides the preset ID.
        for (int i = 0; i < extra.length; i += 2) bundle.putString(extra[i], extra[i + 1]);
        Robolectric.buildService(CitunaMessagingService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
    }

    Intent tap() {
        // The notification is looked up by tag "cituna:" plus EVENT and id 0; this throws if no
        // such notification was posted.
        return shadowOf(notifications.getNotification("cituna:" + EVENT, 0).contentIntent).getSavedIntent();
    }

    @Test
    public void startLoadsBothPlugins() {
        assertEquals("com.jalretra.negocios", app.getPackageName());
        assertNotNull(bridge.getPlugin("CitunaPush"));
        assertNotNull(bridge.getPlugin("PushNotifications"));
    }

    @Test
    public void statusReportsFirebaseAndPermission() throws Exception {
        // configured stays false until a default FirebaseApp exists.
        assertStatus(false, "", true);
        FirebaseApp firebase = FirebaseApp.initializeApp(
            app,
            new FirebaseOptions.Builder().setApplicationId("1:1:android:1").setProjectId("p").setApiKey("k").build()
        );
        notifications.setNotificationsEnabled(false);
        try {
            assertStatus(true, "", false);
        } finally {
            // Deleting the app in finally keeps later tests from seeing a configured Firebase.
            firebase.delete();
        }
    }

    @Test
    public void bindStoresValidIdsAndRejectsOthers() throws Exception {
        bind();
        assertEquals("null", answer);
        assertStatus(false, BINDING, true);
        // Cases: installationId missing, binding missing, an id one character too long, and a
        // binding with a non-hex character.
        String[][] invalid = {
            { "binding", ID }, { "installationId", ID }, { "installationId", ID + "0", "binding", ID },
            { "installationId", ID, "binding", "g" + ID.substring(1) } };
        for (String[] ids : invalid) {
            call("CitunaPush", "bind", ids);
            assertEquals("{\"message\":\"Identificador de avisos inválido.\"}", answer);
        }
        // Rejected binds leave the earlier valid binding in place.
        assertStatus(false, BINDING, true);
    }

    @Test
    public void deactivateClearsBindingAndNotifications() throws Exception {
        bind();
        // This notification was not posted by the service, yet it must still be gone after
        // deactivate.
        manager.notify(1, new Notification());
        call("CitunaPush", "deactivate");
        assertStatus(false, "", true);
        assertEquals(0, notifications.size());
    }

    @Test
    public void newTokenReachesWebLayer() throws Exception {
        // The registration listener is what turns onNewToken into a {"value": token} answer.
        call("PushNotifications", "addListener", "eventName", "registration");
        Robolectric.buildService(CitunaMessagingService.class).create().get().onNewToken("token-1");
        assertEquals("{\"value\":\"token-1\"}", answer);
    }

    @Test
    public void matchingMessagesPostOneNotificationPerEvent() throws Exception {
        bind();
        receive("booking", EVENT, "date", "2026-12-16");
        Notification booking = notifications.getNotification("cituna:" + EVENT, 0);
        assertEquals("Cituna · Nueva cita", booking.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("cituna_reservas", booking.getChannelId());
        assertEquals("Nuevas reservas", manager.getNotificationChannel("cituna_reservas").getName());
        assertEquals("ic_stat_cituna", app.getResources().getResourceEntryName(booking.getSmallIcon().getResId()));
        assertEquals(Notification.FLAG_AUTO_CANCEL, booking.flags & Notification.FLAG_AUTO_CANCEL);
        Intent tap = tap();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        // A well-formed date is appended to the agenda link after the event and binding.
        assertEquals("cituna://agenda?event=" + EVENT + "&binding=" + BINDING + "&date=2026-12-16", tap.getDataString());

        // Same tag and id as the booking, so the test message replaces it: the count stays 1 and
        // the text changes.
        receive("test", EVENT);
        assertEquals(1, notifications.size());
        assertEquals(
            "Los avisos funcionan en este móvil.",
            notifications.getNotification("cituna:" + EVENT, 0).extras.getString(Notification.EXTRA_TEXT)
        );
    }

    @Test
    public void otherMessagesAreDroppedAndOnlyValidDatesLink() throws Exception {
        // Each message here is dropped: no binding yet, mismatched ids, an unknown type, a missing
        // or malformed event id, and denied permission.
        receive("booking", EVENT);
        bind();
        receive("booking", EVENT, "installationId", BINDING);
        receive("booking", EVENT, "binding", ID);
        receive("reminder", EVENT);
        receive("booking", null);
        receive("booking", EVENT + "&x");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("booking", EVENT);
        assertEquals(0, notifications.size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("booking", EVENT, "date", "16/12/2026");
        // A date not in year-month-day form is left out of the link instead of blocking the
        // notification.
        assertEquals("cituna://agenda?event=" + EVENT + "&binding=" + BINDING, tap().getDataString());
    }
}
