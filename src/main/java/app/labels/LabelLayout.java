/*
 * Builds one placed label per node from the wrapped filter context, then acts as a cursor over the
 * labels that stay visible. Layout runs in the constructor and again after every flushChain. Each
 * pass reads the viewport from the transform, resets the placer and walks the wrapped source. It
 * appends one entry per node: null when the node gets no label, otherwise the object the placer
 * returns, so list index follows node order. matches and hasNext first let the placer run its
 * layout, then move the shared cursor past null and hidden entries; matches also advances the
 * wrapped source in step, so its node lines up with current().
 */
package app.labels;

import app.route.DatasetException;
import app.route.FilterContext;
import app.route.GeometryVisitor;
import app.route.PointArray;

import com.ericsson.mmaps.util.ObjectArray;

public final class LabelLayout extends LabelCursor {
    /**
     * Index of the current entry in labels; it starts at -1 so the first increment in matches or
     * hasNext lands on index 0.
     */
    private int cursor = -1;
    private final short spacing;
    /**
     * Holds exactly one entry per node visited in layout order, either null or a placer result;
     * the casts to Label in the cursor methods rely on this.
     */
    private ObjectArray labels = new ObjectArray();
    private LabelPlacer placer;
    /**
     * Set true by every layout pass that reaches the source; hidden labels are skipped only while
     * it is true.
     */
    private boolean skipHidden;
    private final com.ericsson.mmaps.util.Transform transform;
    private final LabelTextMeasurer textSource;
    private final AlignmentMap style;
    /**
     * Chooses path-following text labels over labels anchored at one point or shape centre.
     */
    private final boolean rotated;

    public LabelLayout(FilterContext filterContext, LabelPlacer labelPlacer, LabelTextMeasurer labelTextMeasurer, AlignmentMap alignmentMap, short spacing, com.ericsson.mmaps.util.Transform transform, boolean rotated) throws DatasetException {
        super(filterContext);
        this.spacing = spacing;
        placer = labelPlacer;
        textSource = labelTextMeasurer;
        style = alignmentMap;
        this.transform = transform;
        this.rotated = rotated;
        // Layout runs eagerly, so the cursor can be read right after construction.
        layoutLabels();
    }

    @Override
    public final void flushChain() throws DatasetException {
        // The chain is flushed before the new layout, so layout reads the refreshed source.
        super.flushChain();
        layoutLabels();
    }

    private void layoutLabels() throws DatasetException {
        // Resetting comes before the early return, so a chain with no innermost source leaves an
        // empty cursor.
        cursor = -1;
        labels.clear();
        if (getInnermost() == null) { return; }

        int[] viewBounds = new int[ 4 ];
        transform.getViewport( viewBounds );
        // The placer gets the viewport so it can test label boxes against the visible area.
        placer.setViewBounds( viewBounds[ 0 ], viewBounds[ 1 ], viewBounds[ 2 ], viewBounds[ 3 ] );
        if (rotated) {
            FilterContext tileSource = getWrapped();
            skipHidden = true;
            placer.resetPlacement();
            GeometryVisitor nodeCursor = tileSource.getNode();
            int[] scratchCoords = new int[ 2 ];
            int[] scratchSizes = new int[ 2 ];
            PointArray pointArray = new PointArray();
            // Each matched node adds exactly one entry to labels, which keeps indexes aligned with
            // the node order that matches later replays.
            while (tileSource.matches( nodeCursor )) {
                String str;
                if ((str = textSource.labelText( nodeCursor )).length() == 0) {
                    // Empty text still takes a slot, so the indexes stay aligned.
                    labels.add( null );
                } else {
                    nodeCursor.visitPointArray( pointArray );
                    if (pointArray.getCount() < 2) {
                        throw new DatasetException( "Rotated labels must have more than one point" );
                    }
                    // Each path point is projected to screen coordinates before placement.
                    PointArray screenPoints = new PointArray( 2, pointArray.getCount() );
                    for (int i = 0; i < pointArray.getCount(); i++) {
                        transform.toScreen( pointArray.getPoint( i, scratchCoords ), scratchCoords );
                        screenPoints.setX( i, scratchCoords[ 0 ] );
                        screenPoints.setY( i, scratchCoords[ 1 ] );
                    }
                    // A two-point path whose ends land on the same screen point has no direction,
                    // so it gets no label.
                    if (screenPoints.getCount() == 2 && screenPoints.getX( 0 ) == screenPoints.getX( screenPoints.getCount() - 1 ) && screenPoints.getY( 0 ) == screenPoints.getY( screenPoints.getCount() - 1 )) {
                        labels.add( null );
                    } else {
                        textSource.measure( str, scratchSizes );
                        labels.add( placer.addTextLabel( screenPoints, (short) scratchSizes[ 0 ], (short) scratchSizes[ 1 ], str, spacing, style ) );
                    }
                }
            }
            // The source is closed once the walk is done; matches later replays it from the
            // wrapped context.
            tileSource.close();
            return;
        }
        FilterContext tileSource = getWrapped();
        skipHidden = true;
        short nodeType = tileSource.getNodeType().getIndex();
        // Only these node types are anchored at a single point
        boolean hasShape = nodeType != 1 && nodeType != 4;
        PointArray shapePoints = hasShape ? new PointArray() : null;
        placer.resetPlacement();
        GeometryVisitor nodeCursor = tileSource.getNode();
        // Buffers are sized by the cursor's dimension count; this code itself sets only the first
        // two slots of anchor.
        int[] anchor = new int[ tileSource.getCursor().getDimensionCount() ];
        int[] screenPoint = new int[ tileSource.getCursor().getDimensionCount() ];
        int[] labelSize = new int[ 2 ];
        while (tileSource.matches( nodeCursor )) {
            String str;
            if ((str = textSource.labelText( nodeCursor )).length() == 0) {
                labels.add( null );
            } else {
                // extent stays 0 for point nodes and for shapes with no points.
                int extent = 0;
                if (hasShape) {
                    nodeCursor.visitPointArray( shapePoints );
                    if (shapePoints.getCount() != 0) {
                        int size;
                        // For types 5 and 2 the middle point is the anchor and the size is the
                        // larger axis gap between the first and last points. Example: points
                        // (0,0),(2,1),(4,3),(6,2),(8,0) give anchor (4,3) and size max(8,0) = 8.
                        if (nodeType == 5 || nodeType == 2) {
                            anchor[ 0 ] = shapePoints.getX( shapePoints.getCount() / 2 );
                            anchor[ 1 ] = shapePoints.getY( shapePoints.getCount() / 2 );
                            size = Math.max( Math.abs( shapePoints.getX( 0 ) - shapePoints.getX( shapePoints.getCount() - 1 ) ), Math.abs( shapePoints.getY( 0 ) - shapePoints.getY( shapePoints.getCount() - 1 ) ) );
                        } else {
                            int count = shapePoints.getCount();
                            float step = (float) shapePoints.getCount() / (float) count;
                            int minX = Integer.MAX_VALUE;
                            int minY = Integer.MAX_VALUE;
                            int maxX = Integer.MIN_VALUE;
                            int maxY = Integer.MIN_VALUE;
                            for (int sample = 0; sample < count; sample++) {
                                int index = (int) ((((float) sample) * step) + 0.01f);
                                int x = shapePoints.getX( index );
                                int y = shapePoints.getY( index );
                                if (x < minX) {
                                    minX = x;
                                }
                                if (x > maxX) {
                                    maxX = x;
                                }
                                if (y < minY) {
                                    minY = y;
                                }
                                if (y > maxY) {
                                    maxY = y;
                                }
                            }
                            int centerX = (minX + maxX) / 2;
                            int centerY = (minY + maxY) / 2;
                            // When the placer is enabled, the bounding box is clipped to the
                            // viewport bounds returned by transformBounds, so size and anchor
                            // favour the visible part.
                            if (placer.isEnabled()) {
                                int[] viewport = new int[4];
                                transform.getViewport(viewport);
                                transform.transformBounds(viewport);
                                minX = Math.max(minX, viewport[0]);
                                minY = Math.max(minY, viewport[1]);
                                maxX = Math.min(maxX, viewport[2]);
                                maxY = Math.min(maxY, viewport[3]);
                            }
                            // Size is the smaller clipped side, and the anchor averages the
                            // clipped centre with the unclipped centre. Example: x spans 0..100
                            // and is clipped to 50..100, so the clipped centre is 75, the full
                            // centre is 50 and anchor x is 62.
                            size = Math.min(maxX - minX, maxY - minY);
                            anchor[0] = ((minX + maxX) / 2 + centerX) / 2;
                            anchor[1] = ((minY + maxY) / 2 + centerY) / 2;
                        }
                        extent = size;
                    }
                } else {
                    nodeCursor.visitPoint( anchor );
                }
                transform.toScreen( anchor, screenPoint );
                textSource.measure( str, labelSize );
                labels.add( placer.addGraphicLabel( screenPoint[ 0 ], screenPoint[ 1 ], (short) labelSize[ 0 ], (short) labelSize[ 1 ], str, spacing, extent, style ) );
            }
        }
        tileSource.close();
    }

    @Override
    public final boolean matches(GeometryVisitor nodeCursor) throws DatasetException {
        // The placer lays out before each advance, and that can change which labels are hidden.
        placer.layoutLabels();
        cursor++;
        // Each skipped entry still advances the wrapped source, so its node stays matched to the
        // cursor index.
        while (cursor < labels.size() && (labels.get( cursor ) == null || (skipHidden && ((Label) labels.get( cursor )).hidden))) {
            cursor++;
            getWrapped().matches( nodeCursor );
        }
        // True only when a label remains and the wrapped source also yields that label's node.
        if (cursor >= labels.size() || !getWrapped().matches( nodeCursor )) {
            return false;
        }
        return true;
    }

    @Override
    public final boolean hasNext() {
        // Unlike matches, this never moves the wrapped source; it only steps through the labels.
        placer.layoutLabels();
        cursor++;
        while (cursor < labels.size() && (labels.get( cursor ) == null || (skipHidden && ((Label) labels.get( cursor )).hidden))) {
            cursor++;
        }
        if (cursor >= labels.size()) {
            return false;
        }
        return true;
    }

    @Override
    public final void close() {
        super.close();
        // Resetting the cursor lets a later pass start again from the first entry.
        cursor = -1;
    }

    @Override
    public final LabelData current() {
        // This is meaningful only after hasNext or matches has returned true; otherwise cursor may
        // be -1 or past the end.
        return (Label) labels.get( cursor );
    }
}
