/*
 * Holds a level, a priority and paired start and end index arrays.
 */
package app.route;

public class RangeState {
   short level;
   short priority;
   int[] startIndices;
   int[] endIndices;

   public void reset() {
   }
}
