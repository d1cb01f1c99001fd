// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.tasks;

import android.app.Activity;

/** Stand-in for Play services' Task, here always complete: a listener hears the outcome once added. */
public class Task<T> {
   private final T result;
   private final Exception exception;

   public Task(T result, Exception exception) {
      this.result = result;
      this.exception = exception;
   }

   public Task<T> addOnSuccessListener(Activity activity, OnSuccessListener<? super T> listener) {
      // Calls the listener at once on this thread and ignores the activity, unlike Play services.
      if (exception == null) listener.onSuccess(result);
      return this;
   }

   public Task<T> addOnFailureListener(Activity activity, OnFailureListener listener) {
      if (exception != null) listener.onFailure(exception);
      return this;
   }
}
