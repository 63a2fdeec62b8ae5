/*
 * Plain holder for one audio entry's ID, playlist flag, texts, icon and file.
 */
package com.om.mahalaxmi.namo;

public class AartiInfo {
	protected int id;
	protected boolean isDefaultPlaylist;
	protected String title;
	protected String description;
	protected String icon;
	protected String audioFile;
}
