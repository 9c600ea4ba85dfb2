/*
 * Maps integer geographic coordinates to screen pixels and back for a rotated view. configure must
 * run first: it stores the data bounds, the view size, the rotation as cosine and sine scaled by
 * 4096, and offsets that make the rotation turn about the view centre. toScreen scales by the
 * view-to-data ratio, flips y so y1 lands at the top, then rotates; toGeo undoes the rotation with
 * the transposed matrix, then the scaling.
 */
package com.ericsson.mmaps.util;

/**
 * Coordinate transformation
 * GeographicMercatorLocalCoordinate -> ScreenCoordinate
 * Rotation is computed in fixed point, scaled by 4096.
 * Data width and height larger than 1M are scaled down.
 */
public final class MapTransform extends Transform {
    private int originX = 0;
    private int originY = 0;
    private int viewWidth = 1;
    private int dataWidth = 1;
    private int viewHeight = 1;
    private int dataHeight = 1;
    private int imageWidth = 1;
    private int imageHeight = 1;
    private int cosScaled = 1 << 12;
    private int sinScaled = 0;

    // static translation for the transform
    private int offsetX = 0;
    private int offsetY = 0;

    public final void configure(double x0, double y0, double x1, double y1,
                                int viewWidth, int viewHeight, int rotation) {
        // Compute the width and height of the data in screen coordinates
        this.dataWidth = (int) (x1 - x0);
        this.dataHeight = (int) (y1 - y0);
        this.originX = (int) x0;
        this.originY = (int) y1;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;

        this.imageWidth = viewWidth;
        this.imageHeight = viewHeight;

        double angle = rotation * (Math.PI / 180);
        this.cosScaled = (int) (Math.cos(angle) * (1 << 12));
        this.sinScaled = (int) (Math.sin(angle) * (1 << 12));

        // Rotating the view centre and subtracting it from the centre pins the centre in place;
        // with rotation 90, width 200 and height 100, cos is 0 and sin 4096, giving offsetX 50 and
        // offsetY 150, and toScreen sends (100, 50) to (100, 50).
        this.offsetX = (-this.cosScaled * this.viewWidth / 2 -
                this.sinScaled * viewHeight / 2) >> 12;
        this.offsetX += this.viewWidth / 2;

        this.offsetY = (this.sinScaled * this.viewWidth / 2 -
                this.cosScaled * viewHeight / 2) >> 12;
        this.offsetY += viewHeight / 2;

        // Scale so that the coordinates doesn't exceed 1000000 pixels
        for (int i = 0; this.dataWidth > 1000000 && i < 4; i++) {
            this.dataWidth /= 2;
            this.viewWidth /= 2;
        }
        for (int i = 0; this.dataHeight > 1000000 && i < 4; i++) {
            this.dataHeight /= 2;
            this.viewHeight /= 2;
        }
        // Guards the divisions in toScreen against a zero-width or zero-height area.
        if (this.dataWidth == 0) {
            this.dataWidth = 1;
        }
        if (this.dataHeight == 0) {
            this.dataHeight = 1;
        }

        // The int casts of x0 and y1 drop their fractions, which are turned into pixels and
        // rotated into the offsets; x0 = 10.25 at 2 pixels per unit gives redundantX = -0.5.
        double redundantY = (y1 - Math.floor(y1)) * this.viewHeight / this.dataHeight;

        double redundantX = (Math.floor(x0) - x0) * this.viewWidth / this.dataWidth;

        this.offsetX += (int)
                (redundantX * this.cosScaled + redundantY * this.sinScaled) >> 12;
        this.offsetY += (int)
                (-redundantX * this.sinScaled + redundantY * this.cosScaled) >> 12;

    }

    @Override
    public final void toScreen(int[] geo, int[] screen) {
        // Adding half the divisor rounds to the nearest pixel for non-negative values.
        int xS = ((geo[0] - this.originX) * this.viewWidth + this.dataWidth / 2) / this.dataWidth;
        int yS = ((this.originY - geo[1]) * this.viewHeight + this.dataHeight / 2) / this.dataHeight;
        screen[0] = ((xS * this.cosScaled +
                yS * this.sinScaled) >> 12) + this.offsetX;
        screen[1] = ((-xS * this.sinScaled +
                yS * this.cosScaled) >> 12) + this.offsetY;
    }


    @Override
    public final void toGeo(int[] screen, int[] geo) {
        int xs = screen[0] - this.offsetX;
        int ys = screen[1] - this.offsetY;
        int x = (xs * this.cosScaled -
                ys * this.sinScaled) >> 12;
        int y = (xs * this.sinScaled +
                ys * this.cosScaled) >> 12;
        geo[0] = x * this.dataWidth / this.viewWidth + this.originX;
        geo[1] = this.originY -
                (y * this.dataHeight + this.viewHeight / 2) / this.viewHeight;
    }

    @Override
    public final void getViewport(int[] buffer) {
        buffer[0] = 0;
        buffer[1] = 0;
        buffer[2] = this.imageWidth;
        buffer[3] = this.imageHeight;
    }
}
