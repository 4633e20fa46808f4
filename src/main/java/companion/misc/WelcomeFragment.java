/*
 * Shows a slideshow of welcome images while keeping the screen on. The start button hands the
 * image currently shown to the host activity as a banner, then switches the account flow to login.
 * Images are added to a ViewFlipper in array order and flip every five seconds with a fade-in, and
 * the displayed child index maps back into the same array. The keep-screen-on flag added when the
 * view is created is cleared when it is destroyed.
 */
package companion.misc;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.torsazo.companion.R;
import com.torsazo.companion.account.home.AccountHomeActivity;

/**
 * 处理欢迎页面相关的操作
 */
public class WelcomeFragment extends Fragment implements View.OnClickListener {

    /**
     * Order matters: getDisplayedChild indexes into this array, so the children must be added in
     * this same order.
     */
    private static final int[] welcomeImages = {R.drawable.welcome_bg_three,
        R.drawable.welcome_bg_one, R.drawable.welcome_bg_two};

    private ViewFlipper imageFlipper;
    private AccountFlowListener listener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = (AccountFlowListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_welcome, null);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        view.findViewById(R.id.start_btn).setOnClickListener(this);
        imageFlipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);
        for (int image : welcomeImages) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setImageResource(image);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageFlipper.addView(imageView);
        }

        // auto start
        imageFlipper.setAutoStart(true);
        imageFlipper.setFlipInterval(5000);

        // Set in flipping animation
        AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.welcome_fade_in);
        imageFlipper.setInAnimation(animationSet);
        // trigger the first switching when creating the page
        imageFlipper.showNext();
        imageFlipper.startFlipping();
    }

    @Override
    public void onDestroyView() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.start_btn) {
            if (listener != null) {
                // set background
                Drawable drawable = getActivity().getResources().getDrawable(welcomeImages[imageFlipper.getDisplayedChild()]);
                // The banner is built from the bitmap of the image on screen; the casts require a
                // BitmapDrawable and an AccountHomeActivity host.
                if (drawable != null) {
                    Bitmap banner = BitmapUtils.createBackground(getActivity(), ((BitmapDrawable) drawable).getBitmap());
                    AccountHomeActivity parent = (AccountHomeActivity) getActivity();
                    parent.setBanner(banner);
                }

                // Switches to login before finishWelcome. With no listener attached, the button
                // does nothing.
                listener.switchTo("key_login", null);
                listener.finishWelcome();
            }
        }
    }
}
