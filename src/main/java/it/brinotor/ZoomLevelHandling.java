/*
 * Maps zoom steps onto a table of map square side lengths and converts table entries into
 * meters-per-unit values. findCurrentIndex locates the current map width in the table; the zoom-in
 * and zoom-out helpers then move two entries at a time to an even index; the public getters turn
 * the chosen entry into a zoom ratio, a square side or an MPU. chartProportionalValue is shared
 * static state that starts at -1. getMinMPU, getMaxMPU and getSonarChartThreshold set it to
 * chartSide/256 on first use, so findCurrentIndex and getNextSquareSideAfterZoom need it set
 * beforehand.
 */
package it.brinotor;

import it.brinotor.map.MapInfos;
import it.brinotor.settings.SettingsData;

public class ZoomLevelHandling {
	
	public static double chartProportionalValue = -1;
	public static final int NUMBER_OF_ZOOM_LEVELS = 31;
	/**
	 * Highest index used by getMaxMPU and getMpuForBrinotorZoom; the table has entries past it,
	 * which zoom out can reach.
	 */
	private static final int MAX_ZOOM_LEVEL_INDEX = 30;
	private static final int SONAR_CHART_THRESHOLD = 12;
	public enum ZoomType{ZOOM_IN,ZOOM_OUT};
	public static final float MIN_METERS_PER_UNITS = 0.973f;
	// Square side values for each zoom level
	public static final double[] zoomLevelsTable = new double[] { 126,166,250,332,498,662,994,1324,1986,2646,3970,
		5292,7938,10582,15874,21164,31748,42328,63494,84656,
		126984,169310,253966,338620,507930,677238,1015858,1354474,2031712,
		2708946,4063420,5417892,8126838
	};

	private static int getNextTableIndex(ZoomType zoomType, MapInfos mapInfos) {
		int nextZoomTableIndex = -1;
		switch (zoomType) {
		case ZOOM_IN:
			nextZoomTableIndex = getNextTableIndexForZoomIn(mapInfos);
			break;
		case ZOOM_OUT:
			nextZoomTableIndex = getNextTableIndexForZoomOut(mapInfos);
			break;
		}
		return nextZoomTableIndex;
	}
	
	private static int getNextTableIndexForZoomIn(MapInfos mapInfos) {
		int MIN_TABLE_ELEMENT_INDEX = 0;
		int zoomIndex = findCurrentIndex(mapInfos);
		// Steps two entries down, moves odd results one lower and floors at 0; for example, index
		// 7 gives 5 and then 4, and index 1 gives -1, which is odd in Java, then 0.
		int nextZoomTableIndex = zoomIndex - 2;
		if (nextZoomTableIndex%2==0) {
			if (nextZoomTableIndex > MIN_TABLE_ELEMENT_INDEX){
				zoomIndex = nextZoomTableIndex;
			}
			else {
				zoomIndex = MIN_TABLE_ELEMENT_INDEX;
			}
		}
		else {
			if (nextZoomTableIndex - 1 > MIN_TABLE_ELEMENT_INDEX){
				zoomIndex = nextZoomTableIndex - 1;
			}
			else {
				zoomIndex = MIN_TABLE_ELEMENT_INDEX;
			}
		}
	
		SettingsData settings = SettingsData.getInstance(BrinotorApplication.getAppContext());
		boolean easyViewOn = settings.easyView;
		// Without easy view the two smallest entries are unreachable, so a result of 0 is raised
		// to 2.
		if (easyViewOn == false) {
			if (zoomIndex < 2) {
				zoomIndex = 2;
			}
		} else {
			if (zoomIndex < 0) {
				zoomIndex = 0;
			}
		}
		return zoomIndex;
	}

	private static int getNextTableIndexForZoomOut(MapInfos mapInfos) {
		int zoomIndex = findCurrentIndex(mapInfos);
		int tableLength = zoomLevelsTable.length;
		int MAX_TABLE_ELEMENT_INDEX = zoomLevelsTable.length - 1;
		// Steps two entries up, moves odd results one higher and caps at the last table index; for
		// example, 7 gives 9 and then 10, and 31 gives 33 and then 32.
		int nextZoomTableIndex = zoomIndex + 2;
		if (nextZoomTableIndex%2==0) {
			if (nextZoomTableIndex<tableLength){
				zoomIndex = nextZoomTableIndex;
			}
			else {
				zoomIndex = MAX_TABLE_ELEMENT_INDEX;
			}
		} 
		else {
			if (nextZoomTableIndex + 1 <= MAX_TABLE_ELEMENT_INDEX){
				zoomIndex = nextZoomTableIndex + 1;
			}
			else {
				zoomIndex = MAX_TABLE_ELEMENT_INDEX;
			}
		}
		return zoomIndex;
	}

	public static int findCurrentIndex(MapInfos mapInfos) {
		int zoomIndex = -1;
		// Picks the largest entry not above the current side, relying on the table being
		// ascending; a width of 1000 with chartProportionalValue 2 gives side 500 and index 4
		// (498). Returns -1 when the side is below the first entry.
		double currentSquareSideInMM = (mapInfos.getEast() - mapInfos.getWest()) / chartProportionalValue;
		
		for (int i = 0; i < zoomLevelsTable.length; i++) {
			if (zoomLevelsTable[i]/currentSquareSideInMM <= 1) {
				zoomIndex = i;
			}
			else {
				break;
			}
		}
		return zoomIndex;
	}

	public static double getNextZoomValue(ZoomType zoomType,	MapInfos mapInfos) {
		// Worked example: chartSide 512 gives ratio 2, and entry 4 scales to 996, so a width of
		// 1992 yields 2.0; a negative result becomes 1.
		double squareRatio = (BrinotorApplication.chartSide/256.0);
		int nextTableIndex = getNextTableIndex(zoomType, mapInfos);
		double nextSquareSideInMM = zoomLevelsTable[nextTableIndex] * squareRatio;
		double current100Km = ((double) mapInfos.getEast() - mapInfos.getWest());
		double zoomValue = current100Km/nextSquareSideInMM;
		if(zoomValue < 0){
			zoomValue = 1;
		}
		return zoomValue;
	}

	public static double getNextSquareSideAfterZoom(ZoomType zoomType, MapInfos mapInfos) {
		int nextTableIndex = getNextTableIndex(zoomType, mapInfos);
		return (zoomLevelsTable[nextTableIndex] * chartProportionalValue);
	}
	
	public static double getMinMPU(boolean easyViewFlag){
		if(chartProportionalValue == -1)
			chartProportionalValue = BrinotorApplication.chartSide/256.0;
		
		double minMPU = -1;
		
		if(!easyViewFlag) {
			// With chartProportionalValue at chartSide/256 this reduces to entry/256, for example
			// 250/256 without easy view.
			minMPU =(zoomLevelsTable[2] * chartProportionalValue)/BrinotorApplication.chartSide;
		}
		else {
			minMPU =(zoomLevelsTable[0] * chartProportionalValue)/BrinotorApplication.chartSide;
		}
		
		return minMPU;
	}
	
	public static double getMaxMPU(){
		if(chartProportionalValue == -1)
			chartProportionalValue = BrinotorApplication.chartSide/256.0;
		
		return (zoomLevelsTable[MAX_ZOOM_LEVEL_INDEX] * chartProportionalValue)/BrinotorApplication.chartSide;
	}
	
	public static double getSonarChartThreshold(){
		if(chartProportionalValue == -1)
			chartProportionalValue = BrinotorApplication.chartSide/256.0;
		
		return (zoomLevelsTable[SONAR_CHART_THRESHOLD] * chartProportionalValue)/BrinotorApplication.chartSide;
	}

	/**
	 * Returns the mpu for an inZoom in BrinotorScale.
	 * @param inZoom	Zoom as in BrinotorScale
	 * @param isTablet	Tablet or not
	 * @return	mpu related to the zoom level
	 */
	public static float getMpuForBrinotorZoom(int inZoom, boolean isTablet) {
		int index, side, offset=-1;
		float ret;
		
		// Non-positive zooms take the fixed minimum. Otherwise the index is 2·zoom, plus 2 without
		// easy view, plus an offset of -1 on a phone or +1 on a tablet, capped at 30; for example,
		// phone zoom 1 without easy view gives index 3, side 331 and about 1.293.
		if(inZoom <= 0){
			ret = MIN_METERS_PER_UNITS;
		}
		else{
			if(isTablet)
				offset = 1;
			index = MAX_ZOOM_LEVEL_INDEX;
			SettingsData settings = SettingsData.getInstance(BrinotorApplication.getAppContext());
			boolean easyViewOn = settings.easyView;
			if (easyViewOn == false) {
				if (inZoom*2 + 2 + offset < MAX_ZOOM_LEVEL_INDEX)
					index = inZoom*2 + 2 + offset;
			} else {
				if (inZoom*2 + offset < MAX_ZOOM_LEVEL_INDEX)
					index = inZoom*2 + offset;
			}
			side = (int)(zoomLevelsTable[index] - 1);
			ret = (float)(side/256.0);
		}
		return ret;
	}

}
