/*
 * Start driver (not a test: the plain test command leaves it out): runs the app under Robolectric,
 * its host here, from SplashActivity against the server in -Dlauncher.url and prints what the
 * splash and then the main screen show. tools/start.sh runs it next to the stand-in server.
 */
package ru.alvonex.launcher.stub;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import ru.alvonex.launcher.ui.MainActivity;
import ru.alvonex.launcher.ui.SplashActivity;

@RunWith(RobolectricTestRunner.class)
public class StartDriver {
  @Test
  public void start() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("preferences", 0).edit()
        .putString("custom_api_url", System.getProperty("launcher.url", "")).commit();
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    print("Splash", splash.getWindow().getDecorView());
    Intent next;
    while ((next = Shadows.shadowOf(splash).getNextStartedActivity()) == null) {
      Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
    print("Splash at the end", splash.getWindow().getDecorView());
    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    print("Main screen", main.getWindow().getDecorView());
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) print("Dialog", dialog.getWindow().getDecorView());
  }

  private static void print(String title, View root) {
    System.out.println("===== " + title + " =====");
    printTexts(root);
  }

  private static void printTexts(View v) {
    if (v.getVisibility() != View.VISIBLE) return;
    if (v instanceof Button) System.out.println("[" + ((Button) v).getText() + "]");
    else if (v instanceof TextView) System.out.println(((TextView) v).getText());
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
    }
  }
}
