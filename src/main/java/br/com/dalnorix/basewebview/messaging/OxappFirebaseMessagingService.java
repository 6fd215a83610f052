/*
 * Turns each incoming Firebase message into a system notification that opens WebViewActivity.
 * onMessageReceived takes the title and body from the notification payload when there is one,
 * otherwise from the "title" and "body" data keys. It passes them, with the data map, to
 * sendNotification, which builds the intent, the pending intent and the notification. The received
 * message is kept in a field so sendNotification can attach it to the intent.
 */
package br.com.dalnorix.basewebview.messaging;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import br.com.dalnorix.basewebview.R;
import br.com.dalnorix.basewebview.ui.WebViewActivity;
import br.com.dalnorix.basewebview.utils.Constants;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

/**
 * Classe que herda do FirebaseMessagingService e sobrescreve o método para tornar possível a
 * exibição de notificações PUSH ao receber uma nova mensagem.
 */
public class OxappFirebaseMessagingService extends FirebaseMessagingService {

    private final static String TITLE = "title";
    private final static String BODY = "body";
    /**
     * Assigned at the start of every onMessageReceived, before sendNotification reads it to put
     * the whole message into the intent extras.
     */
    private RemoteMessage remoteMessage;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        this.remoteMessage = remoteMessage;
        Map<String, String> data = remoteMessage.getData();

        // The notification payload takes priority over the data keys, but the data map is still
        // forwarded so an action_path inside it reaches the activity.
        if (remoteMessage.getNotification() != null) {
            sendNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData());
        } else if (remoteMessage.getData() != null) {
            // For a data-only message, a missing title or body key yields null; a null title later
            // falls back to the app name.
            sendNotification(data.get(TITLE), data.get(BODY), data);

        } else {

            sendNotification(getString(R.string.app_name), getString(R.string.app_name), remoteMessage.getData());
        }

    }

    /**
     * Cria um Intent com uma PendingAction e a exibe na barra de notificações com os dados do
     * intent (título e conteúdo).
     */
    private void sendNotification(String title, String message, @Nullable Map<String, String> extras) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        if (extras != null) {
            // An "action_path" data entry becomes the ACTION_PATH extra, which WebViewActivity
            // appends to its base URL to open that page.
            if (extras.containsKey("action_path")) {
                intent.putExtra(WebViewActivity.ACTION_PATH, extras.get("action_path"));
            }
            intent.putExtra(Constants.DATA_NOTIFICATION, remoteMessage);
        }

        // A new random request code makes it unlikely that this PendingIntent matches an earlier
        // one, so each notification keeps its own extras; FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, new Random().nextInt() /* Request code */, intent, PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
                .setColor(ContextCompat.getColor(this, R.color.colorAccent))
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(title == null ? getString(R.string.app_name) : title)
                .setContentText(message)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        // A random notification ID makes each message post a separate notification instead of
        // replacing the previous one.
        notificationManager.notify(new Random().nextInt() /* ID of notification */, notificationBuilder.build());
    }
}
