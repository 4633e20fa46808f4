package companion.misc;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {

    private final List<String> heard = new ArrayList<>();
    private ConfirmDialog dialog;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new ConfirmDialog(activity);
        dialog.setListener(new ConfirmDialog.ConfirmDialogListener() {
            @Override
            public void onSubmit() {
                heard.add("submit");
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        });
    }

    private View view(int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void buttonsCallSubmitAndCancel() {
        dialog.setTitleAndMessage("Remove card", "It moves to the hidden cards.");
        dialog.setButtons("Cancel", "Remove");
        dialog.show();

        view(R.id.confirm_submit).performClick();
        view(R.id.confirm_cancel).performClick();

        assertEquals("[submit, cancel]", heard.toString());
    }

    @Test
    public void aSingleButtonSubmitsAndTheCancelButtonIsGone() {
        dialog.setSingleButton("OK");

        assertEquals(View.GONE, view(R.id.confirm_cancel).getVisibility());
        view(R.id.confirm_submit).performClick();
        assertEquals("[submit]", heard.toString());
    }

    @Test
    public void theNumberStartsInsideItsRange() {
        dialog.setNumberRange(1, 4, 9);

        assertEquals(View.VISIBLE, view(R.id.confirm_number).getVisibility());
        assertEquals(4, dialog.getNumber());
    }

    @Test
    public void aLoadingDialogHasNoButtons() {
        dialog.setLoadingText("Checking...");

        assertEquals(View.VISIBLE, view(R.id.confirm_loading).getVisibility());
        assertEquals(View.GONE, view(R.id.confirm_buttons).getVisibility());
    }
}
