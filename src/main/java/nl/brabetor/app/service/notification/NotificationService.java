package nl.brabetor.app.service.notification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.common.util.concurrent.NamedThreadFactory;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import me.leolin.shortcutbadger.ShortcutBadger;

import nl.brabetor.app.R;
import nl.brabetor.app.activity.WebActivity;
import nl.brabetor.app.core.presentation.MainActivity;
import nl.brabetor.app.helper.SharedPreferencesHelper;
import nl.brabetor.app.push.controller.PushRequestController;
import nl.brabetor.app.push.model.PushNotificationModel;
import unnamed.Link;
import unnamed.LinkType;

/**
 * Receives FCM token updates and data messages, and turns each data message into a system
 * notification.
 */
public class NotificationService extends FirebaseMessagingService {


    // Override onNewToken to get new token
    @Override
    public void onNewToken(@NonNull String token) {
        Log.i("firebase_study","Token updated: " + token);
        // The token is saved before registration is attempted, so it is kept even if the register
        // request fails.
        SharedPreferencesHelper.putString(getApplicationContext(), "push_id_key", token);
        PushNotificationModel pushNotificationModel =
                new PushNotificationModel( "android", token,"firebase", token);
        PushRequestController pushRequestController = new PushRequestController();
        pushRequestController.register(pushNotificationModel, (response, errorStatus) -> {
        });
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();
        // Only messages with a data payload produce a notification. Messages with an empty data
        // map are ignored here.
        if (data.size() > 0 ) {
            if( data.get("badge")!= null) {
                // A badge that is not a decimal integer is left out; the message still shows.
                try {
                    final int badge = Integer.parseInt(data.get("badge"));
                    ShortcutBadger.applyCount(getApplicationContext(), badge);
                } catch (NumberFormatException e) {
                    Log.w("firebase_study", "bad badge " + data.get("badge"));
                }
            }
            Intent intent = createIntent(this, data);
            final String title = data.get("title");
            final String description = data.get("description");
            final String imageUriThumb = data.get("image");
            postNotification(this, intent, title, description, imageUriThumb);
        }
    }

    /**
     *
     * @param context the current context for the new intent
     * @param data  the data passed by Firebase SDK
     * @return the new VALID Intent for a navigation event
     */
    public static Intent createIntent(Context context, Map<String, String> data) {
        // A missing type becomes "" because switching on a null String throws, and "" falls
        // through to the default case.
        final String type = data.get("type") == null ? "" : data.get("type");
        Intent intent = null;
        switch (type) {
            case "WEBSITE":
                final String url = data.get("url");
                final String external = data.get("external");
                if (!TextUtils.isEmpty(url)) {
                    if("true".equals(external)) {
                        // Open URL in external Android browser
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // The external browser is used only if some installed activity resolves
                        // the URL; otherwise intent stays null and the URL opens in WebActivity
                        // instead.
                        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
                        if (componentName != null && !TextUtils.isEmpty(componentName.getPackageName())) {
                            intent.setPackage(componentName.getPackageName());
                        } else {
                            intent = null;
                        }
                    }

                    if(intent == null) {
                        // Open URL in WebActivity
                        intent = new Intent(context, WebActivity.class);
                        // A unique action makes each intent distinct for PendingIntent matching,
                        // which ignores extras. Without it, a new notification could reuse an
                        // earlier PendingIntent that carries the old url.
                        intent.setAction(Long.toString(System.currentTimeMillis()));
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intent.putExtra("url", url);
                    }
                }
                break;
            case "CATEGORY":
                //TODO: Implement category activity

                break;
            case "FLYER_PAGE":
                int flyerId, pageId;
                final String id = data.get("id");
                final String page = data.get("page");
                try {
                    flyerId = Integer.parseInt(id);
                    // An empty or missing page defaults to 0. A null or non-numeric id or page
                    // leaves intent null, which leads to the MainActivity fallback.
                    pageId = TextUtils.isEmpty(page) ? 0: Integer.parseInt(page);
                    // Open the flyer page in MainActivity
                    intent = new Intent(context, MainActivity.class);
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("notification_link", new Link(LinkType.FLYER_PAGE, flyerId, pageId, null));
                } catch (NumberFormatException e) {
                    // NOTE: Cannot do anything with the invalid param.
                }
                break;
            default:
                // NOTE: Either not supported or incomplete. Do nothing.
                break;
        }
        // Every type that builds no intent, including CATEGORY, opens MainActivity.
        return intent == null ? new Intent(context, MainActivity.class)
                .setAction(Long.toString(System.currentTimeMillis())) : intent;
    }

    /**
     * Posts a notification that opens the given intent, with an optional
     * big picture loaded from bigPictureUri.
     */
    public static void postNotification(Context context,
                                        Intent pendingIntent,
                                        String title,
                                        String description,
                                        String bigPictureUri) {
        // All notifications use request code 0 and rely on the intent's unique action to stay
        // distinct. FLAG_IMMUTABLE is added only from API 23, the level where it exists.
        PendingIntent pending = PendingIntent.getActivity(
                context,
                0,
                pendingIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT
        );
        final Uri ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // On Android 8.0 and later, the notification is shown only in an existing channel.
        NotificationManagerCompat.from(context).createNotificationChannel(new NotificationChannelCompat
                .Builder("channel1", NotificationManagerCompat.IMPORTANCE_HIGH).setName("Messages").build());
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel1")
                .setSmallIcon(R.mipmap.app_icon)
                .setColor(context.getResources().getColor(R.color.colorPrimary))
                .setContentTitle(title)
                .setContentText(description)
                .setAutoCancel(true)
                .setSound(ringtone)
                .setContentIntent(pending)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVibrate(new long[] { 1000, 1000 });
        if(!TextUtils.isEmpty(bigPictureUri)) {
            // Picasso's get() loads synchronously, so it runs on its own executor. The calling
            // thread blocks for at most 5 seconds; if the load takes longer, the notification is
            // posted without the image. The executor's thread ends once the load is done.
            ExecutorService imageExecutor = newNetworkIOExecutor();
            Task<Bitmap> handle = Tasks.call(imageExecutor, () ->
                    Picasso.get()
                            .load(bigPictureUri)
                            .resize(720, 720)
                            .centerInside()
                            .onlyScaleDown()
                            .get()
            );
            try {
                Bitmap notificationImage = Tasks.await(handle, 5, TimeUnit.SECONDS);
                builder.setLargeIcon(notificationImage);
                builder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                        .bigPicture(notificationImage)
                        .bigLargeIcon((Bitmap) null)
                );
            } catch (ExecutionException | InterruptedException | TimeoutException e) {
                Log.d("firebase_study", "without image");
            } finally {
                imageExecutor.shutdown();
            }
        }
        // The id comes from the current time truncated to int, so successive notifications do not
        // replace each other. Two notifications posted in the same millisecond share an id.
        NotificationManagerCompat.from(context).notify((int) System.currentTimeMillis(), builder.build());
    }

    /**
     * Each call creates a new single-thread executor whose thread has a recognizable name.
     */
    static ExecutorService newNetworkIOExecutor() {
        return Executors.newSingleThreadExecutor(new NamedThreadFactory("MY-Firebase-Messaging-Network-Io"));
    }

    /**
     * Builds a FLYER_PAGE notification without an image for the given id and page. It goes through
     * the same intent and posting path as pushed messages.
     */
    public static void generateNotificationTEST(Context context, String id, String page) {
        Map<String, String> testData = new HashMap<>();
        testData.put("title", "Kingbee");
        testData.put("description", "Welcome Welcome Welcome Welcome");
        testData.put("type", "FLYER_PAGE");
        testData.put("id", id);
        testData.put("page", page);
        postNotification(context, createIntent(context, testData), testData.get("title"),testData.get("description"), testData.get("image"));
    }
}
