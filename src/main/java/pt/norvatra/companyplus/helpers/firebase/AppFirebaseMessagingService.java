/*
 * Turns each incoming push message into a system notification. sendNotification reads title, body,
 * colour and image URLs from the notification payload, or from a JSON string in the data map when
 * there is none. It also reads an element id and type used to deep-link into a chat. The parsed
 * colour is stored in mColor, and both channel creation and the builder read it, so it must be set
 * first. getChannelId produces the channel id used for the channel, the builder and the notify
 * tag. When image URLs are present, the images are fetched on a background thread and the
 * notification is posted afterwards.
 */
package pt.norvatra.companyplus.helpers.firebase;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.random.Random;

import org.json.JSONException;
import org.json.JSONObject;

import pt.norvatra.companyplus.CompanyPlus;
import pt.norvatra.companyplus.R;
import pt.norvatra.companyplus.activities.SplashActivity;
import pt.norvatra.companyplus.helpers.CPreferences;

@SuppressLint("LongLogTag")
public final class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Base channel id. getChannelId extends it when remember-me is on.
     */
    private final String CHANNEL_ID = "cplus";
    /**
     * Set by sendNotification from the message colour, then used as the channel light colour and
     * the notification accent colour.
     */
    private int mColor;

    /**
     * Creating a channel that already exists does not fail. This lets every message call it before
     * posting.
     */
    private final void createNotificationChannel(NotificationManager mNotificationManager) {
        // Channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel notificationChannel = new NotificationChannel(getChannelId(), name, NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setLightColor(this.mColor);
            if (mNotificationManager != null) {
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
        }
    }

    /**
     * Blocking network fetch, so it is called only from the executor thread. An empty URL or any
     * failure while connecting or decoding gives null, and callers then simply leave the image
     * out.
     */
    private final Bitmap getAsyncImage(String imgUrl) {
        if (imgUrl == null || imgUrl.length() == 0) {
            return null;
        }

        try {
            URLConnection conn = new URL(imgUrl).openConnection();
            conn.connect();

            try (InputStream input = conn.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Without remember-me the id is "cplus". With remember-me it becomes "cplus-" plus the
     * environment key, "-", the mode name and "_chat". The value is read anew at each call, so the
     * channel and the builder use the same id only while these settings stay unchanged.
     */
    private final String getChannelId() {
        String channelId = CHANNEL_ID;
        CompanyPlus.Companion companion = CompanyPlus.Companion;
        if (companion.getInstance().getRememberMe()) {
            channelId = CHANNEL_ID + "-" + CPreferences.Companion.getEnvironmentKey() + "-" + companion.getMODE().name() + "_chat";
        }

        return channelId;
    }

    /**
     * Input of at least seven characters with hex digits at positions 1-6 is read as a colour. For
     * example, "#1A2B3C" gives red 26, green 43 and blue 60 at full alpha. Any other input gives
     * (49, 179, 238).
     */
    private final int hex2Rgb(String colorStr) {
        // The first character is not checked, so "X1A2B3C" also parses, and characters after
        // position 6 are ignored. A null argument would throw, but sendNotification always passes
        // a non-null string.
        if (colorStr.length() >= 7 && colorStr.substring(1, 7).matches("[0-9a-fA-F]{6}")) {
            int red = Integer.valueOf(colorStr.substring(1, 3), 16);

            int green = Integer.valueOf(colorStr.substring(3, 5), 16);

            int blue = Integer.valueOf(colorStr.substring(5, 7), 16);

            return Color.argb(255, red, green, blue);
        } else {
            return Color.argb(255, 49, 179, 238);
        }
    }

    /**
     * Builds and posts one notification. A title of "Company Plus" is used only when neither
     * payload sets one.
     */
    private final void sendNotification(final RemoteMessage remoteMessage) {
        String title = "Company Plus";
        String body = "";
        String iconUrl = "";
        String imageUrl = "";
        String colorStr = "";
        int element_id = -1;
        String element_type = "";
        JSONObject msgObj = null;

        RemoteMessage.Notification notification;
        JSONObject dataMsgObj = null;
        try {
            Map<String, String> data = remoteMessage.getData();
            // If this fails, dataMsgObj stays null, and reading "message" below throws into the
            // catch, leaving the defaults.
            dataMsgObj = new JSONObject(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // A notification payload takes precedence. The data "message" is read only when there
            // is none.
            notification = remoteMessage.getNotification();

            if (notification != null) {
                // A notification with no title gives an empty title, not the "Company Plus"
                // default.
                title = notification.getTitle();
                if (title == null) {
                    title = "";
                }

                body = notification.getBody();
                if (body == null) {
                    body = "";
                }

                colorStr = notification.getColor();
                if (colorStr == null) {
                    colorStr = "";
                }

                iconUrl = notification.getIcon();
                if (iconUrl == null) {
                    iconUrl = "";
                }

                Uri imageUri = notification.getImageUrl();
                if (imageUri != null) {
                    imageUrl = imageUri.toString();
                }
            } else {
                // Data-only message: the content is a JSON string under "message"
                String message = dataMsgObj.optString("message", "");

                // getString throws when "color", "title" or "body" is missing. Fields assigned
                // before that keep their new values and the rest keep their defaults. For example,
                // without "color" the title remains "Company Plus". Icon and image are optional
                // and default to "".
                if (message.length() != 0) {
                    msgObj = new JSONObject(message);
                    colorStr = msgObj.getString("color");

                    title = msgObj.getString("title");

                    body = msgObj.getString("body");

                    iconUrl = msgObj.optString("icon");

                    imageUrl = msgObj.optString("image");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be set before createNotificationChannel and the builder read mColor.
        this.mColor = hex2Rgb(colorStr);

        try {
            // "moredata" is a JSON string holding element_id and element_type. When it is absent,
            // the id stays -1 and the type stays "".
            String more = dataMsgObj.optString("moredata", "");

            if(more.length() != 0) {
                JSONObject moreObj = new JSONObject(more);

                element_id = moreObj.getInt("element_id");
                element_type = moreObj.getString("element_type");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Extras are added only for chats with a positive id. Any other message opens the splash
        // screen plainly.
        if ("chat".equals(element_type) && element_id > 0) {
            intent.putExtra(getPackageName() + ".extra_element_type", element_type);
            intent.putExtra(getPackageName() + ".extra_element_id", element_id);
        }

        // Value in 1 to 998, since the upper bound is exclusive. It is used both as the request
        // code and the notification id, so separate messages usually keep separate intents under
        // FLAG_UPDATE_CURRENT. Equal draws reuse and replace an earlier one.
        final int notificationId = Random.Default.nextInt(1, 999);
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        final Object service = getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationManager notificationManager = service instanceof NotificationManager ? (NotificationManager) service : null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createNotificationChannel(notificationManager);

        // This channel id has to match the one created above, or the notification lands on a
        // channel that does not exist on API 26 and later.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getChannelId())
                .setSmallIcon(R.mipmap.ic_stat_cplus_icon)
                .setColor(this.mColor)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // With no images to fetch, the notification is posted right away on the calling thread.
        if (iconUrl.length() == 0 && imageUrl.length() == 0) {
            if (notificationManager != null) {
                notificationManager.notify(getChannelId(), notificationId, notificationBuilder.build());
            }
        } else {
            final String finalIconUrl = iconUrl;
            final String finalImageUrl = imageUrl;

            // Images are downloaded off the calling thread before the notification is posted
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> {
                final Bitmap iconImage = getAsyncImage(finalIconUrl);
                // Both downloads run one after the other, and an empty URL returns null at once.
                // The notification is posted even when both downloads fail.
                final Bitmap bitmap = getAsyncImage(finalImageUrl);

                if (iconImage != null) {
                    notificationBuilder.setLargeIcon(iconImage);
                }

                if (bitmap != null) {
                    notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(bitmap)
                            .bigLargeIcon((Bitmap) null)
                    );
                }

                if (notificationManager != null) {
                    notificationManager.notify(getChannelId(), notificationId, notificationBuilder.build());
                }
            });
            executor.shutdown();
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Every received message produces a notification, whatever the app's foreground state.
        sendNotification(remoteMessage);
    }
}
