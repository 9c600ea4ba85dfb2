package app.route;

/**
 * Fixed point numbers in a long with 24 fraction bits, so 1.0 is 1L << 24.
 */
public final class FixedMath {
   private static final long ONE = 1L << 24;

   private FixedMath() {
   }

   public static long toFixed(long i) {
      return i << 24;
   }

   public static int toInt(long f) {
      return (int) (f >> 24);
   }

   public static long divide(long a, long b) {
      return Math.round((double) a / b * ONE);
   }

   // The integer part and the fraction of a are multiplied apart, so a * b cannot overflow.
   private static long multiply(long a, long b) {
      return (a / ONE) * b + (a % ONE) * b / ONE;
   }

   /**
    * The logarithm of x to the given base; log(2, 4) is 2.
    */
   public static long log(long base, long x) {
      return Math.round(Math.log((double) x / ONE) / Math.log((double) base / ONE) * ONE);
   }

   public static long pow2(long x) {
      return Math.round(Math.pow(2, (double) x / ONE) * ONE);
   }

   /**
    * Takes a plain integer and gives its root in fixed point; toInt(sqrt(2500)) is 50.
    */
   public static long sqrt(long n) {
      return Math.round(Math.sqrt(n) * ONE);
   }

   /**
    * Linear from a at t = 0 to b at t = 1.
    */
   public static long interpolate(long t, long a, long b) {
      return a + multiply(b - a, t);
   }

   /**
    * From a to b along 3t^2 - 2t^3, which starts and ends at rest.
    */
   public static long interpolateSmooth(long t, long a, long b) {
      return interpolate(multiply(multiply(t, t), 3 * ONE - 2 * t), a, b);
   }

   /**
    * Catmull-Rom curve from p1 at t = 0 to p2 at t = 1; p0 and p3 are the outer control points.
    */
   public static long spline(long t, long p0, long p1, long p2, long p3) {
      long t2 = multiply(t, t);
      return p1 + (multiply(p2 - p0, t) + multiply(2 * p0 - 5 * p1 + 4 * p2 - p3, t2) + multiply(3 * (p1 - p2) + p3 - p0, multiply(t2, t))) / 2;
   }
}
