package com.zalreza.android.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zalreza.android.R;
import com.zalreza.android.app.components.TeamButton;
import com.zalreza.android.app.components.TeamButtonAdapter;
import com.zalreza.android.app.fragments.AccountViewFragment;
import com.zalreza.android.app.fragments.PlaylistViewFragment;
import com.zalreza.android.app.fragments.ViewFragment;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistReviews;
import com.zalreza.android.core.models.PlaylistSchedules;
import com.zalreza.android.core.models.PlaylistSeasons;
import com.zalreza.android.core.models.Team;
import com.zalreza.android.core.services.Session;
import com.zalreza.android.core.ui.components.AlertBox;
import com.zalreza.android.core.ui.elements.AppButton;
import com.zalreza.android.core.ui.elements.AppButtonAdapter;
import com.zalreza.android.core.ui.elements.Gfx;
import com.zalreza.android.core.ui.elements.NavController;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The app's only activity: a Toolbar laid over a full-screen fragment container. Below the fragments sits the
 * root screen, which shows the login form, the team list or the home menu; every other screen is a ViewFragment
 * pushed over it.
 */
public class HomeScreenActivity extends AppCompatActivity implements NavController, Session.Delegate,
        Session.RefreshDelegate, Session.SwitchTeamDelegate, Session.RefreshNotficationDelegate,
        AppButton.Delegate, TeamButton.Delegate
{
    public static final int LOG_OUT = 1;

    private ZalreZa zalreza;
    private Session session;
    private Toolbar toolbar;
    private FrameLayout container;
    private LinearLayout loginForm;
    private EditText usernameText;
    private EditText passwordText;
    private TextView messageText;
    private ListView list;
    private final AppButtonAdapter appButtons = new AppButtonAdapter();
    private final TeamButtonAdapter teamButtons = new TeamButtonAdapter();
    private boolean loggingIn = false;
    private String rootTitle;

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            connectivityChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Gfx.instance(this);
        zalreza = ZalreZa.instance(this);
        session = zalreza.session;

        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(androidx.appcompat.R.attr.actionBarSize, tv, true);
        int barHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        LinearLayout home = new LinearLayout(this);
        home.setOrientation(LinearLayout.VERTICAL);
        home.setPadding(0, barHeight, 0, 0);
        root.addView(home);

        loginForm = new LinearLayout(this);
        loginForm.setOrientation(LinearLayout.VERTICAL);
        int pad = Gfx.dp(20);
        loginForm.setPadding(pad, pad, pad, pad);
        usernameText = addField("User name", InputType.TYPE_CLASS_TEXT);
        passwordText = addField("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button loginButton = new Button(this);
        loginButton.setText("Log In");
        loginButton.setOnClickListener(v -> login());
        loginForm.addView(loginButton);
        messageText = new TextView(this);
        messageText.setTextColor(Color.WHITE);
        loginForm.addView(messageText);
        home.addView(loginForm);

        list = new ListView(this);
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (view instanceof AppButton)
                appButtonPressed((AppButton) view);
            else
                teamButtonPressed((TeamButton) view);
        });
        home.addView(list);

        container = new FrameLayout(this);
        // A fixed resource id: a generated one starts at 1, which the home menu's rows also use.
        container.setId(R.id.fragment_container);
        container.setBackgroundColor(Color.BLACK);
        container.setVisibility(View.GONE);
        root.addView(container);

        toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(Color.rgb(30, 30, 30));
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, barHeight));

        setContentView(root);
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            boolean atRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
            container.setVisibility(atRoot ? View.GONE : View.VISIBLE);
            if (atRoot)
                setTitle(rootTitle, true);
        });

        session.addToRefreshNotifications(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connectivityChanged();

        // Started once the bar is laid out, so the first fragment finds its height.
        toolbar.post(this::start);
    }

    @Override
    protected void onDestroy()
    {
        unregisterReceiver(connectivityReceiver);
        session.removeFromRefreshNotifications(this);
        super.onDestroy();
    }

    private EditText addField(String hint, int inputType)
    {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        field.setSingleLine(true);
        field.setTextColor(Color.WHITE);
        field.setHintTextColor(Color.GRAY);
        loginForm.addView(field);
        return field;
    }

    private void start()
    {
        if (session.canResume()) {
            loggingIn = true;
            showMessage("Resuming...");
            session.resume(this);
        } else
            showLogin(null);
    }

    // ROOT SCREEN

    private void showLogin(String msg)
    {
        setRootTitle("Log In");
        loginForm.setVisibility(View.VISIBLE);
        list.setVisibility(View.GONE);
        showMessage(msg);
        invalidateOptionsMenu();
    }

    private void setRootTitle(String title)
    {
        rootTitle = title;
        setTitle(title, true);
    }

    private void showMessage(String msg)
    {
        messageText.setText(msg);
    }

    private void login()
    {
        hideKeyboard();
        loggingIn = true;
        showMessage("Logging in...");
        session.login(usernameText.getText().toString().trim(), passwordText.getText().toString(), this);
    }

    private void showHomeMenu()
    {
        setRootTitle("Home");
        appButtons.clear();
        for (int i = 0; i < session.user.applications.length(); i++) {
            JSONObject app = session.user.applications.optJSONObject(i);
            AppButton.Type type = typeForApp(app);
            if (type != null)
                appButtons.Add(new AppButton(this, type, titleForType(type), ZalreZa.FOLDER_ICON, this));
        }
        showList(appButtons);
    }

    private void showTeams()
    {
        setRootTitle("Choose Team");
        teamButtons.clear();
        for (Team team : session.user.teams)
            teamButtons.Add(new TeamButton(this, team, this));
        showList(teamButtons);
    }

    private void showList(android.widget.ListAdapter adapter)
    {
        popAllFragments();
        loginForm.setVisibility(View.GONE);
        list.setAdapter(adapter);
        list.setVisibility(View.VISIBLE);
        invalidateOptionsMenu();
    }

    private static AppButton.Type typeForApp(JSONObject app)
    {
        if (app == null || !app.optBoolean("enabled"))
            return null;
        try {
            return AppButton.Type.valueOf(app.optString("name").toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String titleForType(AppButton.Type type)
    {
        switch (type) {
            case VIDEOS: return "Videos";
            case SCHEDULES: return "Schedules";
            case REVIEWS: return "Reviews";
            case TEAM_HL: return "Team Highlights";
            case USER_HL: return "My Highlights";
            case DOWNLOADS: return "Downloads";
            case ACCOUNT: return "Account";
            case TEAM: return "Team";
            default: return "Highlights";
        }
    }

    @Override
    public void appButtonPressed(AppButton appButton)
    {
        if (appButton.type == AppButton.Type.TEAM) {
            showTeams();
            return;
        }
        if (appButton.type == AppButton.Type.ACCOUNT) {
            pushFragment(new AccountViewFragment(zalreza, this));
            return;
        }
        PlaylistViewFragment fragment = new PlaylistViewFragment(zalreza, this);
        fragment.setTitle(titleForType(appButton.type));
        switch (appButton.type) {
            case VIDEOS: fragment.setPlaylist(new PlaylistSeasons()); break;
            case SCHEDULES: fragment.setSchedules(new PlaylistSchedules()); break;
            case REVIEWS: fragment.setReviews(new PlaylistReviews()); break;
            case TEAM_HL: fragment.setTeamHighlights(highlights(false)); break;
            case USER_HL: fragment.setUserHighlights(highlights(true)); break;
            case DOWNLOADS: fragment.setDownLoads(); break;
            default: return;
        }
        pushFragment(fragment);
    }

    private static PlaylistSeasons highlights(boolean mine)
    {
        PlaylistSeasons seasons = new PlaylistSeasons();
        seasons.isHighlights = true;
        seasons.isMine = mine;
        return seasons;
    }

    @Override
    public void teamButtonPressed(TeamButton button)
    {
        // TeamButtonAdapter numbers its rows from 1, in the order of the user's teams.
        Team team = session.user.teams.get(button.getId() - 1);
        showMessage(null);
        session.switchTeam(team.uid, this);
    }

    // SESSION

    @Override
    public void sessionStartFailed(String msg)
    {
        loggingIn = false;
        showLogin(msg);
    }

    @Override
    public void sessionStarted(String msg)
    {
        loggingIn = false;
        if (session.mustChooseTeam())
            showTeams();
        else
            sessionReady();
    }

    private void sessionReady()
    {
        showHomeMenu();
        session.refresh(this);
    }

    @Override
    public void SwitchTeamFailed(String msg)
    {
        AlertBox.show(this, "Team", msg != null ? msg : "Unable to switch team at present.");
    }

    @Override
    public void SwitchTeamCompleted()
    {
        clearPlaylists();
        sessionReady();
    }

    @Override
    public void sessionRefreshFailed(String msg)
    {
        AlertBox.show(this, "Refresh", msg != null ? msg : "Unable to refresh at present.");
    }

    @Override
    public void sessionRefreshed(String msg) { }

    @Override
    public void sessionWasRefreshed(Session session)
    {
        Fragment shown = shownFragment();
        if (shown instanceof PlaylistViewFragment)
            ((PlaylistViewFragment) shown).sessionRerefeshed();
    }

    private void clearPlaylists()
    {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof PlaylistViewFragment)
                ((PlaylistViewFragment) f).clearContent();
        }
    }

    private void logout()
    {
        clearPlaylists();
        popAllFragments();
        session.logout();
        showLogin(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (session.isValid())
            menu.add(Menu.NONE, LOG_OUT, Menu.CATEGORY_SECONDARY, "Log Out");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == LOG_OUT) {
            logout();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // CONNECTIVITY

    private boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    private void connectivityChanged()
    {
        boolean online = isOnline();
        session.connectivityChanged(online);
        Fragment shown = shownFragment();
        if (shown instanceof ViewFragment)
            ((ViewFragment) shown).connectivityChanged(online);
    }

    @Override
    public String getNetworkText()
    {
        return isOnline() ? "Online" : "Offline";
    }

    // TOOLBAR

    public Toolbar getToolBar()
    {
        return toolbar;
    }

    public void setTitle(CharSequence title, boolean showTeam)
    {
        String team = showTeam ? session.getTeamName() : null;
        toolbar.setTitle(team != null ? title + " - " + team : title);
    }

    public void fullscreen(boolean full)
    {
        toolbar.setVisibility(full ? View.GONE : View.VISIBLE);
    }

    // NAVIGATION

    private Fragment shownFragment()
    {
        return getSupportFragmentManager().findFragmentById(container.getId());
    }

    @Override
    public void pushFragment(ViewFragment viewFragment)
    {
        viewFragment.navigator = this;
        getSupportFragmentManager().beginTransaction()
                .replace(container.getId(), viewFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public boolean popFragment()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0)
            return false;
        fm.popBackStack();
        return true;
    }

    @Override
    public void popAllFragments()
    {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void pushCompleted()
    {
        invalidateOptionsMenu();
    }

    @Override
    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = getCurrentFocus();
        if (imm != null)
            imm.hideSoftInputFromWindow(focus != null ? focus.getWindowToken() : container.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed()
    {
        if (loggingIn) {
            loggingIn = false;
            session.cancelAll();
            showLogin(null);
        } else if (!popFragment()) {
            if (list.getAdapter() == teamButtons && session.isValid() && !session.mustChooseTeam())
                showHomeMenu();
            else
                super.onBackPressed();
        }
    }

    @Override
    public void onContextMenuClosed(Menu menu)
    {
        super.onContextMenuClosed(menu);
        Fragment shown = shownFragment();
        if (shown instanceof ViewFragment)
            ((ViewFragment) shown).onContextMenuClosed(menu);
    }
}
