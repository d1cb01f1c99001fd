// Stand-in for part of androidx.core, which no registry reached here serves (see README).
package androidx.core.content;

import android.content.Context;

/** Stand-in for androidx.core's ContextCompat (not served here): hands on to the platform. */
public class ContextCompat {
   /**
    * Unlike androidx, no fallback below API 23.
    */
   public static int checkSelfPermission(Context context, String permission) {
      return context.checkSelfPermission(permission);
   }
}
