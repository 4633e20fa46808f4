package companion.misc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * The health-data agreement text with accept and decline. Accepting records the consent; declining
 * before any consent closes the screen that asked, so the health data stays unseen.
 */
public class AgreementDialog extends Dialog {

    public AgreementDialog(Context context) {
        super(context);
        if (context instanceof Activity) {
            setOwnerActivity((Activity) context);
        }
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.health_agreement_dialog);
        findViewById(R.id.agreement_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgreementManager.getInstance().accept(getContext());
                dismiss();
            }
        });
        findViewById(R.id.agreement_decline).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Context context = getOwnerActivity() != null ? getOwnerActivity() : getContext();
                if (AgreementManager.getInstance().needsAgreement(context) && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }
}
