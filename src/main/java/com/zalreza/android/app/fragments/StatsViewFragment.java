/*
 * Shows a game's statistics page as HTML in a WebView, one page per stat sheet picked from a
 * spinner filled from the user's sheet list. selectStats first looks for the page in the session's
 * local store and, if it is not there, requests it through RFSStats with this fragment as
 * delegate. Both paths end in rfsStatsComplete, which loads the HTML. The loading flag blocks new
 * selections and recalcs until the WebView finishes or fails, the request fails, or the fragment
 * stops. A VideoMessageOverlay over the WebView shows progress and errors.
 */
package com.zalreza.android.app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.StatItem;
import com.zalreza.android.core.services.rfs.RFSStats;
import com.zalreza.android.core.ui.video.VideoMessageOverlay;

import java.util.ArrayList;

public class StatsViewFragment extends ViewFragment implements RFSStats.Delegate, AdapterView.OnItemSelectedListener  {
    private final RFSStats rfsStats = new RFSStats(null);

    private LinearLayout layout;
    private WebView webView;
    VideoMessageOverlay message;

    /**
     * -1 marks no sheet chosen yet, which differs from the fallback id 0 used by selectStats.
     */
    private long sheetID = -1;
    /**
     * True from the start of a request until the page loads or fails; selectStats and
     * recalcPressed do nothing while it is set.
     */
    private boolean loading = false;
    private final PlaylistGame game;
    private String stats;
    private final ArrayList<StatItem> statSheets;
    /**
     * Holds the previous page HTML, compared only to log whether a reload returned identical
     * stats.
     */
    private String old_stats = null;
    private MenuItem recalcBtn;
    private boolean allowRecalc = false;

    public StatsViewFragment(ZalreZa applictaion, HomeScreenActivity mainActivity, PlaylistGame game) {
        super(applictaion, mainActivity, "StatsView", R.menu.menu_stats);
        this.game = game;
        // The field refers to the session user's own list object, so the spinner shows that list
        // as it stands.
        this.statSheets = zalreza.session.user.statSheets;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);

        // A layout kept from an earlier creation is reused rather than added to fragLayout a
        // second time.
        if (layout != null)
            return v;

        layout = (LinearLayout) inflater.inflate(R.layout.stats_layout, container, false);
        webView = layout.findViewById(R.id.webView);
        Spinner spinner = layout.findViewById(R.id.stats_spinner);
        spinner.setOnItemSelectedListener(this);

        TextView small = layout.findViewById(R.id.sheets_label);
        small.setTypeface(zalreza.helveticaTypeface);

        // The WebView stays hidden until onPageFinished, so onStart can tell from its visibility
        // whether a page is already shown.
        webView.setVisibility(View.INVISIBLE);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webViewDidFinishLoad();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                webViewDidFailLoad();
            }
        });

        // With no sheets the selector row is hidden, and selectStats falls back to the default
        // sheet with id 0.
        if (statSheets.size() > 0) {
            ArrayAdapter<StatItem> spinnerArrayAdapter = new ArrayAdapter<>(activity, R.layout.stats_spinner_item, statSheets);
            spinner.setAdapter(spinnerArrayAdapter);
            spinnerArrayAdapter.setDropDownViewResource(R.layout.stats_spinner_dropdown);
        } else {
            LinearLayout sheets = layout.findViewById(R.id.sheetsView);
            sheets.setVisibility(View.GONE);
        }

        message = new VideoMessageOverlay(activity, zalreza);
        message.setVisibility(View.VISIBLE);
        RelativeLayout wv_area = layout.findViewById(R.id.webViewArea);
        wv_area.addView(message);

        // On first creation this lookup uses a sheetID of -1; onStart then either renders the
        // result or, if it is null, selects the first sheet.
        stats = zalreza.session.dloader.getGameStats(game.uid, sheetID);

        fragLayout.addView(layout);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        recalcBtn = menu.findItem(R.id.action_recalc);
        if (recalcBtn != null) {
            setMenuItemAction(recalcBtn, "Recalc", null, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    recalcPressed();
                }
            });
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Visibility follows allowRecalc each time the menu is prepared.
        recalcBtn = menu.findItem(R.id.action_recalc);
        if (recalcBtn != null)
            recalcBtn.setVisible(allowRecalc);
    }

    public void recalcPressed() {
        if (!(loading)) {
            webView.setVisibility(View.INVISIBLE);
            message.busyMsg("Calculating Stats...", 0.5f);
            loading = true;
            // This is the same request as in selectStats, but with the fourth argument true, for
            // the sheet currently chosen.
            rfsStats.request(zalreza.session, game.uid, sheetID, true, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_recalc) {
            recalcPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        zalreza.enteredScreen(activity, "Stats");
        // A visible WebView already holds a page, so nothing is reloaded when returning.
        if (webView.getVisibility() != View.VISIBLE) {
            if (stats == null)
                selectStats(0);
            else
                rfsStatsComplete(stats, null);
        }
    }

    @Override
    public void onStop() {
        // loading is cleared with the stopped request. Otherwise the next selection or recalc
        // would be ignored. A sheet whose stats had not arrived is forgotten, so onStart asks again.
        rfsStats.stop();
        if (loading && stats == null) sheetID = -1;
        loading = false;
        super.onStop();
    }

    /*
    ======================================================================
    RFSStats.Delegate
    ======================================================================
   */

    /**
     * RFSStats complete
     * @param stats stats page HTML
     * @param type unused
     */
    @Override
    public void rfsStatsComplete(String stats, String type) {
        this.stats = stats;
        log("got stats");
        // The comparison only logs; the page is loaded either way.
        if (stats.equals(old_stats))
            log("stats match");
        old_stats = stats;
        message.hideMsg();
        // loading stays set until webViewDidFinishLoad or webViewDidFailLoad clears it.
        webView.loadDataWithBaseURL(null, this.stats, "text/html", "UTF-8", null);
    }

    /**
     * RFSStats failed
     * @param code error code
     * @param data unused
     */
    @Override
    public void rfsStatsFailed(int code, String data) {
        log("stats failed");
        // Clearing loading lets the user pick a sheet or recalc again after the failure.
        loading = false;
        message.showMsg("Unable to obtain stats at present", 0.5f);
    }

    private void webViewDidFinishLoad()  {
        log("webview loaded");
        webView.setVisibility(View.VISIBLE);
        message.hideMsg();
        loading = false;
    }

    private void webViewDidFailLoad() {
        log("webview failed to load");
        message.showMsg("There was an error while loading the stats", 0);
        loading = false;
    }

    private void selectStats(int idx) {
        if (loading) return;

        String name = "default";
        long id = 0;
        // An index outside the list, for example 0 when there are no sheets, keeps the name
        // "default" and id 0.
        if (idx < statSheets.size() && idx >= 0) {
            StatItem item = statSheets.get(idx);
            name = item.name;
            id = item.uid;
        }

        // Choosing the sheet already shown does nothing, so repeated selections of the same index
        // do not reload.
        if (id != sheetID) {
            sheetID = id;
            log("getting stats for %s (id: %d)", name, id);
            stats = zalreza.session.dloader.getGameStats(game.uid, sheetID);
            if (stats != null) {
                log("got stats locally");
                // Recalc is offered only for a page that had to be requested through RFSStats.
                allowRecalc = false;
                rfsStatsComplete(stats, null);
            } else {
                message.busyMsg("Calculating Stats...", 0.5f);
                webView.setVisibility(View.INVISIBLE);
                loading = true;
                allowRecalc = true;
                rfsStats.request(zalreza.session, game.uid, sheetID, false, this);
            }
        }
        // Also updated here, since onPrepareOptionsMenu runs only when the menu is prepared.
        if (recalcBtn != null)
            recalcBtn.setVisible(allowRecalc);
    }


    /*
    ======================================================================
    Spinner Selection Listener
    ======================================================================
    */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // On selecting a spinner item
        selectStats(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
