/*
 * Hosts the login and sign-up flow as fragments swapped into one container, starting with the
 * welcome fragment. Fragments move the flow through onNavigate with a key. showFragment resolves
 * that key to a class in fragmentClasses, instantiates it by reflection and hands it to
 * replaceFragment. Once the account holds a token, startHome sends callers to the profile screen
 * instead, and onStart finishes this activity.
 */
package com.torsazo.companion.account.home;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.torsazo.companion.R;
import com.torsazo.companion.account.ProfileDetailActivity;
import com.torsazo.companion.view.FullScreenVideoView;
import com.torsazo.log.page.PageTracker;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import companion.misc.AccountFlowListener;
import companion.misc.AccountManager;
import companion.misc.BaseActivity;
import companion.misc.LoginFragment;
import companion.misc.ResetPasswordFragment;
import companion.misc.SignUpFragment;
import companion.misc.WelcomeFragment;

/**
 * A activity for login and sign in.
 */
public class AccountHomeActivity extends BaseActivity implements AccountFlowListener {

    private AccountManager accountManager;
    private FullScreenVideoView videoView;
    private boolean autoPlay = true;
    /**
     * Maps the navigation keys accepted by onNavigate to fragment classes, filled once in onCreate
     * with four entries.
     */
    private Map<String, Class<? extends Fragment>> fragmentClasses;

    private MediaMetadataRetriever metadataRetriever;
    private ImageView posterView;

    /**
     * Routes by login state: with no stored token it opens this activity, and with a token it
     * opens ProfileDetailActivity. NEW_TASK is set on the intent in both cases.
     */
    public static void startHome(Activity activity) {

        Intent intent;

        String token = AccountManager.get(activity).getToken();
        if (TextUtils.isEmpty(token)) {
            intent = new Intent(activity, AccountHomeActivity.class);
        } else {
            intent = new Intent(activity, ProfileDetailActivity.class);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * MainActivity's drawer header: what startHome does.
     */
    public static void start(Activity activity) {
        startHome(activity);
    }

    @Override
    public PageTracker getPageTracker() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_home);
        hideToolBar();

        fragmentClasses = new HashMap<String, Class<? extends Fragment>>();
        accountManager = AccountManager.get(getApplicationContext());

        fragmentClasses.put("key_welcome", WelcomeFragment.class);
        fragmentClasses.put("key_login", LoginFragment.class);
        fragmentClasses.put("key_sign_up", SignUpFragment.class);
        fragmentClasses.put("key_reset_password", ResetPasswordFragment.class);

        videoView = (FullScreenVideoView) findViewById(R.id.videoView);

        metadataRetriever = new MediaMetadataRetriever();

        // The first fragment goes into an empty container, so replaceFragment adds no back stack
        // entry and Back from the welcome screen leaves the activity.
        showFragment("key_welcome", null);

        posterView = (ImageView) findViewById(R.id.img);
    }

    /**
     * Displays the given bitmap in the poster image view looked up in onCreate.
     */
    public void setBanner(Bitmap bit) {
        posterView.setImageBitmap(bit);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Whenever the activity becomes visible while a token is stored, it finishes.
        if (!TextUtils.isEmpty(accountManager.getToken())) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        try {
            // Frees the resources held by the retriever created in onCreate.
            metadataRetriever.release();
        } catch (IOException e) {
        }
        super.onDestroy();
    }

    /**
     * The key should be one registered in onCreate. newInstance needs a public no-argument
     * constructor, and reflection failures are rethrown as RuntimeException. A non-null bundle
     * becomes the fragment's arguments.
     */
    private void showFragment(String key, Bundle bundle) {
        Class<? extends Fragment> c = fragmentClasses.get(key);
        Fragment f = null;
        try {
            f = c.newInstance();
        } catch (InstantiationException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        if (f != null) {
            if (bundle != null) {
                f.setArguments(bundle);
            }
            replaceFragment(f);
        }
    }

    private void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, fragment);
        // Every step after the first is added to the back stack, so Back returns to the previous fragment.
        if (getFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    @Override
    public void onNavigate(String key, Bundle bundle) {
        showFragment(key, bundle);
    }

    @Override
    public void onFlowFinished() {

    }
}
