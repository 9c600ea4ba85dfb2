/*
 * Unchecked exception without a message, declared by the GeometryVisitor callbacks.
 */
package app.route;

public final class GeometryRuntimeException extends RuntimeException {
    public GeometryRuntimeException() {
    }
}
