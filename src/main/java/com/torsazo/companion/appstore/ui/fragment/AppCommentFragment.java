package com.torsazo.companion.appstore.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.torsazo.companion.appstore.AppDetailHost;
import com.torsazo.companion.appstore.R;
import com.torsazo.companion.appstore.entity.AppComment;

/**
 * The comment box of the detail screen: the text and a score; the host gets it on attach.
 */
public class AppCommentFragment extends Fragment {
    private EditText text;
    private RatingBar rating;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppDetailHost) {
            ((AppDetailHost) context).onFragmentAttached(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_comment, container, false);
        text = (EditText) view.findViewById(R.id.comment_text);
        rating = (RatingBar) view.findViewById(R.id.comment_rating);
        return view;
    }

    /** The comment written in the box, or null while the box is empty. */
    public AppComment getComment() {
        String content = text.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        AppComment comment = new AppComment();
        comment.content = content;
        comment.score = rating.getRating();
        return comment;
    }

    public void clear() {
        text.setText("");
        rating.setRating(0);
    }
}
