package com.ericsson.mmaps;

import app.labels.AlignmentMap;
import app.labels.Label;
import app.labels.LabelCursor;
import app.labels.LabelLayout;
import app.labels.LabelPlacer;
import app.labels.LabelTextMeasurer;
import app.route.DatasetException;
import app.route.FilterContext;
import app.route.FixedMath;
import app.route.GeoDatabase;
import app.route.GeoDataset;
import app.route.NodeCursor;

import com.ericsson.mmaps.graphics.RaveGeoFont;
import com.ericsson.mmaps.graphics.RaveGeoGraphics;
import com.ericsson.mmaps.util.EventReceiver;
import com.ericsson.mmaps.util.Logger;

/**
 * This is a layer for rendering labels
 */
public final class LabelLayer extends DataLayer {

	/**
	 * Supplies the label string for a node and its pixel size. The height comes from the font
	 * alone, so measure reports the font height whatever the text is.
	 */
	public static class LabelText extends LabelTextMeasurer {

		private int height = 1;
		private RaveGeoFont font;
		/**
		 * Stays 32767 until the dataset constructor or setStringId assigns an id.
		 */
		private short stringId = 32767;

		protected LabelText() {
			// nothing to do
		}
		
		/**
		 * Caches the font height for measure. A LabelText built with the protected constructor
		 * needs this call before measure runs; setLabelText makes it.
		 */
		public final void setFont(RaveGeoFont font) {
			this.font = font;
			height = font.getHeight();
		}

		LabelText(GeoDataset dataset, String label, String element,
				RaveGeoFont font) {
			this.stringId = dataset.getClassByName(label).indexOfField(element);
			setFont(font);
		}

		public final short getStringId() {
			return stringId;
		}

		public final void setStringId(short id) {
			this.stringId = id;
		}

		public String labelText(NodeCursor nc) {
			return nc.getStringAt(stringId);
		}

		/**
		 * Fills size[0] with the width and size[1] with the height, so the array needs at least
		 * two elements.
		 */
		public final void measure(String text, int[] size) {
			size[0] = font.stringWidth(text);
			size[1] = height;
		}
	}

	/** the layout state */
	private LabelCursor layout;

	/** minimum vertical and horizintal spacing between labels */
	private short spacing = 10;

	/** string id of the node containing the label */
	private LabelText text;

	/** the placement state */
	private final LabelPlacer placement;

	/** how to position labels relative to nodes */
	private AlignmentMap style;

	/** is antialias enabled */
	private boolean antiAlias = false;

	/**
	 * flags if the labels should be alinged along a line or not. Note that
	 * rotated labels are computationally more expensive.
	 */
	private final boolean rotated;

	/** default font to use */
	private final RaveGeoFont labelFont;

	/** the default color of labels */
	private final int color;

	/**
	 * Constructor
	 */
	public LabelLayer(GeoDatabase database, String source, String classname,
			ResourceCache resources, String element, int color,
			RaveGeoFont font, boolean rotated) {
		super(database, source, classname, resources);

		this.rotated = rotated;

		labelFont = font != null ? font : RaveGeoFont.getDefaultFont();
		setIntermediateVisible(false);
		this.color = color;
		placement = resources.getLabelPlacer();
		text = new LabelText(dataset, datasetName, element, labelFont);
		style = AlignmentMap.SIMPLE_SPACING;
	}

	/**
	 * Called to prepare for drawing
	 */
	@Override
	public final void prepare(boolean noRender, GeoMap map, EventReceiver r) {
		// Cleared before anything else, so an inactive layer or a noRender pass leaves no stale
		// layout for drawIterator.
		layout = null;
		super.prepare(noRender, map, r);

		if (!isActive()) {
			return;
		}

		synchronized (lock) {

			try {
				if (noRender || iterator == null) {
					return;
				}
				// Spacing, style and text are read here, so later setter calls take effect only at
				// the next prepare.
				layout = new LabelLayout(iterator, placement, text, style, spacing, transform, rotated);
			} catch (DatasetException e) {

				Logger.get("ravegeo.map.LabelLayer").error("failed to setup label filter", e);

				// The DatasetException is rethrown as an Error that carries only its message.
				throw new Error(e.getMessage());
			}
		}
	}

	/**
	 * Called to draw the labels
	 */
	@Override
	public final void drawIterator(RaveGeoGraphics g, FilterContext iterator) {

		// The caller's antialias setting is saved here and restored in the finally block.
		boolean saveAntiAlias = g.getAntiAlias();
		g.setAntiAlias(antiAlias);

		try {
			synchronized (lock) {
				if (layout == null) {
					return;
				}

				try {
					g.setColor(color);

					if (labelFont != null) {
						g.setFont(labelFont);
					}

					String error = null;

					g.setColor(color);
					while (layout.hasNext()) {
						Label label = (Label) layout.current();
						String text = label.text;
						if (rotated) {

							try {
								int dx = label.right - label.left;
								int dy = label.bottom - label.top;

								// d is the label length in pixels. For dx=30, dy=40: d=50,
								// cx=30*256/50=153, cy=40*256/50=204. A zero length would divide
								// by zero, so such labels are skipped.
								int d = FixedMath.toInt(FixedMath.sqrt((long) dx * dx + (long) dy * dy));

								if (d == 0) {
									continue;
								}
								// direction of the label as a unit vector with 8 fraction bits
								int cx = (dx << 8) / d;
								int cy = (dy << 8) / d;

								g.drawRotatedString(text, (label.left + label.right) / 2, (label.top + label.bottom) / 2, cx, cy, 3);
							} catch (Exception e) {
								// Only the last failure is kept, and it is logged once after the
								// loop.
								error = "Failed to draw rotated string " + text;
							}
						} else if (!label.hidden) {
							g.drawString(text, label.left, label.top + label.height / 2, 36);
						}
					}

					if (error != null) {
						Logger.get("ravegeo.map.LabelLayer").error(error);
					}
				} catch (DatasetException e) {
					Logger.get("ravegeo.map.LabelLayer").error("Failed to draw labels", e);
				}

				// The layout is dropped after one draw, so each prepare is drawn at most once.
				layout = null;
			}
		} finally {
			g.setAntiAlias(saveAntiAlias);
		}
	}

	/**
	 * Set label spacing
	 */
	public final void setSpacing(short spacing) {
		this.spacing = spacing;
	}

	/**
	 * Set label text strategy
	 */
	public final void setLabelText(LabelText text) {
		// The new strategy inherits the current string id and the layer font, so a LabelText built
		// with the protected constructor works here.
		text.setStringId(this.text.getStringId());
		this.text = text;
		this.text.setFont(labelFont);
	}

	/**
	 * Set label alignment strategy
	 */
	public final void setLabelStyle(AlignmentMap style) {
		this.style = style;
	}

	/**
	 * Enabled anti aliasing
	 * 
	 * @param antialias
	 */
	public final void enableAntiAlias(boolean antialias) {
		this.antiAlias = antialias;
	}

	/**
	 * @see com.ericsson.mmaps.LabelLayer.LabelText
	 */
	public static final class UpperCaseLabelText extends LabelText {

		/**
		 * One buffer is reused by every call on this instance, so labelText must not run
		 * concurrently on the same object.
		 */
		private final StringBuffer buffer = new StringBuffer(20);

		public final String labelText(NodeCursor node) {

			String text = node.getStringAt(getStringId());
			int length = text.length();
			buffer.setLength(0);
			for (int i = 0; i < length; i++) {
				char c = text.charAt(i);
				buffer.append(Character.toUpperCase(c));
			}
			return new String(buffer);
		}
	}
}
