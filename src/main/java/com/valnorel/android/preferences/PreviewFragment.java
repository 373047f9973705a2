/*
 * Supplies a fragment whose only content is the fragment_preview layout, inflated without being
 * attached to the container.
 */
package com.valnorel.android.preferences;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zoiperpremium.android.app.R;

public class PreviewFragment extends Fragment {

  @Override
  public View onCreateView(LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_preview, container, false);
  }

}
