/*
 * Abstract node filter: subclasses supply depth, validity, node type, cursor and matches, and
 * isAtDepth accepts a depth no greater than the limit only while the filter is valid.
 */
package app.route;

public abstract class FilterContext {
   FilterContext() {
   }

   public abstract GeometryVisitor getNode();

   public abstract boolean matches(GeometryVisitor node) throws DatasetException;

   public abstract void close();

   public abstract int getDepth();

   public final boolean isAtDepth(int value) {
      return this.getDepth() <= value && this.isValid();
   }

   public abstract boolean isValid();

   public abstract GeoDataset getCursor();

   public abstract RaveClass getNodeType();

   public boolean isEmpty() {
      return false;
   }
}
