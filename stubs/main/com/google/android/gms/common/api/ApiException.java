// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.common.api;

/** Stand-in for Play services' ApiException. */
public class ApiException extends Exception {
   private final int statusCode;

   /**
    * Takes a bare code, where Play services builds this from a Status.
    */
   public ApiException(int statusCode) {
      super(String.valueOf(statusCode));
      this.statusCode = statusCode;
   }

   public int getStatusCode() {
      return statusCode;
   }
}
