/*
 * Shows the user's bank cards as a list and runs the setup chain behind it. On first start it
 * checks that a fixed package is installed and asks for device parameters with request 4001. It
 * then binds UPTsmAddon and sends requests 1000 and 1032. Each reply comes back through
 * handleMessage into onResult or onError, keyed by callback_id. The card list may first go through
 * an account sync that deletes the listed cards one by one before the list is stored in
 * CardManager and shown. Local broadcasts and the CardListAdapter feed back into the same
 * showCards path.
 */
package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.R;
import com.torsazo.companion.ticpay.ui.BankCardInfoActivity;
import com.torsazo.companion.ticpay.ui.BankSupportListActivity;
import com.torsazo.companion.view.RoundedCornersTransformation;
import com.torsazo.log.Properties;
import com.torsazo.watch.TransmitionClient;
import com.unionpay.tsmservice.UPTsmAddon;
import com.unionpay.tsmservice.data.UniteAppDetail;
import com.unionpay.tsmservice.data.UpdateInfo;
import com.unionpay.tsmservice.result.GetDefaultCardResult;
import com.unionpay.tsmservice.result.GetUniteAppListResult;
import com.unionpay.tsmservice.result.InitResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Acts as its own click listener for the add layout and as the MessageHandler callback, so every
 * asynchronous request result lands in handleMessage on this instance.
 */
public class BankCardFragment extends BaseFragment implements View.OnClickListener,
        MessageHandler.HandlerCallback {
    private static final String TAG = "BankCardFragment";

    /**
     * These three constants are the RecyclerView view types: the header row that opens the card
     * chooser, one row per card, and the trailing add row.
     */
    private static final int SPACE_CARD = 1;
    private static final int SPACE_ACTION = 2;
    private static final int SPACE_ADD = 3;

    /**
     * The preferences file holds both the default card aid and the one-shot flag for the card-type
     * tip.
     */
    private static final String PREFS_NAME = "ticpay";
    private static final String PREF_KEY_SPDBANK_TIP = "spdbank_tip";

    private CardManager cardManager;
    private CardChooserDialog cardChooser;

    private UPTsmAddon tsmAddon;
    /**
     * Set true only when initUptsm finds the addon already connected. The connection listener
     * checks it so that requestInit is not sent a second time.
     */
    private boolean tsmConnected;
    /**
     * Binding in initUptsm completes asynchronously here. A connection that arrives while
     * tsmConnected is false continues the chain with requestInit, and a disconnect replaces the
     * screen with the error layout.
     */
    private final UPTsmAddon.UPTsmConnectionListener tsmListener = new UPTsmAddon.UPTsmConnectionListener() {
        @Override
        public void onTsmConnected() {
            LogManager2.logMessage(TAG, "TsmService connected, " + tsmConnected);
            if (!tsmConnected) {
                requestInit();
            }
        }

        @Override
        public void onTsmDisconnected() {
            LogManager2.logMessage(TAG, "TsmService disconnected.");
            showError(null, "TsmService disconnected.");
        }
    };

    /**
     * Requests are built with this handler as target, so their replies are delivered back to
     * handleMessage.
     */
    private final MessageHandler handler = new MessageHandler(this);

    private View loadingLayout;
    private View addLayout;
    private View contentLayout;
    private View warningLayout;

    private RecyclerView recyclerView;
    private CardListAdapter adapter;

    private TextView titleView;
    private TextView tipsView;
    private Button actionButton;

    /**
     * Recomputed by showCards only while the keyguard is enabled, and read by the adapter to
     * decide whether row 0 is the chooser header.
     */
    private boolean hasMultipleCards;

    /**
     * Guards onStart so the 4001 request chain starts only once per fragment instance, even across
     * repeated start and stop cycles.
     */
    private boolean initRequested;

    /**
     * When false, the next showCards call resets the CardManager cache and uploads the current
     * cards. Broadcast handlers clear it to force that upload after a change.
     */
    private boolean cardsLoaded;

    /**
     * Receives the four local actions registered in onCreate and keeps the default card and the
     * list in step with changes made on other screens.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogManager2.logMessage(TAG, "onReceive action = " + action);
            if ("action.ADD_BANK_CARD".equals(action)) {
                String appAid = intent.getStringExtra("appAid");
                String status = intent.getStringExtra("status");
                // A status of "01" with exactly one card makes that card the default without
                // asking. With several cards the user is asked whether the added aid should become
                // the default.
                if ("01".equals(status)) {
                    List<CardInfo> cards = cardManager.getCards();
                    if (cards != null && !cards.isEmpty()) {
                        if (cards.size() == 1) {
                            setDefaultCard(cards.get(0).appId);
                        } else {
                            confirmDefault(appAid);
                        }
                    }
                    // Cleared before showCards so that this refresh re-uploads the updated card
                    // list.
                    cardsLoaded = false;
                    showCards(cards);
                    recyclerView.scrollToPosition(0);
                } else {
                    // For any other status the list is redrawn from CardManager and scrolled to
                    // the last position, which the adapter always reserves for the add row.
                    showCards((List<CardInfo>) null);
                    recyclerView.scrollToPosition(adapter.getItemCount() - 1);
                }
            } else if ("action.DELETE_BANK_CARD".equals(action)) {
                String appAid = intent.getStringExtra("appAid");
                String defaultAid = Prefs.get(CompanionApplication.getInstance(), PREFS_NAME,
                        "defautl_bank_aid", null);
                LogManager2.logMessage(TAG, "deleted aid = " + appAid + ", defaultAid = " +
                        defaultAid);
                // Only deleting the stored default card triggers a new default. The first card in
                // CardManager's list takes its place, and with more than one card left the chooser
                // is shown so the user can change it.
                if (appAid != null && appAid.equals(defaultAid)) {
                    List<CardInfo> cards = cardManager.getCards();
                    if (cards != null && !cards.isEmpty()) {
                        setDefaultCard(cards.get(0).appId);
                        if (cards.size() > 1) {
                            showCardChooser();
                        }
                    }
                }
                cardsLoaded = false;
                refreshCards();
                recyclerView.scrollToPosition(0);
            } else if ("action.KEYGUARD_CHANGED".equals(action)) {
                // A keyguard change is acted on only when the keyguard is now enabled. Otherwise
                // the current screen stays as it is.
                if (cardManager.isKeyguardEnabled()) {
                    cardsLoaded = false;
                    refreshCards();
                }
            } else if ("action.ACTIVATE_BANK_CARD".equals(action)) {
                refreshCards();
            }
        }
    };

    private CompositeSubscription subscriptions;
    /**
     * Working copy of the cards from the last 1032 result. nextCard removes entries as their
     * deletions succeed, so it shrinks during a sync.
     */
    private List<CardInfo> cardList;
    /**
     * The card whose delete request is in flight. The 1036 result removes it from cardList before
     * nextCard picks the next one.
     */
    private CardInfo pendingCard;

    @Override
    public void handleMessage(Message msg) {
        // Replies can arrive after the fragment is leaving. Skipping them avoids touching views or
        // getString on a fragment that is being torn down.
        if (isDetached() || isRemoving()) {
            return;
        }

        switch (msg.what) {
        // what 0 carries a success Bundle and what 1 carries an error Bundle. Both hold a
        // callback_id naming the request they answer.
        case 0:
            Bundle result = (Bundle) msg.obj;
            onResult(result);
            break;
        case 1:
            Bundle error = (Bundle) msg.obj;
            onError(error);
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager2.logMessage(TAG, "onCreate");
        // The receiver below and every result handler use cardManager, so it is set up before any
        // broadcast can arrive.
        cardManager = CardManager.getInstance();
        cardManager.init();

        // The application context is passed so the addon instance does not hold on to this
        // activity.
        tsmAddon = UPTsmAddon.getInstance(getActivity().getApplicationContext());
        tsmAddon.addConnectionListener(tsmListener);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ADD_BANK_CARD");
        intentFilter.addAction("action.DELETE_BANK_CARD");
        intentFilter.addAction("action.KEYGUARD_CHANGED");
        intentFilter.addAction("action.ACTIVATE_BANK_CARD");
        // Local broadcasts are delivered only inside this process, and the receiver stays
        // registered until onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(actionReceiver,
                intentFilter);
        Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_start", null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        LogManager2.logMessage(TAG, "onCrateView");
        View view = inflater.inflate(R.layout.fragment_bank_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LogManager2.logMessage(TAG, "onViewCreated");
        loadingLayout = view.findViewById(R.id.layout_loading);

        addLayout = view.findViewById(R.id.layout_add);
        contentLayout = view.findViewById(R.id.layout_content);
        warningLayout = view.findViewById(R.id.layout_warning);

        titleView = (TextView) view.findViewById(R.id.title);
        tipsView = (TextView) view.findViewById(R.id.tips);
        actionButton = (Button) view.findViewById(R.id.action);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        adapter = new CardListAdapter();
        recyclerView.setAdapter(adapter);

        addLayout.setOnClickListener(this);
        // Both panels start hidden. onStart then shows either the download prompt or the loading
        // layout.
        addLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogManager2.logMessage(TAG, "onStart");
        // Without the fixed package installed, the screen stays on the download prompt and no
        // request is sent.
        if (!isUnionAppInstalled()) {
            showDownloadPrompt();
        } else {
            if (!initRequested) {
                hideAllLayouts();
                loadingLayout.setVisibility(View.VISIBLE);
                initRequested = true;
                requestInitParameter();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager2.logMessage(TAG, "onDestroy");
        Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_end", null);
        // Pending replies are dropped first, so handleMessage cannot run against views of a
        // destroyed fragment during the teardown below.
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(actionReceiver);
        if (cardManager != null) {
            cardManager.release();
        }
        // RemoteException from unbinding is only logged, so the remaining teardown steps still
        // run.
        try {
            if (tsmAddon != null) {
                tsmAddon.removeConnectionListener(tsmListener);
                tsmAddon.unbind();
            }
        } catch (RemoteException e) {
            LogManager2.logMessage(TAG, "UPTsmAddon unbind error, " + e.getMessage());
        }
        if (cardChooser != null) {
            cardChooser.dismiss();
        }
        // Ends any account check or fetch still running so its callbacks do not reach this
        // fragment afterwards.
        if (subscriptions != null && subscriptions.hasSubscriptions()) {
            subscriptions.unsubscribe();
        }
    }

    private boolean isUnionAppInstalled() {
        boolean result = false;
        try {
            // getApplicationInfo throws NameNotFoundException when the package is absent, so
            // reaching the next line means it is installed.
            getActivity().getPackageManager().getApplicationInfo("com.unionpay.tsmbleuniteservice", 0);
            result = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }

    private void requestInitParameter() {
        LogManager2.logMessage(TAG, "requestInitParameter");
        // First step of the chain. Its reply is handled under callback_id 4001 in onResult, which
        // parses the device parameters and then calls initUptsm.
        Message message = MessageFactory.create(4001, handler);
        message.sendToTarget();
    }

    /**
     * When the addon is already connected, the chain continues at once with request 1000.
     * Otherwise it waits for tsmListener.onTsmConnected after a successful bind. A failed bind
     * shows the permission error and stops the chain.
     */
    private void initUptsm() {
        boolean isConnected = tsmAddon.isConnected();
        LogManager2.logMessage(TAG, "isUPTsmAddon isConnected: " + isConnected);
        if (isConnected) {
            tsmConnected = true;
            requestInit();
        } else {
           boolean success = tsmAddon.bind();
            LogManager2.logMessage(TAG, "UPTsmAddon bind success = " + success);
            if (!success) {
                showError(getString(R.string.ticpay_set_union_app_permission), null);
            }
        }
    }

    /**
     * Its reply, under callback_id 1000, checks the update type and leads on to requestAppList.
     */
    private void requestInit() {
        Message initMsg = MessageFactory.create(1000, handler);
        initMsg.sendToTarget();
    }

    /**
     * Its reply, under callback_id 1032, carries the app list that is turned into CardInfo
     * entries.
     */
    private void requestAppList() {
        Message appListMessage = MessageFactory.create(1032, handler);
        appListMessage.sendToTarget();
    }

    /**
     * A stored default aid is simply handed to CardManager. With none stored, the first card
     * becomes the default, and with several cards and the keyguard enabled the chooser opens so
     * the user can choose another. The list is redrawn in every case.
     */
    private void loadDefaultCard() {
        String aid = Prefs.get(CompanionApplication.getInstance(), PREFS_NAME, "defautl_bank_aid", null);
        LogManager2.logMessage(TAG, "get default card aid = " + aid);
        if(!TextUtils.isEmpty(aid)) {
            cardManager.setDefaultAid(aid);
        } else {
            List<CardInfo> cards = cardManager.getCards();
            if (cards != null && !cards.isEmpty()) {
                setDefaultCard(cards.get(0).appId);
                if (cards.size() > 1 && cardManager.isKeyguardEnabled()) {
                    showCardChooser();
                }
            }
        }
        refreshCards();
    }

    /**
     * An empty aid is ignored. Otherwise the aid is saved in preferences, set on CardManager and
     * sent on the "/ticpay/bank" path, so all three stay in step.
     */
    private void setDefaultCard(String aid) {
        if (!TextUtils.isEmpty(aid)) {
            LogManager2.logMessage(TAG, "set default card aid = " + aid);
            Prefs.put(CompanionApplication.getInstance(), PREFS_NAME, "defautl_bank_aid", aid);
            cardManager.setDefaultAid(aid);
            TransmitionClient.getInstance().sendMessage("/ticpay/bank", aid);
        }
    }

    /**
     * Only the mpanId goes into the request. The 1036 reply does not say which card it was, which
     * is why pendingCard is recorded by the caller.
     */
    private void deleteCard(CardInfo cardInfo) {
        LogManager2.logFormat(TAG, "deleteCard mpanId = %s", cardInfo.mpanId);
        final Message message = MessageFactory.create(1036, handler);
        Bundle data = new Bundle();
        data.putString("mpanId", cardInfo.mpanId);
        message.setData(data);
        message.sendToTarget();
    }

    /**
     * A failed check falls back to showing the unsynced cardList as it is.
     */
    private void onSyncAccountError(Throwable error) {
        LogManager2.logMessage(TAG, "sync account error", error);
        onCardListLoaded(cardList);
    }

    private void onSyncAccountResult(AccountResult result) {
        LogManager2.logFormat(TAG, "sync account result %s", result);
        // synced starts true and changes only on a successful result. A result that is not a
        // success therefore leads to nextCard, the same as a successful synced result.
        boolean synced = true;
        if (result.isSuccess()) {
            AccountSync.setSyncRequired(CompanionApplication.getInstance(), false);
            synced = result.isSynced();
        }
        AccountSync.setSynced(CompanionApplication.getInstance(), synced);
        if (synced) {
            nextCard();
        } else {
            syncAccount();
            onCardListLoaded(cardList);
        }
    }

    private void syncAccount() {
        // The upload-required flag is set before the fetch starts and cleared only by a successful
        // result in onUploadAccountResult. A failed or interrupted fetch leaves it set.
        AccountSync.setUploadRequired(CompanionApplication.getInstance(), true);
        addSubscription(AccountSync.fetchAccount(CompanionApplication.getInstance(), new Action1() {
            @Override
            public void call(Object accountResult) {
                onUploadAccountResult((AccountResult) accountResult);
            }
        }, new Action1() {
            @Override
            public void call(Object throwable) {
                onUploadAccountError((Throwable) throwable);
            }
        }));
    }

    private void onUploadAccountResult(AccountResult result) {
        LogManager2.logFormat(TAG, "upload account result: %s", result);
        if (result.isSuccess()) {
            AccountSync.setUploadRequired(CompanionApplication.getInstance(), false);
        }
    }

    private void onUploadAccountError(Throwable throwable) {
        LogManager2.logMessage(TAG, "upload account error:", throwable);
        throwable.printStackTrace();
    }

    /**
     * Deletes cardList entries one at a time. Each 1036 reply removes pendingCard and calls back
     * here, so a list of three cards takes three round trips. Once the list is empty the stored
     * cards are reset, an account upload starts and the screen is redrawn from CardManager.
     */
    private void nextCard() {
        if (cardList.isEmpty()) {
            AccountSync.resetCards(CompanionApplication.getInstance());
            syncAccount();
            refreshCards();
        } else {
            pendingCard = cardList.get(0);
            deleteCard(pendingCard);
        }
    }

    private void onCardListLoaded(List<CardInfo> pendingCards) {
        // A null list means there is nothing new to store, so the screen is redrawn from what
        // CardManager already holds.
        if (pendingCards == null) {
            refreshCards();
        } else {
            // The list is stored in CardManager and saved before loadDefaultCard reads it back
            // through cardManager.getCards().
            cardManager.setCards(pendingCards);
            CardStore.saveCards(pendingCards);
            loadDefaultCard();
        }
    }

    /**
     * The composite is created on first use, and onDestroy unsubscribes it.
     */
    private void addSubscription(Subscription subscription) {
        if (subscriptions == null) {
            subscriptions = new CompositeSubscription();
        }
        subscriptions.add(subscription);
    }

    private void onResult(Bundle data) {
        int ruleId = data.getInt("callback_id");
        LogManager2.logMessage(TAG, "onResult callbackId = " + ruleId);
        if (ruleId == 1000) {
            InitResult result = (InitResult) data.get("result");
            if (result != null) {
                UpdateInfo updateInfo = result.getUpdateInfo();
                LogManager2.logFormat(TAG, "update type: %s, update download url: %s, update desc: %s",
                        updateInfo.getType(), updateInfo.getDownloadUrl(), updateInfo.getDesc());
                // An update type of "02" stops the chain with the updating message. Any other
                // type, including "01" which only logs the download url, continues with the app
                // list request.
                if ("02".equals(result.getUpdateInfo().getType())) {
                    showError(getString(R.string.ticpay_union_app_updating), null);
                } else {
                    if ("01".equals(result.getUpdateInfo().getType())) {
                        LogManager2.logMessage(TAG, "upgrade url: " + result.getUpdateInfo().getDownloadUrl());
                    }
                    requestAppList();
                }
            } else {
                // A missing InitResult shows the generic system error title.
                showError(null, null);
            }
        } else if (ruleId == 1032) {
            GetUniteAppListResult result = (GetUniteAppListResult) data.get("result");
            UniteAppDetail[] appList = null;
            if (result != null) {
                appList = result.getAppList();
            }
            // An empty or missing app list skips storing and syncing and redraws from
            // CardManager's current cards.
            if (appList != null && appList.length > 0) {
                    List<CardInfo> pendingCards = new ArrayList<>();
                    for (UniteAppDetail uniteApp : appList) {
                        LogManager2.logMessage(TAG, describeApp(uniteApp));
                        pendingCards.add(CardInfo.from(uniteApp));
                    }
                    cardList = pendingCards;
                    // Each app adds one card, so this branch cannot be taken once appList is
                    // non-empty.
                    if (pendingCards.isEmpty()) {
                        AccountSync.resetCards(CompanionApplication.getInstance());
                        onCardListLoaded(pendingCards);
                    } else {
                        // Three paths follow. Pending sync runs a remote account check first.
                        // Cards still queued for sync start the deletion loop directly. Otherwise
                        // the list is stored and shown at once.
                        if (AccountSync.needsSync(CompanionApplication.getInstance())) {
                            addSubscription(AccountSync.checkAccount(CompanionApplication.getInstance(),
                                    new Action1() {
                                        @Override
                                        public void call(Object result) {
                                            onSyncAccountResult((AccountResult) result);
                                        }
                                    }, new Action1() {
                                        @Override
                                        public void call(Object throwable) {
                                            onSyncAccountError((Throwable) throwable);
                                        }
                                    }));
                        } else if (AccountSync.hasCardsToSync(CompanionApplication.getInstance())) {
                            nextCard();
                        } else {
                            onCardListLoaded(cardList);
                        }
                    }
            } else {
                refreshCards();
            }
        } else if (ruleId == 1015) {
            GetDefaultCardResult result = (GetDefaultCardResult) data.get("result");
            String defaultCard = null;
            if (result != null) {
                defaultCard = result.getDefaultCard();
            }
            LogManager2.logMessage(TAG, "defaultCard: " + defaultCard);
            if (!TextUtils.isEmpty(defaultCard)) {
                cardManager.setDefaultAid(defaultCard);
            }
            refreshCards();
        } else if (ruleId == 4001) {
            // The parameter bytes are read as text in the platform default charset and must split
            // on "~@" into exactly four parts. Otherwise the device-info error is shown and the
            // chain stops.
            byte[] param = data.getByteArray("param");
            boolean isError = false;
            if (param != null) {
                String spdData = new String(param);
                LogManager2.logMessage(TAG, "data: " + spdData);
                String[] strSplit = spdData.split("~@");
                if (strSplit.length == 4) {
                    // The device id is the first part without its first 6 and last 4 characters.
                    // For example, a first part of 20 characters keeps indexes 6 through 15, which
                    // is 10 characters.
                    cardManager.setDeviceId(strSplit[0].substring(6, strSplit[0].length() - 4));
                    cardManager.setTsmId(strSplit[1]);
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other text turns the keyguard and the other flag off.
                    cardManager.setKeyguardEnabled(Boolean.parseBoolean(strSplit[2]));
                    cardManager.setSpdEnabled(Boolean.parseBoolean(strSplit[3]));
                    LogManager2.logMessage(TAG, "begin to init uptsm.");
                    initUptsm();
                } else {
                    isError = true;
                }
            } else {
                isError = true;
            }
            if (isError) {
                showError(getString(R.string.ticpay_device_info_not_exists), null);
            }
        } else if (ruleId == 1036) {
            // A successful delete shrinks cardList, so nextCard moves on to the next card or
            // finishes the loop.
            if (pendingCard != null) {
                LogManager2.logFormat(TAG, "delete card success %s", pendingCard.mpanId);
                cardList.remove(pendingCard);
            }
            nextCard();
        }
    }

    private void onError(Bundle bundle) {
        String errorCode = bundle.getString("errorCode");
        String errorDesc = bundle.getString("errorDesc");
        int ruleId = bundle.getInt("callback_id");
        LogManager2.logMessage(TAG, "errorCode: " + errorCode + ", errorDesc: " + errorDesc + ", callbackId: " + ruleId);
        // An error on 1015 still redraws the cards. Every other failed request, including a failed
        // delete during sync, replaces the screen with the error layout and "code:desc" as the
        // tracked cause.
        if (ruleId == 1015) {
            //卡列表
            refreshCards();
        } else {
            showError(null, errorCode + ":" + errorDesc);
        }
    }

    /**
     * Builds a bracketed, one-field-per-line dump of an app detail for the log.
     */
    private String describeApp(UniteAppDetail appDetail) {
        StringBuilder builder = new StringBuilder();
        builder.append("[").append("\n");
        builder.append(" apkIcon=").append(appDetail.getApkIcon()).append("\n");
        builder.append(" apkDownloadUrl=").append(appDetail.getApkDownloadUrl()).append("\n");
        builder.append(" apkName=").append(appDetail.getApkName()).append("\n");
        builder.append(" apkPackageName=").append(appDetail.getApkPackageName()).append("\n");
        builder.append(" apkSign=").append(appDetail.getApkSign()).append("\n");
        builder.append(" appIcon=").append(appDetail.getAppIcon()).append("\n");
        builder.append(" appId=").append(appDetail.getAppID()).append("\n");
        builder.append(" appProviderName=").append(appDetail.getAppProviderName()).append("\n");
        builder.append(" callCenterNumer=").append(appDetail.getCallCenterNumber()).append("\n");
        builder.append(" cardType=").append(appDetail.getCardType()).append("\n");
        builder.append(" email=").append(appDetail.getEmail()).append("\n");
        builder.append(" MPan=").append(appDetail.getMPan()).append("\n");
        builder.append(" MPanId=").append(appDetail.getMPanId()).append("\n");
        builder.append(" Span=").append(appDetail.getSPan()).append("\n");
        builder.append(" website=").append(appDetail.getWebsite()).append("\n");
        // The status is read through getStatus(), so the app detail must carry a status object.
        builder.append(" status=").append(appDetail.getStatus().getStatus()).append("\n");

        builder.append("]");
        return builder.toString();
    }

    /**
     * Passing null makes showCards fall back to CardManager's current list.
     */
    private void refreshCards() {
        showCards((List<CardInfo>) null);
    }

    private void showCards(List<CardInfo> cards) {
        // An empty list passed in is treated like null, so the two fallbacks together choose
        // between the list view and the add layout.
        if (cards == null || cards.isEmpty()) {
            cards = cardManager.getCards();
        }
        if (cards == null || cards.isEmpty()) {
            hideAllLayouts();
            addLayout.setVisibility(View.VISIBLE);
        } else {
            // Cards are listed only while the keyguard is enabled. Otherwise the whole screen
            // becomes the keyguard prompt, even when cards exist.
            if (cardManager.isKeyguardEnabled()) {
                hasMultipleCards = cards.size() > 1;
                // With a single card, there is no chooser header, and that card shows as default
                // only when its status is "01".
                if (cards.size() == 1) {
                    CardInfo cn = cards.get(0);
                    cn.isDefault = "01".equals(cn.status);
                }
                // The tip shows only until the user taps its action, which stores false under the
                // same key.
                if (Prefs.get(getActivity(), PREFS_NAME, PREF_KEY_SPDBANK_TIP, true)) {
                    if (hasSpdBank(cards)) {
                        showSpdTip();
                    }
                }
                adapter.updateCards(cards);
                showCardList();
                Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_page_card_list", null);
            } else {
                showKeyguardPrompt();
            }
        }

        // Runs after either branch, so the cards are uploaded once per reset of cardsLoaded even
        // when the keyguard prompt is shown.
        if (!cardsLoaded) {
            cardsLoaded = true;
            CardManager.resetCache();
            CardManager.uploadCards(cardManager.getCards());
        }
    }

    private void showSpdTip() {
        // LENGTH_INDEFINITE keeps the tip on screen until it is dismissed or its action is tapped.
        Snackbar snackbar = Snackbar.make(recyclerView, R.string.spd_bank_tip, Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction(R.string.btn_i_known, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Prefs.put(getActivity(), PREFS_NAME, PREF_KEY_SPDBANK_TIP, false);
            }
        });
        snackbar.show();
    }

    /**
     * Matches only cards with cardType "02" whose provider name contains either of two fixed
     * substrings. A null provider name never matches.
     */
    private boolean hasSpdBank(List<CardInfo> cards) {
        boolean spdBank = false;
        for (CardInfo cardInfo : cards) {
            if (cardInfo.providerName != null && "02".equals(cardInfo.cardType)
                    && (cardInfo.providerName.contains("浦发") || cardInfo.providerName.contains("浦东发展"))) {
                spdBank = true;
                break;
            }
        }
        return spdBank;
    }

    /**
     * Cancel only closes the dialog. Confirming makes cardAid the default and redraws the list so
     * the default label moves.
     */
    private void confirmDefault(final String cardAid) {
        final ConfirmDialog dialog = new ConfirmDialog(getActivity());
        dialog.setMessage(getResources().getString(R.string.ticpay_set_as_default_bank_card));
        dialog.setButtons(getResources().getString(R.string.cancel), getResources().getString(R.string.ticpay_ok));
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onSubmit() {
                dialog.dismiss();
                setDefaultCard(cardAid);
                refreshCards();
            }
        });
        dialog.show();
    }

    /**
     * Each show method calls this first, so at most one of the four panels is visible at a time.
     */
    private void hideAllLayouts() {
        loadingLayout.setVisibility(View.GONE);
        addLayout.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        warningLayout.setVisibility(View.GONE);
    }

    private void showError(String title, String cause) {
        // Guards callers such as the TSM listener and the reply handler, which can run when the
        // fragment has no activity or is no longer added.
        if (getActivity() == null || !isAdded()) {
            return;
        }

        hideAllLayouts();

        warningLayout.setVisibility(View.VISIBLE);
        // Callers pass null when they have no specific message, which falls back to the generic
        // system error title.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.ticpay_system_error);
        }
        titleView.setText(title);
        tipsView.setText("");
        actionButton.setText(R.string.title_help_center);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BrowserActivity.class);
                intent.putExtra("url",
                        "http://activities.companion.example/watch-help2/page/v4/help-ticpay.html#TicPay");
                intent.putExtra("can_goback", true);
                intent.putExtra("key_title", getString(R.string.title_help_center));
                startActivity(intent);
            }
        });

        Properties props = new Properties();
        // The tracked message prefers the technical cause and uses the title only when no cause is
        // given.
        props.put("error_message", TextUtils.isEmpty(cause) ? title : cause);
        Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_error_card_list", props);
    }

    private void showCardList() {
        hideAllLayouts();
        contentLayout.setVisibility(View.VISIBLE);
    }

    private void showDownloadPrompt() {
        hideAllLayouts();
        warningLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.ticpay_union_app_not_install);
        tipsView.setText(R.string.ticpay_union_app_install_tip);
        actionButton.setText(R.string.ticpay_download_union_app);
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://mpay.unionpay.com/getclient?platform=android&type=BLEWEAR"));
                startActivity(intent);
                Analytics2.getInstance().trackClick(cardManager.getUserId(), "ticpay_bank_download_union_app", null);
            }
        });
        Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_page_download_union_app", null);
    }

    private void showKeyguardPrompt() {
        hideAllLayouts();
        warningLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.ticpay_set_watch_keyguard_title);
        tipsView.setText(R.string.ticpay_set_watch_keyguard_tips);
        actionButton.setText(R.string.ticpay_set_watch_keyguard_title);
        // Tapping sends an empty payload on the "/ticpay/open_keyguard_setting" path. A later
        // KEYGUARD_CHANGED broadcast with the keyguard enabled then redraws the list.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TransmitionClient.getInstance().sendMessage("/ticpay/open_keyguard_setting", "");
                Analytics2.getInstance().trackClick(cardManager.getUserId(), "ticpay_bank_set_password_list", null);
            }
        });
        Analytics2.getInstance().track(cardManager.getUserId(), "ticpay_bank_page_need_password_list", null);
    }

    private void showCardChooser() {
        // The dialog is built once and reused. Its cards and listener are reset on every call.
        if (cardChooser == null) {
            cardChooser = new CardChooserDialog(getActivity(), R.style.ChooseDialogStyle);
        }
        List<CardInfo> cards = cardManager.getAllCards();
        // Sorting uses CardInfo's own ordering and reorders the list returned by getAllCards in
        // place.
        Collections.sort(cards);
        cardChooser.setCards(cards);
        cardChooser.setOnCardSelectedListener(new CardChooserDialog.OnCardSelectedListener<CardInfo>() {
            @Override
            public void onCardSelected(CardInfo current, CardInfo other) {
                setDefaultCard(current.appId);
                refreshCards();
            }
        });
        cardChooser.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_add) {
            addCard();
        }
    }

    private void addCard() {
        List<CardInfo> cards = cardManager.getCardList();
        // Up to seven existing cards lets the user add another. With eight or more, a dialog
        // reports the limit, with 8 filled into the message.
        if (cards.size() < 8) {
            startActivity(new Intent(getActivity(), BankSupportListActivity.class));
            Analytics2.getInstance().trackClick(CardManager.getInstance().getUserId(), "ticpay_bank_add_card", null);
        } else {
            ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
            String maxLimit = getString(R.string.ticpay_card_count_exceed_limit, 8);
            confirmDialog.setMessage(maxLimit);
            confirmDialog.setButtons(" ", getString(R.string.btn_i_known));
            confirmDialog.show();
        }
    }

    /**
     * The row layout depends on hasMultipleCards: an optional chooser header, one row per card,
     * then a fixed add row.
     */
    class CardListAdapter extends RecyclerView.Adapter {
        private final List<CardInfo> cards = new ArrayList<>();

        public CardListAdapter() {
            Collections.sort(cards);
        }

        /**
         * A null list is ignored and the current rows are kept. Otherwise the rows are replaced
         * and sorted before the RecyclerView is told to redraw.
         */
        public void updateCards(List<CardInfo> list) {
            if (list != null) {
                synchronized (cards) {
                    cards.clear();
                    cards.addAll(list);
                }
                Collections.sort(cards);
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCardViewHolder(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCardViewHolder((CardViewHolder) holder, position);
        }

        /**
         * Row layouts are chosen by view type. SPACE_ACTION and any unknown type share the card
         * row layout.
         */
        public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
            int layoutId;
            if (viewType == SPACE_CARD) {
                layoutId = R.layout.layout_default_card;
            } else if (viewType == SPACE_ADD) {
                layoutId = R.layout.row_bank_card_add;
            } else {
                layoutId = R.layout.row_bank_card;
            }

            View view = LayoutInflater.from(getActivity()).inflate(layoutId, parent, false);
            return new CardViewHolder(view, viewType);
        }

        public void bindCardViewHolder(CardViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            if (viewType == SPACE_CARD) {
                // The header keeps its previous text when CardManager has no title.
                String title = cardManager.getCardTitle();
                if (!TextUtils.isEmpty(title)) {
                    holder.cardNumberView.setText(title);
                }
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCardChooser();
                    }
                });
            } else if (viewType == SPACE_ADD) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addCard();
                    }
                });
            } else {
                // The header shifts every card down by one row when present. For example, with
                // three cards, position 2 shows cards.get(1).
                final CardInfo card = cards.get(position - getCardOffset());
                // The default label takes the place of the status text. A non-default card shows
                // its status only when SCCardStatusUtils returns non-empty text.
                if (card.isDefault) {
                    holder.statusView.setText(R.string.ticpay_default_card);
                    holder.statusView.setVisibility(View.VISIBLE);
                } else {
                    String statusText = SCCardStatusUtils.getStatusText(card.status);
                    if (TextUtils.isEmpty(statusText)) {
                        holder.statusView.setVisibility(View.GONE);
                    } else {
                        holder.statusView.setVisibility(View.VISIBLE);
                        holder.statusView.setText(statusText);
                    }
                }
                holder.numberView.setText(card.getDisplayName());
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent detailIntent = new Intent(getActivity(), BankCardInfoActivity.class);
                        detailIntent.putExtra("appAid", card.appId);
                        startActivity(detailIntent);
                    }
                });
                // Glide shows the placeholder until the icon loads and clips it to the preview
                // corner radius read from resources.
                Glide.with(getActivity())
                        .load(card.iconUrl)
                        .placeholder(R.drawable.bank_card_empty)
                        .bitmapTransform(new Transformation[]{new RoundedCornersTransformation(getActivity(), getResources()
                                .getDimensionPixelSize(R.dimen.bank_card_preview_corner), 0)})
                        .into(holder.previewView);
            }
        }

        @Override
        public int getItemCount() {
            // The count is always at least 1 for the add row. For example, three cards with the
            // header give 3 + 1 + 1 = 5 rows, while one card gives 1 + 0 + 1 = 2.
            return cards.size() + getCardOffset() + 1;
        }

        private int getCardOffset() {
            return hasMultipleCards ? 1 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is checked before the last position, so the header wins only when
            // hasMultipleCards is true. An empty adapter has count 1, so its only row is the add
            // row.
            if (position == 0 && hasMultipleCards) {
                return SPACE_CARD;
            } else if (position == getItemCount() - 1) {
                return SPACE_ADD;
            } else {
                return SPACE_ACTION;
            }
        }
    }

    static class CardViewHolder extends RecyclerView.ViewHolder {
        private TextView cardNumberView;
        private ImageView previewView;
        private TextView numberView;
        private TextView statusView;

        /**
         * Only the views for the given type are looked up. The others stay null, and the add row
         * looks up none, which is why binding reads only the fields for its own type.
         */
        CardViewHolder(View itemView, int viewType) {
            super(itemView);
            if (viewType == SPACE_CARD) {
                cardNumberView = (TextView) itemView.findViewById(R.id.card_number);
            } else if (viewType == SPACE_ACTION) {
                previewView = (ImageView) itemView.findViewById(R.id.preview);
                numberView = (TextView) itemView.findViewById(R.id.number);
                statusView = (TextView) itemView.findViewById(R.id.status);
            }
        }
    }
}
