/*
 * Places a label near a fixed point by trying the candidate offsets listed in its AlignmentMap.
 * The candidates are tried in order, first skipping any whose box falls outside the view, then all
 * of them again without that check. When displacement is allowed, the first colliding label is
 * remembered. If no free slot turns up, that label is swapped out so it can try to move, and its
 * old geometry is restored if it cannot. The box is kept with bottom equal to top, and the view
 * test spans half a height on either side of top.
 */
package app.labels;

// Point label with a base anchor and a list of candidate anchor offsets.
// The 'shape' AlignmentMap gives the order of placement attempts.
public final class PointLabel extends Label {
    private final int baseX;
    private final int baseY;

    public PointLabel(int x, int y, short w, short h, String text, short priority, int score, AlignmentMap shape) {
        width = w;
        height = h;
        this.text = text;
        this.priority = priority;
        this.shape = shape;
        this.score = score;
        baseX = x;
        // baseY sits half a height above y, so centerY = top + height/2 gives back y at the base
        // position.
        baseY = y - h / 2;
        left = baseX;
        top = baseY;
        right = left + w;
        bottom = top;
    }

    @Override
    public final void attach(LabelPlacer labelPlacer) {}

    @Override
    public final boolean tryPlace(int i, LabelPlacer labelPlacer, int spacing) {
        // The label stays hidden unless some position is accepted below.
        hidden = true;
        boolean found = false;
        byte[] pathRows = shape.pathRows;
        byte[] pathCols = shape.pathCols;
        byte[] rowDeltas = shape.rowDeltas;
        byte[] colDeltas = shape.colDeltas;
        Label label = null;
        int displacedIndex = -1;
        // Only spacing above 4 allows pushing another label aside; the pushed label is retried
        // with spacing -1, which forbids further pushing.
        boolean mayDisplace = spacing > 4;
        boolean checkView = labelPlacer.isEnabled();
        for (int index = 0; index < pathRows.length; index++) {
            // Each candidate is an offset in quarter sizes plus a fixed delta. Example: width 40,
            // step -2 and delta 3 give left = baseX - 20 + 3.
            left = baseX + (((width * shape.rowSteps[pathRows[index]]) / 4) + rowDeltas[index]);
            top = baseY + (((height * shape.colSteps[pathCols[index]]) / 4) + colDeltas[index]);
            right = left + width;
            bottom = top;
            if (!checkView || !labelPlacer.isBoxOutsideView(left, top - (height / 2), right, top + (height / 2))) {
                if (mayDisplace) {
                    label = labelPlacer.findCollidingLabel(this);
                    if (label == null) {
                        found = true;
                        break;
                    } else if (label != this) {
                        // Only the first collision is remembered as a push target; later
                        // candidates just test for any overlap.
                        mayDisplace = false;
                        displacedIndex = index;
                    } else {
                        // A collision with this label itself does not count as a push target.
                        label = null;
                    }
                } else if (!labelPlacer.collidesWithPlaced(this)) {
                    found = true;
                    break;
                }
            }
            // After one pass with the view check, try all candidates again without it
            if (checkView && index == pathRows.length - 1) {
                index = -1;
                checkView = false;
            }
        }
        boolean replaced = false;
        if (!found && label != null) {
            // This label takes the colliding label's place and moves to the slot where the
            // collision was found, and the pushed label then tries to re-place itself.
            labelPlacer.replaceLabel(label, this, i, true);
            label.placed = false;
            placed = true;
            int savedLeft = label.left;
            int savedRight = label.right;
            int savedTop = label.top;
            int savedBottom = label.bottom;
            int savedCenterX = label.centerX;
            int savedCenterY = label.centerY;
            short savedAngle = label.angle;
            left = baseX + (((width * shape.rowSteps[pathRows[displacedIndex]]) / 4) + rowDeltas[displacedIndex]);
            top = baseY + (((height * shape.colSteps[pathCols[displacedIndex]]) / 4) + colDeltas[displacedIndex]);
            right = left + width;
            bottom = top;
            if (label.tryPlace(i, labelPlacer, -1)) {
                found = true;
                replaced = true;
            } else {
                // The pushed label found no other spot, so it gets back its exact geometry and
                // stays visible and placed.
                label.left = savedLeft;
                label.right = savedRight;
                label.top = savedTop;
                label.bottom = savedBottom;
                label.centerX = savedCenterX;
                label.centerY = savedCenterY;
                label.angle = savedAngle;
                label.hidden = false;
                label.placed = true;
            }
            labelPlacer.replaceLabel(this, label, i, !found);
        }
        if (!found) {
            // On failure the box goes back to the base position.
            left = baseX;
            top = baseY;
            right = left + width;
            bottom = top;
            return false;
        }
        hidden = false;
        labelPlacer.hideDuplicateLabels(i, text);
        if (!replaced) {
            labelPlacer.addPlacedLabel(this);
        }
        // The reported centre is the left edge at the box's vertical middle, with no rotation.
        centerX = left;
        centerY = top + (height / 2);
        angle = 0;
        return true;
    }

    @Override
    public final boolean isSticky() {
        if (shape.pathRows.length > 1) {
            return true;
        }
        return false;
    }
}
