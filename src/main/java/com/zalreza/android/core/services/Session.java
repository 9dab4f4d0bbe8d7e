/*
 * Manages one user session: it logs in, resumes a saved login, switches teams, refreshes tag data
 * and uploads queued review statistics. Login runs through attemptLogin, which picks Firebase
 * email sign-in, a server request or cached data. Every path ends in initiateSession, which loads
 * the user, starts the stats timer, saves resume data and notifies the pending delegate. The
 * delegate fields also mark which operation is in flight, and invalidate resets all shared state.
 * Refresh is a chain of requests (highlight attributes, review attributes, groups, attributes,
 * resources), each started by the previous one's callback. The chain ends in saveLoadData and
 * executeRefresh.
 */
package com.zalreza.android.core.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.zalreza.android.BuildConfig;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.PlaylistSchedule;
import com.zalreza.android.core.models.Sport;
import com.zalreza.android.core.models.Tag;
import com.zalreza.android.core.models.TagAttribute;
import com.zalreza.android.core.models.TagAttributeGroups;
import com.zalreza.android.core.models.TagAttributes;
import com.zalreza.android.core.models.TagResource;
import com.zalreza.android.core.models.TagResources;
import com.zalreza.android.core.models.User;
import com.zalreza.android.core.services.rfs.RFSBase;
import com.zalreza.android.core.services.rfs.RFSHighlights;
import com.zalreza.android.core.services.rfs.RFSLogin;
import com.zalreza.android.core.services.rfs.RFSLogout;
import com.zalreza.android.core.services.rfs.RFSReviewStatsUpdate;
import com.zalreza.android.core.services.rfs.RFSTagAttributeGroups;
import com.zalreza.android.core.services.rfs.RFSTagAttributes;
import com.zalreza.android.core.services.rfs.RFSTagAttributesForHighlights;
import com.zalreza.android.core.services.rfs.RFSTagAttributesForReviews;
import com.zalreza.android.core.services.rfs.RFSTagResources;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import zendesk.chat.Chat;
import zendesk.chat.ProfileProvider;
import zendesk.chat.Providers;
import zendesk.chat.VisitorInfo;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;

/**
 * The session itself is the callback for every request it starts. Each request is passed `this`
 * both as context and as delegate, so all results come back to the methods below.
 */
public class Session implements RFSLogin.Delegate, RFSTagAttributes.Delegate, RFSTagResources.Delegate, RFSTagAttributesForReviews.Delegate, RFSTagAttributesForHighlights.Delegate, RFSLogout.Delegate, RFSReviewStatsUpdate.Delegate, RFSTagAttributeGroups.Delegate
{
    /**
     * Listeners registered here are told after every completed refresh, whether it came from the
     * network or from the cache. This is separate from the single one-shot RefreshDelegate.
     */
    public interface RefreshNotficationDelegate
    {
        void sessionWasRefreshed(Session session);
    }

    /**
     * Used for both login and resume. The stored delegate field is cleared before its callback is
     * invoked, so each delegate hears the outcome once.
     */
    public interface Delegate
    {
        void sessionStartFailed(String msg);
        void sessionStarted(String msg);
    }

    /**
     * Only one refresh can be outstanding. A non-null refreshDelegate is what isRefreshing
     * reports.
     */
    public interface RefreshDelegate
    {
        void sessionRefreshFailed(String msg);
        void sessionRefreshed(String msg);
    }

    /**
     * Told when a team switch started by switchTeam succeeds through initiateSession or fails
     * through rfsLoginFailed or initiateSession.
     */
    public interface SwitchTeamDelegate
    {
        void SwitchTeamFailed(String msg);
        void SwitchTeamCompleted();
    }

    /**
     * Callbacks for loading a playlist schedule; both receive the schedule that was being loaded.
     */
    public interface LoadSchedulePlaylistDelegate
    {
        void loadSchedulePlaylistFailed(PlaylistSchedule schedule);
        void loadSchedulePlaylistCompleted(PlaylistSchedule schedule);
    }

    /**
     * Keys into the per-user UserCache. saveLoadData writes all of them, cacheLoginForUID reads
     * the user, sport and apps entries, and an offline refresh reads the tag entries.
     */
    private static final String APPS_KEY = "applications";
    private static final String USERS_KEY = "user";
    private static final String SPORTS_KEY = "sport";
    private static final String TAGATTRIBUTES_KEY = "tag-attributes";
    private static final String TAGATTRIBUTEGROUPS_KEY = "tag-attribute-groups";
    private static final String TAGRESOURCES_KEY = "tag-resources";
    private static final String TAGATTRIBUTES_FOR_HIGHLIGHTS_KEY = "tag-attributes-highlights";
    private static final String TAGATTRIBUTES_FOR_REVIEWS_KEY = "tag-attributes-reviews";

    /**
     * SharedPreferences keys holding resume data. save writes them, unsave removes them and resume
     * reads them back.
     */
    private static final String SESSION_USERNAME_KEY = "va-session_username";
    private static final String SESSION_PASSWORD_KEY = "va-session_password";
    private static final String SESSION_HOST_KEY = "va-session_server_host";
    private static final String SESSION_SECURE_KEY = "va-session_server_secure";
    private static final String SESSION_ENV_KEY = "va-session_env";
    private static final String SESSION_FIREBASE_KEY = "va-session_firebase";

    /**
     * Flag read by canResume. save sets it only for a valid session, and unsave removes it.
     */
    private static final String SESSION_SAVED_KEY = "va-session_saved3";
    /**
     * Per-user UserCache keys for boolean preferences and for review stats that are not yet sent.
     */
    private static final String USER_PREFS_KEY = "user-prefs";
    private static final String REVIEW_STATS_KEY = "review-stats";

    /**
     * Values of firebaseLogin. Once a Firebase login has succeeded it holds "yes", and a later
     * Firebase failure is then reported instead of falling back to the server login.
     */
    private static final String kFirebaseUnkown = "unknown";
    private static final String kFirebaseNo = "no";
    private static final String kFirebaseYes = "yes";

    public final ZalreZa zalreza;
    public final FragmentActivity activity;
    /**
     * Preferences file "MyDefaults" in private mode, opened once in the constructor.
     */
    private final SharedPreferences defaults;
    /**
     * Starts as the cache for UID 0. initiateSession replaces it with the logged-in user's cache,
     * and invalidate sets it to null.
     */
    private UserCache userCache;

    public final User user = new User();
    public final Sport sport = new Sport();

    public final TagAttributes tagAttributes = new TagAttributes();
    public final TagAttributeGroups tagAttributeGroups = new TagAttributeGroups();
    public final TagResources tagResources = new TagResources();
    public final TagAttributes tagAttributesForHighlights = new TagAttributes();
    public final TagAttributes tagAttributesForReviews = new TagAttributes();

    /**
     * Cleared whenever a session starts, a refresh completes or the session is invalidated.
     */
    public final LongSparseArray<PlaylistGame> allGames = new LongSparseArray<>();

    /* lead in and out */
    public int leadIn = 0;
    /**
     * Both values are reset to 0 by initiateSession and by invalidate.
     */
    public int leadOut = 0;

    public final DownLoader dloader;
    public final VSPusher pusher;
    /**
     * One timer per valid session. It fires UpdateTask every 10 seconds and is cancelled by
     * invalidate or by the next initiateSession.
     */
    private Timer timer;

    private final RequestQueue mQueue;
    private final LoginCache loginCache;

    /**
     * cancelAll and invalidate walk this list and stop each request. The requests below that are
     * constructed with it receive this list; rfsLogout is given null instead.
     */
    private final ArrayList<RFSBase<?>> rfsList = new ArrayList<>();

    private final RFSLogin rfsLogin = new RFSLogin(rfsList);
    private final RFSLogout rfsLogout = new RFSLogout(null);
    private final RFSTagAttributes rfsTagAttributes = new RFSTagAttributes(rfsList);
    private final RFSTagAttributeGroups rfsTagAttributeGroups = new RFSTagAttributeGroups(rfsList);
    private final RFSTagResources rfsTagResources = new RFSTagResources(rfsList);
    private final RFSHighlights rfsHighlights = new RFSHighlights(rfsList);
    private final RFSTagAttributesForHighlights rfsTagAttributesForHighlights = new RFSTagAttributesForHighlights(rfsList);
    private final RFSTagAttributesForReviews rfsTagAttributesForReviews = new RFSTagAttributesForReviews(rfsList);
    private final RFSReviewStatsUpdate rfsReviewStatsUpdate = new RFSReviewStatsUpdate(rfsList);

    /**
     * Credentials held in memory. They are the keys for the login cache lookups and are written to
     * preferences by save.
     */
    private String username;
    private String password;

    /**
     * Besides receiving callbacks, these fields mark pending operations. login ignores new calls
     * while loginDelegate is set, and cancelAll chooses its action by which one is non-null.
     */
    private Delegate loginDelegate = null;
    private Delegate resumeDelegate = null;
    private RefreshDelegate refreshDelegate = null;
    private SwitchTeamDelegate switchTeamDelegate = null;

    private final ArrayList<RefreshNotficationDelegate> refreshNotificationDelegates = new ArrayList<>();


    /**
     * Both folders are set by setRootFolder. dloaderFolder is handed to the downloader on every
     * session start and refresh.
     */
    private File dloaderFolder;
    private File loginCacheFolder;

    /**
     * accountId is the UID of the account-level login, and currentTeamId is 0 while acting as that
     * account. switchTeamId records the target of the latest switch request.
     */
    private long accountId = 0;
    private long currentTeamId = 0;
    private long switchTeamId = 0;
    private boolean forceTeamChoice = false;

    /**
     * localLogin is true when the session came from cached data. A later team switch then also
     * stays on the cache instead of calling the server.
     */
    private boolean attemptLogin = false;
    private boolean localLogin = false;

    /**
     * online changes only through connectivityChanged. connectivityCalled makes the first call
     * take effect even when its value equals the initial false.
     */
    public boolean online = false;
    private boolean connectivityCalled = false;

    private boolean refreshed = false;
    private boolean resuming = false;

    /**
     * reviewStats maps a review id, as a decimal string, to accumulated time and impressions.
     * sendingReviewStat is the single entry currently being uploaded, and it is removed from the
     * map while in flight.
     */
    private JSONObject userPrefs;
    private JSONObject reviewStats = new JSONObject();
    private JSONObject sendingReviewStat = null;

    private long currentLoadingScehdule;
    /**
     * Reset to null by refresh and by invalidate.
     */
    private ArrayList<Long> schedulesToLoad;

    /**
     * Staging area for refreshed data. Request callbacks or the cache fill it, executeRefresh
     * consumes it and sets it to null, and refreshFailed and invalidate discard it.
     */
    private JSONObject usersData;
    private JSONObject sportsData;
    private JSONArray appsData;
    private JSONArray tagAttributesData;
    private JSONArray tagAttributesForReviewsData;
    private JSONArray tagAttributesForHighlightsData;
    private JSONArray tagAttributeGroupsData;
    private JSONArray tagResourcesData;

    /**
     * The environment whose Firebase app is currently initialised. setEnvironment compares against
     * it to skip rebuilding.
     */
    private String envTag;
    private FirebaseApp firebaseApp;
    private FirebaseAuth authApp;

    private String firebaseLogin;
    private FirebaseUser firebaseUser;
    /**
     * True while an email sign-in is outstanding, so a second attemptFirebaseLogin does nothing.
     */
    private boolean firebaseLoginPending;

    /**
     * Builds the downloader, the pusher, a Volley queue and the login cache, but does not
     * configure Firebase. setEnvironment must succeed before an email login, because
     * attemptFirebaseLogin uses authApp. setRootFolder must be called before a session starts,
     * because updateDownloader uses dloaderFolder.
     */
    public Session(ZalreZa core, FragmentActivity act)
    {
        zalreza = core;
        activity = act;
        this.dloader = new DownLoader(zalreza, activity);
        this.pusher = new VSPusher("YOUR_PUSHER_APP_KEY");
        mQueue = Volley.newRequestQueue(core.appContext);
        this.loginCache = new LoginCache(core);

        defaults = core.appContext.getSharedPreferences("MyDefaults",  Context.MODE_PRIVATE);
        // Until a user is known, cache writes go to the UID 0 cache.
        userCache = UserCache.getWithUID(core, 0);

        firebaseLogin = kFirebaseUnkown;
        firebaseLoginPending = false;
        firebaseUser =  null;
    }

    /**
     * Set the root folder for storing files.
     * @param folder folder
     */
    public void setRootFolder(File folder)
    {
        // The login cache is pointed at its folder right away. The downloader folder is only used
        // at the next updateDownloader.
        this.dloaderFolder = new File(folder, "dloader");
        this.loginCacheFolder = new File(folder, "login");

        this.loginCache.setFolder(this.loginCacheFolder);
    }


    /**
     * Set the environtment for the system.
     * @param env
     */
    public void setEnvironment(String env)
    {
        // Normalises the name first. For example "Stage" becomes "stage", "qa" becomes "prod" and
        // null becomes "prod", so only prod, stage and dev ever reach the resource names.
        String normalizedEnv;

        if(env == null) {
            normalizedEnv = "prod";
        } else {
            normalizedEnv = env.toLowerCase();
            if (!(normalizedEnv.equals("prod") || normalizedEnv.equals("stage") || normalizedEnv.equals("dev"))) {
                normalizedEnv = "prod";
            }
        }

        // Calling again with the same environment keeps the existing Firebase app and auth
        // instance.
        if(envTag != null && envTag.equals(normalizedEnv))
            return;

        FirebaseOptions options;

        try {
            // Each setting is looked up as a string resource named for the environment; for "dev"
            // the project id comes from "auth_project_id_dev".
            options = new FirebaseOptions.Builder()
                    .setProjectId(zalreza.getStringByName(String.format("auth_project_id_%s", normalizedEnv)))
                    .setApplicationId(zalreza.getStringByName(String.format("auth_application_id_%s", normalizedEnv)))
                    .setApiKey(zalreza.getStringByName(String.format("auth_api_key_%s", normalizedEnv)))
                    .setDatabaseUrl(zalreza.getStringByName(String.format("auth_database_url_%s", normalizedEnv)))
                    .setStorageBucket(zalreza.getStringByName(String.format("auth_storage_bucket_%s", normalizedEnv))).build();

            // The previous app named "auth" is deleted first, because initialising a FirebaseApp
            // under a name that already exists throws.
            if(firebaseApp != null)
                firebaseApp.delete();

            firebaseApp = null;
            authApp = null;

            FirebaseApp.initializeApp(zalreza.appContext, options, "auth");
            firebaseApp = FirebaseApp.getInstance("auth");
            authApp = FirebaseAuth.getInstance(firebaseApp);
            // envTag is updated only after the new app and auth instance exist.
            envTag = normalizedEnv;
         }
        catch (Exception e)
        {
            // On any failure the auth instance is dropped. envTag keeps its previous value, so the
            // next call with the same environment tries again.
            if(firebaseApp != null)
                firebaseApp.delete();

            authApp = null;
        }
    }

    /**
     * Return whether we have well cached stats for the session
     * @return
     */
    public boolean hasStats()
    {
        // True only when a session is valid and the user reports cached stats.
        return this.isValid() && user.hasStats();
    }

    /**
     * Return whether we have a valid logged in session.
     * @return isvalid
     */
    public boolean isValid() { return this.user.isValid(); }

    /**
     * Whether we can resume a previous session.
     * @return
     */
    public boolean canResume()
    {
        // True only after save has stored a valid session and before unsave has removed it.
        return defaults != null && defaults.getBoolean(SESSION_SAVED_KEY, false);
    }

    /**
     * Whether the session must choose team
     * @return
     */
    public boolean mustChooseTeam()
    {
        // Team selection is required when an account-type user has no team selected (currentTeamId
        // 0), or when forceTeamChoice was set.
        return ((currentTeamId == 0 && user.isAccount()) || forceTeamChoice);
    }

    /**
     * Whether the session can choose team
     * @return
     */
    public boolean canChooseTeam()
    {
        return user.teams.size() > 0;
    }

    /**
     * Force a team choice
     */
    public void forceTeamChoice()
    {
        // Forcing needs at least one team. With zero teams this call clears the flag instead.
        forceTeamChoice = user.teams.size() > 0;
    }

    /**
     * Get the team name
     * @return teamname
     */
    public String getTeamName()
    {
        return user.getTeamName(currentTeamId);
    }

    /**
     * Check if we are resuming
     * @return check
     */
    public boolean isResuming()
    {
        return resuming;
    }

    /**
     * Cancel anything that we have started.
     */
    public void cancelAll()
    {
        // Stops every registered request, then settles one pending operation, checked in order. A
        // pending login or resume is invalidated, and invalidate drops those delegates without
        // calling them. A pending refresh has its delegate cleared first, so refreshFailed only
        // discards staged data. A pending switch is simply forgotten.
        for (RFSBase rfs : rfsList)
        {
            rfs.stop();
        }

        this.resuming = false;

        if(resumeDelegate != null || loginDelegate != null) {
            invalidate();
        }
        else if(refreshDelegate != null) {
            refreshDelegate = null;
            this.refreshFailed(null);
        }
        else if(switchTeamDelegate != null) {
            switchTeamDelegate = null;
        }
    }

    /**
     * Resume a prevous session.
     * @param delegate session delegate
     * @return false
     */
    public boolean resume(Delegate delegate)
    {
        // Ignored when the delegate is null or a resume is already running. The return value is
        // always false; the outcome arrives through the delegate.
        if(delegate != null && !isResuming()) {

            boolean canResume = canResume();

            if(canResume) {
                this.resumeDelegate = delegate;
                this.resuming = true;

                // Credentials and the recorded Firebase state come from preferences. A stored
                // "yes" makes a later Firebase failure final, as in firebaseLoginFailed.
                username = defaults.getString(SESSION_USERNAME_KEY, null);
                password = defaults.getString(SESSION_PASSWORD_KEY, null);
                firebaseLogin = defaults.getString(SESSION_FIREBASE_KEY, kFirebaseUnkown);

                // Only non-store builds restore the saved server host, and only when it is
                // non-empty.
                if (! BuildConfig.STORE_BUILD) {
                    final String host = defaults.getString(SESSION_HOST_KEY, null);
                    final boolean secure = defaults.getBoolean(SESSION_SECURE_KEY, false);
                    final String env = defaults.getString(SESSION_ENV_KEY, null);
                    if(host != null && !host.isEmpty())
                        zalreza.setServerHost(host, secure, true, env);
                }

                attemptLogin();
            }
            else {
                delegate.sessionStartFailed(null);
            }
        }

        return false;
    }

    /**
     * Network connectivity has changed.
     */
    public void connectivityChanged(boolean on)
    {
        // The first call is always applied, and later calls only when the state actually changes.
        // For example, two successive calls with true resume the downloader once.
        if(!connectivityCalled || (online != on)) {
            connectivityCalled = true;
            this.online = on;

            dloader.connectivityChanged(on);

            if (online) {
                this.dloader.resume();
                this.pusher.resume();
                // Going online immediately tries to upload any queued review stats.
                this.serviceReviewStats();
            } else {
                this.dloader.suspend();
                this.pusher.pause();
            }
        }
    }

    /**
     * Log a user in.
     * @param username username
     * @param password password
     * @param delegate Delegate
     */
    public void login(String username, String password, Delegate delegate)
    {
        // While a login is pending, a new call is dropped and its delegate is never called.
        if(loginDelegate == null) {

            loginDelegate = delegate;
            this.username = username;
            this.password = password;

            attemptLogin();
        }
    }

    private void attemptLogin()
    {
        this.attemptLogin = true;
        this.localLogin = false;

        if(online) {
            if(username != null && username.contains("@"))
                this.attemptFirebaseLogin();
            else
                this.attempOldLogin();
        }
        else
            this.attemptLocalLogin();
    }

    private void attempOldLogin()
    {
        this.rfsLogin.request(this, username, password, this);
    }

    private void attemptFirebaseLogin()
    {
        if(!firebaseLoginPending) {
            firebaseLoginPending = true;

            // The listener is bound to the activity, so Firebase drops the callback if that
            // activity stops before the task completes.
            authApp.signInWithEmailAndPassword(username, password).addOnCompleteListener(activity, task -> {
                if (task.isSuccessful()) {
                    firebaseLoginSuccess();
                } else {
                    firebaseLoginFailed(task.getException());
                }
            });
        }
    }

    private void firebaseLoginSuccess()
    {
        // A successful sign-in without a current user is treated as a failure, which may fall back
        // to the server login.
        firebaseUser = authApp.getCurrentUser();

        if (firebaseUser == null) {
            firebaseLoginFailed(null);
        } else {
            firebaseLogin = kFirebaseYes;
            firebaseLoginPending = false;


            // The pending flag is cleared and the Firebase ID token is fetched, without forcing a
            // refresh. The server login is then done with that token. A failed task or a null
            // token is reported through rfsLoginFailed with the exception message, or "unknown".
            firebaseUser.getIdToken(false).addOnCompleteListener(activity, task -> {
                if (task.isSuccessful()) {
                    GetTokenResult result = task.getResult();
                    String idToken = result.getToken();

                    if (idToken != null) {
                        loginWithToken(idToken);
                        return;
                    }
                }

                Exception ex = task.getException();
                rfsLoginFailed(-1, ex != null ? ex.getMessage() : kFirebaseUnkown);

            });
        }
    }


    private void loginWithToken(final String idToken)
    {
        this.rfsLogin.requestWithToken(this, idToken, this);
    }


    private void firebaseLoginFailed(Exception ex)
    {
        // A failure after a Firebase login has succeeded before is final. Otherwise the same
        // credentials are retried with the server's own login.
        if(firebaseLogin != null && firebaseLogin.equals(kFirebaseYes))
            rfsLoginFailed(-1, ex != null ? ex.getMessage() : kFirebaseUnkown);
        else
            attempOldLogin();
    }


    /**
     * Offline login from the login cache, keyed by the credentials. The remembered team is tried
     * first, and if it has no id, no cached data or does not become valid, the remembered team is
     * reset to 0 and the account's cached data is loaded instead. For example, a remembered team
     * 42 with no UserCache falls back to the account.
     */
    void attemptLocalLogin()
    {
        attemptLogin = false;
        this.localLogin = true;

        accountId = loginCache.getAccountId(username, password);
        long teamId = loginCache.getTeamID(username, password);
        currentTeamId = teamId;

        /* first attempt team id, if its data is cached (a failed attempt ends the login) */
        if (teamId == 0 || UserCache.findWithUID(zalreza, teamId) == null || !cacheLoginForUID(teamId)) {

            /* now attempt account id */
            loginCache.rememberUserTeamId(0, username);
            currentTeamId = 0;
            cacheLoginForUID(accountId);
        }
    }

    /**
     * Reads the cached user, sport and apps payloads for a UID and starts a session from them; all
     * three stay null when no cache exists. The team id passed on is the UID only when it equals
     * currentTeamId, so loading the account's data yields team 0.
     */
    private boolean cacheLoginForUID(long uid)
    {
        UserCache userCache = UserCache.findWithUID(zalreza, uid);

        JSONObject user = null;
        JSONObject sports = null;
        JSONArray apps = null;

        if (userCache != null) {
            user = userCache.JSONObjectForKey(USERS_KEY);
            sports = userCache.JSONObjectForKey(SPORTS_KEY);
            apps = userCache.JSONArrayForKey(APPS_KEY);
        }

        long teamId = uid != currentTeamId ? 0 : uid;
        return this.initiateSession(teamId, user, sports, apps, null);
    }


    private void updateDownloader()
    {
        dloader.resetWithSession(this, dloaderFolder);
    }

    /**
     * Handles the server login or switch result. On a resume where the server returned the account
     * (team 0) but the login cache remembers a team, the account data is read only to learn
     * accountId. A switch to that team is then requested, and its result returns here.
     */
    @Override
    public void rfsLoginComplete(long teamId, JSONObject user, JSONObject sports, JSONArray apps, String msg)
    {
        attemptLogin = false;

        if(loginDelegate != null || resumeDelegate != null || switchTeamDelegate != null) {

            long lteamID = loginCache.getTeamID(username, password);

            if (resumeDelegate != null && teamId == 0 && lteamID != 0) {

                if (this.user.readData(user, apps)) {
                    accountId = this.user.uid;
                    this.rfsLogin.switchUser(this, lteamID, this);
                    return;
                }
            } else {

                // A normal result starts the session. On success the ids are remembered in the
                // login cache, and the payloads are written to userCache, which initiateSession
                // has just pointed at this user's cache.
                if (this.initiateSession(teamId, user, sports, apps, msg)) {

                    // accountId changes only on an account-level login, so after a team login it
                    // still names the account to switch back to.
                    if (teamId == 0)
                        accountId = this.user.uid;

                    loginCache.rememberUserAccountId(accountId, username, password);
                    loginCache.rememberUserTeamId(teamId, username);
                    loginCache.save();

                    userCache.writeObject(USERS_KEY, user);
                    userCache.writeObject(SPORTS_KEY, sports);
                    userCache.writeObject(APPS_KEY, apps);

                    return;
                }
            }
        }

        // Reached when no operation is pending, the resume read fails, or initiateSession fails.
        rfsLoginFailed(-1, null);
    }

    @Override
    public void rfsLoginFailed(int error, String msg)
    {
        // Every pending delegate is told. Login and resume invalidate the session and erase saved
        // data before calling back.
        if(loginDelegate != null) {
            Delegate tdel = loginDelegate;
            loginDelegate = null;
            this.invalidate();
            this.unsave();
            tdel.sessionStartFailed(msg);
        }

        if(resumeDelegate != null) {
            Delegate tdel = resumeDelegate;
            resumeDelegate = null;
            invalidate();
            unsave();

            // resuming is true during the callback, so the delegate sees isResuming. Afterwards it
            // stays true only if resumeDelegate has been set again by then.
            this.resuming = true;
            tdel.sessionStartFailed(msg);
            resuming = resumeDelegate != null ? true : false;
        }

        // A failed team switch leaves the current session as it was.
        if(switchTeamDelegate != null) {
            SwitchTeamDelegate tdel = switchTeamDelegate;
            switchTeamDelegate = null;
            tdel.SwitchTeamFailed(null);
        }
    }

    @Override
    public void rfsLogoutComplete()
    {

    }


    /**
     * The common entry point for server, cached and team-switch logins. It wipes the user, sport,
     * lead values, games and tag models, then loads the given payloads. When the result is valid
     * it sets up per-user state and notifies whichever delegates are pending; otherwise it fails
     * them. It returns whether the session is now valid.
     */
    private boolean initiateSession(long teamId, JSONObject user, JSONObject sports, JSONArray apps, String msg)
    {
        this.user.invalidate();
        this.sport.invalidate();

        /* reset lead in and lead out.. */
        leadIn = 0;
        leadOut = 0;

        this.user.readData(user, apps);
        sport.readData(sports);
        currentTeamId = teamId;
        refreshed = false;

        allGames.clear();
        tagAttributes.clear();
        tagAttributesForHighlights.clear();
        tagAttributesForReviews.clear();
        tagResources.clear();


        if(isValid() && this.user.isValid()) {

            // From here on, prefs, stats and saved payloads go to this user's own cache.
            userCache = UserCache.getWithUID(zalreza, this.user.uid);

            this.userPrefs = userCache.JSONObjectForKey(USER_PREFS_KEY);

            this.reviewStats = userCache.JSONObjectForKey(REVIEW_STATS_KEY);
            if(this.reviewStats == null)
                this.reviewStats = new JSONObject();

            // The old timer is cancelled first so that only one UpdateTask runs. The new task
            // first runs after 10 seconds and then every 10 seconds.
            if(this.timer != null)
                this.timer.cancel();
            this.timer = new Timer();
            timer.schedule(new UpdateTask(this), 10000,10000);

            log("User id: %d - name: %s %s - email: %s - type: %s - isChild: %s",
                    this.user.uid,
                    this.user.firstName,
                    this.user.lastName,
                    this.user.email,
                    this.user.typeString,
                  this.user.isChild ? "Yes" : "No");


            // The support identity, resume data, downloader and push connection are all set up for
            // the new user before any delegate hears of success.
            this.setUserInfo(this.user);
            save();
            updateDownloader();

            this.pusher.connectWithToken(this.user.token);

            if(loginDelegate != null) {
                Delegate tdel = loginDelegate;
                loginDelegate = null;
                tdel.sessionStarted(msg);
            }

            if(resumeDelegate != null) {
                Delegate tdel = resumeDelegate;
                resumeDelegate = null;
                tdel.sessionStarted(msg);
                // resuming is cleared after sessionStarted, so the delegate still sees isResuming
                // during the callback.
                resuming = false;
            }

            if(switchTeamDelegate != null) {
                SwitchTeamDelegate tdel = switchTeamDelegate;
                switchTeamDelegate = null;
                forceTeamChoice = false;
                tdel.SwitchTeamCompleted();
            }

        }
        else {
            // A failed login gets a message asking the user to connect and log in again, while a
            // failed resume gets null. Both invalidate and erase saved data first.
            if (loginDelegate != null) {
                Delegate tdel = loginDelegate;
                invalidate();
                unsave();
                tdel.sessionStartFailed("Please connect to the network and login again.");
            }

            if (resumeDelegate != null) {
                Delegate tdel = resumeDelegate;
                invalidate();
                unsave();

                tdel.sessionStartFailed(null);
                resuming = false;
            }

            if(switchTeamDelegate != null) {
                SwitchTeamDelegate tdel = switchTeamDelegate;
                switchTeamDelegate = null;
                tdel.SwitchTeamFailed(null);
            }
        }

        return isValid();
    }

    /**
     * Switch to a different team.
     * @param teamId
     * @param del
     */
    public void switchTeam(long teamId, SwitchTeamDelegate del)
    {
        // Replaces any pending switch delegate without calling it.
        switchTeamDelegate = del;
        attemptSwitchTeam(teamId);
    }

    private void attemptSwitchTeam(long teamId)
    {
        // A target equal to the account, or 0, means switching back to the account. Online
        // non-local sessions ask the server, and the result comes back through rfsLoginComplete.
        // Otherwise cached data is used. For example, with accountId 7, a request for team 7 takes
        // the switch-back path.
        if(teamId != accountId && teamId != 0) {
            this.switchTeamId = teamId;

            if(online && !localLogin) {
                this.rfsLogin.switchUser(this, teamId, this);
            }
            else {
                // currentTeamId is set before loading, so cacheLoginForUID passes teamId through
                // as the team.
                currentTeamId = teamId;
                if (cacheLoginForUID(teamId)) {
                    loginCache.rememberUserTeamId(teamId, username);
                    loginCache.save();
                }
            }
        } else {

            // The remembered team is cleared before switching back, so a later offline login
            // starts at the account.
            loginCache.rememberUserTeamId(0, username);
            currentTeamId = 0;

            switchTeamId = accountId;

            if(online && !localLogin)
                this.rfsLogin.switchBack(this, this);
            else
                this.cacheLoginForUID(accountId);

            loginCache.save();
        }
    }

    /**
     * All Volley requests share this single queue, created from the application context.
     */
    public void addRequest(Request<?> req)
    {
        mQueue.add(req);
    }

    /**
     * Throws away all staged refresh data, then tells the refresh delegate, if any, once.
     */
    private void refreshFailed(String msg)
    {
        usersData = null;
        sportsData = null;
        appsData = null;
        tagAttributesData = null;
        tagAttributeGroupsData = null;
        tagAttributesForReviewsData = null;
        tagAttributesForHighlightsData = null;
        tagResourcesData = null;

        if(refreshDelegate != null) {
            RefreshDelegate tdel = refreshDelegate;
            refreshDelegate = null;
            tdel.sessionRefreshFailed(msg);
        }
    }

    /**
     * Check whether refresh is in progress.
     * @return
     */
    public boolean isRefreshing()
    {
        return refreshDelegate != null;
    }

    /**
     * Check whether the session has been refreshed.
     * @return
     */
    public boolean isRefreshed()
    {
        return refreshed;
    }

    /**
     * Can refresh the session
     * @return
     */
    public boolean canRefresh()
    {
        // A refresh needs a valid session and no refresh already running.
        return ! isRefreshing() && isValid();
    }

    /**
     * Returns everything to the logged-out state: it stops the timer, downloader, pusher and
     * requests, and clears ids, credentials, models, stats, staged data and Firebase state.
     * Pending delegates are dropped without callbacks, so callers that must notify them keep a
     * reference first. Saved preferences and the Firebase app are not touched; unsave handles
     * preferences.
     */
    private void invalidate()
    {
        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        accountId = 0;
        currentTeamId = 0;
        password = null;
        username = null;
        user.invalidate();
        sport.invalidate();
        forceTeamChoice = false;
        dloader.stop();
        pusher.disconnect();
        reviewStats = new JSONObject();
        sendingReviewStat = null;

        tagAttributes.clear();
        tagAttributeGroups.clear();
        tagAttributesForHighlights.clear();
        tagAttributesForReviews.clear();
        tagResources.clear();
        allGames.clear();

        userPrefs = null;
        for (RFSBase rfs : rfsList)
        {
            rfs.stop();
        }

        resumeDelegate = null;
        loginDelegate = null;
        switchTeamDelegate = null;
        resuming = false;
        userCache = null;
        attemptLogin = false;
        localLogin = false;

        usersData = null;
        sportsData = null;
        appsData = null;
        tagAttributesData = null;
        tagAttributeGroupsData = null;
        tagAttributesForHighlightsData = null;
        tagAttributesForReviewsData = null;
        tagResourcesData = null;
        schedulesToLoad = null;

        leadIn = 0;
        leadOut = 0;
        refreshed = false;
        firebaseLogin = kFirebaseUnkown;
        firebaseLoginPending = false;
        firebaseUser =  null;
    }

    /**
     * Log the current user out.
     */
    public void logout()
    {
        // A Firebase user is signed out locally, and otherwise a server logout is sent. Saved data
        // is erased and the session invalidated whether or not it was valid.
        if(isValid()) {
            if(firebaseUser != null && authApp != null) {
                authApp.signOut();
                firebaseUser = null;
            }
            else
                rfsLogout.request(this, null);

            dloader.stop();
        }

        unsave();
        invalidate();
    }

    private void setUserInfo(User user)
    {
        // Sets the support identity. For a null user the identity is anonymous with no name or
        // email, and no chat visitor info is sent.
        AnonymousIdentity.Builder identityBuilder = new AnonymousIdentity.Builder();

        VisitorInfo visitorInfo = null;

        if(user != null) {

            // The UID is formatted with Locale.US so it is always plain ASCII digits. It goes into
            // the visitor's phone-number field.
            String userID = String.format(Locale.US, "%d", user.uid);
            identityBuilder.withNameIdentifier(user.fullName()).withEmailIdentifier(user.email);
            visitorInfo = VisitorInfo.builder().withPhoneNumber(userID).withEmail(user.email).withName(user.fullName()).build();
        }

        Identity identity = identityBuilder.build();
        Zendesk.INSTANCE.setIdentity(identity);

        if(visitorInfo != null) {
            Providers providers = Chat.INSTANCE.providers();
            ProfileProvider profileProvider = providers != null ? providers.profileProvider() : null;

            if(profileProvider != null) {
                profileProvider.setVisitorInfo(visitorInfo, null);
            }
        }
    }

    /**
     * Removes every resume key. apply writes asynchronously, so the file may be updated after this
     * returns.
     */
    private void unsave()
    {
        if(defaults != null) {
            SharedPreferences.Editor editor = defaults.edit();
            editor.remove(SESSION_SAVED_KEY);
            editor.remove(SESSION_USERNAME_KEY);
            editor.remove(SESSION_PASSWORD_KEY);
            editor.remove(SESSION_HOST_KEY);
            editor.remove(SESSION_SECURE_KEY);
            editor.remove(SESSION_ENV_KEY);
            editor.remove(SESSION_FIREBASE_KEY);
            editor.apply();
        }
    }


    /**
     * Stores credentials, the current server host and security setting, and the environment, so a
     * resume returns to the same server. Nothing is written unless the session is valid.
     */
    private boolean save()
    {
        if(isValid() && defaults != null) {
            SharedPreferences.Editor editor = defaults.edit();
            editor.putBoolean(SESSION_SAVED_KEY, true);
            editor.putString(SESSION_USERNAME_KEY, username);
            editor.putString(SESSION_PASSWORD_KEY, password);
            editor.putString(SESSION_HOST_KEY, zalreza.serverHost());
            editor.putBoolean(SESSION_SECURE_KEY, zalreza.serverSecure());
            editor.putString(SESSION_ENV_KEY, envTag);
            // firebaseLogin is written only when non-null.
            if(firebaseLogin != null) editor.putString(SESSION_FIREBASE_KEY, firebaseLogin);
            editor.apply();
            return true;
        }

        return false;
    }

    private void notifyRefreshDelegates()
    {
        for(RefreshNotficationDelegate del : refreshNotificationDelegates) {
            del.sessionWasRefreshed(this);
        }
    }

    /**
     * Set a delegate to receive notifications when the session is refreshed.
     * @param del
     */
    public void addToRefreshNotifications(RefreshNotficationDelegate del)
    {
        // Removing before adding keeps one entry per listener; re-adding moves it to the end of
        // the notification order.
        if(del != null) {
            refreshNotificationDelegates.remove(del);
            refreshNotificationDelegates.add(del);
        }
    }

    public void removeFromRefreshNotifications(RefreshNotficationDelegate del)
    {
        refreshNotificationDelegates.remove(del);
    }

    /**
     * Carry out a session refresh operation
     */
    public void executeRefresh(String msg)
    {
        // Loads the staged arrays into the tag models, then discards the staged data and clears
        // the games. It resets the downloader, uploads pending stats and marks the session
        // refreshed. The one-shot delegate is called before the registered listeners.
        tagAttributes.loadAttributes(tagAttributesData);
        tagAttributeGroups.loadGroups(tagAttributeGroupsData);
        tagAttributesForHighlights.loadAttributes(tagAttributesForHighlightsData);
        tagAttributesForReviews.loadAttributes(tagAttributesForReviewsData);
        tagResources.loadResourcesWithData(tagResourcesData);

        tagAttributesData = null;
        tagAttributeGroupsData = null;
        tagAttributesForReviewsData = null;
        tagAttributesForHighlightsData = null;
        tagResourcesData = null;
        usersData = null;
        sportsData = null;
        appsData = null;
        allGames.clear();

        updateDownloader();
        serviceReviewStats();
        refreshed = true;

        if(refreshDelegate != null) {
            RefreshDelegate tdel = refreshDelegate;
            refreshDelegate = null;
            tdel.sessionRefreshed(msg);
        }

        notifyRefreshDelegates();
    }

    /**
     * Writes every staged payload to the current user's cache under the keys that cacheLoginForUID
     * and an offline refresh read back.
     */
    private void saveLoadData()
    {
        userCache.writeObject(USERS_KEY, usersData);
        userCache.writeObject(SPORTS_KEY, sportsData);
        userCache.writeObject(APPS_KEY, appsData);
        userCache.writeObject(TAGATTRIBUTES_KEY, tagAttributesData);
        userCache.writeObject(TAGATTRIBUTEGROUPS_KEY, tagAttributeGroupsData);
        userCache.writeObject(TAGATTRIBUTES_FOR_HIGHLIGHTS_KEY, tagAttributesForHighlightsData);
        userCache.writeObject(TAGATTRIBUTES_FOR_REVIEWS_KEY, tagAttributesForReviewsData);
        userCache.writeObject(TAGRESOURCES_KEY, tagResourcesData);
    }

    /**
     * Refresh the data for this session
     * @param del
     */
    public void refresh(RefreshDelegate del)
    {
        // Ignored while a refresh is pending. Online, only the first request is started here; each
        // Complete callback stores its result and starts the next, and any Failed callback ends
        // the chain through refreshFailed. Offline, the staged data comes from the user's cache
        // and is applied at once.
        if(refreshDelegate == null) {

            refreshDelegate = del;
            refreshed = false;
            tagAttributesData = null;
            tagAttributeGroupsData = null;
            tagAttributesForReviewsData = null;
            tagAttributesForHighlightsData = null;
            tagResourcesData = null;
            schedulesToLoad = null;

            if(online) {
                this.rfsTagAttributesForHighlights.request(this, this);
            }
            else {
                tagAttributesData = userCache.JSONArrayForKey(TAGATTRIBUTES_KEY);
                tagAttributeGroupsData = userCache.JSONArrayForKey(TAGATTRIBUTEGROUPS_KEY);
                tagAttributesForHighlightsData = userCache.JSONArrayForKey(TAGATTRIBUTES_FOR_HIGHLIGHTS_KEY);
                tagAttributesForReviewsData = userCache.JSONArrayForKey(TAGATTRIBUTES_FOR_REVIEWS_KEY);
                tagResourcesData = userCache.JSONArrayForKey(TAGRESOURCES_KEY);

                this.executeRefresh(null);
            }
        }
    }

    /**
     * First link of the chain; review attributes are requested next.
     */
    @Override
    public void rfsTagAttributesForHighlightsComplete(JSONArray attributes, String msg) {
        tagAttributesForHighlightsData = attributes;
        this.rfsTagAttributesForReviews.request(this, this);
    }

    @Override
    public void rfsTagAttributesForHighlightsFailed(int error, String msg) {
        Session.this.log("rfsTagAttributesForHighlightsFailed: Failed to load highlight attibs");
        refreshFailed(msg);
    }

    /**
     * Second link; attribute groups are requested next.
     */
    @Override
    public void rfsTagAttributesForReviewsComplete(JSONArray attributes, String msg) {
        tagAttributesForReviewsData = attributes;
        this.rfsTagAttributeGroups.request(this, this);
    }

    @Override
    public void rfsTagAttributesForReviewsFailed(int error, String msg) {
        Session.this.log("rfsTagAttributesForReviewsFailed: Failed to load review attibs");
        refreshFailed(msg);
    }

    /**
     * Third link; the plain tag attributes are requested next.
     */
    @Override
    public void rfsTagAttributeGroupsComplete(JSONArray attributes, String msg) {
        tagAttributeGroupsData = attributes;
        this.rfsTagAttributes.request(this, this);
    }

    @Override
    public void rfsTagAttributeGroupsFailed(int error, String msg) {
        Session.this.log("rfsTagAttributesFailed: Failed to load user tag attributes");
        refreshFailed(msg);
    }

    /**
     * Fourth link; tag resources are requested next.
     */
    @Override
    public void rfsTagAttributesComplete(JSONArray attributes, String msg) {
        tagAttributesData = attributes;
        this.rfsTagResources.request(this, this);
    }

    @Override
    public void rfsTagAttributesFailed(int error, String msg) {
        Session.this.log("rfsTagAttributesFailed: Failed to load user tag attributes");
        refreshFailed(msg);
    }

    /**
     * Last link. The data is cached first, so a later offline refresh can reuse it, and then
     * applied.
     */
    @Override
    public void rfsTagResourcesComplete(JSONArray resources, String msg) {
        tagResourcesData = resources;
        this.saveLoadData();
        this.executeRefresh(null);
    }

    @Override
    public void rfsTagResourcesFailed(int error, String msg) {
        Session.this.log("rfsTagResourcesFailed: Failed to load user tag resources");
        refreshFailed(msg);
    }

    /**
     * Get a user boolean pref value.
     * @param key
     * @return
     */
    public boolean getUserBoolPrefForKey(String key)
    {
        // Returns false when there are no prefs or the key is missing.
        return userPrefs != null && userPrefs.optBoolean(key);
    }

    /**
     * Set a user boolean preference value.
     * @param val
     * @param key
     */
    public void setUserBoolPref(boolean val, String key)
    {
        // The prefs object is created on first use, and the whole object is written to the user
        // cache on every change.
        try {
            if (userPrefs == null)
                userPrefs = new JSONObject();

            userPrefs.put(key, val);
            userCache.writeObject(USER_PREFS_KEY, userPrefs);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Get an attribute label given its uid
     * @param uid
     * @return label
     */
    public String attribLabel(long uid)
    {
        // Returns "???" when the UID has no attribute.
        TagAttribute attribute = tagAttributes.tagAttributeForUID(uid);
        return attribute != null ? attribute.label : "???";
    }

    /**
     * Get a label for a given tag.
     * @param tag tag
     * @return label
     */
    public String attribLabelForTag(Tag tag)
    {
        // Prefixes the resource name when both are found; resource "Team A" with attribute "Goal"
        // gives "Team A - Goal". The resource is looked up only when the attribute exists, and the
        // result is null without an attribute.
        String label = null;
        TagAttribute attribute = tagAttributes.tagAttributeForUID(tag.attribUID);
        TagResource resource = attribute != null ? tagResources.tagResourceForUID(tag.resourceUID) : null;

        if(attribute != null && resource != null)
            label = String.format("%s - %s", resource.name, attribute.label);
        else if(attribute != null)
            label = attribute.label;

        return label;
    }

    /**
     * Puts an unsent entry back by merging it into the map, so values added meanwhile are
     * combined. For example, in-flight time 30 and impressions 2 plus a newer 10 and 1 gives 40
     * and 3.
     */
    private void returnSendingStats()
    {
        long reviewId = this.sendingReviewStat.optLong("reviewId");
        int imp = this.sendingReviewStat.optInt("impressions");
        int time = this.sendingReviewStat.optInt("time");

        addReviewStats(reviewId, time, imp);
        this.sendingReviewStat = null;
        userCache.writeObject(REVIEW_STATS_KEY, reviewStats);
    }

    /**
     * Sends at most one entry at a time. It takes the first key, removes that entry from the map
     * while in flight and requests the upload. The method is synchronized because the timer thread
     * also calls it.
     */
    public synchronized void serviceReviewStats()
    {
        if(isValid() && sendingReviewStat == null && online) {
            Iterator<String> it = reviewStats.keys();
            String key = it.hasNext() ? it.next() : null;

            if (key != null) {
                sendingReviewStat = this.reviewStats.optJSONObject(key);
                this.reviewStats.remove(key);

                long reviewId = sendingReviewStat.optLong("reviewId");

                if (reviewId == 0) {
                    // Entries created by addReviewStats store "uid" rather than "reviewId", so the
                    // id is taken from the decimal key; key "123" gives 123.
                    reviewId = Long.parseLong(key);

                    try {
                        sendingReviewStat.put("reviewId", reviewId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                int imp = this.sendingReviewStat.optInt("impressions");
                int time = this.sendingReviewStat.optInt("time");

                log("Sending review stats: id:%d - time: %d - impressions: %d", reviewId, time, imp);

                this.rfsReviewStatsUpdate.request(this, reviewId, imp, time, this);
            }
        }
    }

    @Override
    public synchronized void rfsReviewStatsUpdateComplete()
    {
        log("Stats sent!");

        // The sent entry has already left the map, so persisting the map makes its removal
        // permanent, and the next entry is then started.
        if(isValid()) {
            this.sendingReviewStat = null;
            userCache.writeObject(REVIEW_STATS_KEY,reviewStats);
            serviceReviewStats();
        }
    }

    @Override
    public synchronized void rfsReviewStatsUpdateFailed(int error, String msg)
    {
        log("Stats Failed with code %d - message %s", error, msg != null ? msg : "<none>");
        // The entry goes back into the map without an immediate retry. It is sent again on the
        // next timer tick, reconnect or new addReviewStats.
        returnSendingStats();
    }


    protected void log(String fmt, Object... args)
    {
        // Formats with Locale.US and logs at verbose level under the tag "Session".
        Log.v("Session", String.format(Locale.US, fmt, args));
    }

    /* add review stats*/
    public synchronized void addReviewStats(long reviewId, long time, int imp)
    {
        // Ignored without a valid session. A new entry stores time, impressions and the id as
        // "uid"; an existing entry accumulates, so time 20 and impressions 1 plus 5 and 2 gives 25
        // and 3. The map is then persisted and an upload attempted.
        if(isValid()) {
            String key = String.format(Locale.US, "%d", reviewId);
            JSONObject old = reviewStats.optJSONObject(key);
            JSONObject stats = new JSONObject();

            if (old == null) {
                try {
                    stats.put("time", time);
                    stats.put("impressions", imp);
                    stats.put("uid", reviewId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                long totalTime = old.optInt("time");
                int totalImpressions = old.optInt("impressions");

                totalTime += time;
                totalImpressions += imp;

                try {
                    stats.put("time", totalTime);
                    stats.put("impressions", totalImpressions);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            try {
                reviewStats.put(key, stats);
                userCache.writeObject(REVIEW_STATS_KEY, reviewStats);
                serviceReviewStats();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Static, so it holds only the session it was given. It runs on the Timer's own thread, which
     * is why the stats methods are synchronized.
     */
    private static class UpdateTask extends TimerTask
    {
        private final Session session;

        public UpdateTask(Session s)
        {
            this.session = s;
        }

        @Override
        public void run()
        {
            session.serviceReviewStats();
        }
    }

    public boolean canShowApp(String app)
    {
        // Returns true for every name; the argument is not consulted.
        return true;
    }
}
