/*
 * Plain holder for one background image row: its file ID, path and a selection flag.
 */
package com.om.mahalaxmi.namo;

public class GalleryInfo
{
    boolean isSelected;
    int fileID;
    String filePath;
}
