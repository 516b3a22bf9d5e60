/*
 * Holds one spot's settings. The defaults stand until SettingsApiLogic copies in what the server
 * sent and calls setLoaded(true), so isLoaded tells a server answer apart from the plain defaults.
 */
package jp.co.quatevan.smartphone.sdk.entity;

/**
 * A spot's settings from the SSP's server.
 */
public class Settings {
	/**
	 * The ad's background colour, such as "#FFFFFF".
	 */
	public String backgroundColor = "";

	/**
	 * Seconds between ad loads; negative loads the ad once only.
	 */
	public int rotationInterval = -1;

	/**
	 * Whether ad requests send the device's location.
	 */
	public boolean gpsFlag = false;

	private boolean loaded = false;

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
}
