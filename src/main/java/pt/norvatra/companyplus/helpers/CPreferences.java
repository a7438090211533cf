/*
 * Stores login, session, worker, language, environment, notification and Firebase data in one
 * private SharedPreferences file, and every access goes through the static Companion instance. The
 * SharedPreferences object and a single Editor are cached in static fields, created lazily by get
 * and initEditor; each setter writes through that shared editor and commits at once. Getters read
 * only the cached object and fall back to defaults while it is still null, so get(context) or a
 * setter must run first for stored values to show. User details are kept as Gson JSON strings, and
 * topics as one comma-joined string.
 */
package pt.norvatra.companyplus.helpers;

import kotlin.collections.CollectionsKt;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import pt.norvatra.companyplus.ws.model.UserDetails;

import kotlin.text.StringsKt;

@SuppressLint("CommitPrefEdits")
/**
 * Helpers que retorna as prefrencias da aplicação.
 */
public final class CPreferences {

    public static final String PASSWORD_KEY = "password_Key";
    private static final String REQUEST_NOTIFICATIONS = "request_notification_permission";
    private static final String SESSION_TOKEN_KEY = "session_token";
    private static final String LOGIN_WELCOME_MSG_KEY = "login_welcome_msg_key";
    private static final String USER_DETAILS_KEY = "logged_user_details";
    private static final String APP_LANGUAGE = "app_lang";
    private static final String WORKER_SESSION_TOKEN_KEY = "worker_session_token";
    private static final String WORKER_USER_DETAILS_KEY = "worker_user_details";
    private static final String FIREBASE_TOKEN_KEY = "firebase_token_Key";
    private static final String NOTIFICATION_SUBSCRIPTION_TOPIC = "notification_topics";

    public static final String ENVIRONMENT = "environment";

    public static final String ENVIRONMENT_KEY = "environment_key";
    private static final String SHARED_PREFERENCES = "cplus_prefs";
    /**
     * Single access point; the class has no instance members, so all state lives in the static
     * fields below.
     */
    public static final CPreferencesCompanion Companion = new CPreferencesCompanion();

    /**
     * Shared by every setter once created. Edits from different callers all pass through this same
     * editor.
     */
    private static SharedPreferences.Editor editor = null;
    /**
     * Stays null until get(context) or a setter runs; the read-only getters never fill it
     * themselves.
     */
    private static SharedPreferences prefs;
    public static final String REMEMBER_ME_KEY = "remember_me_Key";
    public static final String USERNAME_KEY = "username_Key";

    public static final class CPreferencesCompanion {
        private CPreferencesCompanion() {
        }

        /**
         * Building the editor goes through get(context), which also fills the prefs cache. That is
         * why any setter call makes later getters return stored values.
         */
        private final SharedPreferences.Editor initEditor(Context context) {
            if (CPreferences.Companion.getEditor() == null) {
                SharedPreferences preferences = get(context);
                CPreferences.Companion.setEditor(preferences != null ? preferences.edit() : null);
            }
            return CPreferences.Companion.getEditor();
        }

        public final boolean canRequestNotificationPermission() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            // Defaults to true both when prefs is not loaded yet and when the flag was never
            // written; only disableRequestNotificationPermission stores false.
            return prefs != null ? prefs.getBoolean(CPreferences.REQUEST_NOTIFICATIONS, true) : true;
        }

        public final void disableRequestNotificationPermission(Context context) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putBoolean(CPreferences.REQUEST_NOTIFICATIONS, false);
                editor.commit();
            }
        }

        public final SharedPreferences get(Context context) {
            if (CPreferences.Companion.getPrefs() == null) {
                CPreferences.Companion.setPrefs(context.getSharedPreferences(CPreferences.SHARED_PREFERENCES, Context.MODE_PRIVATE));
            }
            return CPreferences.Companion.getPrefs();
        }

        public final String getAppLanguage(Context context) {
            String language;
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            // A missing key and unloaded prefs both end as an empty string, which sends control to
            // the locale fallback below.
            if (prefs == null || (language = prefs.getString(CPreferences.APP_LANGUAGE, "")) == null) {
                language = "";
            }
            if (language.length() == 0) {
                // From API 24 the configuration exposes a locale list whose first entry is the
                // primary one; older versions only have the single locale field.
                Locale currentLocale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
                language = currentLocale.getLanguage();
                // Persisting the detected code means later calls return it directly. This lasts
                // until setAppLanguage replaces it or removeAllData drops it.
                CPreferences.Companion.setAppLanguage(context, language);
            }
            return language;
        }

        public final SharedPreferences.Editor getEditor() {
            return CPreferences.editor;
        }

        public final String getEnvironment() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String environment = null;
            if (prefs != null) {
                // Reads the value written by setLoginData; setEnvironment writes ENVIRONMENT_KEY
                // instead, which getEnvironmentKey reads.
                environment = prefs.getString(CPreferences.ENVIRONMENT, "");
            }
            return environment != null ? environment : "";
        }

        public final String getEnvironmentKey() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String environmentKey = null;
            if (prefs != null) {
                environmentKey = prefs.getString(CPreferences.ENVIRONMENT_KEY, "");
            }
            return environmentKey != null ? environmentKey : "";
        }

        public final String getFirebaseToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String token = null;
            if (prefs != null) {
                token = prefs.getString(CPreferences.FIREBASE_TOKEN_KEY, "");
            }
            return token != null ? token : "";
        }

        public final String getLoginMSg() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String welcomeMsg = null;
            if (prefs != null) {
                welcomeMsg = prefs.getString(CPreferences.LOGIN_WELCOME_MSG_KEY, "");
            }
            return welcomeMsg != null ? welcomeMsg : "";
        }

        public final List<String> getNotificationTopics() {
            CharSequence storedTopics;
            ArrayList list;
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            if (prefs == null || (storedTopics = prefs.getString(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC, "")) == null) {
                storedTopics = "";
            }
            // An absent or empty string gives an empty list; otherwise each comma separates a
            // topic, e.g. "news,alerts" gives [news, alerts].
            if (storedTopics.length() == 0) {
                return CollectionsKt.emptyList();
            }
            list = new ArrayList();
            // Split keeps empty pieces, so "a,,b" yields three entries, and a topic that itself
            // contains a comma comes back as two.
            Iterator it = StringsKt.split(storedTopics, new String[]{","}, false, 0).iterator();
            while (it.hasNext()) {
                list.add((String) it.next());
            }
            return CollectionsKt.toList(list);
        }

        public final String getPass() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String password = null;
            if (prefs != null) {
                password = prefs.getString(CPreferences.PASSWORD_KEY, "");
            }
            return password != null ? password : "";
        }

        public final SharedPreferences getPrefs() {
            return CPreferences.prefs;
        }

        public final String getSessionToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String token = null;
            if (prefs != null) {
                token = prefs.getString(CPreferences.SESSION_TOKEN_KEY, "");
            }
            return token != null ? token : "";
        }

        public final UserDetails getUserDetails() {
            UserDetails userDetails = null;
            try {
                Gson gson = new Gson();
                SharedPreferences prefs = CPreferences.Companion.getPrefs();
                // A missing key yields an empty string, which Gson parses to null rather than an
                // object. Malformed JSON throws, is caught below, and also ends as null.
                userDetails = gson.fromJson(prefs != null ? prefs.getString(CPreferences.USER_DETAILS_KEY, "") : null, UserDetails.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userDetails;
        }

        public final String getUsername() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String username = null;
            if (prefs != null) {
                username = prefs.getString(CPreferences.USERNAME_KEY, "");
            }
            return username != null ? username : "";
        }

        public final String getWorkerSessionToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String token = null;
            if (prefs != null) {
                token = prefs.getString(CPreferences.WORKER_SESSION_TOKEN_KEY, "");
            }
            return token != null ? token : "";
        }

        public final UserDetails getWorkerUserDetails() {
            UserDetails userDetails = null;
            try {
                Gson gson = new Gson();
                SharedPreferences prefs = CPreferences.Companion.getPrefs();
                userDetails = gson.fromJson(prefs != null ? prefs.getString(CPreferences.WORKER_USER_DETAILS_KEY, "") : null, UserDetails.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userDetails;
        }

        public final boolean rememberMe(Context context) {
            get(context);
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            return prefs != null ? prefs.getBoolean(CPreferences.REMEMBER_ME_KEY, false) : false;
        }

        public final void removeAllData(Context context) {
            // Clears session, user, worker, language, credential, environment and topic entries.
            // The remember-me flag, Firebase token and notification-permission flag are kept.
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.remove(CPreferences.LOGIN_WELCOME_MSG_KEY);
                editor.remove(CPreferences.SESSION_TOKEN_KEY);
                editor.remove(CPreferences.USER_DETAILS_KEY);
                editor.remove(CPreferences.WORKER_SESSION_TOKEN_KEY);
                editor.remove(CPreferences.WORKER_USER_DETAILS_KEY);
                editor.remove(CPreferences.APP_LANGUAGE);
                editor.remove(CPreferences.USERNAME_KEY);
                editor.remove(CPreferences.PASSWORD_KEY);
                editor.remove(CPreferences.ENVIRONMENT);
                editor.remove(CPreferences.ENVIRONMENT_KEY);
                editor.remove(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC);
                editor.commit();
            }
        }

        public final void removeWorkerUserData(Context context) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                // Each removal is committed on its own, so the final commit runs with nothing left
                // pending.
                SharedPreferences.Editor editorRemove = editor.remove(CPreferences.WORKER_SESSION_TOKEN_KEY);
                if (editorRemove != null) {
                    editorRemove.commit();
                }
                SharedPreferences.Editor editorRemove2 = editor.remove(CPreferences.WORKER_USER_DETAILS_KEY);
                if (editorRemove2 != null) {
                    editorRemove2.commit();
                }
                editor.commit();
            }
        }

        public final void setAppLanguage(Context context, String newLang) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putString(CPreferences.APP_LANGUAGE, newLang);
                editor.commit();
            }
        }

        /**
         * Replacing the editor affects every later setter; with null, the next setter rebuilds it
         * from prefs.
         */
        public final void setEditor(SharedPreferences.Editor editor) {
            CPreferences.editor = editor;
        }

        public final void setEnvironment(Context context, String envKey) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                // Stored under ENVIRONMENT_KEY, so the value is read back through
                // getEnvironmentKey, not getEnvironment.
                SharedPreferences.Editor editorPutString = editor.putString(CPreferences.ENVIRONMENT_KEY, envKey);
                if (editorPutString != null) {
                    editorPutString.commit();
                }
            }
        }

        public final void setFirebaseToken(Context context, String token) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putString(CPreferences.FIREBASE_TOKEN_KEY, token);
                editor.commit();
            }
        }

        public final void setLoginData(Context context, String username, String password, String token, String environment, String welcomeMsg, boolean rememberMe) {
            // All login fields go into one batch with a single commit, so they are stored
            // together.
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putString(CPreferences.USERNAME_KEY, username);
                editor.putString(CPreferences.PASSWORD_KEY, password);
                editor.putBoolean(CPreferences.REMEMBER_ME_KEY, rememberMe);
                editor.putString(CPreferences.SESSION_TOKEN_KEY, token);
                editor.putString(CPreferences.ENVIRONMENT, environment);
                editor.putString(CPreferences.LOGIN_WELCOME_MSG_KEY, welcomeMsg);
                editor.commit();
            }
        }

        public final void setNotificationTopics(Context context, List<String> topics) {
            // An empty list is stored as an empty string, which getNotificationTopics reads back
            // as an empty list.
            String join = !topics.isEmpty() ? TextUtils.join(",", topics) : "";
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putString(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC, join);
                editor.commit();
            }
        }

        /**
         * Replaces the cache every getter reads; initEditor only builds its editor through get
         * when no editor exists yet.
         */
        public final void setPrefs(SharedPreferences sharedPreferences) {
            CPreferences.prefs = sharedPreferences;
        }

        public final void setUserDetails(Context context, UserDetails userDetails) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                // Gson writes a null userDetails as the text "null", which getUserDetails parses
                // back to null.
                editor.putString(CPreferences.USER_DETAILS_KEY, new Gson().toJson(userDetails));
                editor.commit();
            }
        }

        public final void setWorkerSessionToken(Context context, String token) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                if (token == null) {
                    // A null token is stored as empty, so getWorkerSessionToken returns the same
                    // empty string as when nothing was stored.
                    token = "";
                }
                editor.putString(CPreferences.WORKER_SESSION_TOKEN_KEY, token);
                editor.commit();
            }
        }

        public final void setWorkerUserDetails(Context context, UserDetails userDetails) {
            SharedPreferences.Editor editor = initEditor(context);
            if (editor != null) {
                editor.putString(CPreferences.WORKER_USER_DETAILS_KEY, new Gson().toJson(userDetails));
                editor.commit();
            }
        }
    }
}
