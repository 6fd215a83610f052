/*
 * Runs the app's Firebase messaging and instance-ID services under Robolectric and checks what
 * they leave behind. A message must post a notification whose title, text, icon and color come
 * from it, and a tap intent that makes WebViewActivity load the message's path under the site
 * root. The activity's singleTop launch mode must let that tap reach a screen that is already
 * open, and a refresh must update the stored device token. Every notification check goes through
 * receive, which calls onMessageReceived directly and expects exactly one notification in the
 * manager.
 */
package br.com.dalnorix.basewebview.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.webkit.WebView;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.WebViewActivity;
import br.com.dalnorix.basewebview.utils.PreferenceUtils;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MessagingTest {

    /**
     * Robolectric's application for the current test; the services and the screen read resources
     * and system services from it.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    private Notification receive(RemoteMessage message) {
        Robolectric.setupService(OxappFirebaseMessagingService.class).onMessageReceived(message);
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Throws a NullPointerException when the notification has no title, so a missing title fails
     * the test instead of comparing null.
     */
    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    private static String loadedUrl(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * A data-only message: title, body and action_path all travel as data with no notification
     * part, so the service must build the notification from them.
     */
    private Notification orderNotification() {
        return receive(new RemoteMessage.Builder("app@fcm.example")
                .addData("title", "Pedido").addData("body", "Saiu para entrega").addData("action_path", "orders/7").build());
    }

    @Test
    public void dataMessagePostsANotificationThatOpensItsPath() {
        Notification notification = orderNotification();
        assertEquals("Pedido", title(notification));
        assertEquals("Saiu para entrega", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.notification_icon, notification.getSmallIcon().getResId());
        assertEquals(ContextCompat.getColor(application, R.color.colorAccent), notification.color);

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, tap).setup().get();
        assertEquals("https://app.example/orders/7", loadedUrl(activity));
    }

    @Test
    public void openScreenLoadsThePathOfANewIntent() throws Exception {
        // Flag 0 asks for no extra metadata. The launch mode read here comes from the manifest,
        // and singleTop makes a tap reach the running screen's onNewIntent instead of stacking a
        // second screen.
        ActivityInfo info = application.getPackageManager().getActivityInfo(new ComponentName(application, WebViewActivity.class), 0);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);

        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class).setup();
        // The screen is already set up with its home page, so the assert proves that the new
        // intent, not the first creation, loads the tapped path.
        controller.newIntent(shadowOf(orderNotification().contentIntent).getSavedIntent());
        assertEquals("https://app.example/orders/7", loadedUrl(controller.get()));
    }

    @Test
    public void notificationTitleComesFromTheNotificationPartOrTheAppName() {
        Bundle bundle = new Bundle();
        // The gcm.n. keys are how a notification payload arrives inside the message bundle, and
        // gcm.n.e set to 1 marks the bundle as carrying one, so getNotification gives the title
        // and body below.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", "Promoção");
        bundle.putString("gcm.n.body", "Só hoje");
        Notification notification = receive(new RemoteMessage(bundle));
        assertEquals("Promoção", title(notification));
        assertEquals("Só hoje", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // The cancelAll above empties the manager, because receive expects a single notification.
        // A data message with a body but no title must get the app's name as its title.
        notification = receive(new RemoteMessage.Builder("app@fcm.example").addData("body", "Sem título").build());
        assertEquals(application.getString(R.string.app_name), title(notification));
    }

    @Test
    public void tokenRefreshStoresTheTokenOfFirebaseInstanceId() {
        // FirebaseInitProvider sets up the default FirebaseApp; it runs only when none exists yet,
        // so an app left by an earlier test in the same process is reused.
        if (FirebaseApp.getApps(application).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class);
        }
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(application.getPackageName());
        // Resolving the action against the manifest proves the service is declared for
        // INSTANCE_ID_EVENT, so the system would route the event to it.
        ResolveInfo service = application.getPackageManager().resolveService(event, 0);
        assertEquals(OxappFirebaseInstanceIDService.class.getName(), service.serviceInfo.name);

        PreferenceUtils.set("FIREBASE_TOKEN", "old-token");
        // startCommand with flags 0 and startId 1 runs onStartCommand, which in the
        // FirebaseInstanceIdService base used here calls onTokenRefresh for this action.
        Robolectric.buildService(OxappFirebaseInstanceIDService.class, event).create().startCommand(0, 1);
        // Setting old-token first makes the null check prove that the refresh overwrote the stored
        // value; null is the token the test expects FirebaseInstanceId to give in this
        // environment.
        assertNull(PreferenceUtils.get("FIREBASE_TOKEN"));
    }
}
