/*
 * Resource and locale lookups that Configurations forwards to by name or id, returning whatever
 * the implementation yields; assets and raw resources are opened as streams the caller must close.
 */
package com.eldaren.email.platform.environment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract layer for all resource accessing.
 */
public interface IResources {
	String getMenuName(String menuName);

	String getRawString(String resId);

	String getAppVersion();

	String getBuildNumber();

	String getLocalizedString(String resName);

	String getColorName(String resName);

	String getDimenName(String resName);

	String getIconPath(String resName);

	String getStyleName(String resName);

	String getLayoutName(String resName);

	String getPluralString(String resName);

	/**
	 * Configurations has no forwarding method for this one, so it can be reached only through an
	 * IResources reference.
	 */
	String getQuantityString(String resName);

	InputStream openAsset(String assetName) throws IOException;

	String getFormatString(String name);

	String getAnimName(String name);

	String getStringById(int resId);

	String getLanguage();

	String getCountry();

	String getTimeZone();

	InputStream openRawResource(String resName) throws FileNotFoundException;

	String[] getLocales();
}
