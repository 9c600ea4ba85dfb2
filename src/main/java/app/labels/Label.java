package app.labels;

public abstract class Label extends LabelData implements Prioritized {
   public int left;
   public int top;
   public int right;
   public int bottom;
   public AlignmentMap shape;
   int score;
   byte segments = 1;
   boolean placed = false;

   public boolean isSticky() {
      return false;
   }

   /**
    * Smaller results sort first: higher priority, then higher score, then smaller width, then
    * larger left+top. The argument must be a Label, or the cast throws.
    */
   public final int compareTo(Prioritized other) {
      Label o;
      if ((o = (Label)other).priority != this.priority) {
         return o.priority - this.priority;
      } else if (o.score != this.score) {
         return o.score - this.score;
      } else {
         return this.width != o.width ? this.width - o.width : o.left + o.top - (this.left + this.top);
      }
   }

   public abstract void attach(LabelPlacer lbl);

   public abstract boolean tryPlace(int ind, LabelPlacer mgr, int spacing);
}
