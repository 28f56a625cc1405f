/* Stand-in for the game engine's local values store: GameLauncherBridge sets STORAGE_ROOT here. */
package com.norvavex.bronline.game.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppLocalValues {
  public static AppLocalValues instance = new AppLocalValues();

  public final Map<String, String> values = new ConcurrentHashMap<>();

  public void setAppLocalValue(String key, String value) {
    values.put(key, value);
  }
}
