/*
 * Precomputes the order in which a label tries candidate positions around its anchor. Each
 * instance holds parallel arrays of row and column steps with a cost for each. The constructors
 * hand them to buildPaths, which lists every (row, column) pair from highest to lowest combined
 * cost and derives a per-pair row and column offset from the step values. The public constants are
 * the ready-made variants that labels hold as their shape, and clone gives another instance backed
 * by the same arrays.
 */
package app.labels;

public final class AlignmentMap {
   /**
    * Steps and costs are parallel arrays: rowCosts[i] belongs to rowSteps[i] and colCosts[j] to
    * colSteps[j], and buildPaths reads them only in those pairs.
    */
   final int[] rowSteps;
   private int[] rowCosts;
   final int[] colSteps;
   private int[] colCosts;
   private byte stepSize = 0;
   /**
    * pathRows, pathCols, rowDeltas and colDeltas all have length rowSteps.length *
    * colSteps.length, and index k in each describes the same candidate.
    */
   byte[] pathRows;
   byte[] pathCols;
   byte[] rowDeltas;
   byte[] colDeltas;
   private boolean relaxed = false;
   /**
    * LabelPlacer.hideDuplicateLabels takes the smaller of this value from two labels as the margin
    * in which a same-text label is hidden.
    */
   private int duplicateDistance = 500;
   private static final int[] ROW_STEPS_1 = new int[]{-4, -2, 0};
   private static final int[] ROW_COSTS_1 = new int[]{-1, -2, 0};
   private static final int[] COL_STEPS_1 = new int[]{4, 0};
   private static final int[] COL_COSTS_1 = new int[]{-1, 0};
   private static final int[] ROW_STEPS_2 = new int[]{-3, -2, -1};
   private static final int[] ROW_COSTS_2 = new int[]{-2, 0, -2};
   private static final int[] COL_STEPS_2 = new int[]{4, 2, 0};
   private static final int[] COL_COSTS_2 = new int[]{-2, 0, -1};
   private static final int[] ROW_STEPS_3 = new int[]{-2};
   private static final int[] ROW_COSTS_3 = new int[]{0};
   private static final int[] COL_STEPS_3 = new int[]{2};
   private static final int[] COL_COSTS_3 = new int[]{0};
   public static AlignmentMap SIMPLE_SPACING = new AlignmentMap(ROW_STEPS_1, ROW_COSTS_1, COL_STEPS_1, COL_COSTS_1);
   public static AlignmentMap WIDE_SPACING = new AlignmentMap(ROW_STEPS_2, ROW_COSTS_2, COL_STEPS_2, COL_COSTS_2);
   public static AlignmentMap WIDE_SPACING_RELAXED = new AlignmentMap(ROW_STEPS_2, ROW_COSTS_2, COL_STEPS_2, COL_COSTS_2, true);

   static {
      new AlignmentMap(ROW_STEPS_3, ROW_COSTS_3, COL_STEPS_3, COL_COSTS_3);
   }

   private AlignmentMap(int[] rowSteps, int[] rowCosts, int[] colSteps, int[] colCosts) {
      this.rowSteps = rowSteps;
      this.rowCosts = rowCosts;
      this.colSteps = colSteps;
      this.colCosts = colCosts;
      this.buildPaths();
   }

   private AlignmentMap(int[] rowSteps, int[] rowCosts, int[] colSteps, int[] colCosts, boolean relaxed) {
      this.rowSteps = rowSteps;
      this.rowCosts = rowCosts;
      this.colSteps = colSteps;
      this.colCosts = colCosts;
      this.relaxed = true;
      this.buildPaths();
   }

   /**
    * The copy takes the source's array references rather than new arrays, so a write into one
    * instance's arrays is seen by the other.
    */
   private AlignmentMap(AlignmentMap other) {
      this.rowSteps = other.rowSteps;
      this.rowCosts = other.rowCosts;
      this.colSteps = other.colSteps;
      this.colCosts = other.colCosts;
      this.stepSize = other.stepSize;
      this.duplicateDistance = other.duplicateDistance;
      this.relaxed = other.relaxed;
      this.pathRows = other.pathRows;
      this.pathCols = other.pathCols;
      this.rowDeltas = other.rowDeltas;
      this.colDeltas = other.colDeltas;
   }

   public final int getDuplicateDistance() {
      return this.duplicateDistance;
   }

   @Override
   public final Object clone() {
      return new AlignmentMap(this);
   }

   private void buildPaths() {
      int count = this.rowSteps.length * this.colSteps.length;
      this.pathRows = new byte[count];
      this.pathCols = new byte[count];
      int pathIndex = 0;

      // collect (row, column) pairs ordered by descending combined cost
      int cost;
      int bestCost;
      // Each pass finds the highest combined cost below the previous one and appends every pair
      // with exactly that cost, in row-major order, until all pairs are listed. For SIMPLE_SPACING
      // the sums are 0 for (2,1), -1 for (0,1) and (2,0), -2 for (0,0) and (1,1), and -3 for
      // (1,0), so pathRows becomes {2,0,2,0,1,1} and pathCols {1,1,0,0,1,0}.
      for(cost = Integer.MAX_VALUE; pathIndex < count; cost = bestCost) {
         int prevCost = cost;
         bestCost = Integer.MIN_VALUE;

         int row;
         int col;
         for(row = 0; row < this.rowSteps.length; ++row) {
            for(col = 0; col < this.colSteps.length; ++col) {
               int totalCost = this.rowCosts[row] + this.colCosts[col];
               if (totalCost < prevCost && totalCost > bestCost) {
                  bestCost = totalCost;
               }
            }
         }

         cost = bestCost;

         for(row = 0; row < this.rowSteps.length; ++row) {
            for(col = 0; col < this.colSteps.length; ++col) {
               if (this.rowCosts[row] + this.colCosts[col] == cost) {
                  this.pathRows[pathIndex] = (byte)row;
                  this.pathCols[pathIndex++] = (byte)col;
               }
            }
         }
      }

      this.rowDeltas = new byte[count];
      this.colDeltas = new byte[count];

      // A row step of 0 gives +stepSize and -4 gives -stepSize; a column step of 4 gives +stepSize
      // and 0 gives -stepSize. Any other step value gives 0.
      for(cost = 0; cost < count; ++cost) {
         if (this.rowSteps[this.pathRows[cost]] == 0) {
            this.rowDeltas[cost] = this.stepSize;
         } else if (this.rowSteps[this.pathRows[cost]] == -4) {
            this.rowDeltas[cost] = (byte)(-this.stepSize);
         } else {
            this.rowDeltas[cost] = 0;
         }

         if (this.colSteps[this.pathCols[cost]] == 4) {
            this.colDeltas[cost] = this.stepSize;
         } else if (this.colSteps[this.pathCols[cost]] == 0) {
            this.colDeltas[cost] = (byte)(-this.stepSize);
         } else {
            this.colDeltas[cost] = 0;
         }
      }

   }
}
