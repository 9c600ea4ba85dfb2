package com.ericsson.mmaps.tools;

import com.ericsson.mmaps.GeoMap;
import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;

/**
 * Coordinate tool, shows the geo-coordinates of the map center at the top
 * left corner of the map.
 * 
 */
public class CoordinateTool extends ToolAdapter {
	private final GeoMap map;
	private final RaveGeoFont font;

	/**
	 * Constructor.
	 * 
	 * @param map Map whose center is shown.
	 */
	public CoordinateTool(GeoMap map) {
		super();
		this.map = map;

		// Each tool has its own default font, so the caller's font is left untouched.
		font = RaveGeoFont.getDefaultFont();
	}

	/**
	 * Paint.
	 * 
	 * @param g Graphics.
	 */
	@Override
	public void paint(RaveGeoGraphics g) {
		// The caller's font is restored after drawing. The color is not saved and stays as it was.
		RaveGeoFont saveFont = g.getFont();
		g.setFont(font);
		// Anchor 20: top | left
		g.drawString(String.format("(%.4f, %.4f)", map.getGeoCenterX(), map.getGeoCenterY()), 0, 0,
				20);
		g.setFont(saveFont);
	}
}
