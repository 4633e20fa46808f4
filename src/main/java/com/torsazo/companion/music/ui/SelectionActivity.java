/*
 * Lets the user pick music items and returns the picked paths once a delete confirmation is
 * submitted. Items arrive as a JSON array in the "musics" extra, and optional preselected paths
 * arrive in "selected". The adapter's selection stream drives the title, the delete button, the
 * select-all menu title and the selectedPaths copy. The result is RESULT_OK with the paths under
 * "selected"; nothing is deleted here.
 */
package com.torsazo.companion.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.alibaba.fastjson.JSON;
import com.torsazo.companion.R;
import com.torsazo.log.page.PageTracker;

import java.util.ArrayList;
import java.util.List;

import companion.misc.BaseActivity;
import companion.misc.CompanionTracker;
import companion.misc.ConfirmDialog;
import companion.misc.MusicItem;
import companion.misc.SelectionMusicAdapter;
import companion.misc.ViewEvents;
import companion.misc.Logger;
import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.Subscriptions;

public class SelectionActivity extends BaseActivity {

    private Button deleteButton;
    private SelectionMusicAdapter adapter;
    /**
     * Copy of the adapter's current selection, fully replaced on each change; the same list is put
     * in the result intent.
     */
    private final ArrayList<String> selectedPaths = new ArrayList<>();

    private ConfirmDialog deleteDialog;

    /**
     * Starts as an empty subscription so onDestroy can unsubscribe even when onCreate returned
     * early through finish.
     */
    private Subscription subscription = Subscriptions.empty();

    /**
     * Number of listed items; it decides whether the menu offers select all or select none.
     */
    private int totalCount;

    @Override
    protected PageTracker getPageTracker() {
        return CompanionTracker.getInstance().getPageTracker("music");

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_with_action_bar);
        setupToolbar(R.id.toolbar);

        // Without the "musics" extra there is nothing to select, so the activity ends at once.
        if (getIntent() == null || !getIntent().hasExtra("musics")) {
            Logger.withTag("music.ui.act.select").e("Invalid intent, can't select");
            finish();
            return;
        }

        String data = getIntent().getStringExtra("musics");
        String selected = getIntent().getStringExtra("selected");
        List<MusicItem> items = JSON.parseArray(data, MusicItem.class);
        // "selected" is optional; a null or empty result leaves nothing preselected.
        List<String> paths = JSON.parseArray(selected, String.class);

        // Empty or unparsable item data also ends the activity, which keeps totalCount at least 1
        // from here on.
        if (items == null || items.isEmpty()) {
            Logger.withTag("music.ui.act.select").e("Music is empty, can't select");
            finish();
            return;
        }
        totalCount = items.size();

        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        adapter = new SelectionMusicAdapter();
        adapter.setItems(items);
        View view = getLayoutInflater().inflate(R.layout.music_fragment_selection_list, container);
        RecyclerView list = (RecyclerView) ViewEvents.findView(view, android.R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setEnabled(false);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteConfirm();
            }
        });

        // startWith runs onSelectionChanged once right away with an empty list. That sets the
        // title to 0, disables the button and fixes the menu before the adapter emits anything.
        subscription = adapter.getSelectionChanges()
                .startWith(new ArrayList<String>())
                .subscribe(new Action1<List<String>>() {
                    @Override
                    public void call(List<String> strings) {
                        onSelectionChanged(strings);
                    }
                });

        // Preselection is applied after the subscription exists, so a change it reports through
        // getSelectionChanges is seen.
        if (paths != null && !paths.isEmpty()) {
            adapter.setSelected(paths);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
            deleteDialog = null;
        }
        subscription.unsubscribe();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.music_menu_selection, menu);
        // The title reads "select none" only when every item is picked; for example, 3 of 3 gives
        // select none and 2 of 3 gives select all.
        menu.findItem(R.id.action_select_all)
                .setTitle(selectedPaths.size() == totalCount ? R.string.music_btn_select_none
                        : R.string.music_btn_select_all);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_select_all) {
            // The action is chosen from the title currently shown, which onCreateOptionsMenu sets
            // by the same count rule.
            if (getString(R.string.music_btn_select_all).equals(item.getTitle())) {
                adapter.selectAll();
            } else {
                adapter.clearSelection();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the select-all title follows
     * the new count.
     */
    private void onSelectionChanged(List<String> paths) {
        Logger.withTag("music.ui.act.select").d("Selected %d musics", paths.size());
        setTitle(getString(R.string.music_list_selection_title, paths.size()));
        selectedPaths.clear();
        selectedPaths.addAll(paths);
        deleteButton.setEnabled(!selectedPaths.isEmpty());
        invalidateOptionsMenu();
    }

    /**
     * The dialog is created once and reused. Submitting returns the selection, and cancelling or
     * tapping outside only dismisses it.
     */
    private void showDeleteConfirm() {
        if (deleteDialog == null) {
            deleteDialog = new ConfirmDialog(this);
            String confirmText = this.getString(R.string.music_list_delete_confirm);
            deleteDialog.setMessage((CharSequence) confirmText);
            deleteDialog.setButtonTexts(getResources().getString(R.string.music_list_delete_confirm_cancel),
                    getResources().getString(R.string.music_list_delete_confirm_ok));

            deleteDialog.setCanceledOnTouchOutside(true);
            deleteDialog.setCancelable(true);
            deleteDialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
                @Override
                public void onSubmit() {
                    returnSelected();
                    deleteDialog.dismiss();
                }

                @Override
                public void onCancel() {
                    deleteDialog.dismiss();
                }
            });
        }

        if (!deleteDialog.isShowing()) {
            deleteDialog.show();
        }
    }

    /**
     * Hands back the current selection as the activity result and closes; deleting the paths is
     * left to the caller.
     */
    private void returnSelected() {
        Intent intent = new Intent();
        intent.putStringArrayListExtra("selected", selectedPaths);
        setResult(RESULT_OK, intent);
        finish();
    }
}
