package companion.misc;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The rounded image view of com.makeramen:roundedimageview under the name the feedback form uses.
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
