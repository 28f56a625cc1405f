/*
 * Stand-in for a page of the game's audio dialog (mType 1 radio, 2 library) with the fields that
 * GameLauncherBridge reads and writes: a header, four rows in one parent, page arrows and search.
 */
package com.norvavex.bronline.game.gui.legacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.norvavex.bronline.R;

public class BrAudioFragment extends Fragment {
  public static int mIsActivePlaying;

  public boolean mIsInited;
  public int mType;
  public boolean mIsArtistsList = true;
  public Integer mPrice = 100;
  public String[] mMusicNames = {"Трек игры 1", "Трек игры 2", "Трек игры 3", "Трек игры 4"};
  public int mPage = 1;
  public int mNum = 4;
  public LinearLayout[] mElems = new LinearLayout[4];
  public TextView[] mNames = new TextView[4];
  public FrameLayout[] mFrames = new FrameLayout[4];
  public ImageView[] mDownloads = new ImageView[4];
  public TextView mCurrentName;
  public View mCurrentExp;
  public ImageView mCurrentBut;
  public TextView mPageText;
  public Button mLeftArrow;
  public Button mRightArrow;
  public Button mBack;
  public FrameLayout mSearchBut;
  public EditText mSearchLine;

  static BrAudioFragment create(int type) {
    BrAudioFragment f = new BrAudioFragment();
    f.mType = type;
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    LinearLayout root = new LinearLayout(requireContext());
    root.setOrientation(LinearLayout.VERTICAL);
    LinearLayout header = new LinearLayout(requireContext());
    mCurrentName = text(mMusicNames[0]);
    mCurrentExp = new View(requireContext());
    mCurrentBut = image(R.drawable.ic_play);
    header.addView(mCurrentName);
    header.addView(mCurrentExp);
    header.addView(mCurrentBut);
    root.addView(header);
    mSearchLine = new EditText(requireContext());
    mSearchBut = new FrameLayout(requireContext());
    mSearchBut.addView(text("Найти"));
    root.addView(mSearchLine);
    root.addView(mSearchBut);
    LinearLayout rows = new LinearLayout(requireContext());
    rows.setOrientation(LinearLayout.VERTICAL);
    for (int i = 0; i < 4; i++) {
      mElems[i] = new LinearLayout(requireContext());
      mNames[i] = text(mMusicNames[i]);
      mDownloads[i] = image(R.drawable.ic_pause);
      mFrames[i] = new FrameLayout(requireContext());
      mFrames[i].addView(text("100"));
      mFrames[i].addView(image(R.drawable.ic_play_gradient));
      mElems[i].addView(mNames[i]);
      mElems[i].addView(mDownloads[i]);
      mElems[i].addView(mFrames[i]);
      rows.addView(mElems[i]);
    }
    root.addView(rows);
    LinearLayout footer = new LinearLayout(requireContext());
    mLeftArrow = new Button(requireContext());
    mLeftArrow.setText("<");
    mPageText = text("Страница " + mPage);
    mRightArrow = new Button(requireContext());
    mRightArrow.setText(">");
    mBack = new Button(requireContext());
    mBack.setText("Назад");
    footer.addView(mLeftArrow);
    footer.addView(mPageText);
    footer.addView(mRightArrow);
    footer.addView(mBack);
    root.addView(footer);
    mIsInited = true;
    return root;
  }

  private TextView text(String s) {
    TextView tv = new TextView(requireContext());
    tv.setText(s);
    return tv;
  }

  private ImageView image(int res) {
    ImageView iv = new ImageView(requireContext());
    iv.setImageResource(res);
    return iv;
  }
}
