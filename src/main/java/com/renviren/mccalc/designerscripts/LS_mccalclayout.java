/*
 * Runs the general designer script for this layout, passing all views to the layout builder's
 * scaleAll at a fixed 0.3 scale rate.
 */
package com.renviren.mccalc.designerscripts;

import anywheresoftware.b4a.keywords.LayoutBuilder;

import java.util.LinkedHashMap;

public class LS_mccalclayout {
	public static void LS_general(LinkedHashMap<String, LayoutBuilder.ViewWrapperAndAnchor> views, 
		int width, int height, float scale) {
			// The rate is set before scaleAll so that call scales with 0.3.
			LayoutBuilder.setScaleRate(0.3d);
			LayoutBuilder.scaleAll(views);
		
		
	}
}
