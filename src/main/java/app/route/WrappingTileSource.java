/*
 * Forwards queries to a wrapped FilterContext, so wrappers can be stacked into a chain that ends
 * in a context that is not a wrapper.
 */
package app.route;

import com.ericsson.mmaps.util.ObjectArray;

public abstract class WrappingTileSource extends FilterContext
{
	private FilterContext wrapped;

	protected WrappingTileSource(FilterContext filterContext) {
		this.wrapped = filterContext;
	}

	@Override
	public void close() {
		this.wrapped.close();
	}

	@Override
	public RaveClass getNodeType() {
		return this.wrapped.getNodeType();
	}

	@Override
	public final int getDepth() {
		return this.wrapped.getDepth();
	}

	@Override
	public final boolean isValid() {
		return this.wrapped.isValid();
	}

	@Override
	public final GeoDataset getCursor() {
		return this.wrapped.getCursor();
	}

	public final FilterContext getWrapped() {
		return this.wrapped;
	}

	public final void setWrapped(FilterContext filterContext) {
		this.wrapped = filterContext;
	}

	/**
	 * Recurses through nested wrappers and closes only the innermost non-wrapper; no wrapper's own
	 * close runs.
	 */
	public void flushChain() throws DatasetException {
		FilterContext filterContext = this.wrapped;
		if (filterContext != null) {
			if (filterContext instanceof WrappingTileSource) {
				WrappingTileSource inner = (WrappingTileSource) filterContext;
				inner.flushChain();
			} else {
				filterContext.close();
			}
		}
	}

	@Override
	public final GeometryVisitor getNode() {
		return this.wrapped.getNode();
	}

	/**
	 * Follows wrapped links while they are wrappers and returns what the last one wraps, e.g. A
	 * wrapping B wrapping C returns C; this may be null.
	 */
	protected final FilterContext getInnermost() {
		WrappingTileSource innermost = this;
		WrappingTileSource current = this;
		while (current != null) {
			innermost = current;
			FilterContext filterContext = current.wrapped;
			if (filterContext == null || !(filterContext instanceof WrappingTileSource)) break;
			current = (WrappingTileSource) current.wrapped;
		}
		return innermost.wrapped;
	}

	final ObjectArray getChainItems() {
		// The cast throws ClassCastException if the innermost context is not a TileRecordSource; a
		// null end gives null.
		TileRecordSource tileRecordSource = (TileRecordSource)this.getInnermost();
		if (tileRecordSource == null) {
			return null;
		}
		return tileRecordSource.getTiles();
	}

	@Override
	public final boolean isEmpty() {
		// Reports empty regardless of what is wrapped.
		return true;
	}
}
