/*
 * barrier has an empty body but is synchronized on the class, so a call briefly takes the
 * MapMonitor class lock.
 */
package com.ericsson.mmaps;

public final class MapMonitor 
{
  private static Object monitor = new Object();

  public static synchronized void barrier()
  {
  }
}
