package app.route;

public class RangeState {
   short level;
   short count;
   int[] startIndices;
   int[] endIndices;

   /**
    * The fields are left as they are.
    */
   public void reset() {
   }
}
