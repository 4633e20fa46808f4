/*
 * Shows the voice recordings delivered by VoiceRecorderLoadTask in a list, plays them with a
 * VoicePlayer, and lets the user select, rename, share or delete them. onResume checks the
 * TransmitionClient connection and starts loadVoiceList, and onLoaded fills RecordAdapter and then
 * handles any "title" extra in the intent. Row taps go through onItemClick: in mode 1 they toggle
 * selection, and in mode 2 they drive the player. Player callbacks flow through onStateChanged
 * into updatePlaybackState, which restarts a 500 ms polling loop. currentHolder and
 * currentPosition mark the row bound to the player, and adapter.firstVisible/lastVisible keep UI
 * updates off recycled rows that show other items.
 */
package com.torsazo.watch.apps.recorder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.torsazo.android.common.ConnectionResult;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.R;
import com.torsazo.watch.TransmitionClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.PutDataRequestBuilder;
import companion.misc.RegionUtils;
import companion.misc.VoicePlayer;
import companion.misc.DataSender;
import companion.misc.ContentDialog;
import companion.misc.RenameDialog;
import companion.misc.RecordFileUtils;
import companion.misc.VoiceRecorderLoadTask;

/**
 * The activity itself is the listener for buttons, list events, connection, player, rename and
 * load callbacks, so onClick dispatches purely on view id.
 */
public class RecorderActivity extends AppCompatActivity implements View.OnClickListener,
		AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, TorsazoApiClient.ConnectionCallbacks,
		TorsazoApiClient.OnConnectionFailedListener, VoicePlayer.PlayerListener,
		RenameDialog.RenameCallback, VoiceRecorderLoadTask.LoadCallback {

	private Toolbar toolbar;
	/**
	 * Set in onPause and cleared in onResume; pollTask checks it, so the progress loop stops while
	 * the screen is in the background and onResume restarts it through updatePlaybackState.
	 */
	private boolean paused;
	/**
	 * Only read in state 0 to decide whether to show the "recording stopped" toast; cleared when
	 * playback starts and on any media mount event.
	 */
	private boolean recording = false;
	/**
	 * Cleared when playback starts; when non-null it is toasted as soon as the player reaches
	 * state 0.
	 */
	private String errorMessage = null;
	private BroadcastReceiver mediaReceiver = null;

	private ListView listView;
	private RecordAdapter adapter;
	private TextView emptyView;
	private ProgressBar progressBar;
	private View disconnectedView;
	/**
	 * Format taking minutes and seconds as two integers; for example, a value of 125 seconds is
	 * passed as 2 and 5.
	 */
	private static String timerFormat;
	/**
	 * Stays false until the first onLoaded, so selectItemFromIntent leaves the "title" extra in
	 * place until there is a list to search.
	 */
	private boolean listReady;

	private RenameDialog renameDialog;
	private AlertDialog deleteDialog;
	/**
	 * Player used for list playback; its state (0, 2, 3) decides how the current row is drawn.
	 */
	private VoicePlayer recorder;
	/**
	 * Holder of the row bound to the player; because ListView recycles views, it may currently
	 * display another item, so updates also check that currentPosition is visible.
	 */
	private ViewHolder currentHolder;
	private final Handler handler = new Handler();
	private RelativeLayout editTitlePanel;
	private View optPanel;
	private ImageButton renameButton;
	private TextView renameText;
	private TextView selectNumText;
	private TextView selectAllText;
	/**
	 * Starts true so the first setRenameEnabled(false) from updateSelectCount actually repaints
	 * the button as disabled.
	 */
	private boolean renameEnabled = true;

	/**
	 * Re-posted by updateProgress every 500 ms while the player is in state 2; the chain ends once
	 * the state changes or paused is set.
	 */
	private Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			if (!paused) {
				updateProgress();
			}
		}
	};

	/**
	 * Cached row views; the holder is tagged on the row and on its play and pause buttons so click
	 * handlers can recover the row and its bound position.
	 */
	static class ViewHolder {

		public TextView titleText;
		public TextView durationText;
		public TextView dateText;
		public RelativeLayout seekBarLayout;
		public RelativeLayout infoPanel;
		public SeekBar seekBar;
		public TextView startTimeText;
		public TextView totalTimeText;
		public ImageView playButton;
		public ImageView pauseButton;
		public View itemView;
		/**
		 * Adapter position of the item last bound to this holder, rewritten on every getView; -1
		 * until the first bind.
		 */
		public int position = -1;
		public DataMapItem voiceItem;
		public View divider;

		public ImageView chooseButton;
		public ImageView chooseOnButton;
		public View iconView;
	}

	// mode 1: edit (selection) mode, mode 2: normal mode
	class RecordAdapter extends BaseAdapter {
		/**
		 * Written by onScroll as adapter positions (the header is excluded), so with a header in
		 * view firstVisible can be -1.
		 */
		int firstVisible = -1;
		int lastVisible = -1;
		private Context context;
		private List<SelectableRecord> items;
		int mode = 2;
		boolean allSelected = false;
		/**
		 * Row whose click is replayed once it is next bound in getView; -1 means none.
		 */
		int pendingPosition = -1;

		public RecordAdapter(Context context) {
			this.context = context;
			this.items = new ArrayList<SelectableRecord>();
		}

		/**
		 * Switching to mode 2 clears every selection flag, so each edit session starts empty apart
		 * from the row preselected by a long press.
		 */
		public void setMode(int mode) {
			this.mode = mode;
			if (mode == 2 && (items != null && items.size() > 0)) {
				Iterator<SelectableRecord> iterator = items.iterator();
				while (iterator.hasNext()) {
					iterator.next().selected = false;
				}
			}
			notifyDataSetChanged();
		}

		public int getMode() {
			return mode;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items != null ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Inflates a row and builds its holder only when no recycled view is given; every call
		 * then rebinds text, divider, selection or playback visuals, listeners and any pending
		 * click.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView =
						LayoutInflater.from(context).inflate(R.layout.file_list_row_layout, null,
								true);

				holder = new ViewHolder();
				holder.divider = convertView.findViewById(R.id.line);
				holder.titleText = (TextView) convertView.findViewById(R.id.tv_main_list_title);
				holder.durationText = (TextView) convertView.findViewById(R.id.audio_duartion);
				holder.dateText = (TextView) convertView.findViewById(R.id.audio_data);
				holder.seekBar = (SeekBar) convertView.findViewById(R.id.play_seek_bar);
				holder.startTimeText = (TextView) convertView.findViewById(R.id.starttime);
				holder.totalTimeText = (TextView) convertView.findViewById(R.id.totaltime);

				holder.playButton = (ImageView) convertView.findViewById(R.id.btn_record_play);
				holder.pauseButton = (ImageView) convertView.findViewById(R.id.btn_record_pause);
				holder.chooseButton = (ImageView) convertView.findViewById(R.id.btn_choose);
				holder.chooseOnButton = (ImageView) convertView.findViewById(R.id.btn_choose_on);
				holder.seekBarLayout =
						(RelativeLayout) convertView.findViewById(R.id.play_seek_bar_layout);
				holder.infoPanel = (RelativeLayout) convertView.findViewById(R.id.info_panel);
				holder.iconView = convertView.findViewById(R.id.iv_icon);

				convertView.setTag(holder);
				// The play and pause buttons route to the activity's onClick, which reads the
				// holder back from the button's tag.
				holder.playButton.setOnClickListener(RecorderActivity.this);
				holder.playButton.setTag(holder);
				holder.pauseButton.setOnClickListener(RecorderActivity.this);
				holder.pauseButton.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.itemView = convertView;

			SelectableRecord item = items.get(position);
			holder.voiceItem = item.voiceItem;
			DataMap voiceTransObject = item.voiceItem.getDataMap();
			holder.titleText.setText(voiceTransObject.getString("title"));
			// Duration is treated as seconds and split by 60; for example, 125 becomes 2 minutes
			// and 5 seconds in timerFormat.
			int duration = voiceTransObject.getInt("duration");
			String totalTime =
					String
							.format(timerFormat, Integer.valueOf(duration / 60),
									Integer.valueOf(duration % 60));
			holder.durationText.setText(getString(R.string.duration) + totalTime);
			// A formatter is built on each bind from a resource pattern; create_time is read as
			// epoch milliseconds via new Date(long).
			SimpleDateFormat format = new SimpleDateFormat(getString(R.string.time_format));

			holder.dateText.setText(format.format(new Date(voiceTransObject.getLong("create_time"))));
			// for divider show/hide
			if (position == this.getCount() - 1) {
				holder.divider.setVisibility(View.GONE);
			}
			else {
				holder.divider.setVisibility(View.VISIBLE);
			}

			// In selection mode the playing icon is hidden and the choose/chosen icons plus title
			// colour reflect item.selected.
			if (mode == 1) {
				holder.iconView.setVisibility(View.GONE);
				if (item.selected) {
					holder.titleText.setTextColor(getResources().getColor(R.color.record_select));
					holder.chooseButton.setVisibility(View.GONE);
					holder.chooseOnButton.setVisibility(View.VISIBLE);
				}
				else {
					holder.titleText.setTextColor(getResources().getColor(R.color.text_white));
					holder.chooseButton.setVisibility(View.VISIBLE);
					holder.chooseOnButton.setVisibility(View.GONE);
				}
			}
			else {
				holder.chooseButton.setVisibility(View.GONE);
				holder.chooseOnButton.setVisibility(View.GONE);
				// When this position is the player's row, currentHolder is repointed to this
				// possibly recycled view so later updates reach the right widgets.
				if (currentPosition == position) {
					currentHolder = holder;
					showPlayingState(currentHolder);
					// state 3: playback paused
					if (recorder.getState() == 3) {
						holder.playButton.setVisibility(View.VISIBLE);
						holder.pauseButton.setVisibility(View.GONE);
						int currentTimer = recorder.getPosition();
						holder.startTimeText.setText(String.format(timerFormat,
								Integer.valueOf(currentTimer / 60),
								Integer.valueOf(currentTimer % 60)));
						holder.totalTimeText
								.setText(String.format(timerFormat,
										Integer.valueOf(recorder.getDuration() / 60),
										Integer.valueOf(recorder.getDuration() % 60)));
						holder.seekBar.setProgress((int) (100 * recorder.getProgress()));
					}
				}
				else {
					showIdleState(holder);
				}
			}
			holder.position = position;
			// Listeners are re-created on each bind and read holder.position from the tag, so a
			// recycled row always reports the item it shows now.
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					RecorderActivity.this
					.onItemClick(listView, v,
								holder.position, 0);
				}
			});
			holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					ViewHolder holder = (ViewHolder) v.getTag();
					return RecorderActivity.this.onItemLongClick(listView, v,
							holder.position, 0);
				}
			});

			// Replays a requested tap once the row has a view, because onItemClick needs the
			// holder from the view's tag; reset to -1 so it fires only once.
			if (pendingPosition == position) {
					RecorderActivity.this.onItemClick(listView, holder.itemView,
						holder.position, 0);
				pendingPosition = -1;
			}

			return convertView;
		}

		/**
		 * Wraps each incoming item in a new SelectableRecord, so every reload drops existing
		 * selection flags.
		 */
		public void setItems(List<DataMapItem> items) {
			this.items.clear();
			if (items != null && items.size() > 0) {
				for (DataMapItem item : items) {
					this.items.add(new SelectableRecord(item));
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Returns null when the list is empty and an empty list when nothing is selected; callers
		 * check both cases.
		 */
		public ArrayList<SelectableRecord> getSelectedItems() {
			ArrayList<SelectableRecord> result = null;
			if (items == null || items.size() == 0) {
				return result;
			}

			result = new ArrayList<SelectableRecord>();
			for (SelectableRecord item : items) {
				if (item.selected) {
					result.add(item);
				}
			}
			return result;
		}

		/**
		 * Decides from the allSelected flag rather than the items, so toggling rows one by one
		 * does not change what this does next.
		 */
		public void toggleSelectAll() {
			if (allSelected) {
				deselectAll();
			}
			else {
				selectAll();
			}
		}

		/**
		 * The flag is set even on an empty list, and in that case no refresh is triggered.
		 */
		public void selectAll() {
			allSelected = true;
			if (items == null || items.size() == 0) {
				return;
			}
			for (SelectableRecord item : items) {
				item.selected = true;
			}
			notifyDataSetChanged();
		}

		public void deselectAll() {
			allSelected = false;
			if (items == null || items.size() == 0) {
				return;
			}
			for (SelectableRecord item : items) {
				item.selected = false;
			}
			notifyDataSetChanged();
		}

		/**
		 * Returns the first row whose non-empty title equals the argument, or -1; positions
		 * exclude the header.
		 */
		public int findPositionByTitle(String title) {
			if (items == null || items.size() == 0) {
				return -1;
			}
			for (int i = 0; i < items.size(); i++) {
				String itemTitle = items.get(i).voiceItem.getDataMap().getString("title");
				if (!TextUtils.isEmpty(itemTitle) && itemTitle.equals(title)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Notifying forces a rebind, so getView reaches the pending row and fires its click.
		 */
		public void setPendingPosition(int position) {
			pendingPosition = position;
			notifyDataSetChanged();
		}

		public boolean isAllSelected() {
			return allSelected;
		}

		/**
		 * Clears only the flag; item selections are cleared by setMode(2).
		 */
		public void clearAllSelectedFlag() {
			allSelected = false;
		}

		void clearItems() {
			if (items != null) {
				items.clear();
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Pairs a loaded item with the selection flag used in edit mode.
	 */
	static class SelectableRecord {
		boolean selected;
		DataMapItem voiceItem;

		public SelectableRecord(DataMapItem voiceItem) {
			this.voiceItem = voiceItem;
			selected = false;
		}
	}

	/**
	 * In edit mode, Back leaves edit mode and consumes the event; otherwise the default handling
	 * (normally finishing) runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (adapter.getMode() == 1) {
				exitEditMode();
			}
			else {
				return super.onKeyDown(keyCode, event);
			}
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * The player and its listener exist before registerMediaReceiver, whose receiver calls
	 * recorder.reset; initViews creates the adapter that later code assumes is non-null.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.recorder);
		recorder = new VoicePlayer(this);
		recorder.setListener(this);
		registerMediaReceiver();
		// The default result is cancelled; no other result is set in this class.
		setResult(RESULT_CANCELED);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		timerFormat = getResources().getString(R.string.timer_format);

		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		actionBar.setTitle(R.string.record_title);

		initViews();
		listReady = false;
		// listReady is false here, so this call returns early and keeps the title extra for
		// onLoaded.
		selectItemFromIntent(this.getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Handled at once only if the list has loaded; otherwise the call does nothing.
		selectItemFromIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recorder_menu, menu);
		return true;
	}

	/**
	 * The modify item enters edit mode and the open item launches a file picker on the recordings
	 * directory; home finishes and then still falls through to super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.tv_modify) {
			enterEditMode();
			return true;
		} else if(item.getItemId() == R.id.tv_open) {
			try{
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setDataAndType(Uri.parse("file://" + RecordFileUtils.recordDir), "file/*");
				startActivity(intent);
			}catch(ActivityNotFoundException e){
				Log.e("Companion:Record", "Not found file explorer", e);
				Toast.makeText(this, R.string.record_open_fail, Toast.LENGTH_SHORT).show();
			}
			return true;
		} else if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Once the list is ready, the title extra is removed before searching so repeated reloads do
	 * not replay it; on a miss a toast is shown. Otherwise the row gets a pending click, and the
	 * scroll target adds the header count, e.g. position 3 with one header selects list index 4.
	 */
	private void selectItemFromIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String title = intent.getStringExtra("title");
		int position = -1;
		if (!TextUtils.isEmpty(title) && listReady) {
			intent.removeExtra("title");
			if(adapter!= null){
				position = adapter.findPositionByTitle(title);
			}
			if (position == -1) {
				Toast.makeText(this,
						getResources().getString(R.string.record_play_fail), Toast.LENGTH_SHORT)
						.show();
			}
			else {
				adapter.setPendingPosition(position);
				listView.setSelection(position + listView.getHeaderViewsCount());
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Wires the disconnected banner, the list with its non-selectable header and footer, the
	 * edit-mode title and option panels, and the overflow popup.
	 */
	private void initViews() {
		disconnectedView = findViewById(R.id.view_disconnected);
		TextView secondLine = (TextView) findViewById(R.id.text_disconnected_second);
		secondLine.setText(R.string.record_disconnect_second_line);

		listView = (ListView) findViewById(R.id.audio_list);
		View headerView =
				LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_list_header,
						null);
		// Header and footer are added before setAdapter, which older platform versions require.
		listView.addHeaderView(headerView, null, false);

		View footerView =
				LayoutInflater.from(getApplicationContext()).inflate(R.layout.record_list_footer,
						null);
		listView.addFooterView(footerView, null, false);
		listView.setOnScrollListener(this);
		emptyView = (TextView) findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		adapter = new RecordAdapter(this);
		listView.setAdapter(adapter);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		timerFormat = getResources().getString(R.string.timer_format);

		editTitlePanel = (RelativeLayout) findViewById(R.id.edit_title_panel);
		findViewById(R.id.opt_select_cancle).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);
		selectAllText = (TextView) findViewById(R.id.opt_select_all);
		selectAllText.setOnClickListener(this);
		selectNumText = (TextView) findViewById(R.id.opt_select_num);

		optPanel = findViewById(R.id.record_opt_panel);
		renameButton = (ImageButton) findViewById(R.id.record_rename);
		renameButton.setOnClickListener(this);
		findViewById(R.id.record_send).setOnClickListener(this);
		findViewById(R.id.record_delete).setOnClickListener(this);
		renameText = (TextView) findViewById(R.id.record_rename_text);

		// for more pop
		morePopView = LayoutInflater.from(this).inflate(R.layout.record_main_more_pop, null);
		morePopup = new PopupWindow(morePopView, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, false);
		morePopup.setBackgroundDrawable(new BitmapDrawable());
		morePopup.setOutsideTouchable(true);
		morePopup.setFocusable(true);
		morePopView.findViewById(R.id.tv_modify).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enterEditMode();
				morePopup.dismiss();
			}
		});
		morePopView.findViewById(R.id.tv_open).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setDataAndType(Uri.parse("file://" + RecordFileUtils.recordDir), "file/*");
					startActivity(intent);
				}
				catch (ActivityNotFoundException e) {
					Log.e("Companion:Record", "Not found file explorer", e);
					Toast.makeText(RecorderActivity.this, R.string.record_open_fail,
							Toast.LENGTH_SHORT).show();
				}
				morePopup.dismiss();
			}
		});

	}

	/**
	 * Pause only records the holder and pauses; the button swap happens when the player reports
	 * state 3 through onStateChanged.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.btn_record_pause) {
			currentHolder = ((ViewHolder) view.getTag());
			recorder.pause();
		}
		else if (id == R.id.btn_record_play && (currentHolder == null
				|| ((ViewHolder) view.getTag()).position != currentPosition)) {
			// Another row's play button opens that row as a tap on it does.
			onItemClick(listView, view, ((ViewHolder) view.getTag()).position, 0);
		}
		else if (id == R.id.btn_record_play) {
			// Tapping play on the current row resumes from the player's stored progress fraction.
			currentHolder = ((ViewHolder) view.getTag());
			currentPosition = currentHolder.position;
			showPlayingState(currentHolder);
			recorder.play(recorder.getProgress());
		}
		else if (id == R.id.app_store_title) {
			finish();
		}
		else if (id == R.id.opt_select_cancle) {
			exitEditMode();
		}
		else if (id == R.id.opt_select_all) {

			// The label follows the adapter flag after toggling: "unselect all" after selecting
			// everything, otherwise "select all".
			adapter.toggleSelectAll();
			updateSelectCount();
			if (adapter.isAllSelected()) {
				selectAllText.setText(getResources().getString(R.string.record_opt_unselect_all));
			}
			else {
				selectAllText.setText(getResources().getString(R.string.record_opt_select_all));
			}

		}
		else if (id == R.id.record_delete) {
			// The confirmation dialog opens only if at least one row is selected.
			ArrayList<SelectableRecord> selectedItems = adapter.getSelectedItems();
			if (selectedItems != null && selectedItems.size() > 0) {
				showDeleteDialog();
			}

		}
		else if (id == R.id.record_rename) {
			ArrayList<SelectableRecord> selectedItems = adapter.getSelectedItems();
			// Rename opens only for exactly one selection, the same rule that enables the rename
			// button.
			if (selectedItems != null && selectedItems.size() == 1) {
				renameDialog =
						new RenameDialog(this, selectedItems.get(0).voiceItem, RecorderActivity.this);
				renameDialog.show();
			}
		}
		else if (id == R.id.record_send) {
			sendSelected();
		}
		else if (id == R.id.btn_cancel) {
			adapter.setMode(2);
			exitEditMode();
		}
	}

	/**
	 * Maps each selected title to a file under RecordFileUtils.recordDir and hands the whole list
	 * to shareFiles; nothing is sent when nothing is selected.
	 */
	private void sendSelected() {
		ArrayList<SelectableRecord> selectItems = adapter.getSelectedItems();
		if (selectItems != null && selectItems.size() > 0) {
			ArrayList<File> selectFiles = new ArrayList<File>();
			for (SelectableRecord item : selectItems) {
				File file = new File(RecordFileUtils.recordDir, item.voiceItem.getDataMap().getString("title"));
				selectFiles.add(file);
			}
			RecordFileUtils.shareFiles(this, selectFiles);
		}

	}

	/**
	 * Detaching the seek listener keeps a recycled bar from seeking the player when another row
	 * reuses it.
	 */
	private void showIdleState(ViewHolder holder) {
		holder.seekBar.setOnSeekBarChangeListener(null);
		holder.seekBarLayout.setVisibility(View.GONE);
		holder.playButton.setVisibility(View.VISIBLE);
		holder.iconView.setVisibility(View.GONE);
		holder.pauseButton.setVisibility(View.GONE);
		holder.itemView.setBackgroundColor(getResources().getColor(R.color.record_item));
		holder.titleText.setTextColor(getResources().getColor(R.color.text_white));
	}

	/**
	 * Dragging pauses on touch and resumes at the released fraction, e.g. progress 40 calls
	 * play(0.4).
	 */
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			recorder.play(seekBar.getProgress() / 100f);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			recorder.pause();
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

			// Only user drags on a visible current row update the elapsed label; with duration 200
			// and progress 40, time is 80 and shows 1 and 20.
			if (fromUser && currentHolder != null && currentPosition >= 0
					&& currentPosition >= adapter.firstVisible
					&& currentPosition <= adapter.lastVisible) {
				long time = (recorder.getDuration() * progress) / 100;
				String timeStr =
						String.format(timerFormat, Long.valueOf(time / 60),
								Long.valueOf((time % 60)));

				currentHolder.startTimeText.setText(timeStr);
			}

		}
	};

	/**
	 * Attaches seekListener, so only rows shown as playing can seek.
	 */
	private void showPlayingState(ViewHolder holder) {
		holder.titleText.setTextColor(getResources().getColor(R.color.record_select));
		holder.seekBar.setOnSeekBarChangeListener(seekListener);
		holder.seekBarLayout.setVisibility(View.VISIBLE);
		holder.playButton.setVisibility(View.GONE);
		holder.iconView.setVisibility(View.VISIBLE);
		holder.pauseButton.setVisibility(View.VISIBLE);
		holder.itemView.setBackgroundColor(getResources().getColor(R.color.record_item_select));
	}

	/**
	 * paused is cleared before updatePlaybackState so the polling loop can restart; when
	 * disconnected the list is emptied and the empty text blanked so only the disconnected view
	 * shows.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		updatePlaybackState();
		if (TransmitionClient.getInstance().isConnected()) {
			loadVoiceList();
			disconnectedView.setVisibility(View.GONE);
		} else {
			disconnectedView.setVisibility(View.VISIBLE);
			adapter.clearItems();
			emptyView.setText("");
		}
}

	@Override
	protected void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * The receiver is unregistered and nulled before the player is stopped.
	 */
	@Override
	public void onDestroy() {
		if (mediaReceiver != null) {
			unregisterReceiver(mediaReceiver);
			mediaReceiver = null;
		}
		recorder.stop();
		super.onDestroy();
	}

	/**
	 * Registered once; any eject, unmount or mount of storage resets the player and redraws the
	 * current row. The "file" scheme is needed because these media broadcasts carry file: data.
	 */
	private void registerMediaReceiver() {
			if (mediaReceiver == null) {
				mediaReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					recording = false;
					recorder.reset();
					updatePlaybackState();
				}
				};
				IntentFilter iFilter = new IntentFilter();
				iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
				iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				iFilter.addDataScheme("file");
				registerReceiver(mediaReceiver, iFilter);
			}
		}

	// Refreshes the seek bar and elapsed time every 500 ms while playing (state 2).
	private void updateProgress() {

		// The next tick is posted before drawing, so the loop continues only while the state is 2,
		// and a pause or stop ends it.
		if (recorder.getState() == 2) {
			handler.postDelayed(pollTask, 500);
			if (currentHolder != null && currentPosition >= 0
					&& currentPosition >= adapter.firstVisible && currentPosition <= adapter.lastVisible) {
				// Progress is a fraction in 0..1 scaled to the bar's 0..100 range.
				currentHolder.seekBar.setProgress((int) (100 * recorder.getProgress()));
				int currentTimer = recorder.getPosition();
				currentHolder.startTimeText.setText(String.format(timerFormat,
						Integer.valueOf(currentTimer / 60), Integer.valueOf(currentTimer % 60)));
			}
		}
	}

	/**
	 * On entering state 2 it resets elapsed time to zero and writes the total; updateProgress,
	 * called right after, overwrites the elapsed time with the real position.
	 */
	private void updateCurrentTime() {
		if (currentHolder != null && currentPosition >= 0
				&& currentPosition >= adapter.firstVisible && currentPosition <= adapter.lastVisible) {

			if (recorder.getState() == 2) {
				currentHolder.startTimeText.setText(String.format(timerFormat, Integer.valueOf(0),
						Integer.valueOf(0)));
				currentHolder.totalTimeText
						.setText(String.format(timerFormat,
								Integer.valueOf(recorder.getDuration() / 60),
								Integer.valueOf(recorder.getDuration() % 60)));
			}
		}
	}

	// Player states: 0 stopped, 2 playing, 3 paused.
	private void updatePlaybackState() {
		// State 0 redraws the last row as idle, forgets the current row, and shows either the stop
		// toast or the error message.
		switch (recorder.getState()) {
		case 0:
			if (currentHolder != null) {
				showIdleState(currentHolder);
			}
			currentHolder = null;
			currentPosition = -1;
			if (recording) {
				if (errorMessage == null) {
					Toast.makeText(this, R.string.recording_stopped, Toast.LENGTH_SHORT).show();
				}
			}
			if (errorMessage != null) {
				Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
			}
			break;
		case 2:
			if (currentHolder != null) {
				currentHolder.pauseButton.setVisibility(View.VISIBLE);
				currentHolder.playButton.setVisibility(View.GONE);
			}
			break;
		case 3:

			if (currentHolder != null) {
				currentHolder.pauseButton.setVisibility(View.GONE);
				currentHolder.playButton.setVisibility(View.VISIBLE);
			}
			break;

		default:
			break;
		}
		// Runs for every state so times are refreshed and polling restarts when playback starts.
		updateCurrentTime();
		updateProgress();
	}

	@Override
	public void onStateChanged(int state) {
		// Entering playback clears the recording flag and any earlier error, so the next stop
		// shows no error toast.
		if (state == 2) {
			recording = false;
			errorMessage = null;
		}
		updatePlaybackState();
	}

	@Override
	public void onError(int error) {
		Resources res = getResources();
		String message = null;
		// Code 1 maps to a storage-access message, and codes 2 and 3 to an internal-error message;
		// any other code shows nothing.
		switch (error) {
		case 1:
			message = res.getString(R.string.error_sdcard_access);
			break;
		case 2:
		case 3:
			message = res.getString(R.string.error_app_internal);
			break;
		}
		if (message != null) {
			new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(message)
					.setPositiveButton(R.string.button_ok, null).setCancelable(false).show();
		}
	}

	/**
	 * Loading is asynchronous; the progress bar shown here is hidden in onLoaded.
	 */
	private void loadVoiceList() {
		new VoiceRecorderLoadTask(this,this).execute();
		progressBar.setVisibility(View.VISIBLE);
}

	/**
	 * Items are replaced, then the playing row is found again by file name because renames or
	 * deletes shift positions (deleting the first of three rows moves the second to position 0).
	 * If the file is gone, the player stops. An empty or null list clears the adapter, and the
	 * pending intent title is handled last.
	 */
	@Override
	public void onLoaded(List<DataMapItem> localVoiceList) {
		progressBar.setVisibility(View.GONE);
		listReady = true;
		if (adapter != null) {
			disconnectedView.setVisibility(View.GONE);
			emptyView.setText(getResources().getString(R.string.list_empty));
			adapter.setItems(localVoiceList);
			if (currentPosition >= 0 && recorder.getFile() != null) {
				currentPosition = adapter.findPositionByTitle(recorder.getFile().getName());
				if (currentPosition == -1) {
					recorder.stop();
				}
			}
			if (null != localVoiceList && localVoiceList.size() > 0) {
				toolbar.setVisibility(View.VISIBLE);
			} else {
				adapter.clearItems();
				Log.e("RecorderActivity", "sync voice info error.");
			}
			selectItemFromIntent(this.getIntent());
		}
	}

	/**
	 * Adapter position of the row bound to the player, or -1 when none.
	 */
	private int currentPosition = -1;

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// In edit mode a tap flips the row's selection and refreshes the count and rename button.
		if (adapter.getMode() == 1) {
			SelectableRecord record = ((SelectableRecord) adapter.getItem(position));
			record.selected = !record.selected;
			adapter.notifyDataSetChanged();

			updateSelectCount();
		}
		else {
			ViewHolder holder = ((ViewHolder) view.getTag());
			// For the current row, a tap pauses while playing and resumes from the stored progress
			// otherwise.
			if (currentHolder != null && holder.position == currentPosition) {
				if (recorder.getState() == 2) {
					currentHolder = ((ViewHolder) view.getTag());
					recorder.pause();
				} else {
					currentHolder = ((ViewHolder) view.getTag());
					currentPosition = currentHolder.position;
					showPlayingState(currentHolder);
					recorder.play(recorder.getProgress());
				}
			} else {
				// A different row stops the player, becomes current and is drawn as playing; the
				// file is handed to the player only if it exists on disk.
				recorder.stop();
				currentHolder = ((ViewHolder) view.getTag());
				currentPosition = currentHolder.position;
				showPlayingState(currentHolder);
				DataMapItem voiceItem = currentHolder.voiceItem;
				// The file name is the record's title inside the voice_recorder folder of external
				// storage.
				File mRecorderDir =
						new File(Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ "/voice_recorder");
				File file = new File(mRecorderDir, voiceItem.getDataMap().getString("title"));
				if (file.exists()) {
					recorder.setFile(file);
				}
			}
		}
	}

		@Override
	public void onConnectionFailed(ConnectionResult arg0) {
		}

		/**
		 * Each new connection reloads the list.
		 */
		@Override
	public void onConnected(Bundle arg0) {
			loadVoiceList();
		}

		@Override
	public void onConnectionSuspended(int arg0) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

	/**
	 * Records the visible range that guards every update to currentHolder.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (adapter != null) {
			// Adapter positions of the first and last visible rows (the header is not counted).
			adapter.firstVisible = firstVisibleItem - listView.getHeaderViewsCount();
			// Example: with one header, firstVisibleItem 0 and 5 visible rows give firstVisible -1
			// and lastVisible 3.
			adapter.lastVisible = firstVisibleItem + visibleItemCount - 1 - listView.getHeaderViewsCount();
		}
	}

	/**
	 * Renames only when the old file exists and the new name is free; if that check or renameTo
	 * fails, nothing further happens.
	 */
	private void renameRecording(DataMapItem voiceItem, String recordNewName) {
		File mRecorderDir =
				new File(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ "/voice_recorder");
		String title = voiceItem.getDataMap().getString("title");
		File oldFile = new File(mRecorderDir, title);
		File newFile = new File(mRecorderDir, recordNewName);
			if (oldFile.exists() && !newFile.exists()) {
				if (oldFile.renameTo(newFile)) {
					DataMap rename = new DataMap();
					DataMap data = voiceItem.getDataMap();
					// The old title is stored in a "rename" sub-map before "title" is overwritten,
					// then the updated item is sent as a put request and the list reloads.
					rename.putString("rename_old", data.getString("title"));
					rename.putString("rename_new", recordNewName);
					data.putDataMap("rename", rename);
					data.putString("title", recordNewName);
					DataSender.sendRequest(PutDataRequestBuilder.createFrom(voiceItem)
							.asPutRequest().build());
					loadVoiceList();
				}
			}
		}

	/**
	 * A file that is currently playing (state 2, same absolute path) is kept and a toast explains
	 * why; otherwise the local file is deleted and the item's URI is passed to DataSender.sendUri.
	 */
	private void deleteRecording(DataMapItem voiceItem) {
		String title = voiceItem.getDataMap().getString("title");
		File file = new File(RecordFileUtils.recordDir, title);
		if (recorder.getState() == 2 && recorder.getFile() != null
				&& file.getAbsolutePath().equals(recorder.getFile().getAbsolutePath())) {
			Toast.makeText(this, R.string.recorder_file_delete_tip, Toast.LENGTH_SHORT).show();
		}
		else {
			file.delete();
			DataSender.sendUri(voiceItem.getUri());
		}
	}

	/**
	 * Inflated once and reused; its buttons read the selection at tap time, not when the dialog
	 * opens.
	 */
	private View deleteDialogView;

	private void showDeleteDialog() {
		if (deleteDialogView == null) {
			deleteDialogView = getLayoutInflater().inflate(R.layout.record_delete_dialog, null);
			deleteDialogView.findViewById(R.id.cancle).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteDialog != null) {
						deleteDialog.dismiss();
					}
				}
			});
			deleteDialogView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (deleteDialog != null) {
						deleteDialog.dismiss();
					}
					// The list is reloaded once after all deletions, and edit mode is left even
					// when nothing was selected.
					ArrayList<SelectableRecord> deleteList = adapter.getSelectedItems();
					if (deleteList != null && deleteList.size() > 0) {
						for (SelectableRecord r : deleteList) {
							deleteRecording(r.voiceItem);
						}
						loadVoiceList();
					}
					exitEditMode();
				}
			});
			deleteDialog = new ContentDialog(this, deleteDialogView);
		}

		// One selection uses the single-item text; more use the counted text, or a count-free text
		// when isOverseas is true.
		int count = 0;
		if (adapter.getSelectedItems() != null) {
			count = adapter.getSelectedItems().size();
		}
		TextView contentTextView = (TextView) deleteDialogView.findViewById(R.id.content);
		if (count > 1) {
			contentTextView.setText(isOverseas() ? getString(R.string.record_dialog_delete_content_oversea)
					: getString(R.string.record_dialog_delete_content, Integer.valueOf(count)));
		} else {
			contentTextView.setText(R.string.record_dialog_delete_content_single);
		}
		deleteDialog.show();
	}

	/**
	 * In normal mode a long press preselects the row and enters edit mode; it always returns true,
	 * so no click follows.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.getMode() != 1) {
			SelectableRecord record = ((SelectableRecord) adapter.getItem(position));
			record.selected = true;
			enterEditMode();
		}
		return true;
	}

	private PopupWindow morePopup;
	private View morePopView;

	/**
	 * setMode(2) clears item flags, while the all-selected flag and label are reset here so the
	 * next session starts from "select all".
	 */
	private void exitEditMode() {
		adapter.setMode(2);
		editTitlePanel.setVisibility(View.GONE);
		toolbar.setVisibility(View.VISIBLE);
		optPanel.setVisibility(View.GONE);
		adapter.clearAllSelectedFlag();
		selectAllText.setText(getResources().getString(R.string.record_opt_select_all));
	}

	/**
	 * The count is updated after switching mode, so a long-pressed row already counts as 1 and
	 * rename starts enabled.
	 */
	private void enterEditMode() {
		adapter.setMode(1);
		editTitlePanel.setVisibility(View.VISIBLE);
		toolbar.setVisibility(View.GONE);
		optPanel.setVisibility(View.VISIBLE);
		updateSelectCount();
	}

	/**
	 * Rename is enabled only when exactly one row is selected; the plural string receives the
	 * count as both quantity and argument.
	 */
	private void updateSelectCount() {
		ArrayList<SelectableRecord> selectItems = adapter.getSelectedItems();
		int length = 0;
		if (selectItems != null) {
			length = selectItems.size();
		}

		selectNumText
				.setText(getResources().getQuantityString(R.plurals.record_select_num, length,
						Integer.valueOf(length)));

		if (selectItems != null && selectItems.size() == 1) {
			setRenameEnabled(true);
		}
		else {
			setRenameEnabled(false);
		}
	}

	/**
	 * The button is repainted only on an actual change.
	 */
	private void setRenameEnabled(boolean enabled) {
		if (renameEnabled != enabled) {
			renameEnabled = enabled;
			updateRenameButton();
		}
	}

	private void updateRenameButton() {
		if (!renameEnabled) {
			renameButton.setBackgroundResource(R.drawable.ic_rename_disabled);
			renameText
					.setTextColor(getResources().getColor(R.color.record_rename_disable_text));
			renameButton.setEnabled(false);
		}
		else {
			renameButton.setBackgroundResource(R.drawable.record_rename_selector);
			renameText.setTextColor(getResources().getColor(R.color.record_more_opt_text));
			renameButton.setEnabled(true);
		}
	}

	/**
	 * Called by RenameDialog; the dialog is closed and edit mode is left whether or not the rename
	 * succeeded.
	 */
	@Override
	public void onRename(DataMapItem voiceItem, String recordNewName) {
		renameRecording(voiceItem, recordNewName);
		if (renameDialog != null) {
			renameDialog.dismiss();
		}
		exitEditMode();
	}

	/**
	 * A Chinese default language always gives false; any other language defers to
	 * RegionUtils.isOverseas.
	 */
	private boolean isOverseas() {
		if(Locale.CHINESE.getLanguage().equals(Locale.getDefault().getLanguage().toLowerCase())) {
			return false;
		} else {
			return RegionUtils.isOverseas(this);
		}
	}

}
