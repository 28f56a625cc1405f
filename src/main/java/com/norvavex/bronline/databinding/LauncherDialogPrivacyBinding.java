package com.norvavex.bronline.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norvavex.bronline.R;

/** View binding for res/layout/launcher_dialog_privacy.xml. */
public final class LauncherDialogPrivacyBinding {
  private final View rootView;

  public final TextView textViewPrivacyPolicyTitle;

  public final TextView textViewPrivacyPolicyLink;

  public final Button buttonOk;

  public final Button buttonNo;

  private LauncherDialogPrivacyBinding(View rootView) {
    this.rootView = rootView;
    this.textViewPrivacyPolicyTitle = rootView.findViewById(R.id.textViewPrivacyPolicyTitle);
    this.textViewPrivacyPolicyLink = rootView.findViewById(R.id.textViewPrivacyPolicyLink);
    this.buttonOk = rootView.findViewById(R.id.buttonOk);
    this.buttonNo = rootView.findViewById(R.id.buttonNo);
  }

  public View getRoot() {
    return rootView;
  }

  public static LauncherDialogPrivacyBinding inflate(LayoutInflater inflater) {
    return new LauncherDialogPrivacyBinding(inflater.inflate(R.layout.launcher_dialog_privacy, null, false));
  }
}
