/*
 * Abstract NodeCursor that receives decoded geometry as single points, point arrays with or
 * without attribute lists, and bounds.
 */
package app.route;

public abstract class GeometryVisitor extends NodeCursor {
    GeometryVisitor() {
    }

    public abstract void visitPoint(int[] pointData) throws GeometryRuntimeException;

    public abstract void visitPointArray(PointArray coords) throws GeometryRuntimeException;

    public abstract void visitPointArrayWithAttributes(PointArray coords, IntList attributes) throws GeometryRuntimeException;

    public abstract void visitBounds(int[] min, int[] max);
}
