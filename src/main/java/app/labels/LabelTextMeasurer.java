package app.labels;

import app.route.NodeCursor;

// Supplies the displayed text of a label and measures its size.
public abstract class LabelTextMeasurer {
    public abstract String labelText(NodeCursor nodeCursor);
    public abstract void measure(String str, int[] size);
}
