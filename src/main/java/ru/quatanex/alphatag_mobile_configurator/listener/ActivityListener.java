/*
 * Contract for objects that receive MainActivity's activity callbacks: each returns true when it
 * consumes a result, and release is called at teardown.
 */
package ru.quatanex.alphatag_mobile_configurator.listener;

import android.content.Intent;

public interface ActivityListener {
   boolean onActivityResult(int requestCode, int resultCode, Intent data);

   boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

   void release();

   /**
    * Helpers that implementers can delegate to; both report the callback as unhandled.
    */
   final class ActivityListenerDefaults {
      public static boolean defaultOnActivityResult(ActivityListener listener, int requestCode, int resultCode, Intent data) {
         return false;
      }

      public static boolean defaultOnRequestPermissionsResult(ActivityListener listener, int requestCode, String[] permissions, int[] grantResults) {
         return false;
      }
   }
}
