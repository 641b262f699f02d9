/*
 * Converts names by swapping characters one at a time, lists a directory's entries as display
 * names, takes the last segment of a slash-separated path, creates the directories a path needs,
 * and looks up an Android resource id by name. Each of the three process methods runs its
 * per-character helper over the whole string, and getDescendantFileName passes every listed name
 * through processToShowName.
 */
package com.lanriro.ixnezo.file;

import android.content.Context;

import java.io.File;

public class FileManager {

	private static final String TAG = "FileManager";

	public static final String DIRECTORY_RAW = "raw";
	public static final String DIRECTORY_DRAWABLE = "drawable";

	private static final String TOKEN_DOT = ".";
	private static final String TOKEN_UNDERLINE = "_";
	private static final String TOKEN_APOSTROPHE = "'";
	private static final String TOKEN_OPEN_BLANKET = "(";
	private static final String TOKEN_CLOSE_BLANKET = ")";
	private static final String TOKEN_HIFIN = "-";
	private static final char TOKEN_SINGLE_SPLASH = '/';
	private static final String TOKEN_SPACE = " ";
	private static final String TOKEN_COMMA = ",";
	private static final String TOKEN_SPLASH = "/";

	/**
	 * listFiles yields null when the path is not a readable directory, so both that case and an
	 * empty directory return an empty array instead of null.
	 */
	public static String[] getDescendantFileName(String filePath) {
		File targetFileDir = new File(filePath);
		File[] descendantFiles = targetFileDir.listFiles();
		String[] descendantFileNameList;
		
		if (descendantFiles == null || descendantFiles.length <= 0) {
			descendantFileNameList = new String[0];
		} else {
			descendantFileNameList = new String[descendantFiles.length];
			
			for (int i = 0; i < descendantFileNameList.length; i++) {
				descendantFileNameList[i] = FileManager.processToShowName(descendantFiles[i].getName());
			}
		}

		return descendantFileNameList;
	}

	/**
	 * Each space, apostrophe, parenthesis, hyphen or comma becomes an underscore, so "Tom's
	 * (big)-box" gives "Tom_s__big__box".
	 */
	public static String processToIconGifName(String s) {
		String iconName = "";
		for (int i = 0; i < s.length(); i++) {
			iconName += getSymbolToUnderline(s.substring(i, i + 1));
		}
		return iconName;
	}

	public static String processToFileName(String s) {
		String iconName = "";
		for (int i = 0; i < s.length(); i++) {
			iconName += getSpaceToUnderline(s.substring(i, i + 1));
		}
		return iconName;
	}

	/**
	 * Undoes processToFileName only for names that had no underscores of their own, because every
	 * underscore turns into a space.
	 */
	public static String processToShowName(String s) {
		String showName = "";
		for (int i = 0; i < s.length(); i++) {
			showName += getUnderlineToSpace(s.substring(i, i + 1));
		}
		return showName;
	}

	public static String getSymbolToUnderline(String s) {
		return (s.equals(TOKEN_SPACE) || s.equals(TOKEN_APOSTROPHE) || s.equals(TOKEN_OPEN_BLANKET) || s.equals(TOKEN_CLOSE_BLANKET) || s.equals(TOKEN_HIFIN) || s.equals(TOKEN_COMMA))? TOKEN_UNDERLINE : s;
	}

	public static String getUnderlineToSpace(String s) {
		return (s.equals(TOKEN_UNDERLINE))? TOKEN_SPACE : s;
	}

	public static String getSpaceToUnderline(String s) {
		return (s.equals(TOKEN_SPACE))? TOKEN_UNDERLINE : s;
	}

	/**
	 * The collected name restarts at each slash, leaving what follows the last one: "a/b/c.png"
	 * gives "c.png", and a trailing slash gives "".
	 */
	public static String getFilenameFromPath(String path) {
		String filename = "";

		for (int i = 0; i < path.length(); i++) {
			if (path.charAt(i) != TOKEN_SINGLE_SPLASH) {
				filename += path.charAt(i);
			} else {
				filename = "";
			}
		}

		return filename;
	}

	/**
	 * Without a trailing slash the last segment counts as a file name and only its parent is made,
	 * so "a/b/c.txt" creates "a/b"; such a path needs at least one slash for the substring call to
	 * work.
	 */
	public static void createFileForAPath(String path) {
		if (!path.endsWith(FileManager.TOKEN_SPLASH)) {
			String newPath = path.substring(0, path.lastIndexOf(FileManager.TOKEN_SPLASH));
			new File(newPath).mkdirs();
		} else {
			new File(path).mkdirs();
		}
	}
	
	public static int getResourcesId(Context context, String filename, String foldername) {
		String packagename = context.getPackageName();

		// When the last dot lies past index 9 the final segment is dropped, e.g.
		// "com.lanriro.ixnezo" has its last dot at 11 and becomes "com.lanriro", and resources are
		// then looked up under that shorter name.
		if (packagename.lastIndexOf(TOKEN_DOT) > 9) {
			packagename = packagename.substring(0, packagename.lastIndexOf(TOKEN_DOT));
		}

		return context.getResources().getIdentifier(filename, foldername, packagename);
	}
}
