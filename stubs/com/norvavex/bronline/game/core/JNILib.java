/* Stand-in for the game engine's JNI bridge: only what GameLauncherBridge calls by reflection. */
package com.norvavex.bronline.game.core;

public final class JNILib {
  /** -1 is on foot; a run sets a vehicle type to put the player in a car. */
  public static volatile int vehicleType = -1;

  public static int getPlayerVehicleType() {
    return vehicleType;
  }
}
