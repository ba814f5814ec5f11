/*
 * Reads the recent part of the track file in the app's files directory, and writes signed numbers
 * as encoded-polyline characters for the track that is handed back.
 */
package track;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

// Sporet i spor.csv: tid i ms, bredde, længde, nøjagtighed i hele meter
public final class TrackPoints {
  // Punkterne fra de 12 timer før now, i filens rækkefølge; linjer der ikke kan læses springes over
  public static ArrayList<double[]> loadSince(Context context, long now) {
    ArrayList<double[]> points = new ArrayList<>();
    // A missing or unreadable file ends in the caught IOException, which gives an empty or partial
    // list.
    try (BufferedReader in = new BufferedReader(new FileReader(new File(context.getFilesDir(), "spor.csv")))) {
      for (String line; (line = in.readLine()) != null; ) {
        String[] f = line.split(",");
        try {
          // A line with fewer than four fields or a non-number throws a RuntimeException, so only
          // that line is lost.
          double[] p = { Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]) };
          // 43200000 ms is 12 hours, and a point exactly at that limit is kept.
          if (p[0] >= now - 43200000L) points.add(p);
        } catch (RuntimeException skipped) {}
      }
    } catch (IOException none) {}
    return points;
  }

  // Ét fortegnstal som i encoded polyline: venstreskiftet, inverteret når negativt, 5-bit-grupper med 0x20 på alle
  // undtagen den sidste, hver plus 63
  public static void appendVarint(long value, StringBuilder out) {
    // Example: -3 shifts to -6 and inverts to 5, written as the single character D (5 + 63); 1
    // becomes 2, written as A.
    long v = value < 0 ? ~(value << 1) : value << 1;
    for (; v >= 0x20; v >>>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
    out.append((char) (v + 63));
  }
}
