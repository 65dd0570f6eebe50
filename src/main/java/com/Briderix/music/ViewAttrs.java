package com.Briderix.music;

/**
 * The styleables of the app's own views, from res/values/attrs.xml.
 */
final class ViewAttrs {
	
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
	
}
