/* Stand-in for the game's audio dialog: a DialogFragment whose ViewPager holds the radio and library pages. */
package com.norvavex.bronline.game.gui.legacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

public class BrAudioDialog extends DialogFragment {
  public ViewPager viewPager;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    viewPager = new ViewPager(requireContext());
    viewPager.setId(View.generateViewId());
    viewPager.setAdapter(new BrAudioDialogAdapter(getChildFragmentManager()));
    return viewPager;
  }
}
