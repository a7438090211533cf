/*
 * Sets up Firebase messaging, stores the registration token, and keeps the stored topic list in
 * step with topic subscriptions. Methods that take a Context write the new topic list to
 * preferences and then call the Context-free overload. That overload only changes the
 * subscriptions with Firebase. An empty topic list is ignored by each method that takes one.
 */
package pt.norvatra.companyplus.helpers.firebase;

import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;

import pt.norvatra.companyplus.CompanyPlus;
import pt.norvatra.companyplus.helpers.CPreferences;

public final class FirebaseHelper {

    public static final FirebaseHelper INSTANCE = new FirebaseHelper();
    /**
     * Must follow INSTANCE, because static fields are initialised in order and this one calls
     * INSTANCE.getClass().
     */
    private static final String tag = INSTANCE.getClass().getSimpleName();

    /**
     * Topic that subscribeToDefaults always includes.
     */
    public static final String CHANNEL_ID = "cplus";

    private FirebaseHelper() { }

    /**
     * Getting the token is asynchronous. On success the token is saved to preferences. On failure
     * nothing is stored, and the failure is logged only in dev mode.
     */
    public final void setup(Context context) {
        FirebaseApp.initializeApp(context);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                if (CompanyPlus.Companion.getDEV_MODE()) {
                    Log.w(FirebaseHelper.tag, "Fetching FCM registration token failed", task.getException());
                }
            } else {
                String token = task.getResult();
                CPreferences.Companion.setFirebaseToken(context, token);

                if (CompanyPlus.Companion.getDEV_MODE()) {
                    Log.d(FirebaseHelper.INSTANCE.getClass().getSimpleName(), "Refreshed token: " + token);
                }
            }
        });
    }

    /**
     * The stored topics are kept and "cplus" is added when missing. That list then replaces the
     * stored topics.
     */
    public final void subscribeToDefaults(Context context) {
        ArrayList<String> topics = new ArrayList<String>();
        if (!CPreferences.Companion.getNotificationTopics().isEmpty()) {
            topics.addAll(CPreferences.Companion.getNotificationTopics());
        }

        if (!topics.contains(CHANNEL_ID)) {
            topics.add(CHANNEL_ID);
        }

        subscribeToTopics(context, topics);
    }

    /**
     * A non-empty list replaces the stored topics as a whole rather than being merged with them.
     * For example, storing ["a"] and then passing ["b"] leaves only ["b"] stored.
     */
    public final void subscribeToTopics(Context context, List<String> topics) {
        if (topics.isEmpty()) {
            return;
        }

        CPreferences.Companion.setNotificationTopics(context, topics);
        subscribeToTopics(topics);
    }

    public final void subscribeToTopics(List<String> topics) {
        if (topics.isEmpty()) {
            return;
        }

        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    /**
     * List.remove drops only the first match, so a topic stored twice stays stored once.
     * Unsubscribing still happens for every topic passed, even those not stored.
     */
    public final void unsubscribeFromTopic(Context context, List<String> topics) {
        if (topics.isEmpty()) {
            return;
        }

        List<String> newTopics = CollectionsKt.toMutableList(CPreferences.Companion.getNotificationTopics());
        for (String topic : topics) {
            if (newTopics.contains(topic)) {
                newTopics.remove(topic);
            }
        }

        CPreferences.Companion.setNotificationTopics(context, newTopics);
        unsubscribeFromTopic(topics);
    }

    /**
     * Changes only the Firebase subscriptions. Stored topics are left as they are.
     */
    public final void unsubscribeFromTopic(List<String> topics) {
        if (topics.isEmpty()) {
            return;
        }

        for (String topic : topics) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
        }
    }
}
