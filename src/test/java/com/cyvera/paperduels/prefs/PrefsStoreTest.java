/*
 * Checks PrefsStore against a SharedPreferences file under Robolectric, and checks the version
 * migration that GameActivity runs when it is created. The store holds its changes until save,
 * writes every value as a string and parses it back when read. migrate seeds the activity's
 * preferences, creates the activity, then reads back the version and the saved difficulty.
 */
package com.cyvera.paperduels.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvera.paperduels.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {

  private static SharedPreferences shared(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }

  @Test
  public void valuesAreStoredAsStringsAndWrittenOnSave() {
    SharedPreferences shared = shared("store");
    PrefsStore store = new PrefsStore(shared);
    store.putInt("number", 7);
    store.putBoolean("flag", true);
    store.remove("gone");
    // Nothing reaches SharedPreferences before save is called.
    assertFalse(shared.contains("number"));
    store.save();
    assertEquals("7", shared.getString("number", null));
    assertEquals("true", shared.getString("flag", null));
    assertEquals(7, store.getInt("number", 0));
    assertEquals(3, store.getInt("missing", 3));
    assertTrue(store.getBoolean("missing", true));

    shared.edit().putString("flag", "TRUE").putString("gone", "x").commit();
    // The store sees values written straight to the file, and "TRUE" reads as false, not as the
    // default of true.
    assertFalse(store.getBoolean("flag", true));
    store.remove("gone");
    // Removing a key and then saving also deletes a key that was written outside the store.
    store.save();
    assertFalse(store.contains("gone"));
  }

  /** Starts the game on the given stored version and saved difficulty; returns both afterwards. */
  private static String migrate(String version, String difficulty) {
    SharedPreferences shared = shared("GameActivity");
    // Clearing first means each case starts from only these two keys.
    shared.edit().clear().putString("pref_version", version)
            .putString("pref_saved_game_difficulty", difficulty).commit();
    // Creating the activity is enough for the migration to run.
    Robolectric.buildActivity(GameActivity.class).create();
    return shared.getString("pref_version", null) + " "
            + shared.getString("pref_saved_game_difficulty", null);
  }

  @Test
  public void migrationShiftsOnlyOldDifficultiesOneAndTwo() {
    // Every case ends at version 115. Version 100 turns difficulty 1 into 0, version 114 keeps 0
    // and 3, and an unreadable version acts like an old one. Versions 115 and 116 leave difficulty
    // 2 as it is.
    assertEquals("115 0", migrate("100", "1"));
    assertEquals("115 0", migrate("114", "0"));
    assertEquals("115 3", migrate("114", "3"));
    assertEquals("115 0", migrate("not a number", "1"));
    assertEquals("115 2", migrate("116", "2"));
    assertEquals("115 2", migrate("115", "2"));
  }

}
