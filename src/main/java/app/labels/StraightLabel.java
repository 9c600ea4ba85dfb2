/*
 * Places a text label along a node's path. attach chooses a span, starting from the longest edge
 * and widening until it reaches nine tenths of the text width. It records how far inner points
 * stray from that span and scores the label by overall length and straightness. tryPlace accepts
 * the span as it is when it is long and straight enough; otherwise it tries to extend it onto
 * linked labels with the same text through tryNeighbor. It then trims the span to the text width,
 * derives the angle and segment count, and registers the label unless it collides. The
 * previous/next links and visited flags are shared along a chain, and setHiddenChain clears them.
 */
package app.labels;

import app.geometry.NodeList.Node;
import app.route.PointArray;

// Text label that may be placed along a straight or polyline path.
public final class StraightLabel extends Label {
    PointArray points;
    /**
     * Marks chain members already absorbed by tryNeighbor during one placement; setHiddenChain
     * clears it again.
     */
    boolean visited = false;
    /**
     * Squared straight-line distance between the first and last path points, not the length along
     * the path.
     */
    private int squaredLength;
    /**
     * Largest squared perpendicular distance of an inner span point from the span's chord.
     */
    private int maxDeviation;
    /**
     * Links to same-text labels joined at the path ends; tryNeighbor fills them on first use, in
     * both directions.
     */
    private StraightLabel previous;
    private StraightLabel next;

    public StraightLabel(PointArray pointArray, short width, short height, String text, short priority, AlignmentMap alignmentMap) {
        points = pointArray;
        this.width = width;
        this.height = height;
        this.text = text;
        this.priority = priority;
        shape = alignmentMap;
    }

    @Override
    public final void attach(LabelPlacer labelPlacer) {
        // Example: width 50 gives a margin of 45, compared squared as 2025.
        int cutoffMargin = (width * 9) / 10;
        int cutoffMarginSquared = cutoffMargin * cutoffMargin;
        // Start from the longest edge of the path
        int longestStart = 0;
        int longestLength = 0;
        for (int i = 1; i < points.getCount(); i++) {
            int edgeLength = edgeLengthSquared(points, i - 1, i);
            if (edgeLength > longestLength) {
                longestStart = i - 1;
                longestLength = edgeLength;
            }
        }
        // Widen the span until it is long enough for the text
        int start = longestStart;
        int end = longestStart + 1;
        int spanLength = edgeLengthSquared(points, start, end);
        // Each round extends the end by one point when possible, then moves start back by one. It
        // stops once the chord between start and end reaches the margin or start reaches 0; chord
        // length here is straight-line, not along the path.
        for (; spanLength < cutoffMarginSquared && (end < points.getCount() - 1 || start > 0); start--, spanLength = edgeLengthSquared(points, start, end)) {
            if (end < points.getCount() - 1) {
                end++;
                spanLength = edgeLengthSquared(points, start, end);
            }
            if (spanLength >= cutoffMarginSquared || start == 0) {
                break;
            }
        }
        int first = start;
        int last = end;
        left = points.getX(first);
        top = points.getY(first);
        right = points.getX(last);
        bottom = points.getY(last);
        // The ends are ordered so left <= right, and each y moves with its x.
        if (right < left) {
            int swap = right;
            right = left;
            left = swap;
            swap = bottom;
            bottom = top;
            top = swap;
        }
        // Largest squared distance of an inner point from the line through the span's ends
        maxDeviation = 0;
        for (int i = first + 1; i < last; i++) {
            int x = points.getX(i);
            int y = points.getY(i);
            int x1 = points.getX(first);
            int y1 = points.getY(first);
            int x2 = points.getX(last);
            int y2 = points.getY(last);
            // Deviation (n·d)²/|n|² is the squared distance to the chord line. Example: chord
            // (0,0)-(10,0) and point (5,3) give n = (0,10), dot = 30 and 900/100 = 9.
            int normalX = -(y2 - y1);
            int normalY = x2 - x1;
            int normalLengthSquared = (normalX * normalX) + (normalY * normalY);
            int dx = x - x1;
            int dy = y - y1;
            int deviation;
            // With a zero-length chord, the squared distance to the first end is used instead.
            if (normalLengthSquared == 0) {
                deviation = (dx * dx) + (dy * dy);
            } else {
                int dot = (normalX * dx) + (normalY * dy);
                deviation = (dot * dot) / normalLengthSquared;
            }
            if (deviation > maxDeviation) {
                maxDeviation = deviation;
            }
        }
        int lastIndex = points.getCount() - 1;
        int lengthX = points.getX(lastIndex) - points.getX(0);
        int lengthY = points.getY(lastIndex) - points.getY(0);
        squaredLength = (lengthX * lengthX) + (lengthY * lengthY);
        // Example: squaredLength 10000 and width 50 give 10000*100/2500 = 400; maxDeviation 9
        // subtracts 45, leaving a score of 355.
        int lengthScore = width > 0 ? ((squaredLength * 100) / (width * width)) : 0;
        score = lengthScore - (5 * maxDeviation);
        // If either span end is outside the view, the length part of the score is cancelled.
        if (labelPlacer.isEnabled() && (labelPlacer.isOutsideView(left, top) || labelPlacer.isOutsideView(right, bottom))) {
            score -= lengthScore;
        }
    }

    @Override
    public final boolean tryPlace(int i, LabelPlacer labelPlacer, int spacing) {
        // -1 is what a displacing point label passes; a straight label never moves in that case.
        if (spacing == -1) {
            return false;
        }
        int widthSquared = width * width;
        // Paths whose ends are within 2 units of each other are never labelled.
        if (squaredLength <= 4) {
            return false;
        }
        boolean fits;
        // Fast path: the whole path is long enough and the span is straighter than the text
        // height.
        if (squaredLength >= widthSquared && maxDeviation < height * height) {
            fits = true;
        } else {
            // The span ends are copied so tryNeighbor can move them; the box is updated only if
            // extension succeeds.
            int[] startPoint = new int[]{left, top};
            int[] endPoint = new int[]{right, bottom};
            fits = tryNeighbor(labelPlacer, this, true, startPoint, this, false, endPoint);
            if (fits) {
                left = startPoint[0];
                top = startPoint[1];
                right = endPoint[0];
                bottom = endPoint[1];
            }
        }
        if (fits) {
            int dx = right - left;
            int dy = bottom - top;
            int length = (int) Math.sqrt((dx * dx) + (dy * dy));
            if (length == 0) {
                length = 1;
            }
            // Shrink the span symmetrically to the label's width
            int shrink = 100 * (length - width) / 2 / length;
            left += (dx * shrink) / 100;
            top += (dy * shrink) / 100;
            right -= (dx * shrink) / 100;
            bottom -= (dy * shrink) / 100;
            if (right < left) {
                int swap = right;
                right = left;
                left = swap;
                swap = bottom;
                bottom = top;
                top = swap;
            }
            // The angle approximates atan2(|deltaY|, deltaX) with a linear term per quadrant:
            // deltaX = absY gives π/4, a large deltaX gives 0, and a large absY gives π/2. It is
            // negated when deltaY is negative.
            centerX = (left + right) / 2;
            centerY = (top + bottom) / 2;
            double deltaY = top - bottom;
            double deltaX = right - left;
            double absY = Math.abs(deltaY) + 1.0E-10d;
            double angle;
            if (deltaX >= 0.0) {
                angle = 0.7853981633974483d - (deltaX - absY) / (deltaX + absY) * 0.7853981633974483d;
            } else {
                angle = 2.356194490192345d - (deltaX + absY) / (absY - deltaX) * 0.7853981633974483d;
            }
            // Angle in tenths of a degree
            this.angle = (short) ((deltaY < 0.0 ? -angle : angle) * 572.9577951308232d);
            // The span is split into the fewest equal pieces for which
            // partX²partY²/(partX²+partY²) is at most stepLimit². Example: span 40 by 40, height
            // 10 and spacing 4 give stepLimit 5, and divisors 1 to 5 fail until 6 (parts 6,6 give
            // 18) sets segments to 6. A purely horizontal or vertical span gives 0 right away, so
            // segments is 1.
            int stepLimit = height / (labelPlacer.getSpacing() / 2);
            int spanX = right - left;
            int spanY = bottom - top;
            int limitSquared = stepLimit * stepLimit;
            int divisor = 1;
            while (true) {
                int partX = spanX / divisor;
                int partY = spanY / divisor;
                if (partX * partX * partY * partY / (partX * partX + partY * partY) <= limitSquared) {
                    segments = (byte) divisor;
                    if (labelPlacer.collidesWithPlaced(this)) {
                        // On collision, the chain members marked visited are shown again and their
                        // marks cleared.
                        setHiddenChain(false);
                        return false;
                    }
                    // On success the absorbed chain members are hidden and only this label stays
                    // visible.
                    setHiddenChain(true);
                    hidden = false;
                    labelPlacer.hideDuplicateLabels(i, text);
                    labelPlacer.addPlacedLabel(this);
                    return true;
                }
                divisor++;
            }
        }
        return false;
    }

    /**
     * Walks the visited members in both directions, following next in the loop and previous by
     * recursion. visited is cleared before each step, so no member is handled twice.
     */
    private void setHiddenChain(boolean hidden) {
        StraightLabel self = this;
        while (true) {
            self.visited = false;
            self.hidden = hidden;
            if (self.previous != null && self.previous.visited) {
                self.previous.setHiddenChain( hidden );
            }
            if (self.next == null || !self.next.visited) {
                return;
            }
            self = self.next;
        }
    }

    // Extends the span at one end onto a connected label with the same text
    private boolean tryNeighbor(LabelPlacer labelPlacer, StraightLabel label, boolean atStart, int[] point, StraightLabel other, boolean otherAtStart, int[] otherPoint) {
        StraightLabel neighbor;
        found: {
            int x;
            int y;
            // An existing link at this end is used when present; otherwise a same-text label
            // touching this path end is looked up and linked both ways.
            if (atStart) {
                if (label.previous != null) {
                    StraightLabel candidate = label.previous;
                    neighbor = !candidate.hidden && !candidate.visited ? candidate : null;
                    break found;
                }
                x = label.points.getX( 0 );
                y = label.points.getY( 0 );
            } else {
                if (label.next != null) {
                    StraightLabel candidate = label.next;
                    neighbor = !candidate.hidden && !candidate.visited ? candidate : null;
                    break found;
                }
                x = label.points.getX( label.points.getCount() - 1 );
                y = label.points.getY( label.points.getCount() - 1 );
            }
            StraightLabel adjacent = labelPlacer.findDuplicateText( x, y, this );
            if (adjacent != null) {
                if (atStart) {
                    label.previous = adjacent;
                } else {
                    label.next = adjacent;
                }
                // The back link goes on whichever end of the adjacent path touches this point.
                if (adjacent.points.getX( 0 ) == x && adjacent.points.getY( 0 ) == y) {
                    adjacent.previous = label;
                } else {
                    adjacent.next = label;
                }
            }
            neighbor = adjacent != null && (adjacent.hidden || adjacent.visited) ? null : adjacent;
        }
        // With no usable neighbour here, the other end is tried instead. If that fails too, and
        // the ends are at least about 0.35 of the width apart (squared w²/8, e.g. 200 for width
        // 40), this end moves outward by a quarter of the span.
        if (neighbor == null) {
            boolean result;
            if (other == null) {
                result = false;
            } else {
                result = tryNeighbor( labelPlacer, other, otherAtStart, otherPoint, null, true, point );
            }
            if (!result && squaredDistance( point, otherPoint ) >= ((width * width) << 1) / 16) {
                int dx = otherPoint[ 0 ] - point[ 0 ];
                int dy = otherPoint[ 1 ] - point[ 1 ];
                point[ 0 ] -= dx / 4;
                point[ 1 ] -= dy / 4;
                result = true;
            }
            return result;
        }
        StraightLabel continuation = neighbor;
        // The neighbour's points are walked away from the shared end, and each point within
        // height/2 of the current segment becomes the new end. Success comes once the two ends are
        // a full width apart.
        boolean fromStart = neighbor.previous == label;
        int count = neighbor.points.getCount();
        int maxDistance = (height * height) / 4;
        if (fromStart) {
            for (int i = 1; i < count; i++) {
                int x = neighbor.points.getX( i );
                int y = neighbor.points.getY( i );
                if (Node.squaredDistanceToSegment( x, y, left, top, right, bottom ) > maxDistance) {
                    continuation = null;
                    break;
                }
                point[ 0 ] = x;
                point[ 1 ] = y;
                if (squaredDistance( point, otherPoint ) >= width * width) {
                    return true;
                }
            }
        } else {
            for (int i = count - 2; i >= 0; i--) {
                int x = neighbor.points.getX( i );
                int y = neighbor.points.getY( i );
                if (Node.squaredDistanceToSegment( x, y, left, top, right, bottom ) > maxDistance) {
                    continuation = null;
                    break;
                }
                point[ 0 ] = x;
                point[ 1 ] = y;
                if (squaredDistance( point, otherPoint ) >= width * width) {
                    return true;
                }
            }
        }
        // A stray point stops extension through this neighbour, but the other end may still be
        // tried; the recursion alternates ends by swapping argument roles.
        boolean result = continuation != null || other != null;
        // The neighbour is marked visited so it is not absorbed twice in one placement.
        neighbor.visited = true;
        if (result) {
            result = other == null
                    ? tryNeighbor( labelPlacer, continuation, !fromStart, point, null, otherAtStart, otherPoint )
                    : tryNeighbor( labelPlacer, other, otherAtStart, otherPoint, continuation, !fromStart, point );
        }
        return result;
    }

    private static int squaredDistance(int[] from, int[] to) {
        int dx = to[ 0 ] - from[ 0 ];
        int dy = to[ 1 ] - from[ 1 ];
        return (dx * dx) + (dy * dy);
    }

    private static final int edgeLengthSquared(PointArray pointArray, int from, int to) {
        int x = pointArray.getX(to);
        int y = pointArray.getY(to);
        return ((pointArray.getX(from) - x) * (pointArray.getX(from) - x)) + ((pointArray.getY(from) - y) * (pointArray.getY(from) - y));
    }
}
