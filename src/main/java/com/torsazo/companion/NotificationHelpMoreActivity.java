/*
 * Lists SMS help entries by pairing each phone label from one string array with the instruction at
 * the same index from a second array. The second array is chosen by the "settings" extra, 0 or 1,
 * which NotificationHelpActivity sets. The pairs become PhoneItem objects, shown through a
 * BaseAdapter that reuses row views and keeps their text views in a holder stored as the view tag.
 */
package com.torsazo.companion;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import companion.misc.BaseTabActivity;

public class NotificationHelpMoreActivity extends BaseTabActivity {

    public static final int SMS_POS_ITEM_ONE = 0;
    public static final int SMS_POS_ITEM_TWO = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_help_sms_more);
        initView();
    }

    private void initView() {
        setTitle(R.string.notification_use_help);
        ListView listView = (ListView) findViewById(R.id.sms_help_more_settings_list);

        String[] smsPhones = getResources().getStringArray(R.array.sms_help_tip_phones);
        String[] smsContent = null;
        List<PhoneItem> itemList = new ArrayList<PhoneItem>();

        Intent intent = getIntent();
        // The key and the values 0 and 1 come from NotificationHelpActivity.startItemActivity.
        int smsPos = intent.getIntExtra("settings", -1);
        if (smsPos == SMS_POS_ITEM_ONE) {
            smsContent = getResources().getStringArray(R.array.sms_help_tip_one_contents);
        } else if (SMS_POS_ITEM_TWO == smsPos) {
            smsContent = getResources().getStringArray(R.array.sms_help_tip_two_contents);
        }
        // The loop length comes from the phone array, and the chosen content array is read at the
        // same index, so entry i of each array forms one row.
        for (int i = 0; i < smsPhones.length; i++) {
            itemList.add(new PhoneItem(smsPhones[i], smsContent[i]));
        }

        listView.setAdapter(new MyAdapter(getBaseContext(), itemList));
    }

    class MyAdapter extends BaseAdapter{
        private Context mContext;
        private List<PhoneItem> mList;

        public MyAdapter(Context context, List<PhoneItem> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because the items carry no identifier of their own.
            return position;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemViewHolder viewHolder = null;
            // A row is inflated only when no recycled view is offered. The holder is stored as the
            // tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                viewHolder = new ItemViewHolder();
                // Inflates with a null parent and does not attach; the lint warning for this is
                // suppressed above.
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.notification_help_sms_more_item, null);
                viewHolder.mPhoneTv = (TextView) convertView.findViewById(R.id.phone_tv);
                viewHolder.mContentTv = (TextView) convertView.findViewById(R.id.content_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ItemViewHolder) convertView.getTag();
            }

            // Text is set on every call because a recycled row still shows its previous item.
            PhoneItem item = mList.get(position);
            viewHolder.mPhoneTv.setText(item.title);
            viewHolder.mContentTv.setText(item.content);

            return convertView;
        }

        public final class ItemViewHolder {
            public TextView mPhoneTv;
            public TextView mContentTv;
        }
    }

    /**
     * Holds one phone label and its instruction text; the adapter reads the fields directly.
     */
    class PhoneItem {
        public String title;
        public String content;
        public PhoneItem(String title, String content) {
            this.title = title;
            this.content = content;
        }
    }
}
