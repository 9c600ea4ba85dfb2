package app.labels;

import app.route.FilterContext;
import app.route.WrappingTileSource;

// Abstract label cursor layered over a FilterContext via WrappingTileSource.
public abstract class LabelCursor extends WrappingTileSource {
    public abstract boolean hasNext() throws app.route.DatasetException;
    public abstract LabelData current();

    protected LabelCursor(FilterContext filterContext) {
        super( filterContext );
    }
}
