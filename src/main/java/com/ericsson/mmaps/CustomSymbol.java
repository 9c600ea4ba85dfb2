/*
 * A map marker at a point in internal geographic units. It is drawn as an image centred on its
 * screen position, with optional multi-line text below and a framed highlight when selected. The
 * image is either given directly or requested by file name from ImageCache, which later hands it
 * to event(). getBounds converts the image's pixel size into geographic units for the current
 * zoom, so pick and the layer's culling scale with the view.
 */
package com.ericsson.mmaps;

import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.graphics.RaveGeoImage;
import com.ericsson.mmaps.util.DataLoader;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.ImageCache;

public class CustomSymbol implements CustomObject, EventReceiver {
    /**
     * Construct a custom symbol.
     * @param x x location in geographic coordinates
     * @param y y location in geographic coordinates
     * @param imageFileName name of the image file to load
     */ 
    public CustomSymbol(int x, int y, String imageFileName) {
        this.x = x;
        this.y = y;
        // If DataLoader is not running, nothing is requested and image stays null. draw then shows
        // text only, and getBounds falls back to 8×8 pixels.
        setImage(imageFileName);
    }
    
    /**
     * Construct a custom symbol.
     * @param x x location in geographic coordinates
     * @param y y location in geographic coordinates
     * @param image symbol image
     */
    public CustomSymbol(int x, int y, RaveGeoImage image) {
        this.x = x;
        this.y = y;
        this.image = image;
    }

    /**
     * Leaves the position at (0, 0) with no image or text.
     */
    public CustomSymbol() {
    }
    
    public void draw(RaveGeoGraphics graphics, GeoMap geoMap) {
        int[] screen = new int[2];
        int imageWidth = 0;
        int imageHeight = 0;
        geoMap.geo2displayInternal(x, y, screen);
        int xd = screen[0];
        int yd = screen[1];
        if (image != null) {
            imageHeight = image.getHeight();
            imageWidth = image.getWidth();
            if (selected) {
                graphics.setColor(0xff000000);
                // For a 10×10 image at (50,50), the outline starts at (43,43) with size 13 and the
                // white fill at (44,44) with size 12. This leaves the image at (45,45) inside a
                // one-pixel white margin.
                graphics.drawRect(xd - 2 - imageWidth/2, yd - 2 - imageHeight/2, imageWidth + 3, imageHeight + 3);
                graphics.setColor(0xffffffff);
                graphics.fillRect(xd - 1 - imageWidth/2, yd - 1 - imageHeight/2, imageWidth + 2, imageHeight + 2);
            }
            // anchor: horizontal and vertical center
            graphics.drawImage(image, xd, yd, 3);
        }
        // Both text and a font are needed, so setFont(null) hides the text even when it is set.
        if (text == null || font == null) return;
        graphics.setFont(font);
        graphics.setColor(textColor);
        xd = screen[0];
        // The first line's top sits half the image height below the point; with no image it starts
        // at the point itself.
        yd = screen[1] + imageHeight / 2;
        // Splits on '\n' and draws each line one font height lower. "A\nB" draws A at yd and B at
        // yd plus the font height, and a trailing newline adds an empty last line.
        int i = 0;
        int j; 
        while ((j = text.indexOf('\n', i)) != -1) {
            drawText(graphics, text.substring(i, j), xd, yd);
            i = j + 1;
            yd += font.getHeight();
        }
        drawText(graphics, text.substring(i), xd, yd);
    }
    
    private void drawText(RaveGeoGraphics graphics, String text, int x, int y) {
        // anchor 17: horizontal center, top
        if (enableShadow) {
            // The shadow is drawn four times, offset by one pixel left, right, down and up, before
            // the text.
            graphics.setColor(shadowColor);
            graphics.drawString(text, x + 1, y, 17);
            graphics.drawString(text, x - 1, y, 17);
            graphics.drawString(text, x, y + 1, 17);
            graphics.drawString(text, x, y - 1, 17);
        }
        // The text colour is reset because the shadow pass changed it.
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, 17);
    }

    /**
     * Without an image the box is 8 pixels square.
     */
    public void getBounds(int[] ul, int[] lr, GeoMap geoMap) {
        int w = 8;
        int h = 8; 
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        }
        // Pixels become geographic units as pixels times geoWidth, converted by internalValue,
        // divided by the map width in pixels. A 16-pixel image with geoWidth 0.01 on a 200-pixel
        // map gives internalValue(0.16) = 71111, and 71111 / 200 = 355. A map width or height of 0
        // makes this integer division throw ArithmeticException.
        w = (geoMap.internalValue(w * geoMap.getGeoWidth())) / geoMap.getWidth();
        h = (geoMap.internalValue(h * geoMap.getGeoHeight())) / geoMap.getHeight();
        int w2 = w / 2;
        int h2 = h / 2;
       
        // The box is centred on (x, y). lr is ul plus the full size, so an odd size keeps its
        // whole extent. ul holds the smaller coordinates.
        ul[0] = x - w2;
        ul[1] = y - h2;
        lr[0] = ul[0] + w;
        lr[1] = ul[1] + h;
    }
    
    public boolean pick(int x, int y, GeoMap geoMap) {
        int[] ul = new int[2];
        int[] lr = new int[2];
        getBounds(ul, lr, geoMap);
        // The comparisons are strict, so a point exactly on the edge is not picked.
        return (x > ul[0] && x < lr[0] && y > ul[1] && y < lr[1]);
    }
    
    /**
     * Moves by a delta, unlike setPosition, which sets absolute coordinates.
     */
    public void move(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Set symbol position in geographic coordinates
     * @param x
     * @param y
     */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Get symbol x position
     * @return x
     */
    public int getX() {
        return x;
    }

    /**
     * Get symbol y position
     * @return y
     */
    public int getY() {
        return y;
    }

    public void setSelected(boolean state) {
        selected = state;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setImage(String imageFileName) {
        if (!DataLoader.isRunning()) return;  
        ImageCache imageCache = ImageCache.getInstance();
        // The file name serves as both id and tag, and this object receives the result. The image
        // field keeps its previous value until event() delivers the loaded image.
        imageCache.load(imageFileName, imageFileName, (byte) 3, this, null);
    }

    public void setImage(RaveGeoImage image) {
        this.image = image;
    }
    
    public RaveGeoImage getImage() {
        return image;
    }
    
    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setEnableShadow(boolean enableShadow) {
        this.enableShadow = enableShadow;
    }

    public boolean getEnableShadow() {
        return enableShadow;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public int getShadowColor() {
        return shadowColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setFont(RaveGeoFont font) {
        this.font = font;
    }

    public RaveGeoFont getFont() {
        return font;
    }

    public void event(Object event, Object id, Object tag, Object data) {
        // Compared by identity, and any other event is ignored.
        if (event == DataLoader.IMAGE_EVENT) {
            image = (RaveGeoImage)data;
            MapMonitor.barrier();
        }
    }

    /**
     * Load errors are ignored, so the symbol keeps its previous image, or none.
     */
    public void error(Object event, Object id, Object tag, String message) {
    }
    
    private RaveGeoImage image = null;
    private String text = null;
    private int x = 0;
    private int y = 0;
    private boolean selected = false;
    /**
     * Colours are ints passed straight to graphics.setColor in draw.
     */
    private int textColor = 0xff000000;
    private boolean enableShadow = false;
    private int shadowColor = 0xffd0d0d0;
    /**
     * Because a default font is set, text appears as soon as setText is called.
     */
    private RaveGeoFont font = RaveGeoFont.getDefaultFont();
}
