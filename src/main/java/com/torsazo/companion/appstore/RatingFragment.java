package com.torsazo.companion.appstore;

import android.support.v4.app.Fragment;

/**
 * The rating page type that AppDetailActivity declares a field of; the screen builds none.
 */
public class RatingFragment extends Fragment {
}
