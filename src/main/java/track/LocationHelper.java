/*
 * Tells whether the given LocationManager offers the fused provider, by asking hasProvider.
 */
package track;

import android.location.LocationManager;

// API 31: om den sammensatte (fused) udbyder findes
public final class LocationHelper {
  public static boolean isFusedAvailable(LocationManager manager) { return manager.hasProvider(LocationManager.FUSED_PROVIDER); }
}
