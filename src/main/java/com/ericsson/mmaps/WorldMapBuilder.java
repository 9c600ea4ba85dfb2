/*
 * Builds the layer stack for a world-to-street map from a single geographic dataset. create opens
 * the dataset through the resource cache and stores it with the font and symbol providers. initMap
 * reads colours and layer flags from the style, filling in defaults, and sets the map's view. It
 * then adds fill, stroke, symbol and label layers from the WorldBase1, WorldBase0, Base1, Base0,
 * Elevation, CityMap and Transportation0–2 classes, each limited to a scale range so that one
 * dataset's layers take over where another's stop. The detailed flag moves the boundary scales and
 * picks which POI TYPE codes receive which symbol.
 */
package com.ericsson.mmaps;

import app.route.AttributeRefFilter;
import app.route.CategoryFilter;
import app.route.DatasetException;
import app.route.GeoDatabase;
import app.route.TileRangeFilter;
import app.labels.AlignmentMap;

import com.ericsson.mmaps.graphics.RaveGeoFont;

import java.io.IOException;

/**
 * Only create can make an instance, because the constructor is private. A builder keeps one opened
 * data source and its cache, and passes both to every layer it creates.
 */
public final class WorldMapBuilder extends MapBuilder {
	/**
	 * Opened once in the constructor and shared as the data source of every layer that initMap
	 * adds.
	 */
	private final GeoDatabase dataSource;
	private final ResourceCache dataFactory;
	/**
	 * Decides the boundary scales bigScale and worldScale, and which POI TYPE codes the symbols
	 * are registered under.
	 */
	private boolean detailed;
	/**
	 * May arrive as null; initMap then replaces it with a default MapStyle, and later calls reuse
	 * that instance.
	 */
	private MapStyle style;
	private final SymbolProvider symbolProvider;
	private final FontProvider fontProvider;

	private WorldMapBuilder(String url, String key, ResourceCache factory, FontProvider fontProvider,
			SymbolProvider symbolProvider, boolean detailed, MapStyle style) throws DatasetException {
		super();
		this.fontProvider=fontProvider;
		this.symbolProvider=symbolProvider;
		// getFile can throw DatasetException, which create passes on, so a bad url or key yields
		// no builder at all.
		this.dataSource=factory.getFile(url, key);
		this.dataFactory=factory;
		this.detailed=detailed;
		this.style=style;
	}

	public static WorldMapBuilder create(String url, String key, ResourceCache factory,
			FontProvider fontProvider, SymbolProvider symbolProvider, boolean detailed, MapStyle style)
			throws DatasetException {
		return new WorldMapBuilder(url, key, factory, fontProvider, symbolProvider, detailed,
				style);
	}

	@Override
	protected final GeoMap createMap() {
		// Each call returns a new, unconfigured GeoMap, and initMap fills it in afterwards.
		return new GeoMap(111111111);
	}

	@Override
	public final void initMap(GeoMap map) throws DatasetException {
		// These two values set where the dataset bands meet. With detailed set, Base0 runs up to
		// 35000 and Base1 from there to 800000, and WorldBase0 starts at 800000. Without it, Base0
		// stops at 22000 and worldScale is 0, so WorldBase0's range starts at 0 and overlaps the
		// Base ranges.
		int bigScale=detailed ? 35000 : 22000;
		int worldScale=detailed ? (8 * 100000) : 0;
		// The default style is created here, before any colour or flag is read, so every style.get
		// below has an object to read from.
		if (style==null)
			style=new MapStyle();
		// Each style.get falls back to an argb default, so a style that lacks a key still produces
		// a colour. For example, argb(235, 235, 220) packs to 0xFFEBEBDC.
		int colLand0=style.get(MapStyle.LAND_COLOR, argb(235, 235, 220));
		int colWater0=style.get(MapStyle.WATER_COLOR, argb(165, 195, 215));
		int colWater2=style.get(MapStyle.WATER_BORDER_COLOR, argb(150, 160, 200));
		int colBuildup0=style.get(MapStyle.CITY_COLOR, argb(225, 225, 200));
		int colBuilding1=style.get(MapStyle.BUILDING_COLOR, argb(230, 215, 170));
		int colBuilding2=style.get(MapStyle.OFFICIAL_BUILDING_COLOR, argb(200, 200, 200));
		int colBuilding3=style.get(MapStyle.BUILDING_BORDER_COLOR, argb(190, 175, 130));
		int colBorder=style.get(MapStyle.BORDER_COLOR, argb(210, 210, 210));
		int colWoodland0=style.get(MapStyle.WOODLAND_COLOR, argb(215, 230, 195));
		int colRoad3=style.get(MapStyle.MOTORWAY_COLOR, argb(254, 250, 130));
		int colMotorwayBorder=style.get(MapStyle.MOTORWAY_BORDER_COLOR, argb(206, 186, 110));
		int colRoad1=style.get(MapStyle.STREET_COLOR, argb(255, 255, 255));
		int colRoad0=style.get(MapStyle.STREET_BORDER_COLOR, argb(202, 194, 178));
		int colRoad4=style.get(MapStyle.ROAD_COLOR, argb(254, 250, 130));
		int colRoad2=style.get(MapStyle.ROAD_BORDER_COLOR, argb(226, 206, 130));
		int colRoad5=style.get(MapStyle.OTHER_ROAD_COLOR, argb(255, 255, 255));
		int colRoad6=style.get(MapStyle.OTHER_ROAD_BORDER_COLOR, argb(128, 128, 128));
		int colPark=style.get(MapStyle.PARK_COLOR, argb(185, 220, 175));
		int colPark2=style.get(MapStyle.PARK_BORDER_COLOR, argb(200, 80, 80));
		int colOtherLandUse=style.get(MapStyle.INDUSTRY_COLOR, argb(215, 215, 215));
		int colFerry=style.get(MapStyle.FERRY_COLOR, argb(100, 160, 200));
		int colRailway2=style.get(MapStyle.RAILWAY_COLOR, argb(120, 120, 120));
		int colText=style.get(MapStyle.AREA_NAME_COLOR, argb(100, 100, 100));
		int colText1=style.get(MapStyle.TEXT_COLOR, argb(0, 0, 0));
		int colText2=style.get(MapStyle.WATER_TEXT_COLOR, argb(50, 50, 130));
		int colText3=style.get(MapStyle.INDUSTRY_TEXT_COLOR, argb(100, 100, 100));
		int colText4=style.get(MapStyle.PARK_TEXT_COLOR, argb(50, 130, 50));
		int colText5=style.get(MapStyle.ROAD_NUMBER_COLOR, argb(100, 100, 100));
		int colText6=style.get(MapStyle.ROAD_NAME_COLOR, argb(0, 0, 0));
		int colText7=style.get(MapStyle.FERRY_NAME_COLOR, argb(80, 80, 80));
		int colEleContour=style.get(MapStyle.ELEVATION_COLOR, argb(235, 215, 170));
		// outlines is true only when key 34 is exactly 1; any other value leaves out every outline
		// layer below. The flags read next default to 4, so by default parks and land use are
		// visible while woodland, elevation and buildings are not.
		boolean outlines=(style.get(MapStyle.OUTLINES, MapStyle.OUTLINES_OFF)==MapStyle.OUTLINES_ON);
		// bit 1: woodland and elevation, bit 2: buildings, bit 4: parks and land use
		int hideDisabledFlags=style.get(MapStyle.LAYERS, MapStyle.DEFAULT_LAYERSET);

		// The five fonts are fetched once and shared by every label layer below. p12 is used for
		// country, state and settlement names and for route numbers, and p8i for POI, water and
		// land-use names.
		RaveGeoFont p10=fontProvider.medium();
		RaveGeoFont p12=fontProvider.mediumBold();
		RaveGeoFont p8=fontProvider.small();
		RaveGeoFont p8i=fontProvider.smallItalic();
		RaveGeoFont p8b=fontProvider.smallBold();

		// The background is given the same colour as the water fill layers.
		map.setBackground(colWater0);
		map.setLoLaCenterProjection(true);
		map.setGeoCenterX(12);
		map.setGeoCenterY(57.7);
		map.setScale(10000);

		// The starting scale of 10000 lies within the allowed range of 2000 to 200000000.
		map.setMinScale(2000);
		map.setMaxScale(200000000);

		// Each attribute array is paired with the name array next to it in setInfoAttributes, so
		// the two arrays in a pair must keep the same length: 2, 3 and 1.
		String[] borderAttr=new String[]{"state", "country"};
		String[] borderName=new String[]{"NAME", "COUNTRY"};
		String[] placeAttr=new String[]{"city", "state", "country"};
		String[] placeName=new String[]{"NAME", "STATE", "COUNTRY"};
		String[] namePoi=new String[]{"street"};
		String[] translationString=new String[]{"NAME"};

		{
			// The coarsest world data covers scales from 20000000 upward, the range where the
			// WorldBase0 layers below stop.
			FillLayer layer=new FillLayer(dataSource, "WorldBase1", "Land", dataFactory, colLand0);
			layer.setMinScale(20000000);
			layer.setScaleFactor(.5);
			layer.setLevel(2);
			layer.getDataset().setAttributeIndex(0);
			map.addLayer(layer);
			StrokeLayer border=new StrokeLayer(dataSource, "WorldBase1", "Border", dataFactory, 1, colBorder);
			border.setMinScale(20000000);
			border.setScaleFactor(.5);
			map.addLayer(border);

		}
		{
			// WorldBase0 land, lakes and borders cover worldScale to 20000000. When detailed is
			// set, this range meets Base1's upper limit of 800000.
			FillLayer layer=new FillLayer(dataSource, "WorldBase0", "Land", dataFactory, colLand0);
			layer.setMinScale(worldScale);
			layer.setMaxScale(20000000);
			layer.setScaleFactor(.5);
			layer.getDataset().setAttributeIndex(0);
			map.addLayer(layer);

			FillLayer water=new FillLayer(dataSource, "WorldBase0", "Lake", dataFactory, colWater0);
			water.setMinScale(worldScale);
			water.setMaxScale(20000000);
			water.setScaleFactor(.5);
			map.addLayer(water);

			StrokeLayer border=new StrokeLayer(dataSource, "WorldBase0", "Border", dataFactory, 1, colBorder);
			border.setMinScale(worldScale);
			border.setMaxScale(20000000);
			border.setScaleFactor(.5);
			map.addLayer(border);
			StrokeLayer stateBorder=new StrokeLayer(dataSource, "WorldBase0", "StateBorder", dataFactory, 1, colBorder);
			stateBorder.setMinScale(worldScale);
			stateBorder.setMaxScale(20000000);
			stateBorder.setScaleFactor(.5);
			map.addLayer(stateBorder);

		}
		{
			// Base1 layers cover bigScale to 800000. Their info attributes come from borderAttr
			// and borderName, so state and country are reported.
			FillLayer layer=new FillLayer(dataSource, "Base1", "AdmArea", dataFactory, colLand0);
			layer.setMinScale(bigScale);
			layer.setMaxScale(800000);
			layer.setScaleFactor(2.5);
			layer.setLevel(3);
			layer.getDataset().setAttributeIndex(0);
			layer.setInfoAttributes(borderAttr, borderName);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base1", "Woodland", dataFactory, colWoodland0);
			// Bit 1 of the layer flags controls woodland. The layer is still added when the bit is
			// clear; it is only marked invisible.
			layer.setVisible((hideDisabledFlags & 1)!=0);
			layer.setMinScale(bigScale);
			layer.setMaxScale(800000);
			layer.setScaleFactor(2.5);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base1", "BuiltUpArea", dataFactory, colBuildup0);
			layer.setMinScale(bigScale);
			layer.setMaxScale(800000);
			layer.setLevel(3);
			layer.setScaleFactor(2.5);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base1", "OtherPark", dataFactory, colPark);
			// Bit 4 of the layer flags controls both the park and the land-use fills.
			layer.setVisible((hideDisabledFlags & 4)!=0);
			layer.setMinScale(bigScale);
			layer.setMaxScale(800000);
			layer.setScaleFactor(2.5);
			map.addLayer(layer);
			layer=new FillLayer(dataSource, "Base1", "OtherLandUse", dataFactory, colOtherLandUse);
			layer.setVisible((hideDisabledFlags & 4)!=0);
			layer.setMinScale(bigScale);
			layer.setMaxScale(800000);
			layer.setScaleFactor(2.5);
			map.addLayer(layer);

			FillLayer water=new FillLayer(dataSource, "Base1", "Water", dataFactory, colWater0);
			water.setMinScale(bigScale);
			water.setMaxScale(800000);
			water.setLevel(3);
			water.setScaleFactor(2.5);
			map.addLayer(water);

			StrokeLayer river=new StrokeLayer(dataSource, "Base1", "River", dataFactory, 1, colWater0);
			river.setMinScale(bigScale);
			river.setMaxScale(800000);
			river.setScaleFactor(2.5);
			map.addLayer(river);

			StrokeLayer stateBorder=new StrokeLayer(dataSource, "Base1", "StateBorder", dataFactory, 1, colBorder);
			stateBorder.setMinScale(bigScale);
			stateBorder.setMaxScale(800000);
			stateBorder.setScaleFactor(2.5);
			stateBorder.setLevel(3);
			map.addLayer(stateBorder);

			// Country borders use the same colour as state borders, at width 4 instead of 1.
			StrokeLayer stateBorder2=new StrokeLayer(dataSource, "Base1", "CountryBorder", dataFactory, 4, colBorder);
			stateBorder2.setMinScale(bigScale);
			stateBorder2.setMaxScale(800000);
			stateBorder2.setLevel(3);
			stateBorder2.setScaleFactor(2.5);
			map.addLayer(stateBorder2);

		}
		{
			// Base0 sets only a maximum scale, bigScale, so it covers everything below the Base1
			// range. It reports city, state and country through placeAttr and placeName.
			FillLayer layer=new FillLayer(dataSource, "Base0", "AdmArea", dataFactory, colLand0);
			layer.setLevel(0);
			layer.setMaxScale(bigScale);
			layer.getDataset().setAttributeIndex(0);
			layer.setInfoAttributes(placeAttr, placeName);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base0", "Woodland", dataFactory, colWoodland0);
			layer.setVisible((hideDisabledFlags & 1)!=0);
			layer.setLevel(0);
			layer.setMaxScale(bigScale);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base0", "BuiltUpArea", dataFactory, colBuildup0);
			layer.setLevel(0);
			layer.setMaxScale(bigScale);
			map.addLayer(layer);

			layer=new FillLayer(dataSource, "Base0", "OtherPark", dataFactory, colPark);
			layer.setVisible((hideDisabledFlags & 4)!=0);
			layer.setLevel(0);
			layer.setMaxScale(bigScale);
			map.addLayer(layer);
			layer=new FillLayer(dataSource, "Base0", "OtherLandUse", dataFactory, colOtherLandUse);
			layer.setVisible((hideDisabledFlags & 4)!=0);
			layer.setLevel(0);
			layer.setMaxScale(bigScale);
			map.addLayer(layer);

			FillLayer water=new FillLayer(dataSource, "Base0", "Water", dataFactory, colWater0);
			water.setLevel(0);
			water.setMaxScale(bigScale);
			map.addLayer(water);

			// This outline of the water areas is limited to scales below 6000, which is narrower
			// than the Base0 water fill. It uses the separate water-border colour and
			// antialiasing.
			StrokeLayer water2=new StrokeLayer(dataSource, "Base0", "Water", dataFactory, 1, colWater2);
			water2.setLevel(0);
			water2.setMaxScale(6000);
			water2.getDataset().setAttributeIndex(0);
			// Each filter wraps the one before it: rings inside links, then a TileRangeFilter over
			// both. The same chain is built for the building outlines further down.
			AttributeRefFilter filter=new AttributeRefFilter(null, "rings");
			filter=new AttributeRefFilter(filter, "links");
			water2.setFilter(new TileRangeFilter(filter, 1, 1));
			water2.setIntermediateVisible(false);
			water2.enableAntiAlias(true);
			map.addLayer(water2);

			StrokeLayer river=new StrokeLayer(dataSource, "Base0", "River", dataFactory, 1, colWater0);
			river.setLevel(0);
			river.setMaxScale(bigScale);
			map.addLayer(river);

			// Elevation contours have a fixed range of 20000 to 400000 that does not depend on
			// bigScale. They share bit 1 of the layer flags with woodland.
			StrokeLayer elevation=new StrokeLayer(dataSource, "Elevation", "ElevationContour", dataFactory, 1, colEleContour);
			elevation.setVisible((hideDisabledFlags & 1)!=0);
			elevation.setMinScale(20000);
			elevation.setMaxScale(400000);
			map.addLayer(elevation);

			// The layer's base colour is colBuilding2, and BUILDCLASS value 2 is mapped to
			// colBuilding1. Bit 2 of the layer flags controls both this fill and its outline.
			FillLayer building=new FillLayer(dataSource, "CityMap", "Building", dataFactory, colBuilding2);
			building.setVisible((hideDisabledFlags & 2)!=0);
			building.setScaleFactor(0.2);
			building.setMaxScale(10000);
			building.getDataset().setAttributeIndex(0);
			building.setColorAttribute("BUILDCLASS");
			building.setColorAt(2, colBuilding1);
			map.addLayer(building);

			// The building outline reuses the fill's data class, scale limits and visibility bit,
			// so it matches the same buildings.
			if (outlines) {
				StrokeLayer buildingOutline=new StrokeLayer(dataSource, "CityMap", "Building", dataFactory, 1, colBuilding3);
				buildingOutline.setVisible((hideDisabledFlags & 2)!=0);
				buildingOutline.setIntermediateVisible(false);
				buildingOutline.setScaleFactor(0.2);
				buildingOutline.setMaxScale(10000);
				buildingOutline.getDataset().setAttributeIndex(0);
				buildingOutline.enableAntiAlias(true);
				AttributeRefFilter outlineFilter=new AttributeRefFilter(null, "rings");
				outlineFilter=new AttributeRefFilter(outlineFilter, "links");
				buildingOutline.setFilter(new TileRangeFilter(outlineFilter, 1, 1));
				map.addLayer(buildingOutline);
			}

			StrokeLayer stateBorder=new StrokeLayer(dataSource, "Base0", "StateBorder", dataFactory, 1, colBorder);
			stateBorder.setLevel(0);
			stateBorder.setMaxScale(bigScale);
			map.addLayer(stateBorder);

			StrokeLayer stateBorder2=new StrokeLayer(dataSource, "Base0", "CountryBorder", dataFactory, 4, colBorder);
			stateBorder2.setLevel(0);
			stateBorder2.setMaxScale(bigScale);
			map.addLayer(stateBorder2);

			// Transportation2 roads cover 400000 to 40000000, with every FUNC_CLASS drawn at width
			// 1. Through setMainRoadWidth, classes 0–1 get the motorway colour, 2–4 the road
			// colour and 5–7 the street colour.
			StrokeLayer road2=new StrokeLayer(dataSource, "Transportation2", "Road", dataFactory, 1, colRoad3);
			road2.setScaleFactor(1.5);
			road2.setMinScale(400000);
			road2.setMaxScale(40000000);
			setMainRoadWidth(road2, 1, 1, 1, colRoad3, colRoad4, colRoad1);
			road2.getDataset().setAttributeIndex(0);
			map.addLayer(road2);

			// Transportation1 ferries cover 40000 to 100000 and railways 40000 to 400000. Below
			// 40000, the Transportation0 versions take over.
			StrokeLayer ferry=new StrokeLayer(dataSource, "Transportation1", "Ferry", dataFactory, 1, colFerry);
			ferry.setScaleFactor(2);
			ferry.setMinScale(40000);
			ferry.setMaxScale(100000);
			map.addLayer(ferry);

			StrokeLayer railway=new StrokeLayer(dataSource, "Transportation1", "Railway", dataFactory, 1, colRailway2);
			railway.setScaleFactor(2);
			railway.setMinScale(40000);
			railway.setMaxScale(400000);
			railway.getDataset().setAttributeIndex(0);
			map.addLayer(railway);

			if (outlines) {
				// This is the border road layer, added just before the road layer of the same
				// class and scale range. Through setMainRoadWidth, classes 0–2 get width 3, class
				// 3 width 2 and classes 4–7 width 1, using the border colours.
				StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation1", "Road", dataFactory, 1, 0xffff0000);
				roadbg.setScaleFactor(2.5);
				roadbg.setLevel(2);
				setMainRoadWidth(roadbg, 3, 2, 1, colMotorwayBorder, colRoad2, colRoad0);
				roadbg.setMinScale(40000);
				roadbg.setMaxScale(400000);
				roadbg.setHighDetail(true);
				roadbg.enableAntiAlias(true);
				roadbg.setIntermediateVisible(false);
				map.addLayer(roadbg);
			}

			// These eight setStyle calls produce the same styles as setMainRoadWidth(road, 3, 2,
			// 1, colRoad3, colRoad4, colRoad1). FUNC_CLASS 0–2 get width 3, class 3 gets width 2,
			// and classes 4–7 get width 1.
			StrokeLayer road=new StrokeLayer(dataSource, "Transportation1", "Road", dataFactory, 1, 0xff0000);
			road.setScaleFactor(2);
			road.setLevel(2);
			road.setWidthAttribute("FUNC_CLASS");
			road.setStyle(0, 3, colRoad3);
			road.setStyle(1, 3, colRoad3);
			road.setStyle(2, 3, colRoad4);
			road.setStyle(3, 2, colRoad4);
			road.setStyle(4, 1, colRoad4);
			road.setStyle(5, 1, colRoad1);
			road.setStyle(6, 1, colRoad1);
			road.setStyle(7, 1, colRoad1);
			road.setMinScale(40000);
			road.setMaxScale(400000);
			road.setInfoAttributes(namePoi, translationString);
			road.setHighDetail(true);
			road.setInfoAttributes(namePoi, translationString);
			map.addLayer(road);
		}
		{
			// Transportation0 ferries and railways cover scales below 40000, where the
			// Transportation1 ranges end.
			StrokeLayer ferry=new StrokeLayer(dataSource, "Transportation0", "Ferry", dataFactory, 1, colFerry);
			ferry.setScaleFactor(.25);
			ferry.setMaxScale(40000);
			ferry.setIntermediateVisible(false);
			ferry.getDataset().setAttributeIndex(0);
			map.addLayer(ferry);

			StrokeLayer railway=new StrokeLayer(dataSource, "Transportation0", "Railway", dataFactory, 1, colRailway2);
			railway.setScaleFactor(.25);
			railway.setMaxScale(40000);
			railway.setIntermediateVisible(false);
			map.addLayer(railway);

			if (outlines) {
				// The width-3 grey line is added before the width-1 OtherRoad line that follows,
				// with the same scale factor and the same limit of 12000.
				StrokeLayer otherRoad=new StrokeLayer(dataSource, "Transportation0", "OtherRoad", dataFactory, 3, colRoad6);
				otherRoad.setScaleFactor(.5);
				otherRoad.setMaxScale(12000);
				otherRoad.setIntermediateVisible(false);

				map.addLayer(otherRoad);
			}
			StrokeLayer otherRoad=new StrokeLayer(dataSource, "Transportation0", "OtherRoad", dataFactory, 1, colRoad5);
			otherRoad.setScaleFactor(.5);
			otherRoad.setMaxScale(12000);
			otherRoad.setIntermediateVisible(false);

			otherRoad.setInfoAttributes(namePoi, translationString);
			map.addLayer(otherRoad);

			// Each outline layer in this block uses the same bits as the normal layer added right
			// after it and is 2 wider (11 against 9, 13 against 11). None of them is added unless
			// outlines is set.
			if (outlines) {
				StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 11, colRoad0);
				// Looks up the index of the FUNC_CLASS field in the Road class, which is what the
				// CategoryFilter needs rather than the field name.
				short attrFunc=roadbg.getDataset().getClassByName("Road").indexOfField("FUNC_CLASS");
				CategoryFilter level1=new CategoryFilter(null, attrFunc);
				level1.setBit((short)0, false);
				level1.setBit((short)1, false);
				level1.setBit((short)2, false);
				level1.setBit((short)3, false);
				level1.setBit((short)4, false);
				roadbg.setFilter(level1);
				roadbg.setLevel(0);
				roadbg.setMaxScale(6000);
				roadbg.setIntermediateVisible(false);
				roadbg.enableAntiAlias(true);
				map.addLayer(roadbg);
			}
			// Below 6000, roads are drawn by three fixed-width layers, one per FUNC_CLASS group.
			// From 6000 to 40000 the width-by-class layer further down takes over, then
			// Transportation1 up to 400000, then Transportation2. attrFunc is also reused by the
			// street-name filter near the end, so this lookup must stay before that filter.
			StrokeLayer roadbgalt=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 9, colRoad1);
			short attrFunc=roadbgalt.getDataset().getClassByName("Road").indexOfField("FUNC_CLASS");
			// Bits 0–4 are cleared here, leaving 5–7, the group that setMainRoadWidth paints in
			// its third colour. The two filters that follow leave 2–4 and 0–1 respectively, so
			// together the three cover classes 0–7 once each.
			CategoryFilter level1=new CategoryFilter(null, attrFunc);
			level1.setBit((short)0, false);
			level1.setBit((short)1, false);
			level1.setBit((short)2, false);
			level1.setBit((short)3, false);
			level1.setBit((short)4, false);
			roadbgalt.setFilter(level1);
			roadbgalt.setLevel(0);
			roadbgalt.setMaxScale(6000);
			roadbgalt.setInfoAttributes(namePoi, translationString);
			map.addLayer(roadbgalt);
			if (outlines) {
				StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 13, colRoad2);
				level1=new CategoryFilter(null, attrFunc);
				level1.setBit((short)0, false);
				level1.setBit((short)1, false);
				level1.setBit((short)5, false);
				level1.setBit((short)6, false);
				level1.setBit((short)7, false);
				roadbg.setFilter(level1);
				roadbg.setLevel(0);
				roadbg.setMaxScale(6000);
				roadbg.setInfoAttributes(namePoi, translationString);
				roadbg.setIntermediateVisible(false);
				map.addLayer(roadbg);
			}
			StrokeLayer roadmain=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 11, colRoad4);
			// With bits 0, 1, 5, 6 and 7 cleared, only FUNC_CLASS 2–4 remain. These are drawn at
			// width 11 in the road colour.
			level1=new CategoryFilter(null, attrFunc);
			level1.setBit((short)0, false);
			level1.setBit((short)1, false);
			level1.setBit((short)5, false);
			level1.setBit((short)6, false);
			level1.setBit((short)7, false);
			roadmain.setFilter(level1);
			roadmain.setLevel(0);
			roadmain.setMaxScale(6000);
			roadmain.setInfoAttributes(namePoi, translationString);
			map.addLayer(roadmain);
			if (outlines) {
				StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 13, colMotorwayBorder);
				level1=new CategoryFilter(null, attrFunc);
				level1.setBit((short)2, false);
				level1.setBit((short)3, false);
				level1.setBit((short)4, false);
				level1.setBit((short)5, false);
				level1.setBit((short)6, false);
				level1.setBit((short)7, false);
				roadbg.setFilter(level1);
				roadbg.setLevel(0);
				roadbg.setMaxScale(6000);
				roadbg.setInfoAttributes(namePoi, translationString);
				roadbg.setIntermediateVisible(false);
				map.addLayer(roadbg);
			}
			roadbgalt=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 11, colRoad3);
			// With bits 2–7 cleared, only FUNC_CLASS 0–1 remain. These are drawn at width 11 in
			// the motorway colour.
			level1=new CategoryFilter(null, attrFunc);
			level1.setBit((short)2, false);
			level1.setBit((short)3, false);
			level1.setBit((short)4, false);
			level1.setBit((short)5, false);
			level1.setBit((short)6, false);
			level1.setBit((short)7, false);
			roadbgalt.setFilter(level1);
			roadbgalt.setLevel(0);
			roadbgalt.setMaxScale(6000);
			roadbgalt.setInfoAttributes(namePoi, translationString);
			map.addLayer(roadbgalt);
			if (outlines) {
				StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 1, 0xffff0000);
				roadbg.setLevel(1);
				roadbg.setWidthAttribute("FUNC_CLASS");
				// These eight setStyle calls match setMainRoadWidth(roadbg, 7, 7, 7,
				// colMotorwayBorder, colRoad2, colRoad0). That is 2 wider than the width 5 used
				// for classes 0–4 by the layer below; classes 5–7 stay at width 1.
				roadbg.setStyle(0, 7, colMotorwayBorder);
				roadbg.setStyle(1, 7, colMotorwayBorder);
				roadbg.setStyle(2, 7, colRoad2);
				roadbg.setStyle(3, 7, colRoad2);
				roadbg.setStyle(4, 7, colRoad2);
				roadbg.setStyle(5, 1, colRoad0);
				roadbg.setStyle(6, 1, colRoad0);
				roadbg.setStyle(7, 1, colRoad0);
				roadbg.setScaleFactor(.25);
				roadbg.setMinScale(6000);
				roadbg.setMaxScale(40000);
				roadbg.setHighDetail(true);
				roadbg.setIntermediateVisible(false);
				roadbg.enableAntiAlias(true);
				map.addLayer(roadbg);

			}
			StrokeLayer roadbg=new StrokeLayer(dataSource, "Transportation0", "Road", dataFactory, 1, 0xff0000);
			roadbg.setLevel(1);
			// Covers 6000 to 40000. FUNC_CLASS 0–4 are drawn at width 5 and 5–7 at width 1, in the
			// motorway, road and street colours.
			setMainRoadWidth(roadbg, 5, 5, 5, colRoad3, colRoad4, colRoad1);
			roadbg.setScaleFactor(.25);
			roadbg.setMinScale(6000);
			roadbg.setMaxScale(40000);
			roadbg.setInfoAttributes(namePoi, translationString);
			roadbg.setHighDetail(true);
			map.addLayer(roadbg);
			// When the provider has no symbols, both the city symbol layer and the POI symbol
			// layer are left out, while all label layers are still added.
			if (symbolProvider.hasSymbols()) {
				try {
					// City symbols from WorldBase0 cover 800000 to 20000000, matching the
					// WorldBase0 labels added below.
					SymbolLayer layer=new SymbolLayer(dataSource, "WorldBase0", "BuiltUpPoint", dataFactory, symbolProvider.city());
					layer.setMinScale(8*100000);
					layer.setMaxScale(20000000);
					layer.setScaleFactor(.7);
					map.addLayer(layer);
				} catch (IOException e1) {
					// The IOException from loading the image is turned into DatasetException, the
					// only checked exception initMap declares. Its message is kept after a fixed
					// prefix.
					throw new DatasetException("Symbol image not found. "+e1.getMessage());
				}	
				// The POI image is chosen from each feature's TYPE value. The same kinds of POI
				// carry different TYPE codes depending on detailed, so each image is registered
				// under a code picked by that flag.
				SymbolLayer layer=new SymbolLayer(dataSource, "Base0", "POI", dataFactory);
				layer.setMaxScale(bigScale);
				layer.setLevel(0);
				layer.setSymbolSource("TYPE");
				try {
					// Key -1 is given the default POI image.
					layer.putImage(-1, symbolProvider.defaultPoi());
					// For example, the airport image goes under TYPE 0 when detailed is set and
					// under TYPE 1 otherwise. Railway is registered under two codes (5 and 7) or
					// three (33, 32 and 34), and bus under four codes in detailed data.
					layer.putImage(detailed ?0:1, symbolProvider.airport());
					layer.putImage(detailed ?5:33, symbolProvider.railway());
					layer.putImage(detailed ?1:5, symbolProvider.bus());
					layer.putImage(detailed ?2:13, symbolProvider.ferry());
					layer.putImage(detailed ?4:35, symbolProvider.subway());
					layer.putImage(detailed ?7:32, symbolProvider.railway());
					if (detailed){
						layer.putImage(3, symbolProvider.bus());
						layer.putImage(6, symbolProvider.bus());
						layer.putImage(8, symbolProvider.bus());
					}else{
						layer.putImage(34, symbolProvider.railway());
					}
				} catch (IOException e) {
					throw new DatasetException("Symbol image not found. "+e.getMessage());
				}
				map.addLayer(layer);
			}
			// Country names from WorldBase1 cover 20000000 upward in the small bold font. From
			// 800000 to 20000000 they come from WorldBase0 in the larger bold font.
			LabelLayer layer=new LabelLayer(dataSource, "WorldBase1", "CountryPoint", dataFactory, "name", colText, p8b, false);
			layer.setMinScale(20000000);
			layer.setScaleFactor(.5);
			layer.setSpacing((short)22);
			layer.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(layer);
			layer=new LabelLayer(dataSource, "WorldBase0", "CountryPoint", dataFactory, "name", colText, p12, false);
			layer.setMinScale(800000);
			layer.setMaxScale(20000000);
			layer.setScaleFactor(.5);
			layer.setSpacing((short)22);
			layer.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(layer);

			layer=new LabelLayer(dataSource, "WorldBase0", "StatePoint", dataFactory, "name", colText, p12, false);
			layer.setMinScale(800000);
			layer.setMaxScale(20000000);
			layer.setScaleFactor(.5);
			layer.setSpacing((short)17);
			layer.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(layer);

			layer=new LabelLayer(dataSource, "WorldBase0", "BuiltUpPoint", dataFactory, "name", colText1, p8b, false);
			layer.setMinScale(800000);
			layer.setMaxScale(20000000);
			layer.setScaleFactor(.9);
			layer.setSpacing((short)17);
			layer.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(layer);

			// Two Base1 settlement label layers split the DISPCLASS values. This one clears bits
			// 9–12, and the next clears bits 0–8, so each value from 0 to 12 keeps its bit in
			// exactly one filter. The first uses p12 with spacing 18, the second p10 with spacing
			// 17.
			LabelLayer placeLabel=new LabelLayer(dataSource, "Base1", "SettlementCenter", dataFactory, "NAME", 0x000000, p12, false);
			placeLabel.setMinScale(bigScale);
			placeLabel.setMaxScale(800000);
			placeLabel.setScaleFactor(2.5);
			placeLabel.setLevel(3);
			placeLabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			placeLabel.setSpacing((short)18);
			// The DISPCLASS index is read from this layer's dataset and reused for the second
			// filter, since both layers read the same class.
			short attrFilter=placeLabel.getDataset().getClassByName("SettlementCenter").indexOfField("DISPCLASS");
			CategoryFilter level1Filter=new CategoryFilter(null, attrFilter);
			level1Filter.setBit((short)9, false);
			level1Filter.setBit((short)10, false);
			level1Filter.setBit((short)11, false);
			level1Filter.setBit((short)12, false);
			placeLabel.setFilter(level1Filter);

			map.addLayer(placeLabel);

			placeLabel=new LabelLayer(dataSource, "Base1", "SettlementCenter", dataFactory, "NAME", 0x000000, p10, false);
			placeLabel.setMinScale(bigScale);
			placeLabel.setMaxScale(800000);
			placeLabel.setScaleFactor(2.5);
			placeLabel.setLevel(3);
			placeLabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			placeLabel.setSpacing((short)17);

			level1Filter=new CategoryFilter(null, attrFilter);
			level1Filter.setBit((short)0, false);
			level1Filter.setBit((short)1, false);
			level1Filter.setBit((short)2, false);
			level1Filter.setBit((short)3, false);
			level1Filter.setBit((short)4, false);
			level1Filter.setBit((short)5, false);
			level1Filter.setBit((short)6, false);
			level1Filter.setBit((short)7, false);
			level1Filter.setBit((short)8, false);
			placeLabel.setFilter(level1Filter);

			map.addLayer(placeLabel);
			// Base0 settlement names below bigScale have no DISPCLASS filter.
			placeLabel=new LabelLayer(dataSource, "Base0", "SettlementCenter", dataFactory, "NAME", colText1, p12, false);
			placeLabel.setMaxScale(bigScale);
			placeLabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			placeLabel.setSpacing((short)18);
			placeLabel.setLevel(0);
			map.addLayer(placeLabel);
			// POI names use the small italic font with simple spacing and the tight spacing of 8.
			placeLabel=new LabelLayer(dataSource, "Base0", "POI", dataFactory, "NAME", colText1, p8i, false);
			placeLabel.setMaxScale(bigScale);
			placeLabel.setLabelStyle(AlignmentMap.SIMPLE_SPACING);
			placeLabel.setSpacing((short)8);
			placeLabel.setLevel(0);
			map.addLayer(placeLabel);
			LabelLayer waterlabel=new LabelLayer(dataSource, "Base1", "Water", dataFactory, "NAME", colText2, p8i, false);
			waterlabel.setMinScale(bigScale);
			waterlabel.setMaxScale(800000);
			waterlabel.setScaleFactor(2.5);
			waterlabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			waterlabel.setSpacing((short)4);
			map.addLayer(waterlabel);

			LabelLayer landuselabel=new LabelLayer(dataSource, "Base1", "OtherLandUse", dataFactory, "NAME", colText3, p8i, false);
			// Land-use and park labels follow bit 4 of the layer flags, like their fill layers, so
			// hiding the areas also hides their names.
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMinScale(bigScale);
			landuselabel.setMaxScale(800000);
			landuselabel.setScaleFactor(2.5);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			landuselabel.setSpacing((short)5);
			map.addLayer(landuselabel);

			// The Park label colour comes from the PARK_BORDER_COLOR key, which defaults to
			// argb(200, 80, 80).
			landuselabel=new LabelLayer(dataSource, "Base1", "Park", dataFactory, "NAME", colPark2, p8i, false);
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMinScale(bigScale);
			landuselabel.setMaxScale(800000);
			landuselabel.setScaleFactor(2.5);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			landuselabel.setSpacing((short)5);
			landuselabel.enableAntiAlias(true);
			map.addLayer(landuselabel);

			landuselabel=new LabelLayer(dataSource, "Base1", "OtherPark", dataFactory, "NAME", colText4, p8i, false);
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMinScale(bigScale);
			landuselabel.setMaxScale(800000);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			landuselabel.setSpacing((short)5);
			map.addLayer(landuselabel);

			waterlabel=new LabelLayer(dataSource, "Base0", "Water", dataFactory, "NAME", colText2, p8i, false);
			waterlabel.setMaxScale(bigScale);
			waterlabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			waterlabel.setSpacing((short)4);
			waterlabel.setLevel(0);
			map.addLayer(waterlabel);

			// At Base0 scales, the land-use and park labels use the relaxed wide spacing style
			// instead of the plain wide style used for Base1.
			landuselabel=new LabelLayer(dataSource, "Base0", "OtherLandUse", dataFactory, "NAME", colText3, p8i, false);
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMaxScale(bigScale);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING_RELAXED);
			landuselabel.setSpacing((short)5);
			landuselabel.setLevel(0);
			map.addLayer(landuselabel);

			landuselabel=new LabelLayer(dataSource, "Base0", "Park", dataFactory, "NAME", colPark2, p8i, false);
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMaxScale(bigScale);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING_RELAXED);
			landuselabel.setSpacing((short)5);
			landuselabel.setLevel(0);
			landuselabel.enableAntiAlias(true);
			map.addLayer(landuselabel);

			landuselabel=new LabelLayer(dataSource, "Base0", "OtherPark", dataFactory, "NAME", colText4, p8i, false);
			landuselabel.setVisible((hideDisabledFlags & 4)!=0);
			landuselabel.setMaxScale(bigScale);
			landuselabel.setLabelStyle(AlignmentMap.WIDE_SPACING_RELAXED);
			landuselabel.setSpacing((short)5);
			landuselabel.setLevel(0);
			map.addLayer(landuselabel);
			// Route numbers are taken from ROUTE_NUMBER. They come from Transportation1 between
			// 40000 and 400000, and from Transportation0 below 40000, matching the road stroke
			// ranges.
			placeLabel=new LabelLayer(dataSource, "Transportation1", "Road", dataFactory, "ROUTE_NUMBER", colText5, p12, false);
			placeLabel.setLevel(2);
			placeLabel.setScaleFactor(2);
			placeLabel.setMinScale(40000);
			placeLabel.setMaxScale(400000);
			placeLabel.setSpacing((short)12);
			placeLabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(placeLabel);

			placeLabel=new LabelLayer(dataSource, "Transportation0", "Road", dataFactory, "ROUTE_NUMBER", colText5, p12, false);
			placeLabel.setScaleFactor(2);
			placeLabel.setMaxScale(40000);
			placeLabel.setSpacing((short)12);
			placeLabel.setLabelStyle(AlignmentMap.WIDE_SPACING);
			map.addLayer(placeLabel);

			// Street names are shown in upper case for every road class below 20000.
			LabelLayer streetLabel=new LabelLayer(dataSource, "Transportation0", "Road", dataFactory, "NAME", colText6, p8, true);
			streetLabel.setLevel(1);
			streetLabel.setMaxScale(20000);
			streetLabel.setLabelText(new LabelLayer.UpperCaseLabelText());
			map.addLayer(streetLabel);

			// Between 20000 and 40000, the filter clears bits 4–7, so only FUNC_CLASS 0–3 roads
			// are named. It reuses the attrFunc index from the Transportation0 Road class.
			LabelLayer streetBorderLabel=new LabelLayer(dataSource, "Transportation0", "Road", dataFactory, "NAME", colText6, p8, true);
			streetBorderLabel.setLevel(1);
			streetBorderLabel.setMinScale(20000);
			streetBorderLabel.setMaxScale(40000);
			streetBorderLabel.setLabelText(new LabelLayer.UpperCaseLabelText());
			CategoryFilter routeFilter=new CategoryFilter(null, attrFunc);
			routeFilter.setBit((short)4, false);
			routeFilter.setBit((short)5, false);
			routeFilter.setBit((short)6, false);
			routeFilter.setBit((short)7, false);
			streetBorderLabel.setFilter(routeFilter);
			map.addLayer(streetBorderLabel);

			// OtherRoad names appear only below 10000.
			LabelLayer otherroadLabel=new LabelLayer(dataSource, "Transportation0", "OtherRoad", dataFactory, "NAME", colText6, p8, true);
			otherroadLabel.setMaxScale(10000);
			otherroadLabel.setScaleFactor(2.0);
			otherroadLabel.setSpacing((short)8);
			map.addLayer(otherroadLabel);

			LabelLayer ferryLabel=new LabelLayer(dataSource, "Transportation0", "Ferry", dataFactory, "NAME", colText7, p8, true);
			ferryLabel.setMaxScale(40000);
			map.addLayer(ferryLabel);
		}
	}

	/**
	 * Maps FUNC_CLASS values to a width and colour. Classes 0 and 1 get w1 and col1, class 2 gets
	 * w1 and col2, class 3 gets w2 and col2, class 4 gets w3 and col2, and classes 5–7 get width 1
	 * and col3. For example, (3, 2, 1) gives widths 3, 3, 3, 2, 1, 1, 1, 1.
	 */
	private static void setMainRoadWidth(StrokeLayer layer, int w1, int w2, int w3, int col1, int col2, int col3) {
		layer.setWidthAttribute("FUNC_CLASS");
		layer.setStyle(0, w1, col1);
		layer.setStyle(1, w1, col1);
		layer.setStyle(2, w1, col2);
		layer.setStyle(3, w2, col2);
		layer.setStyle(4, w3, col2);
		layer.setStyle(5, 1, col3);
		layer.setStyle(6, 1, col3);
		layer.setStyle(7, 1, col3);
	}

	/**
	 * Packs a fully opaque colour with alpha 255 in the top byte. The channels are ORed in without
	 * masking, so each must be between 0 and 255, or it spills into the next channel's bits. For
	 * example, argb(165, 195, 215) gives 0xFFA5C3D7.
	 */
	private static int argb(int red, int green, int blue) {
		return (255<<24)|(red<<16)|(green<<8)|(blue);
	}
}
