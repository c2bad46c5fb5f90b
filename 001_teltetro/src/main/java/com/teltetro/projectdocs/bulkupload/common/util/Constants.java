/*
 * Holds one shared string constant, the arrow "-->", named as a folder path separator.
 */
package com.teltetro.projectdocs.bulkupload.common.util;

public class Constants {
	
	public static final String FOLDER_PATH_SEPARATOR = "-->";
}
