/*
 * Stand-in for the game engine's activity that GameLauncherBridge starts: it shows the extras it
 * was started with, has the game's donate button (id "button") and opens the audio dialog.
 */
package com.norvavex.bronline.game.core;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.norvavex.bronline.R;
import com.norvavex.bronline.game.gui.legacy.BrAudioDialog;

public class JNIActivity extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    StringBuilder extras = new StringBuilder("Игровой движок (заглушка)\n");
    Bundle b = getIntent().getExtras();
    if (b != null) {
      for (String key : new java.util.TreeSet<>(b.keySet())) {
        extras.append(key).append(" = ").append(b.get(key)).append('\n');
      }
    }
    TextView info = new TextView(this);
    info.setText(extras);
    root.addView(info);
    Button donate = new Button(this);
    donate.setId(R.id.button);
    donate.setText("Донат");
    donate.setEnabled(false);
    root.addView(donate);
    Button audio = new Button(this);
    audio.setText("Музыка");
    audio.setOnClickListener(v -> new BrAudioDialog().show(getSupportFragmentManager(), "audio"));
    root.addView(audio);
    setContentView(root);
  }
}
