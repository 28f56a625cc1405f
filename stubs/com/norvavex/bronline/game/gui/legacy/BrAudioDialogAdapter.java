/* Stand-in for the game's audio pager adapter: the radio page first, the music library second. */
package com.norvavex.bronline.game.gui.legacy;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import java.util.Arrays;
import java.util.List;

public class BrAudioDialogAdapter extends FragmentPagerAdapter {
  public final List<Fragment> mFragmentCollection =
      Arrays.asList(BrAudioFragment.create(1), BrAudioFragment.create(2));

  public BrAudioDialogAdapter(FragmentManager fm) {
    super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
  }

  @Override
  public Fragment getItem(int position) {
    return mFragmentCollection.get(position);
  }

  @Override
  public int getCount() {
    return mFragmentCollection.size();
  }
}
