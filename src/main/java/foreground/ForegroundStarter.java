/*
 * Moves the given service into the foreground under notification id 7, declared as a location-type
 * foreground service through the three-argument startForeground.
 */
package foreground;

import android.app.Notification;
import android.app.Service;
import android.content.pm.ServiceInfo;

// API 29: forgrunden som placeringsservice, med samme id 7 som den ældre gren
public final class ForegroundStarter {
  public static void start(Service service, Notification notification) {
    service.startForeground(7, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
  }
}
