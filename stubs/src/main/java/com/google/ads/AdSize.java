package com.google.ads;

/**
 * Stand-in for AdMob's AdSize (the AdMob SDK can't be had here): a width and a height in dp,
 * where -1 means full width and -2 automatic height.
 */
public class AdSize {
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;
	public static final AdSize BANNER = new AdSize(320, 50);

	private final int width;
	private final int height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isFullWidth() {
		return width == FULL_WIDTH;
	}

	public boolean isAutoHeight() {
		return height == AUTO_HEIGHT;
	}
}
