// Stand-in for part of Play services location, which no registry reached here serves (see README).
package com.google.android.gms.tasks;

/** Stand-in for Play services' OnSuccessListener. */
public interface OnSuccessListener<T> {
   void onSuccess(T result);
}
