/*
 * Shows the watch's quick cards in a list split into a shown section and a hidden section, and
 * lets the user reorder cards, move them between sections and adjust per-card settings. When the
 * activity starts while the watch link is up, CardItemLoadTask reads data items on a background
 * thread, keeps those belonging to one peer node and splits them by status. It returns header and
 * card rows through Callback, which fills CardItemAdapter on the UI thread. Each user change is
 * written back to the watch with QuickCardDataItemUtil.modifyDataItem using the stored mPeerId. A
 * mirror card also triggers an HTTP status query, whose outcome updates mIsMirrorBinded and
 * rebinds the rows.
 */
package com.torsazo.companion;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.watch.TransmitionClient;
import com.torsazo.wear.quickcard.QuickCardDataItemUtil;
import com.torsazo.wear.quickcard.QuickCardInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import companion.misc.AccountManager;
import companion.misc.AppPrefs;
import companion.misc.AppUtils;
import companion.misc.BaseTabActivity;
import companion.misc.ConfirmDialog;
import companion.misc.ConnectedResult;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.ItemTouchAdapter;
import companion.misc.ItemTouchHelperCallback;
import companion.misc.JsonStringRequest;
import companion.misc.LogManager2;
import companion.misc.OnStartDragListener;
import companion.misc.SettingsStore;
import companion.misc.BaseViewHolder;

/**
 * Implements OnStartDragListener so that the adapter's order buttons can start a drag through
 * mItemTouchHelper without holding the helper themselves.
 */
public class CardManageActivity extends BaseTabActivity implements OnStartDragListener {
    private static final String TAG = "CardManagerActivity";

    public static final int ONEBOX_DEFAULT_COUNT = 2;
    /**
     * Base of the mirror status GET request; queryMirrorStatus appends the account's token to it.
     */
    private static final String TAGER_URL = "https://devices.example/api/devices/0?wwid_token=";

    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;

    private CardItemAdapter mAdapter;
    private ItemTouchHelper mItemTouchHelper;

    /**
     * Created in onStart and cancelled and cleared in onStop, so each start runs a fresh task,
     * since an AsyncTask instance can execute only once.
     */
    private CardItemLoadTask mItemLoadTask;
    /**
     * Node whose cards are listed. It stays null until a load with cards succeeds, is then handed
     * to later tasks so they skip the node lookup, and is the target of every modifyDataItem
     * write.
     */
    private String mPeerId;

    private ProgressBar mProgressBar;
    private View mEmptyView;
    /**
     * Last reported mirror status, read by onBindViewHolder to choose the mirror card's tips text.
     */
    private boolean mIsMirrorBinded;

    private RecyclerView.Adapter mWrappedAdapter;

    /**
     * Receives the task's results; onCardItemsLoaded arrives through onPostExecute on the UI
     * thread, while mirror reports can arrive from a Volley thread.
     */
    private Callback mItemLoadCallback = new Callback() {
        @Override
        public void onCardItemsLoaded(List<QuickCardItem> items, String peerId) {
            mProgressBar.setVisibility(View.GONE);
            // Data is replaced only when cards exist; an empty or failed load leaves the list as
            // it was, asks the watch to sync its cards and, with no list, shows the empty message.
            if (items != null && items.size() != 0) {
                mPeerId = peerId;
                mAdapter.setData(items);
            } else {
                // nothing cached yet, ask the watch to sync its cards
                TransmitionClient.getInstance().sendMessage("/companion/sync_glance_info", "");
                // The count is zero only if no earlier load filled the adapter, so a later reload
                // that returns null keeps the old cards on screen instead of the empty message.
                showEmptyView(mAdapter.getItemCount() == 0);
            }
        }

        @Override
        public void onMirrorStatusAquired(boolean hasMirror) {
            // Rows are rebound only when the status actually changes. The rebind goes through
            // runOnUiThread because parseNetworkResponse calls this from Volley's worker thread;
            // when the call already comes from the UI thread, the runnable runs at once.
            if (mIsMirrorBinded != hasMirror) {
                mIsMirrorBinded = hasMirror;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_manage);
        initUi();
    }

    private void initUi() {
        setTitle(R.string.title_quick_card);

        // The disconnected view is reused as the empty view; replacing its second line with the
        // empty-cards message lets one view serve both the no-link case and the no-cards case.
        mEmptyView = findViewById(R.id.view_disconnected);
        TextView textSecond = (TextView) findViewById(R.id.text_disconnected_second);
        textSecond.setText(R.string.card_empty_message);

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        mLayoutManager = new LinearLayoutManager(this);

        mAdapter = new CardItemAdapter(this);

        // The callback receives the adapter, whose onItemMove, getStart and getEnd are its
        // ItemTouchAdapter overrides.
        ItemTouchHelperCallback callback = new ItemTouchHelperCallback(mAdapter);

        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

    }

    /**
     * Exactly one of the empty view and the list is visible after each call.
     */
    private void showEmptyView(boolean empty) {
        if (empty) {
            mEmptyView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        } else {
            mEmptyView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Called from the order button's touch listener on ACTION_DOWN, so a drag starts as soon
        // as the button is pressed, with no long press needed.
        mItemTouchHelper.startDrag(holder);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no link no load is attempted; otherwise the progress bar stays up until
        // onCardItemsLoaded hides it.
        if (TransmitionClient.getInstance().isConnected()){
            showEmptyView(false);
            mProgressBar.setVisibility(View.VISIBLE);

            // After onStop the field is null, so a new task is built here, carrying the peer id
            // from the previous load.
            if (mItemLoadTask == null) {
                mItemLoadTask = new CardItemLoadTask(this.getApplicationContext(), TorsazoClient.getInstance(), mItemLoadCallback, mPeerId);
            }
            mItemLoadTask.execute();
        } else {
            showEmptyView(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the background work, and a cancelled AsyncTask skips
        // onPostExecute, so the callback is not invoked after stop. The isCancelled checks in the
        // mirror request stop late mirror reports in the same way.
        if (mItemLoadTask != null) {
            mItemLoadTask.cancel(true);
            mItemLoadTask = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Detaching the animator and adapter lets the RecyclerView drop its holders and the
        // adapter before the activity goes away.
        if(null != mRecyclerView) {
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        if(null != mWrappedAdapter) {
            mWrappedAdapter = null;
        }
        mLayoutManager = null;
        super.onDestroy();
    }


    /**
     * Contract between the load task and the activity; keeping the task static and talking only
     * through this interface avoids an implicit reference to the activity.
     */
    static interface Callback {
        void onCardItemsLoaded(List<QuickCardItem> items, String peerId);
        void onMirrorStatusAquired(boolean hasMirror);
    }

    /**
     * One list row, either a section header or a card. mId is the stable id assigned in toItems
     * and stays with the row when it moves.
     */
    public static class QuickCardItem {
        long mId;
        int mItemType;
        QuickCardInfo mInfo;

        /**
         * Also returned by getItemViewType, so the two values choose the header layout or the item
         * layout.
         */
        static final int ITEM_VIEW_TYPE_SECTION_HEADER = 0;

        static final int ITEM_VIEW_TYPE_SECTION_ITEM = 1;

        public boolean isSectionHeader() {
            return mItemType == ITEM_VIEW_TYPE_SECTION_HEADER;
        }
    }

    /**
     * One holder type serves both layouts; onBindViewHolder touches only mTitleTv for header rows
     * and the other views for card rows.
     */
    static class CardViewHolder extends BaseViewHolder {
        View mContainer;
        TextView mTitleTv;
        ImageButton mActionBt;
        ImageButton mSettingBt;
        ImageButton mOrderBt;
        TextView mTipsTv;
        ImageView mHelpBt;

        public CardViewHolder(View container) {
            super(container);
            mContainer = container;
            mTitleTv = (TextView) container.findViewById(R.id.title);
            mActionBt = (ImageButton) container.findViewById(R.id.action);
            mSettingBt = (ImageButton) container.findViewById(R.id.setting);
            mOrderBt = (ImageButton) container.findViewById(R.id.order);
            mTipsTv = (TextView) container.findViewById(R.id.tips);
            mHelpBt = (ImageView)container.findViewById(R.id.help);
        }
    }

    /**
     * Holds only an application context, client, callback and peer id. The list it returns always
     * starts with the shown header when it is not null.
     */
    public static class CardItemLoadTask extends AsyncTask<Void, Void, List<QuickCardItem>> {
        private Context mContext;
        private TorsazoApiClient mClient;
        private Callback mCallback;
        private String mPeerId;

        public CardItemLoadTask(Context context, TorsazoApiClient client, Callback callback,
                                String peerId) {
            mContext = context;
            mClient = client;
            mCallback = callback;
            mPeerId = peerId;
        }

        /**
         * Reports through two paths: responses that Volley treats as success reach
         * parseNetworkResponse and report true only for status 200, while error responses that
         * carry a networkResponse report false. Errors with no response, such as a failed
         * connection, report nothing and leave mIsMirrorBinded as it was.
         */
        private void queryMirrorStatus() {
            String url = TAGER_URL + AccountManager.getInstance(mContext).getWwidToken();
            JsonStringRequest mirrorRequest = new JsonStringRequest(
                    Request.Method.GET,
                    url,
                    null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            LogManager2.logDebug(TAG, "ticmirror query response: " + response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            if (volleyError.networkResponse != null && !CardItemLoadTask.this.isCancelled()
                                    && CardItemLoadTask.this.mCallback != null) {
                                CardItemLoadTask.this.mCallback.onMirrorStatusAquired(false);
                            }
                        }
                    }) {
                @Override
                protected Response<String> parseNetworkResponse(NetworkResponse response) {
                    // For example, a 204 reply takes this path and reports false because it is not
                    // 200.
                    if (!CardItemLoadTask.this.isCancelled() && CardItemLoadTask.this.mCallback != null) {
                        CardItemLoadTask.this.mCallback.onMirrorStatusAquired(response.statusCode == 200);
                    }
                    return super.parseNetworkResponse(response);
                }
            };
            // Called from doInBackground; the request runs later on the shared application queue,
            // independent of this task's thread.
            CompanionApplication.getInstance().appRequestQueue.add(mirrorRequest);
        }

        @Override
        protected List<QuickCardItem> doInBackground(Void... params) {
            // Skips all work if the task was cancelled before it started running.
            if (isCancelled()) {
                return null;
            }
            // await blocks until the data items arrive, which is why this runs in doInBackground
            // and not on the UI thread.
            DataItemBuffer buffer = SettingsStore.DATA_API.getDataItems(mClient)
                    .await();
            // A failed read releases the buffer and returns null, which sends the callback down
            // its empty path.
            if (!buffer.getStatus().isSuccess()) {
                buffer.release();
                return null;
            }
            // The first connected node is used when no peer is known. If none is found mPeerId
            // stays null, String.equals(null) is false for every item, and the load ends with
            // null.
            if (mPeerId == null) {
                ConnectedResult.NodeResult nodeResult = (ConnectedResult.NodeResult)
                        SettingsStore.NODE_API.getConnectedNodes(TorsazoClient.getInstance()).await();
                if (nodeResult.getStatus().isSuccess() && nodeResult.getNodes().size() > 0) {
                    mPeerId = nodeResult.getNodes().get(0).getId();
                }
            }

            List<QuickCardInfo> disables = new ArrayList<QuickCardInfo>();
            List<QuickCardInfo> enables = new ArrayList<QuickCardInfo>();
            for (final DataItem i : buffer) {
                // Keeps only items whose URI authority is the peer id.
                if (i == null||!i.getUri().getAuthority().equals(mPeerId)) {
                    continue;
                }
                // The conversion can yield null; such items are skipped and never reach either
                // list.
                QuickCardInfo qk = QuickCardDataItemUtil.createQuickCardFromDataItem(mClient, i);

                if (qk == null)continue;

                // Status 1 puts a card in the hidden section; any other value puts it in the shown
                // section.
                if (qk.mStatus == 1) {
                    disables.add(qk);
                } else {
                    enables.add(qk);

                }

                // One query is sent for each mirror card found, so two mirror items would send two
                // requests.
                if ("_Mirror".equals(qk.mClass)) {
                    queryMirrorStatus();
                }

            }

            // The buffer is released only after every item has been converted; the QuickCardInfo
            // objects built in the loop are what outlive it.
            buffer.release();
            return toItems(disables, enables);
        }

        @Override
        protected void onPostExecute(List<QuickCardItem> items) {
            // A cancelled task delivers nothing, so a stopped activity never sees late results.
            if (!isCancelled() && mCallback != null) {
                mCallback.onCardItemsLoaded(items, mPeerId);
            }
        }

        /**
         * Builds rows in the order shown header, shown cards, hidden header, hidden cards, and
         * numbers ids in that same order. Example: with 3 shown and 2 hidden cards, ids are 0, 1
         * to 3, 4 for the hidden header, and 5 to 6, so each id equals the row's starting position
         * and all are distinct. Returns null when both lists are empty.
         */
        private List<QuickCardItem> toItems(List<QuickCardInfo> disables,
                                            List<QuickCardInfo> enables) {
            if (disables.isEmpty() && enables.isEmpty()) {
                return null;
            }
            List<QuickCardItem> items = new ArrayList<QuickCardItem>();
            QuickCardItem shownHeader = new QuickCardItem();
            shownHeader.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER;
            shownHeader.mInfo = new QuickCardInfo("", "",
                    mContext.getResources().getString(R.string.card_shown), 0,0);

            QuickCardItem hiddenHeader = new QuickCardItem();
            hiddenHeader.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER;
            hiddenHeader.mInfo = new QuickCardInfo("", "",
                    mContext.getResources().getString(R.string.card_hiddel), 0,0);

            shownHeader.mId = 0;

            items.add(shownHeader);
            // Both sections use the reverse of QuickCardInfo's natural ordering, so cards appear
            // in descending order of its compareTo.
            Collections.sort(enables, Collections.reverseOrder());
            for (int i = 0; i < enables.size(); i++) {
                QuickCardItem item = new QuickCardItem();
                item.mId = i + 1;
                item.mInfo = enables.get(i);
                item.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_ITEM;
                items.add(item);
                if (LogManager2.isDebugEnabled()) {
                    Log.d(TAG, item.mInfo.toString());
                }

            }
            // The hidden header takes the id right after the last shown card; with no shown cards
            // that is 1.
            hiddenHeader.mId = enables.size() + 1;
            items.add(hiddenHeader);

            Collections.sort(disables, Collections.reverseOrder());
            for (int i = 0; i < disables.size(); i++) {
                QuickCardItem item = new QuickCardItem();
                item.mId = hiddenHeader.mId + i + 1;
                item.mInfo = disables.get(i);
                item.mItemType = QuickCardItem.ITEM_VIEW_TYPE_SECTION_ITEM;
                items.add(item);
                if (LogManager2.isDebugEnabled()) {
                    Log.d(TAG, item.mInfo.toString());
                }
            }
            return items;
        }

    }

    /**
     * Non-static so that rows can read the activity's mIsMirrorBinded and mPeerId and can start
     * activities and show dialogs.
     */
    public class CardItemAdapter extends ItemTouchAdapter {
        /**
         * Display order: index 0 is the shown header, and the first header after it
         * (getDisableHeaderPosition) divides shown cards from hidden ones.
         */
        private final List<QuickCardItem> mData = new ArrayList<QuickCardItem>();
        private final TorsazoApiClient mApiClient;
        private final OnStartDragListener mDragStartListener;
        /**
         * mStart and mEnd are the drag bounds returned by getStart and getEnd; mVailableNumber
         * counts rows with status 2 and is set only in setData.
         */
        private int mStart, mEnd, mVailableNumber;

        public CardItemAdapter(OnStartDragListener startDragListener) {
            setHasStableIds(true);
            mApiClient = TorsazoClient.getInstance();
            mDragStartListener = startDragListener;

        }

        /**
         * Copies the list, refreshes the view and then computes the drag bounds. mStart ends at
         * the last row with status 2, or 0 if there is none. mEnd ends at the last non-header row
         * that can change order and is not status 1, or the last position if there is none.
         * Example: for [header, A, B, header, C(status 1)] with A and B reorderable and no status
         * 2, mStart is 0 and mEnd is 2.
         */
        public void setData(List<QuickCardItem> data) {
            mData.clear();
            if (data != null) {
                mData.addAll(data);
            }

            notifyDataSetChanged();
            mVailableNumber = 0;
            mStart = 0;
            mEnd = getItemCount() - 1;
            for (int i = 0; i < mData.size(); ++i) {
                if (mData.get(i).mInfo.mStatus == 2)
                    ++mVailableNumber;
                if (mData.get(i).mInfo.mStatus == 2 && mStart <= i) {
                    mStart = i;
                }
                if (mData.get(i).mInfo.canChangeOrder()
                        && mData.get(i).mInfo.mStatus != 1
                        && mData.get(i).mItemType != QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER) {
                    mEnd = i;
                }
            }


        }

        /**
         * Recomputes the same bounds as setData after a card changes section; mVailableNumber is
         * left unchanged here.
         */
        @Override
        public void setDragRange() {
            mStart = 0;
            mEnd = getItemCount() - 1;

            for (int i = 0; i < mData.size(); ++i) {
                if (mData.get(i).mInfo.mStatus == 2 && mStart <= i) {
                    mStart = i;
                }

                if (mData.get(i).mInfo.canChangeOrder()
                        && mData.get(i).mInfo.mStatus != 1
                        && mData.get(i).mItemType != QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER)
                    mEnd = i;
            }

        }

        @Override
        public int getEnd(){
            return mEnd;
        }

        @Override
        public int getStart(){
            return mStart;
        }


        @Override
        public int getItemViewType(int position) {
            return mData.get(position).mItemType;
        }

        @Override
        public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutId = viewType == QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER ? R.layout.list_header_quickcard
                    : R.layout.list_item_quickcard;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new CardViewHolder(v);
        }

        /**
         * Headers get only their title. Card rows set both the visible and hidden state of each
         * optional view on every bind because holders are recycled. The Onebox step hides the tips
         * for other cards before the mirror step shows them again for a mirror card.
         */
        @Override
        public void onBindViewHolder(BaseViewHolder holder, int position) {
            LogManager2.logDebug(TAG, "onBindViewHolder");
            final CardViewHolder viewHolder = (CardViewHolder) holder;

            final QuickCardItem item = mData.get(position);

            viewHolder.mTitleTv.setText(item.mInfo.mDisplayName);

            if (!item.isSectionHeader()) {
                // The help icon appears only for the music card outside overseas builds, and opens
                // the help screen with pos 3.
                if ("_Music".equals(item.mInfo.mClass) && !AppUtils.isOverseas(CardManageActivity.this)) {
                    viewHolder.mHelpBt.setVisibility(View.VISIBLE);
                    viewHolder.mHelpBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(CardManageActivity.this, NotificationHelpActivity.class);
                            intent.putExtra("pos", 3);
                            startActivity(intent);
                        }
                    });

                } else {
                    viewHolder.mHelpBt.setVisibility(View.GONE);
                }

                if ("_Onebox".equals(item.mInfo.mClass)) {
                    viewHolder.mTipsTv.setVisibility(View.VISIBLE);
                    // The tips line shows the stored Onebox count, and the settings button opens a
                    // picker for it.
                    setOneboxCount(viewHolder, AppPrefs.getOneboxCount(getApplicationContext()));
                    viewHolder.mSettingBt.setVisibility(View.VISIBLE);
                    viewHolder.mSettingBt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (!checkConnection()) return;
                            final ConfirmDialog dialog = new ConfirmDialog(
                                    CardManageActivity.this);
                            dialog.setTitleAndMessage(getResources().getString(R.string.card_pick_number_title),
                                    getResources().getString(R.string.card_pick_number_message));
                            dialog.setButtons(getResources().getString(R.string.card_cancel_remove),
                                    getResources().getString(R.string.label_ok));
                            // The picker offers 1 to 4 with the stored count preselected.
                            dialog.setNumberRange(1, 4, AppPrefs.getOneboxCount(dialog.getContext()));
                            dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {
                                @Override
                                public void onCancel() {
                                    dialog.dismiss();
                                }

                                @Override
                                public void onSubmit() {
                                    dialog.dismiss();
                                    int number = dialog.getNumber();
                                    // On submit the count is stored, shown in this row and sent to
                                    // the watch as a decimal string.
                                    AppPrefs.setOneboxCount(getApplicationContext(), number);
                                    setOneboxCount(viewHolder, number);
                                    TransmitionClient.getInstance().sendMessage("/companion/send_onebox_show_count", String.valueOf(number));

                                }
                            });
                            dialog.show();

                        }
                    });

                } else {
                    viewHolder.mTipsTv.setVisibility(View.GONE);
                    viewHolder.mSettingBt.setVisibility(View.GONE);
                }

                // The mirror text follows mIsMirrorBinded, which a rebind refreshes after
                // onMirrorStatusAquired. Tapping it opens the in-app browser on a settings page
                // with the account token appended.
                if ("_Mirror".equals(item.mInfo.mClass)) {
                    viewHolder.mTipsTv.setVisibility(View.VISIBLE);
                    viewHolder.mTipsTv.setText(mIsMirrorBinded
                            ? getResources()
                            .getString(R.string.mirror_card_device_status_bonded)
                            : getResources()
                            .getString(R.string.mirror_card_device_status_default));
                    viewHolder.mTipsTv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            Intent browserIntent = new Intent(CardManageActivity.this,
                                    BrowserActivity.class);
                            browserIntent.putExtra("url",
                                    "https://pages.example/pages/setting/setting-companion"
                                            + "?wwid_token=" + AccountManager.getInstance(CardManageActivity.this)
                                            .getWwidToken());
                            startActivity(browserIntent);
                        }
                    });
                } else {
                    // Clears the listener so that a holder recycled from a mirror row does not
                    // keep opening the browser.
                    viewHolder.mTipsTv.setOnClickListener(null);
                }

                // The order button is hidden for hidden cards and for cards that cannot change
                // order, the same rule setDragRange uses for mEnd.
                if (!item.mInfo.canChangeOrder()
                        || item.mInfo.mStatus == 1) {
                    viewHolder.mOrderBt.setVisibility(View.GONE);

                } else {
                    viewHolder.mOrderBt.setVisibility(View.VISIBLE);
                    viewHolder.mOrderBt.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Toast.makeText(getApplicationContext(),
                                    getApplicationContext().getResources().getString(
                                            R.string.card_order_tip), Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                // Only status 1 (unhide) and status 0 (hide) get an action listener.
                if (item.mInfo.canChangeVisibility()) {
                    viewHolder.mActionBt.setVisibility(View.VISIBLE);

                    if (item.mInfo.mStatus == 1) {
                        viewHolder.mActionBt.setBackgroundResource(R.drawable.ic_appsup_selector);
                        viewHolder.mActionBt.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!checkConnection()) return;
                                // The header position is read before removal. The tapped card sits
                                // after the header, so removing it does not shift the header, and
                                // inserting at the header's old index places the card at the end
                                // of the shown section. Example: for [H, A, B, H, C], tapping C
                                // removes index 4, takes B as previous, sets C's order to B's plus
                                // 1 and gives [H, A, B, C, H].
                                int disableHeaderPos = getDisableHeaderPosition();
                                // holder is the parameter captured at bind time;
                                // getAdapterPosition returns its current position, which can
                                // differ after moves.
                                mData.remove(holder.getAdapterPosition());
                                item.mInfo.mStatus = 0;
                                QuickCardItem previous = mData.get(disableHeaderPos - 1);

                                if (previous.isSectionHeader()) {
                                    item.mInfo.mOrder = 0;
                                } else {
                                    item.mInfo.mOrder = previous.mInfo.mOrder + 1;
                                }
                                mData.add(disableHeaderPos, item);
                                notifyDataSetChanged();
                                // The new status and order are written to the watch before the
                                // drag bounds are recomputed for the new layout.
                                QuickCardDataItemUtil.modifyDataItem(mApiClient, item.mInfo,mPeerId);
                                setDragRange();
                            }
                        });
                    } else if (item.mInfo.mStatus == 0) {
                        viewHolder.mActionBt.setBackgroundResource(R.drawable.ic_appsdown_selector);
                        viewHolder.mActionBt.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!checkConnection()) return;
                                // The position is captured when the button is tapped, and the move
                                // happens only if the dialog is confirmed.
                                int oldPos = holder.getAdapterPosition();
                                final QuickCardItem updated = mData.get(oldPos);
                                final ConfirmDialog dialog = new ConfirmDialog(CardManageActivity.this);
                                dialog.setTitleAndMessage(String.format(
                                        getResources().getString(R.string.card_remove_title),
                                        item.mInfo.mDisplayName),
                                        getResources().getString(R.string.card_remove_message));
                                dialog.setButtons(getResources().getString(R.string.card_cancel_remove),
                                        getResources().getString(R.string.card_remove));

                                dialog.setConfirmListener(new ConfirmDialog.ConfirmDialogListener() {

                                    @Override
                                    public void onSubmit() {
                                        dialog.dismiss();

                                        updated.mInfo.mStatus = 1;
                                        // A card appended to an empty hidden section gets order 0;
                                        // otherwise it gets the last hidden card's order plus 1.
                                        // Example: hiding A in [H, A, B, H] gives order 0 and [H,
                                        // B, H, A].
                                        if(getDisableHeaderPosition() == mData.size()-1)
                                            updated.mInfo.mOrder =0;
                                        else{
                                            updated.mInfo.mOrder = mData.get(mData.size()-1).mInfo.mOrder + 1;
                                        }
                                        mData.remove(oldPos);
                                        mData.add(mData.size(),updated);

                                        notifyDataSetChanged();
                                        QuickCardDataItemUtil.modifyDataItem(mApiClient, item.mInfo, mPeerId);
                                        setDragRange();
                                    }

                                    @Override
                                    public void onCancel() {
                                        dialog.dismiss();

                                    }
                                });
                                dialog.show();

                            }
                        });
                    }
                } else {
                    viewHolder.mActionBt.setVisibility(View.GONE);
                }
                // Returning false leaves the event to the button's click listener, so a short tap
                // still shows the order tip toast while a press also starts the drag.
                viewHolder.mOrderBt.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                            mDragStartListener.onStartDrag(viewHolder);
                        }
                        return false;
                    }
                });

            }
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        @Override
        public long getItemId(int position) {
            return mData.get(position).mId;
        }

        /**
         * Swaps the two rows during a drag, then renumbers every row from start to end, beginning
         * with the order the row at start had before the swap, and writes each one to the watch.
         * Example: swapping positions 2 (order 5) and 3 (order 6) gives the new row at 2 order 5
         * and the row at 3 order 6. Returns false when the position is unchanged or the watch is
         * disconnected.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            LogManager2.logDebug(TAG, "on Item Move");
            if (fromPosition == toPosition) {
                return false;
            }
            if (!checkConnection()) return false;

            int start = Math.min(fromPosition, toPosition);
            int end = Math.max(fromPosition, toPosition);
            int order = mData.get(start).mInfo.mOrder;

            Collections.swap(mData, fromPosition, toPosition);

            notifyItemMoved(fromPosition, toPosition);


                for (int i = start; i <= end; ++i) {
                    mData.get(i).mInfo.mOrder = order++;
                    QuickCardDataItemUtil.modifyDataItem(mApiClient, mData.get(i).mInfo, mPeerId);
                }

            return true;
        }

        /**
         * Swipe dismissal makes no change to the data.
         */
        @Override
        public void onItemDismiss(int position) {

        }

        /**
         * Finds the first header after index 0, which divides the sections; returns 0 when there
         * is none.
         */
        private int getDisableHeaderPosition() {
            int disableHeaderPosition = 0;
            for (int i = 1; i < mData.size(); i++) {
                if (mData.get(i).mItemType == QuickCardItem.ITEM_VIEW_TYPE_SECTION_HEADER) {
                    disableHeaderPosition = i;
                    break;
                }
            }
            return disableHeaderPosition;
        }

        /**
         * Walks back to the first card after the preceding header and throws if given a header.
         * Example: in [H, A, B, H, C], position 2 gives 1.
         */
        private int findFirstSectionItem(final int position) {
            if (mData.get(position).isSectionHeader()) {
                throw new IllegalStateException("section item is expected");
            }

            int pos = position;
            while (pos > 0) {
                if (mData.get(pos - 1).isSectionHeader()) {
                    break;
                }
                --pos;
            }

            return pos;
        }

        /**
         * Walks forward to the last card before the next header or the list end and throws if
         * given a header. Example: in [H, A, B, H, C], position 1 gives 2 and position 4 gives 4.
         */
        private int findLastSectionItem(final int position) {
            if (mData.get(position).isSectionHeader()) {
                throw new IllegalStateException("section item is expected");
            }

            int pos = position;
            final int lastPos = getItemCount() - 1;
            while (pos < lastPos) {
                if (mData.get(pos + 1).isSectionHeader()) {
                    break;
                }
                ++pos;
            }

            return pos;
        }

        private void setOneboxCount(final CardViewHolder holder, int count) {
            holder.mTipsTv.setText(String.format(getResources().getString(R.string.card_onebox_number),
                    count));
        }

        /**
         * Gates every write to the watch: it shows a lost-connection toast and returns false when
         * there is no link.
         */
        private boolean checkConnection() {
            boolean connected = false;
            if (!TransmitionClient.getInstance().isConnected()) {
                Toast.makeText(getApplicationContext(), R.string.card_lose_connection, Toast.LENGTH_SHORT).show();
            } else {
                connected = true;
            }
            return connected;
        }

    }

}
