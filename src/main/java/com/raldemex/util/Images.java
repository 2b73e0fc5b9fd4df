package com.raldemex.util;

/**
 * Names of the common images, for {@link Resources#getCommonIcon(String)}.
 */
public class Images {

	/** The 460x310 background of the About panel */
	public static final String RALDEMEX_ABOUT_IMAGE_460x310 = "raldemex_about_460x310.png";

	/** A 16x16 help icon */
	public static final String HELP = "help_16x16.png";
}
