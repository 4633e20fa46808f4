/*
 * Runs the app store search screen. It has a text field whose edits ask a controller for hint
 * lists, a hint list, recent-search history rows and suggestion tags. The screen registers with
 * the controller from getController() on resume and unregisters on pause. The controller hands
 * itself back through setController and pushes data in through showHistory, showSuggestions and
 * showResults. A search can start from submitSearch, the keyboard action or a tapped hint. It goes
 * to the controller and to the SearchFragment found by tag, then hides the hint list and the
 * keyboard. A handler posts a keyboard-showing task 500 ms after creation, and onPause cancels it.
 */
package com.torsazo.companion.appstore;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.companion.appstore.controllers.AppFilterState;
import com.torsazo.companion.appstore.controllers.AppQueryType;
import com.torsazo.companion.appstore.controllers.SearchView;
import com.torsazo.companion.appstore.entity.AppTag;
import com.torsazo.companion.appstore.ui.adapter.HistoryAdapter;
import com.torsazo.companion.appstore.ui.adapter.SearchResultAdapter;
import com.torsazo.companion.appstore.ui.fragment.SearchFragment;
import com.torsazo.companion.appstore.ui.view.AutoBreakLayout;
import com.torsazo.companion.appstore.util.AppUtil;

import java.util.List;

public class AppSearchActivity extends AppBaseActivity implements TextWatcher,
        View.OnFocusChangeListener, AdapterView.OnItemClickListener,
        TextView.OnEditorActionListener, SearchView {
    private View searchBar;
    private View historyTitle;
    private View tagsContainer;
    private View resultContainer;
    private ListView resultList;
    private SearchResultAdapter resultAdapter;
    private SearchFragment searchFragment;


    EditText searchInput;
    private LinearLayout historyLayout;
    private HistoryAdapter historyAdapter;
    private AutoBreakLayout tagLayout;
    private TextView titleText;
    private View clearHistoryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_search_activity);
        searchBar = findViewById(R.id.app_search_title);
        View menuButton = findViewById(R.id.app_menu_button);
        menuButton.setOnClickListener(clickListener);
        View queryButton = findViewById(R.id.btn_query);
        queryButton.setOnClickListener(clickListener);
        View refreshButton = findViewById(R.id.refresh_history_btn);
        refreshButton.setOnClickListener(clickListener);
        historyTitle = findViewById(R.id.app_recently_browsed_title);
        tagsContainer = findViewById(R.id.search_suggestions);
        resultContainer = findViewById(R.id.search_hint);
        historyLayout = (LinearLayout) findViewById(R.id.search_history_layout);
        historyAdapter = new HistoryAdapter(this);
        tagLayout = (AutoBreakLayout) findViewById(R.id.tag_layout);
        titleText = (TextView) findViewById(R.id.search_title_text);
        searchInput = (EditText) findViewById(R.id.app_filter_searchinput);
        searchInput.setOnEditorActionListener(this);
        searchInput.setOnFocusChangeListener(this);
        searchInput.addTextChangedListener(this);
        clearHistoryButton = findViewById(R.id.clear_search_histroy_btn);
        clearHistoryButton.setOnClickListener(clickListener);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is looked up by tag, not created here. search() calls it with no null
        // check, so a fragment under this tag must be attached by the time a search runs.
        searchFragment = (SearchFragment) fragmentManager
                .findFragmentByTag("com.torsazo.companion.appstore.fragment.SearchFragment");
        // Runs focusRunnable after 500 ms. onPause removes it, so it cannot fire once the screen
        // is paused.
        handler.postDelayed(focusRunnable, 500);
        resultList = (ListView) findViewById(R.id.search_result_list);
        resultAdapter = new SearchResultAdapter(this);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so controller pushes reach this screen only between
        // resume and pause.
        getController().register(this);
    }

    @Override
    public void onPause() {
        // Unregisters before the superclass call. It then cancels the pending keyboard task and
        // drops focus, so the keyboard does not stay up over whatever covers this screen.
        getController().unregister(this);
        super.onPause();
        handler.removeCallbacks(focusRunnable);
        searchInput.clearFocus();
        hideKeyboard(searchInput);
    }

    @Override
    public void showHistory(List<String> searchHistory) {
        if (searchHistory != null && searchHistory.size() > 0) {
            historyLayout.setVisibility(View.VISIBLE);
            historyTitle.setVisibility(View.VISIBLE);
            // Removing the old rows first keeps repeated calls from stacking copies of the same
            // history.
            historyLayout.removeAllViews();
            clearHistoryButton.setVisibility(View.VISIBLE);
            LayoutInflater factory = LayoutInflater.from(this);
            for (String entry : searchHistory) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        AppUtil.dpToPx(this, 60));
                View item = factory.inflate(R.layout.item_search_history, null, false);
                TextView content = (TextView) item.findViewById(R.id.tv_history_content);
                content.setText(entry);
                item.setOnClickListener(itemClickListener);
                historyLayout.addView(item, params);
            }
        } else {
            historyLayout.setVisibility(View.GONE);
            historyTitle.setVisibility(View.GONE);
            clearHistoryButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showSuggestions(List<AppTag> tags) {
        tagLayout.removeAllViews();
        if (tags != null) {
            tagsContainer.setVisibility(View.VISIBLE);
            tagLayout.setVisibility(View.VISIBLE);
            LayoutInflater factory = LayoutInflater.from(this);
            for (AppTag tag : tags) {
                if (TextUtils.isEmpty(tag.getName())) {
                    continue;
                }
                View newView = factory.inflate(R.layout.item_search_suggestion, null);
                TextView tv = (TextView) newView;
                tv.setText(tag.getName());
                tv.setOnClickListener(clickListener);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        AppUtil.dpToPx(this, 30));
                tagLayout.addView(newView, params);
            }
        }
    }

    /**
     * Only an empty field is rejected, with a toast. Text of only spaces passes the check and is
     * searched untrimmed.
     */
    final void submitSearch() {
        String keyword = searchInput.getText().toString();
        if (TextUtils.isEmpty(keyword)) {
            Toast.makeText(this, R.string.appstore_keyword_search_empty_tips,
                    Toast.LENGTH_SHORT).show();
        } else {
            search(keyword);
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    @Override
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        boolean result = true;
        if (i == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
        } else if (i == EditorInfo.IME_NULL && keyEvent != null &&
                keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            submitSearch();
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Returns false for a null view. Otherwise it focuses the view if needed and returns whether
     * the input method accepted the request; SHOW_IMPLICIT marks it as not explicitly asked for by
     * the user.
     */
    public static boolean showKeyboard(View v) {
        if (v == null) {
            return false;
        }
        if (!v.isFocused()) {
            v.requestFocus();
        }
        InputMethodManager imm = (InputMethodManager) v.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Does nothing for a null view. The view's window token identifies the window, so any view in
     * it works. HIDE_NOT_ALWAYS leaves a keyboard that was forced open.
     */
    public static void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm =
                    (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    @Override
    public void showError(String s) {

    }


    /**
     * Created during construction on the main thread, so posted tasks such as focusRunnable run on
     * the UI thread.
     */
    private Handler handler = new Handler();


    /**
     * Shared by the menu, query, refresh and clear-history buttons and by every suggestion chip.
     */
    View.OnClickListener clickListener = new SearchClickListener(this);

    View.OnClickListener itemClickListener = new ResultItemClickListener(this);

    /**
     * A single final instance, so removeCallbacks in onPause matches the exact object posted in
     * onCreate.
     */
    private final Runnable focusRunnable = new ShowKeyboardRunnable(this);

    @Override
    public void setLoading(boolean b) {

    }

    @Override
    public void setEmptyState(boolean b) {

    }

    @Override
    public AppQueryType getQueryType() {
        return AppQueryType.APP_SEARCH_MAIN;
    }

    @Override
    public String getVersionKey() {
        return null;
    }

    /**
     * Set through setController. onTextChanged and search call it without a null check, so it must
     * be set before the first edit or search.
     */
    AppFilterState controller;

    @Override
    public void setController(AppFilterState controller) {
        this.controller = controller;
    }

    @Override
    public boolean isCacheEnabled() {
        return false;
    }

    @Override
    public void showResults(List<String> searchHints) {
        resultAdapter.setData(searchHints);
        resultAdapter.notifyDataSetChanged();
        resultList.setVisibility(View.VISIBLE);
    }


    private void hideResults() {
        // isShown is also false when an ancestor is hidden; in that case the list's own visibility
        // is left unchanged.
        if (resultList.isShown()) {
            resultList.setVisibility(View.GONE);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    /**
     * The trimmed query hints were last requested for, or null since the field was last emptied.
     */
    String lastQuery;

    /**
     * Every edit clears the shown hints at once. A new hint request goes out only for a non-empty
     * trimmed query that differs from the last one sent since the field was last empty. Adding
     * trailing spaces to "map" therefore
     * sends nothing new.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        String query = charSequence.toString().trim();
        // The list is emptied before the request check, so an edit that sends no new request still
        // leaves the list empty.
        resultAdapter.setData(null);
        resultAdapter.notifyDataSetChanged();
        if (!TextUtils.isEmpty(query) && !TextUtils.equals(lastQuery, query)) {
            lastQuery = query;
            controller.loadSearchHints(query, this);
        } else if (TextUtils.isEmpty(query)) {
            // Resetting here lets the same word ask again after a clear: typing "map", clearing,
            // then typing "map" sends two requests.
            lastQuery = null;
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }



    private void search(String keyword) {
        // The hint container is hidden before the controller call. The controller and the fragment
        // receive the same untrimmed keyword.
        resultContainer.setVisibility(View.GONE);
        controller.search(keyword);
        searchFragment.setKeyword(keyword);
        searchInput.clearFocus();
        hideKeyboard(searchInput);
        if (resultList.isShown()) {
            hideResults();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        search((String) adapterView.getItemAtPosition(i));
    }
}
