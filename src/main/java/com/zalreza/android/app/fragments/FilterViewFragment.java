/*
 * Builds a horizontally scrolling filter panel with one column per Resource in `resources`, each
 * with an optional clickable header and a vertical scroll of its tag filters. Tag filters are
 * drawn as checkable list rows, team-grouped roster rows, or text and number input fields. Every
 * clickable or editable view captures an index into fvresources, allFilters or filterItems. Its
 * handler changes the model object (Resource, TagFilter, TagListFilterItem) and then mirrors the
 * new state into check visibility and label colour. Every edit sets filterChanged and ends in
 * checkForFilterChange, which drives the "Clips:" title and the clip hooks; populateResources
 * rebuilds all index lists, so captured indices hold only until it runs again.
 */
package com.zalreza.android.app.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalreza.android.R;
import com.zalreza.android.activities.HomeScreenActivity;
import com.zalreza.android.app.components.FilterCheckLabel;
import com.zalreza.android.app.components.FilterViewItem;
import com.zalreza.android.app.components.FilterViewResource;
import com.zalreza.android.core.ZalreZa;
import com.zalreza.android.core.models.PlaylistGame;
import com.zalreza.android.core.models.Resource;
import com.zalreza.android.core.models.TagFilter;
import com.zalreza.android.core.models.TagListFilter;
import com.zalreza.android.core.models.TagListFilterItem;
import com.zalreza.android.core.models.TagNumberFilter;
import com.zalreza.android.core.models.TagTextFilter;
import com.zalreza.android.core.ui.elements.Gfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The three registries below run in parallel: fvresources has one entry per column, allFilters one
 * per tag filter, and filterItems one per list row or input block. Their positions are what
 * listeners capture, so entries must only be appended while populateResources runs and are dropped
 * together by clearResources.
 */
public class FilterViewFragment extends ViewFragment {
    protected RelativeLayout layout;
    protected HorizontalScrollView filtersView;
    /**
     * When true each column gets a clickable header cell; when false populateResources gives the
     * column detached views, so selection code can still set check visibility and colour without
     * null checks.
     */
    protected boolean showHeader = true;
    /**
     * Set by every user edit and toggle; only doneFiltering clears it, so it spans a whole burst
     * of edits until filtering finishes.
     */
    protected boolean filterChanged;
    protected int selectedResource;
    /**
     * True while a filtering pass is pending: checkForFilterChange raises it once per change burst
     * (clearing clips only on that first raise) and doneFiltering lowers it.
     */
    protected boolean doApply;
    protected float checkHeight;
    protected float checkWidth;
    protected PlaylistGame game;
    /**
     * Read by populateResources only when game.dataAccess is true; each entry becomes one column
     * at the same position in fvresources.
     */
    protected final ArrayList<Resource> resources = new ArrayList<>();
    protected final ArrayList<FilterViewResource> fvresources = new ArrayList<>();
    protected final ArrayList<FilterViewItem> filterItems = new ArrayList<>();
    protected final ArrayList<TagFilter> allFilters = new ArrayList<>();
    protected TextView noticeLabel;
    protected float noticeSize;
    protected int inputHeight;
    protected int iconSize;
    protected float fontSize;
    private float listFontSize;
    protected float inputFontSize;
    protected Typeface font;
    protected int textColor;
    protected int inputTextColor;
    protected int inputBkgndColor;
    protected int attribTextColor;
    protected int bkgndColor;
    protected int headerTextColor;
    protected int nameHeaderTextColor;
    protected int nameHeaderBkgndColor;
    protected int headerBkgndColor;
    protected int attribBkgndColor;
    protected int selectedBkgndColor;
    protected int selectedTextColor;
    protected int lineColor;
    protected int cellPad;
    protected MenuItem leadBtn = null;
    protected MenuItem clearBtn = null;

    public FilterViewFragment(final ZalreZa zalreza, final HomeScreenActivity activity, final String title, final PlaylistGame game) {
        super(zalreza, activity, title, R.menu.menu_filter);
        this.game = game;
        // Pad devices get larger text and taller inputs; sizes passed to Gfx.dp are converted to
        // pixels, while the plain float sizes go to setTextSize.
        if (zalreza.isPad) {
            fontSize = 20;
            iconSize = Gfx.dp(17);
            noticeSize = 71;
            inputHeight = Gfx.dp(60);
            inputFontSize = 20;
            listFontSize = 18;
        } else {
            fontSize = 16;
            iconSize = Gfx.dp(15);
            noticeSize = 40;
            inputHeight = Gfx.dp(50);
            inputFontSize = 14;
            listFontSize = 14;
        }
        font = zalreza.helveticaTypeface;
        textColor = zalreza.getColor(R.color.filter_text);
        inputTextColor = zalreza.getColor(R.color.filter_input_text);
        inputBkgndColor = zalreza.getColor(R.color.filter_input_bkgnd);
        attribTextColor = zalreza.getColor(R.color.filter_attrib_text);
        bkgndColor = zalreza.getColor(R.color.filter_bkgnd);
        headerTextColor = zalreza.getColor(R.color.filter_header_text);
        nameHeaderTextColor = zalreza.getColor(R.color.filter_name_header_text);
        nameHeaderBkgndColor = zalreza.getColor(R.color.filter_name_header_bkgnd);
        headerBkgndColor = zalreza.getColor(R.color.filter_header_bkgnd);
        attribBkgndColor= zalreza.getColor(R.color.filter_attrib_bkgnd);
        selectedBkgndColor= zalreza.getColor(R.color.filter_select_bkgnd);
        selectedTextColor= zalreza.getColor(R.color.filter_select_text);
        lineColor= zalreza.getColor(R.color.filter_line);
        // Horizontal padding applied to each labelled input row in newTextFieldWithLabel.
        cellPad = Gfx.dp(10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The view tree is built only on the first onCreateView; later calls reuse it, so filter
        // state and registries survive view recreation.
        if (layout == null) {
            layout = new RelativeLayout(activity);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            layout.setBackgroundColor(headerBkgndColor);
            fragLayout.addView(layout);

            filtersView = new HorizontalScrollView(activity);
            filtersView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            filtersView.setBackgroundColor(bkgndColor);
            layout.addView(filtersView);

            noticeLabel = new TextView(activity);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            noticeLabel.setLayoutParams(rlp);
            // Added after filtersView, so the faint notice is drawn centred on top of the columns.
            noticeLabel.setAlpha(0.2f);
            rlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            noticeLabel.setTypeface(zalreza.helveticaTypeface, Typeface.NORMAL);
            noticeLabel.setTextSize(noticeSize);
            noticeLabel.setTextColor(Color.WHITE);
            layout.addView(noticeLabel);

            // On first creation fvresources is still empty here, so this only clears clips and
            // sets the title to the current clip count before the columns exist.
            clearFiltersPressed();

            populateResources();
        }

        return view;
    }

    /**
     * Empty here, and onPrepareOptionsMenu hides the lead button.
     */
    protected void leadPressed() {
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        leadBtn = menu.findItem(R.id.action_lead);
        clearBtn = menu.findItem(R.id.action_clear);

        // The menu items get their click actions here, while onOptionsItemSelected routes the same
        // ids to the same handlers, so both paths behave alike.
        if (leadBtn != null)        setMenuItemAction(leadBtn, "Lead", null, new View.OnClickListener() { public void onClick(View v) { leadPressed(); } });
        if (clearBtn != null)       setMenuItemAction(clearBtn, "Clear", null, new View.OnClickListener() { public void onClick(View v) { clearFiltersPressed(); } });

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The lead action stays hidden and clear stays shown on every menu preparation.
        if (leadBtn != null)        leadBtn.setVisible(false);
        if (clearBtn != null)       clearBtn.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Handled ids return true so the superclass never sees them; other ids fall through to it.
        if (id == R.id.action_clear) {
            clearFiltersPressed();
            return true;
        } else if (id == R.id.action_lead) {
            leadPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the title with a fixed locale, e.g. s = "12" gives "Clips: 12".
     */
    private void setClipsText(String s) {
        setTitle(String.format(Locale.US, "Clips: %s", s));
    }

    /**
     * Returns 0 here, so doneFiltering shows "Clips: 0" unless clipsCount is overridden.
     */
    protected int clipsCount() { return 0; }

    protected void clearClips() {

    }

    protected void filterClips() {

    }

    /**
     * Ends a filtering burst: resets both flags and shows the current clip count.
     */
    protected void doneFiltering() {
        filterChanged = false;
        setClipsText(String.format(Locale.US, "%d", clipsCount()));
        doApply = false;
    }

    /**
     * Example: the first edit finds filterChanged true and doApply false, so it clears clips, sets
     * doApply and shows "Clips: ---". If any column is selected or has an active filter,
     * filterClips runs and the title stays "---". Otherwise doneFiltering resets the flags and
     * shows the count. Later edits in the same burst skip the clearing step because doApply is
     * already true.
     */
    protected void checkForFilterChange() {
        if (filterChanged && !doApply) {
            clearClips();
            doApply = true;
            setClipsText("---");
        }
        if (doApply) {
            for (FilterViewResource fvr : fvresources) {
                if (fvr.resource.selected() || fvr.resource.isActive()) {
                    filterClips();
                    return;
                }
            }
            doneFiltering();
        }
    }

    /**
     * Resets every column through selectAllFilters(false, ...), then clears clips and finishes at
     * once, so the title shows the count without a pending "---" state.
     */
    protected void clearFiltersPressed() {
        for (FilterViewResource fvr : fvresources) {
            selectAllFilters(false, fvr);
        }
        clearClips();
        doneFiltering();
    }

    // Suppresses input listener callbacks while fields are changed programmatically.
    private boolean ignoreInputChanges = false;

    /**
     * The notice is only hidden, never removed, so it can be shown again with new text.
     */
    protected void setNotice(String s) {
        noticeLabel.setText(s);
        noticeLabel.setVisibility(View.VISIBLE);
    }

    protected void clearNotice() {
        noticeLabel.setVisibility(View.INVISIBLE);
    }

    /**
     * For list rows in column res, a row already in the requested state is skipped; other rows get
     * their check and colour updated. For input rows, only deselection clears their text, and
     * selection skips them. The model changes once, through the resource, and only if some row
     * changed. The column header is always left unchecked and the resource deselected, whatever
     * `selected` is. Returns whether any row changed.
     */
    protected boolean selectAllFilters(boolean selected, FilterViewResource res) {
        boolean didChange = false;
        for (FilterViewItem fvi : filterItems) {
            if (fvi.fvr == res) {
                if (fvi.item != null) {
                    // Only the view is updated per row; the row's item is changed by the
                    // resource-wide call after the loop.
                    if (fvi.item.selected() == selected) continue;
                    fvi.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                    fvi.cellLabel.setTextColor(selected ? textColor : headerTextColor);
                } else if (!selected) {
                    fvi.clearText();
                    fvi.cellLabel.setText("");
                } else {
                    continue;
                }
                didChange = true;
            }
        }
        if (didChange) {
            if (selected) {
                res.resource.selectAllFilters(true);
            } else {
                res.resource.clearAllFilters();
            }
        }
        // These three steps run even when nothing changed, so the header never stays checked after
        // this call.
        res.check.setVisibility(View.INVISIBLE);
        res.cellLabel.setTextColor(headerTextColor);
        res.resource.select(false);
        return didChange;
    }

    /**
     * A column with an active filter is never shown or kept as selected: its header check is
     * hidden and the resource deselected. Otherwise the header check and colour mirror
     * resource.selected(). A null argument is ignored, which covers findResourceForFilter finding
     * nothing.
     */
    protected void updateResourceSelectionState(FilterViewResource fvreso) {
        if (fvreso != null) {
            if (fvreso.resource.isActive()) {
                fvreso.check.setVisibility(View.INVISIBLE);
                fvreso.cellLabel.setTextColor(headerTextColor);
                fvreso.resource.select(false);
            } else {
                fvreso.check.setVisibility(fvreso.resource.selected() ? View.VISIBLE : View.INVISIBLE);
                fvreso.cellLabel.setTextColor(fvreso.resource.selected() ? textColor : headerTextColor);
            }
        }
    }

    /**
     * Matches by identity, not equals, scanning every column's filters in order; returns null if
     * tf belongs to no column.
     */
    protected FilterViewResource findResourceForFilter(TagFilter tf) {
        for (FilterViewResource fvr : fvresources) {
            for (TagFilter f : fvr.resource.filters()) {
                if (f == tf) return fvr;
            }
        }
        return null;
    }

    protected void updateResourceSelectionStateForFilter(TagFilter tf) {
        updateResourceSelectionState(findResourceForFilter(tf));
    }

    @Override
    public void onStart() {
        // Reports entry into the "Filter" screen before the superclass start runs.
        zalreza.enteredScreen(activity, "Filter");
        super.onStart();
    }

    /**
     * Returns null here, so addRosterFilter places every name in the "Player" group.
     */
    public String athletesTeamFromName(String name) {
        return null;
    }

    /**
     * False here, so populateTagsView always takes the plain list layout for roster attributes.
     */
    protected boolean hasRosters() {
        return false;
    }

    /**
     * Bounds-checked: any index outside allFilters gives null instead of throwing.
     */
    protected TagFilter getFilterAtIndex(int index) {
        return (index < 0 || index >= allFilters.size()) ? null : allFilters.get(index);
    }

    /**
     * Guarded by ignoreInputChanges so seeding the field in addTextFilter, or a nested watcher
     * call, does nothing. Copies the field text into the filter and refreshes the header of the
     * column that owns the filter, found by search. `which` must be a valid filterItems index,
     * since it is not bounds-checked.
     */
    protected void textChanged(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);
            TagTextFilter tf;
            if ((tf = fvi.filter.asText()) != null) {
                filterChanged = true;
                tf.setText(String.valueOf(fvi.text.getText()));
                log("text changed to %s", tf.getText());
                updateResourceSelectionStateForFilter(tf);
                checkForFilterChange();
            }
            ignoreInputChanges = false;
        }
    }

    protected FilterViewItem getFilterItemAtIndex(int index) {
        return (index < 0 || index >= filterItems.size()) ? null : filterItems.get(index);
    }

    /**
     * Copies the "=" field into the number filter and refreshes the owning column's header. This
     * runs after clearLessGreater has already emptied the range fields from the same field's
     * beforeTextChanged.
     */
    protected void equalToChanged(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);

            TagNumberFilter tf;
            if ((tf = fvi.filter.asNumber()) != null) {
                filterChanged = true;
                tf.setEqualTo(String.valueOf(fvi.equalTo.getText()));
                updateResourceSelectionState(fvi.fvr);
                checkForFilterChange();
            }

            ignoreInputChanges = false;
        }
    }

    /**
     * Called from the "=" field's beforeTextChanged. It empties the "<" and ">" fields and their
     * filter values while the guard is set, so their own watchers return at once. A number filter
     * thus holds either an equality or a range, not both.
     */
    protected void clearLessGreater(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);

            TagNumberFilter tf;
            if ((tf = fvi.filter.asNumber()) != null) {
                filterChanged = true;
                fvi.lessThan.setText("");
                fvi.greaterThan.setText("");
                tf.setLessThan("");
                tf.setGreaterThan("");
                checkForFilterChange();
            }

            ignoreInputChanges = false;
        }
    }

    /**
     * Copies the ">" field into the number filter; clearEqualTo has already emptied "=" from this
     * field's beforeTextChanged.
     */
    protected void greaterThanChanged(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);

            TagNumberFilter tf;
            if ((tf = fvi.filter.asNumber()) != null) {
                filterChanged = true;
                tf.setGreaterThan(String.valueOf(fvi.greaterThan.getText()));
                updateResourceSelectionState(fvi.fvr);
                checkForFilterChange();
            }
            ignoreInputChanges = false;
        }
    }

    /**
     * Copies the "<" field into the number filter; clearEqualTo has already emptied "=" from this
     * field's beforeTextChanged.
     */
    protected void lessThanChanged(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);

            TagNumberFilter tf;
            if ((tf = fvi.filter.asNumber()) != null) {
                filterChanged = true;
                tf.setLessThan(String.valueOf(fvi.lessThan.getText()));
                updateResourceSelectionState(fvi.fvr);
                checkForFilterChange();
            }

            ignoreInputChanges = false;
        }
    }

    /**
     * Called from the "<" and ">" fields' beforeTextChanged. Empties "=" in the view and the
     * filter under the guard, so its watcher does nothing.
     */
    protected void clearEqualTo(int which) {
        if (!ignoreInputChanges) {
            ignoreInputChanges = true;
            FilterViewItem fvi = filterItems.get(which);

            TagNumberFilter tf;
            if ((tf = fvi.filter.asNumber()) != null) {
                filterChanged = true;
                fvi.equalTo.setText("");
                tf.setEqualTo("");
                checkForFilterChange();
            }

            ignoreInputChanges = false;
        }
    }

    /**
     * Meant for list rows, whose item is non-null. The index is bounds-checked, and an index
     * outside filterItems does nothing.
     */
    protected void toggleItemFilter(int which) {
        if (which >= 0 && which < filterItems.size()) {
            FilterViewItem fvi = filterItems.get(which);
            setItemFilter(fvi, !fvi.item.selected());
            filterChanged = true;
        }
    }

    /**
     * Keeps model, row view and column header in step: item selection first, then check and
     * colour, then the header, which reads the resource state the item change may have affected.
     */
    protected void setItemFilter(FilterViewItem fvi, boolean selected) {
        fvi.item.select(selected);
        fvi.check.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
        fvi.cellLabel.setTextColor(selected ? textColor : headerTextColor);
        updateResourceSelectionState(fvi.fvr);
    }

    /**
     * A list row tap toggles the row and then runs the shared change check.
     */
    protected void filterItemPressed(int which) {
        toggleItemFilter(which);
        checkForFilterChange();
    }

    /**
     * Toggles a whole tag filter from its attribute bar. The new state is the opposite of
     * tf.isActive(), applied to every row bound to tf. Example: a list filter with three unchecked
     * items selects all three. When deselecting, input text is cleared and tf.clear() resets the
     * filter. The column is taken from the first matching row and stays null if no row matches.
     */
    protected void toggleTagFilter(int which) {
        if (which >= 0 && which < allFilters.size()) {
            TagFilter tf = allFilters.get(which);
            final boolean select = !tf.isActive();
            FilterViewResource fvreso = null;
            for (FilterViewItem fvi : filterItems) {
                if (fvi.filter == tf) {
                    if (fvreso == null) {
                        fvreso = fvi.fvr;
                    }

                    if (fvi.item != null) {
                        fvi.item.select(select);
                    }

                    fvi.check.setVisibility(select ? View.VISIBLE : View.INVISIBLE);
                    fvi.cellLabel.setTextColor(select ? textColor : headerTextColor);
                    filterChanged = true;

                    if (!select) {
                        fvi.clearText();
                    }
                }
            }
            if (!select)
                tf.clear();
            updateResourceSelectionState(fvreso);
        }
    }

    /**
     * An attribute bar tap toggles the whole filter and then runs the shared change check.
     */
    protected void tagFilterPressed(int which) {
        toggleTagFilter(which);
        checkForFilterChange();
    }

    /**
     * Builds one input row: a fixed-width sign label taking 10% of w (w = 200 px gives 20 px),
     * then an EditText filling the rest. Number fields accept decimal and signed input; text
     * fields take plain text.
     */
    protected EditText newTextFieldWithLabel(String s, int w, int h, ViewGroup layout, final int which, boolean isNumber) {
        final int pad1 = w * 10 / 100;
        LinearLayout hl = addHLinear(layout, inputHeight);
        TextView label = new TextView(activity);
        label.setLayoutParams(new ViewGroup.LayoutParams(pad1, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setText(s);
        label.setTypeface(font);
        label.setTextSize(fontSize + 5);
        label.setTextColor(textColor);
        hl.addView(label);

        hl.setPadding(cellPad, 0, cellPad, 0);
        EditText e = new EditText(activity);
        e.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        e.setBackgroundResource(R.drawable.edit_bkgnd);
        e.setTextColor(inputTextColor);
        e.setTypeface(font);
        e.setTextSize(inputFontSize);
        e.setGravity(Gravity.BOTTOM);
        hl.addView(e);

        e.setInputType(isNumber ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED : InputType.TYPE_CLASS_TEXT);
        return e;
    }

    /**
     * tIndex is the new row's position in filterItems, captured by the watchers. The guard is
     * raised while the stored text is written into the field, so seeding does not mark the filter
     * changed. Detached label and check views let selection code treat this row like a list row.
     */
    protected LinearLayout addTextFilter(final TagTextFilter tf, ViewGroup layout, int w, FilterViewResource fvr, int filterIndex) {
        final int tIndex = filterItems.size();
        FilterViewItem fvi = new FilterViewItem();
        filterItems.add(fvi);
        addHLine(layout, 1);
        fvi.text = newTextFieldWithLabel("=", w, Gfx.dp(zalreza.isPad?30:20), layout, tIndex, false);
        fvi.text.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable current) { textChanged(tIndex); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { textChanged(tIndex); }
        });
        ignoreInputChanges = true;
        fvi.text.setText(tf.getText());
        ignoreInputChanges = false;
        fvi.fvr = fvr;
        fvi.filter = tf;
        fvi.cellLabel = new TextView(activity);
        fvi.check = new ImageView(activity);
        return null;
    }

    /**
     * Adds "<", ">" and "=" fields in that order, all bound to one filterItems position. Each
     * field's beforeTextChanged clears the opposite kind of constraint before its own change is
     * copied in.
     */
    protected LinearLayout addNumberFilter(final TagNumberFilter tf, ViewGroup layout, int w, FilterViewResource fvr, int filterIndex) {
        final int tIndex = filterItems.size();
        FilterViewItem fvi = new FilterViewItem();
        filterItems.add(fvi);
        addHLine(layout, 1);
        final int h = Gfx.dp(zalreza.isPad?30:20);
        fvi.lessThan = newTextFieldWithLabel("<", w, h, layout, tIndex, true);
        fvi.lessThan.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable current) { lessThanChanged(tIndex); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { clearEqualTo(tIndex); }
            public void onTextChanged(CharSequence s, int start, int before, int count) { lessThanChanged(tIndex); }
        });
        fvi.greaterThan = newTextFieldWithLabel(">", w, h, layout, tIndex, true);
        fvi.greaterThan.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable current) { greaterThanChanged(tIndex); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { clearEqualTo(tIndex); }
            public void onTextChanged(CharSequence s, int start, int before, int count) { greaterThanChanged(tIndex); }
        });

        fvi.equalTo = newTextFieldWithLabel("=", w, h, layout, tIndex, true);
        fvi.equalTo.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable current) { equalToChanged(tIndex); }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { clearLessGreater(tIndex); }
            public void onTextChanged(CharSequence s, int start, int before, int count) { equalToChanged(tIndex); }
        });
        // Stored values are seeded under the guard so none of the six watcher paths fire while the
        // fields are filled.
        ignoreInputChanges = true;
        fvi.equalTo.setText(tf.getEqualTo());
        fvi.lessThan.setText(tf.getLessThan());
        fvi.greaterThan.setText(tf.getGreaterThan());
        ignoreInputChanges = false;
        fvi.fvr = fvr;
        fvi.filter = tf;
        fvi.cellLabel = new TextView(activity);
        fvi.check = new ImageView(activity);
        return null;
    }

    /**
     * Appends one checkable row. The click listener captures the row's filterItems position. The
     * final setItemFilter call syncs check, colour and the column header with the item's stored
     * selection.
     */
    protected void addListItem(TagListFilterItem li, final TagFilter tf, ViewGroup layout, int w, FilterViewResource fvr) {
        final int pad = Gfx.dp(zalreza.isPad?60:30);
        final int tIndex = filterItems.size();
        FilterViewItem fvi = new FilterViewItem();
        fvi.fvr = fvr;
        filterItems.add(fvi);

        FilterCheckLabel cell = new FilterCheckLabel(activity, pad);
        layout.addView(cell);

        cell.setClickable(true);
        cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { filterItemPressed(tIndex); }});

        TextView tv = cell.title;
        tv.setTypeface(font);
        tv.setTextSize(listFontSize);
        tv.setText(li.label);
        tv.setTextColor(li.selected() ? textColor : headerTextColor);

        fvi.item = li;
        fvi.cell = cell;
        fvi.check = cell.check;
        fvi.filter = tf;
        fvi.cellLabel = tv;

        setItemFilter(fvi, li.selected());
    }

    /**
     * Returns null for an empty group, which lets addRosterFilter keep an earlier section.
     * Otherwise it adds a centred heading between lines and then a vertical list 80% of w wide,
     * with a line between rows but not before the first.
     */
    protected LinearLayout addNames(ArrayList<TagListFilterItem> list, String name, TagFilter tf, ViewGroup layout, int w, FilterViewResource fvr) {
        if (list.size() == 0) return null;
        addHLine(layout, 1);
        final int pad = Gfx.dp(zalreza.isPad ? 40 : 30);
        TextView tv = new TextView(activity);
        tv.setTypeface(font);
        tv.setTextSize(fontSize);
        tv.setTextColor(nameHeaderTextColor);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        tv.setLayoutParams(lp);
        tv.setText(name);
        layout.addView(tv);
        addHLine(layout, 1);
        LinearLayout layout1 = addVLinear(layout, w * 80 / 100);
        boolean first = true;
        for (TagListFilterItem li : list) {
            if (!first) {
                addHLine(layout1, 1);
            }
            first = false;
            addListItem(li, tf, layout1, w, fvr);
        }
        return layout1;
    }

    /**
     * Splits items into team groups by athletesTeamFromName, with unmatched names in a separate
     * group. Team sections follow HashMap key order, so their order is not fixed. Returns the
     * "Player" section if it has rows, else the last team section, else null; populateTagsView
     * uses it to draw the closing line.
     */
    protected LinearLayout addRosterFilter(TagListFilter tf, ViewGroup layout, int w, FilterViewResource fvr) {
        HashMap<String, ArrayList<TagListFilterItem>> map = new HashMap<>();
        ArrayList<TagListFilterItem> nolist = new ArrayList<>();
        for (TagListFilterItem li : tf.items()) {
            String team = athletesTeamFromName(li.label);
            if (team != null) {
                ArrayList<TagListFilterItem> list = map.get(team);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(team, list);
                }
                list.add(li);
            } else {
                nolist.add(li);
            }
        }
        LinearLayout out = null;
        for (String name : map.keySet()) {
            ArrayList<TagListFilterItem> list = map.get(name);
            if (list != null) {
                out = addNames(list, name, tf, layout, w, fvr);
            }
        }
        LinearLayout players = addNames(nolist, "Player", tf, layout, w, fvr);
        out = players != null ? players : out;
        return out;
    }

    /**
     * Lays out every item of the filter as a row in a list 80% of w wide, with lines between rows,
     * and returns the list so a closing line can be added to it.
     */
    protected LinearLayout addListFilter(TagListFilter tf, ViewGroup layout, int w, FilterViewResource fvr) {
        LinearLayout layout1 = addVLinear(layout, w * 80 / 100);
        boolean first = true;
        for (TagListFilterItem li : tf.items()) {
            if (!first) {
                addHLine(layout1, 1);
            }
            first = false;
            addListItem(li, tf, layout1, w, fvr);
        }
        return layout1;
    }

    /**
     * For each filter it registers the filter in allFilters, adds a clickable attribute bar bound
     * to that index, then adds the body chosen by filter kind. A column with no filters gets a
     * faint no-data message instead.
     */
    protected void populateTagsView(ViewGroup layout, FilterViewResource fvr, int w) {
        ArrayList<TagFilter> filters = fvr.resource.filters();
        final int bh = Gfx.dp(zalreza.isPad?50:30);
        int count = filters.size();

        if (count > 0) {
            for (TagFilter tf : filters) {
                // count is decremented before use, so it is 0 exactly on the last filter, e.g.
                // with 3 filters it reads 2, 1, 0.
                --count;
                final int fIndex = allFilters.size();
                allFilters.add(tf);

                RelativeLayout attrib = new RelativeLayout(activity);
                attrib.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bh));
                attrib.setTag(tf);
                attrib.setBackgroundColor(attribBkgndColor);
                attrib.setClickable(true);
                attrib.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { tagFilterPressed(fIndex); } });
                layout.addView(attrib);

                TextView label = new TextView(activity);
                label.setTypeface(font);
                label.setTextSize(fontSize);
                label.setTextColor(attribTextColor);
                RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                label.setLayoutParams(p);
                label.setText(tf.attributeLabel());

                attrib.addView(label);

                LinearLayout filter_view = null;

                // Roster attributes use team grouping only when hasRosters() allows it; otherwise
                // they fall back to a plain list.
                if (tf.isList()) {
                    TagListFilter tlf = tf.asList();
                    if (tlf.tagAttribute.isRoster() && hasRosters()) {
                        filter_view = addRosterFilter(tlf, layout, w, fvr);
                    } else {
                        filter_view = addListFilter(tlf, layout, w, fvr);
                    }
                } else if (tf.isNumber()) {
                    filter_view = addNumberFilter(tf.asNumber(), layout, w, fvr, fIndex);
                } else if (tf.isText()) {
                    filter_view = addTextFilter(tf.asText(), layout, w, fvr, fIndex);
                }

                // Only the last filter's body gets a closing line, and only if its builder
                // returned a view.
                if (count == 0 && filter_view != null) {
                    addHLine(filter_view, 1);
                }
            }
        } else {
            RelativeLayout message = new RelativeLayout(activity);
            message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bh));

            TextView label = new TextView(activity);
            RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            p.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            label.setLayoutParams(p);
            label.setTypeface(font);
            label.setTextSize(fontSize);
            label.setText(R.string.no_meta_data);
            label.setTextColor(textColor);
            label.setAlpha(0.3f);
            message.addView(label);

            layout.addView(message);
        }
    }

    /**
     * Cycles the column in three cases: selected becomes unselected; active (some filter set)
     * clears all its filters; otherwise it becomes selected. Example: a column with one checked
     * item is active, so a tap clears the item and leaves the column unselected.
     */
    protected void toggleResource(int which) {
        if (which >= 0 && which < fvresources.size()) {
            FilterViewResource fvreso = fvresources.get(which);
            if (fvreso.resource.selected()) {
                fvreso.resource.select(false);
            } else if (fvreso.resource.isActive()) {
                selectAllFilters(false, fvreso);
            } else {
                fvreso.resource.select(true);
            }
            updateResourceSelectionState(fvreso);
            filterChanged = true;
        }
    }

    /**
     * The header cell's id was set to its column index, so getId() is the fvresources position.
     */
    protected void resourceHeaderPressed(View v) {
        toggleResource(v.getId());
        checkForFilterChange();
    }

    /**
     * Empties the views and all three registries together so new indices start again from 0.
     */
    protected void clearResources() {
        filtersView.removeAllViews();
        fvresources.clear();
        allFilters.clear();
        filterItems.clear();
    }

    /**
     * Builds one column per resource: 200 dp wide (280 dp on pad), and 1.5 times that for text
     * resources, e.g. 200 dp becomes 300 dp. Dividers go before the first column and after every
     * column.
     */
    protected void populateResources() {
        clearResources();
        final int w = Gfx.dp(zalreza.isPad?280:200);
        final int h = Gfx.dp(zalreza.isPad?60:40);
        int count = 0;
        // Without data access no columns are built, and the notice below explains why.
        if (game.dataAccess) {
            count = resources.size();
        }
        LinearLayout layout = addHLinear(filtersView);

        for (int i = 0; i < count; i++) {
            final Resource r = resources.get(i);
            int ww = w;
            // Integer math: widening by 150/100 after the multiply keeps precision, e.g. w = 525
            // px gives 787 px.
            if (r.isText()) ww = w * 150 / 100;
            if (i == 0)
                addVLine(layout, 1);
            ViewGroup attrview = addVLinear(layout, ww);
            addVLine(layout, 1);

            FilterViewResource fvreso = new FilterViewResource();
            fvreso.resource = r;
            fvreso.column = i;

            attrview.setTag(fvreso);

            fvresources.add(fvreso);

            addHLine(attrview, 1);

            if (showHeader) {
                addHLine(attrview, 1);

                FilterCheckLabel cell = new FilterCheckLabel(activity, h);
                cell.title.setText(fvreso.resource.name());
                cell.title.setTypeface(font);
                cell.title.setTextSize(fontSize);
                cell.title.setGravity(Gravity.CENTER);
                cell.setBackgroundColor(headerBkgndColor);
                cell.title.setTextColor(headerTextColor);
                cell.setClickable(true);
                cell.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { resourceHeaderPressed(v); }});
                fvreso.cell = cell;
                // The id carries the column index read back by resourceHeaderPressed.
                fvreso.cell.setId(i);

                fvreso.column = i;
                fvreso.cellLabel = cell.title;
                fvreso.check = cell.check;
                attrview.addView(cell);
                addHLine(attrview, 1);
            } else {
                // Detached views stand in for the header so selection updates still have targets.
                fvreso.check = new ImageView(activity);
                fvreso.cellLabel = new TextView(activity);
            }

            ScrollView tagsView = new ScrollView(activity);
            tagsView.setVerticalScrollBarEnabled(false);

            fvreso.tagsView = tagsView;
            attrview.addView(tagsView);

            // The header is synced before the filter rows exist; each list row later resyncs it
            // through setItemFilter.
            updateResourceSelectionState(fvreso);
            // The tag list fills the scroll view's width.
            populateTagsView(addVLinear(tagsView, ViewGroup.LayoutParams.MATCH_PARENT), fvreso, ww);
        }

        // Restricted access takes precedence over an empty resource list; otherwise the notice is
        // hidden.
        if (!game.dataAccess) {
            setNotice("Data Access Restricted");
        } else if (resources.size() == 0) {
            setNotice("No Tags To Filter");
        } else
        clearNotice();
    }

    /**
     * w is in dp and the line spans the parent's full height.
     */
    protected View addVLine(ViewGroup r, int w) {
        View line = new View(activity);
        line.setLayoutParams(new ViewGroup.LayoutParams(Gfx.dp(w), ViewGroup.LayoutParams.MATCH_PARENT));
        line.setBackgroundColor(lineColor);
        r.addView(line);
        return line;
    }

    /**
     * w is in dp and the line spans the parent's full width.
     */
    protected View addHLine(ViewGroup r, int w) {
        View line = new View(activity);
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Gfx.dp(w)));
        line.setBackgroundColor(lineColor);
        r.addView(line);
        return line;
    }

    /**
     * Unlike the line helpers, w is in pixels or a layout constant such as MATCH_PARENT, and the
     * list fills the parent's height.
     */
    protected LinearLayout addVLinear(ViewGroup r, int w) {
        LinearLayout l = new LinearLayout(activity);
        l.setLayoutParams(new ViewGroup.LayoutParams(w, ViewGroup.LayoutParams.MATCH_PARENT));
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        r.addView(l);
        return l;
    }

    /**
     * Adds no layout params, so the parent's defaults apply; filtersView uses it as the single row
     * that holds all columns.
     */
    protected LinearLayout addHLinear(ViewGroup r) {
        LinearLayout l = new LinearLayout(activity);
        l.setOrientation(LinearLayout.HORIZONTAL);
        r.addView(l);
        return l;
    }

    /**
     * h is in pixels, as passed from inputHeight, and children are centred vertically.
     */
    protected LinearLayout addHLinear(ViewGroup r, int h) {
        LinearLayout l = new LinearLayout(activity);
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h));
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        r.addView(l);
        return l;
    }


}
