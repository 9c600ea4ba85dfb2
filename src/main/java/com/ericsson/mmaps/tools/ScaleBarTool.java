package com.ericsson.mmaps.tools;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.MapComponent;
import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * ScaleBarTool places a scale bar at the bottom of the map window.
 * 
 */
public class ScaleBarTool extends ToolAdapter {
	private final MapComponent component;

	// Colors
	private final int darkColor;
	private final int lightColor;
	private final int textColor;

	private final int barWidth;
	private final RaveGeoFont font;
	private final int bottomMargin;
	private final int rightMargin;

	/**
	 * Construct a scale bar tool.
	 * 
	 * @param component Map component the tool is added to.
	 */
	public ScaleBarTool(MapComponent component) {
		super();
		// Default colors
		this.component = component;
		darkColor = 0xFF444444;
		lightColor = 0xFFCCCCCC;
		textColor = 0xFF000000;

		barWidth = 2;
		font = RaveGeoFont.getDefaultFont();

		bottomMargin = rightMargin = 2;

		// The tool registers itself when constructed and never removes itself.
		this.component.addTool(this);
	}

	/**
	 * Draw tick at the ends of the scale bar.
	 * 
	 * @param g Graphics.
	 * @param x Left position of the scale bar.
	 * @param y Top position of the scale bar.
	 */
	private void drawTick(RaveGeoGraphics g, int x, int y) {
		g.setColor(lightColor);
		g.fillRect(x, y, 1, 6);
		g.setColor(darkColor);
		g.fillRect(x + 1, y, 1, 6);
	}

	/**
	 * Paint the scale bar.
	 * 
	 */
	@Override
	public void paint(RaveGeoGraphics g) {
		int width = component.getWidth();
		int height = component.getHeight();
		GeoMap map = component.getMap();
		int distanceM;

		// Calculate distance displayed in the window.
		double[] startGeo = new double[2];
		double[] endGeo = new double[2];
		// Measures along the vertical center line, giving the metres covered by the full map
		// height.
		map.display2geo(map.getWidth() / 2, 0, startGeo);
		map.display2geo(map.getWidth() / 2, map.getHeight(), endGeo);
		distanceM = map.distanceM(startGeo[0], startGeo[1], endGeo[0], endGeo[1]);

		int totalHeight = map.getHeight();

		// Calculate scale bar length.
		int maxPixels = width * 3 / 4;
		// This gives the metres spanned by maxPixels at the vertical pixel scale, computed in long
		// to avoid overflow. With 2000 m over a height of 400 and a width of 480, maxPixels is 360
		// and desiredWidth is 1800.
		int desiredWidth = totalHeight == 0 ? maxPixels : (int)((long)distanceM * maxPixels / totalHeight);
		// A zero distance draws nothing. This also prevents division by zero further down.
		if (desiredWidth == 0) return;

		// Select appropriate suitable length.
		int units = 1;
		// Below 10 m the bar shows 10 m and can grow past maxPixels. A desiredWidth of 5 gives
		// twice maxPixels.
		if (desiredWidth < 10) {
			units = 10;
		} else {
			// Picks the largest 1, 2 or 5 step that is at most desiredWidth, starting from
			// 500000000, which still fits in an int. Any desiredWidth of 10 or more stops by p=10.
			// With 1800 the result is 1000.
			for (int p = 100000000; true; p /= 10) {
				if (desiredWidth >= (p * 5)) {
					units = p * 5;
					break;
				}
				if (desiredWidth >= (p * 2)) {
					units = p * 2;
					break;
				}
				if (desiredWidth >= p) {
					units = p * 1;
					break;
				}
			}
		}

		// The chosen units are scaled back to pixels. 1000 * 360 / 1800 gives 200.
		int pixels = (int)((long)units * maxPixels / desiredWidth);

		int x = width - pixels - rightMargin;
		int y = height - 6 - bottomMargin;

		// Draw horizontal line.
		g.setColor(lightColor);
		// The light line sits just above the dark one, at y+2 and y+3 when barWidth is 2.
		g.fillRect(x, y + 3 - barWidth / 2, pixels, 1);
		g.setColor(darkColor);
		g.fillRect(x, y + 3 - barWidth / 2 + 1, pixels, 1);

		// Draw ticks.
		drawTick(g, x, y);
		// The right tick starts barWidth pixels before the end so that its 2 pixels end on the
		// bar's end.
		drawTick(g, x + pixels - barWidth, y);

		// Draw text.
		String bottomText = (units < 1000) ? Integer.toString(units) + " m" : Integer.toString(units / 1000) + " km";
		int textX = x + pixels / 2;
		int textY = y + 3;

		// Font and color are left changed after painting.
		g.setFont(font);
		g.setColor(textColor);
		// Anchor 33: horizontal center | bottom
		g.drawString(bottomText, textX, textY, 33);
	}
}
