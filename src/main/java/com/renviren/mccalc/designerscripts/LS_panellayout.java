/*
 * Runs the general designer script for the panel layout, setting a 0.3 scale rate and then scaling
 * the whole views map with it.
 */
package com.renviren.mccalc.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_panellayout {
	public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, 
		int width, int height, float scale) {
			// Must precede scaleAll, which follows with the rate now in place.
			LayoutBuilder.setScaleRate(0.3d);
			LayoutBuilder.scaleAll(views);
		
		
	}
}
