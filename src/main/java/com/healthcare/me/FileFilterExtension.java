package com.healthcare.me;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the file names that end in "." and the given extension, e.g. "abc_12.js" for "js" but
 * not "abc_12_measure.json".
 */
public class FileFilterExtension implements FilenameFilter {
	String extension;

	public FileFilterExtension(String extension) {
		this.extension = "." + extension;
	}

	public boolean accept(File dir, String name) {
		return name.endsWith(extension);
	}
}
