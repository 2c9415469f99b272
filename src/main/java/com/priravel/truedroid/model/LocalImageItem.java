/*
 * Extends the library's image item with a local file path and album ID, kept in plain fields to
 * satisfy ILocalItem.
 */
package com.priravel.truedroid.model;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.ImageItem;
import org.fourthline.cling.support.model.item.Item;

/**
 * 
 * 扩建图片类
 * 
 */
public class LocalImageItem extends ImageItem implements ILocalItem {
	
	private String mFilePath;
	private long mAlbumId = -1;

	public LocalImageItem() {
		super();
	}
	
	/**
	 * Calls parent.getId(), so a null parent throws before the superclass runs.
	 */
	public LocalImageItem(String id, Container parent, String title, String creator, Res... resource) {
		super(id, parent.getId(), title, creator, resource);
	}
	
	/**
	 * Copies only what the superclass copies, so the file path stays null and the album ID stays
	 * -1.
	 */
	public LocalImageItem(Item other) {
		super(other);
	}
	
	@Override
	public void setFilePath(String filePath){
		mFilePath = filePath;
	}
	
	@Override
	public String getFilePath() {
		return mFilePath;
    }

	@Override
	public void setAlbumId(long albumId) {
		mAlbumId = albumId;
	}

	@Override
	public long getAlbumId() {
		return mAlbumId;
	}
}
