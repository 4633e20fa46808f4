package companion.misc;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists texts; a tap tells the listener the row's position and closes the dialog.
 */
public class ListDialog {
  public interface ItemClickListener {
    void onItemClickListener(int position);
  }

  private final Activity activity;
  private final List<String> items = new ArrayList<>();
  private ItemClickListener listener;
  private Dialog dialog;

  public ListDialog(Activity activity) {
    this.activity = activity;
  }

  public void setItems(List<String> items) {
    this.items.clear();
    this.items.addAll(items);
  }

  public void setItemClickListener(ItemClickListener listener) {
    this.listener = listener;
  }

  public void show() {
    dialog = new Dialog(activity);
    dialog.setContentView(R.layout.health_dialog_list);
    ListView list = (ListView) dialog.findViewById(R.id.list_dialog_items);
    list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, items));
    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialog.dismiss();
        if (listener != null) {
          listener.onItemClickListener(position);
        }
      }
    });
    dialog.show();
    dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
  }
}
