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

import kotlin.jvm.internal.DefaultConstructorMarker;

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
    public static final CPreferencesCompanion Companion = new CPreferencesCompanion(null);

    private static SharedPreferences.Editor editor = null;
    private static SharedPreferences prefs;
    public static final String REMEMBER_ME_KEY = "remember_me_Key";
    public static final String USERNAME_KEY = "username_Key";

    public static final class CPreferencesCompanion {
        private CPreferencesCompanion() {
        }

        public CPreferencesCompanion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private final SharedPreferences.Editor initEditor(Context context) {
            if (CPreferences.Companion.getEditor() == null) {
                SharedPreferences preferences = get(context);
                CPreferences.Companion.setEditor(preferences != null ? preferences.edit() : null);
            }
            return CPreferences.Companion.getEditor();
        }

        public final boolean canRequestNotificationPermission() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            return prefs != null ? prefs.getBoolean(CPreferences.REQUEST_NOTIFICATIONS, true) : true;
        }

        public final void disableRequestNotificationPermission(Context context) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putBoolean(CPreferences.REQUEST_NOTIFICATIONS, false);
                editorInitEditor.commit();
            }
        }

        public final SharedPreferences get(Context context) {
            if (CPreferences.Companion.getPrefs() == null) {
                CPreferences.Companion.setPrefs(context.getSharedPreferences(CPreferences.SHARED_PREFERENCES, 0));
            }
            return CPreferences.Companion.getPrefs();
        }

        public final String getAppLanguage(Context context) {
            String str;
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            if (prefs == null || (str = prefs.getString(CPreferences.APP_LANGUAGE, "")) == null) {
                str = "";
            }
            if ((str.length() == 0 ? 1 : 0) != 0) {
                Locale currentLocale = Build.VERSION.SDK_INT >= 24 ? context.getResources().getConfiguration().getLocales().get(0) : context.getResources().getConfiguration().locale;
                str = currentLocale.getLanguage();
                CPreferences.Companion.setAppLanguage(context, str);
            }
            return str;
        }

        public final SharedPreferences.Editor getEditor() {
            return CPreferences.editor;
        }

        public final String getEnvironment() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.ENVIRONMENT, "");
            }
            return string != null ? string : "";
        }

        public final String getEnvironmentKey() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.ENVIRONMENT_KEY, "");
            }
            return string != null ? string : "";
        }

        public final String getFirebaseToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.FIREBASE_TOKEN_KEY, "");
            }
            return string != null ? string : "";
        }

        public final String getLoginMSg() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.LOGIN_WELCOME_MSG_KEY, "");
            }
            return string != null ? string : "";
        }

        public final List<String> getNotificationTopics() {
            CharSequence string;
            ArrayList list;
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            if (prefs == null || (string = prefs.getString(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC, "")) == null) {
                string = "";
            }
            if ((string.length() == 0 ? 1 : 0) != 0) {
                return CollectionsKt.emptyList();
            }
            list = new ArrayList();
            Iterator it = StringsKt.split(string, new String[]{","}, false, 0).iterator();
            while (it.hasNext()) {
                list.add((String) it.next());
            }
            return CollectionsKt.toList(list);
        }

        public final String getPass() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.PASSWORD_KEY, "");
            }
            return string != null ? string : "";
        }

        public final SharedPreferences getPrefs() {
            return CPreferences.prefs;
        }

        public final String getSessionToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.SESSION_TOKEN_KEY, "");
            }
            return string != null ? string : "";
        }

        public final UserDetails getUserDetails() {
            UserDetails userDetails = null;
            try {
                Gson gson = new Gson();
                SharedPreferences prefs = CPreferences.Companion.getPrefs();
                userDetails = (UserDetails) gson.fromJson(prefs != null ? prefs.getString(CPreferences.USER_DETAILS_KEY, "") : null, UserDetails.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return userDetails;
        }

        public final String getUsername() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.USERNAME_KEY, "");
            }
            return string != null ? string : "";
        }

        public final String getWorkerSessionToken() {
            SharedPreferences prefs = CPreferences.Companion.getPrefs();
            String string = null;
            if (prefs != null) {
                string = prefs.getString(CPreferences.WORKER_SESSION_TOKEN_KEY, "");
            }
            return string != null ? string : "";
        }

        public final UserDetails getWorkerUserDetails() {
            UserDetails userDetails = null;
            try {
                Gson gson = new Gson();
                SharedPreferences prefs = CPreferences.Companion.getPrefs();
                userDetails = (UserDetails) gson.fromJson(prefs != null ? prefs.getString(CPreferences.WORKER_USER_DETAILS_KEY, "") : null, UserDetails.class);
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
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.remove(CPreferences.LOGIN_WELCOME_MSG_KEY);
                editorInitEditor.remove(CPreferences.SESSION_TOKEN_KEY);
                editorInitEditor.remove(CPreferences.USER_DETAILS_KEY);
                editorInitEditor.remove(CPreferences.WORKER_SESSION_TOKEN_KEY);
                editorInitEditor.remove(CPreferences.WORKER_USER_DETAILS_KEY);
                editorInitEditor.remove(CPreferences.APP_LANGUAGE);
                editorInitEditor.remove(CPreferences.USERNAME_KEY);
                editorInitEditor.remove(CPreferences.PASSWORD_KEY);
                editorInitEditor.remove(CPreferences.ENVIRONMENT);
                editorInitEditor.remove(CPreferences.ENVIRONMENT_KEY);
                editorInitEditor.remove(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC);
                editorInitEditor.commit();
            }
        }

        public final void removeWorkerUserData(Context context) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                SharedPreferences.Editor editorRemove = editorInitEditor.remove(CPreferences.WORKER_SESSION_TOKEN_KEY);
                if (editorRemove != null) {
                    editorRemove.commit();
                }
                SharedPreferences.Editor editorRemove2 = editorInitEditor.remove(CPreferences.WORKER_USER_DETAILS_KEY);
                if (editorRemove2 != null) {
                    editorRemove2.commit();
                }
                editorInitEditor.commit();
            }
        }

        public final void setAppLanguage(Context context, String newLang) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.APP_LANGUAGE, newLang);
                editorInitEditor.commit();
            }
        }

        public final void setEditor(SharedPreferences.Editor editor) {
            CPreferences.editor = editor;
        }

        public final void setEnvironment(Context context, String envKey) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                SharedPreferences.Editor editorPutString = editorInitEditor.putString(CPreferences.ENVIRONMENT_KEY, envKey);
                if (editorPutString != null) {
                    editorPutString.commit();
                }
            }
        }

        public final void setFirebaseToken(Context context, String token) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.FIREBASE_TOKEN_KEY, token);
                editorInitEditor.commit();
            }
        }

        public final void setLoginData(Context context, String username, String password, String token, String environment, String welcomeMsg, boolean rememberMe) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.USERNAME_KEY, username);
                editorInitEditor.putString(CPreferences.PASSWORD_KEY, password);
                editorInitEditor.putBoolean(CPreferences.REMEMBER_ME_KEY, rememberMe);
                editorInitEditor.putString(CPreferences.SESSION_TOKEN_KEY, token);
                editorInitEditor.putString(CPreferences.ENVIRONMENT, environment);
                editorInitEditor.putString(CPreferences.LOGIN_WELCOME_MSG_KEY, welcomeMsg);
                editorInitEditor.commit();
            }
        }

        public final void setNotificationTopics(Context context, List<String> topics) {
            String join = topics.isEmpty() ^ true ? TextUtils.join(",", topics) : "";
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.NOTIFICATION_SUBSCRIPTION_TOPIC, join);
                editorInitEditor.commit();
            }
        }

        public final void setPrefs(SharedPreferences sharedPreferences) {
            CPreferences.prefs = sharedPreferences;
        }

        public final void setUserDetails(Context context, UserDetails userDetails) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.USER_DETAILS_KEY, new Gson().toJson(userDetails));
                editorInitEditor.commit();
            }
        }

        public final void setWorkerSessionToken(Context context, String token) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                if (token == null) {
                    token = "";
                }
                editorInitEditor.putString(CPreferences.WORKER_SESSION_TOKEN_KEY, token);
                editorInitEditor.commit();
            }
        }

        public final void setWorkerUserDetails(Context context, UserDetails userDetails) {
            SharedPreferences.Editor editorInitEditor = initEditor(context);
            if (editorInitEditor != null) {
                editorInitEditor.putString(CPreferences.WORKER_USER_DETAILS_KEY, new Gson().toJson(userDetails));
                editorInitEditor.commit();
            }
        }
    }
}
