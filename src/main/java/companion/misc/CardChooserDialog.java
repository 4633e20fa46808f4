package companion.misc;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the cards for the user to pick the default one; a tap tells the listener the picked card
 * and the one that was default until then, and closes the dialog.
 */
public class CardChooserDialog extends Dialog {

    public interface OnCardSelectedListener<T> {
        void onCardSelected(T current, T other);
    }

    private final List<CardInfo> cards = new ArrayList<>();
    private final ArrayAdapter<String> adapter;
    private OnCardSelectedListener<CardInfo> listener;

    public CardChooserDialog(Context context, int themeResId) {
        super(context, themeResId);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardInfo previous = null;
                for (CardInfo card : cards) {
                    if (card.isDefault) {
                        previous = card;
                    }
                }
                dismiss();
                if (listener != null) {
                    listener.onCardSelected(cards.get(position), previous);
                }
            }
        });
        setContentView(list);
    }

    public void setCards(List<CardInfo> list) {
        cards.clear();
        cards.addAll(list);
        adapter.clear();
        for (CardInfo card : cards) {
            adapter.add(card.getDisplayName());
        }
    }

    public void setOnCardSelectedListener(OnCardSelectedListener<CardInfo> listener) {
        this.listener = listener;
    }
}
