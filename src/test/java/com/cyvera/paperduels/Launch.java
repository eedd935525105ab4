package com.cyvera.paperduels;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Not a test: the README's start command. Robolectric starts GameActivity as Android would, and
 * this prints the words its first screen shows, top to bottom. Left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

  @Test
  public void start() {
    GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    // Runs the work GameActivity posted to the main looper during setup, so the scene read below
    // is the one on screen.
    shadowOf(getMainLooper()).idle();
    System.out.println("GameActivity shows scene " + activity.getSceneIndex() + ":");
    print(activity.findViewById(R.id.sceneContainer));
  }

  private static void print(View view) {
    // Hidden and gone views are skipped along with their children.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // Buttons and other TextView subclasses print their text.
    if (view instanceof TextView) {
      System.out.println("  " + ((TextView) view).getText());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }

}
