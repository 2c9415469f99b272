/*
 * Extends the library's audio item with a local file path and album ID, implementing ILocalItem
 * through plain field storage.
 */
package com.priravel.truedroid.model;

import org.fourthline.cling.support.model.Res;
import org.fourthline.cling.support.model.container.Container;
import org.fourthline.cling.support.model.item.AudioItem;
import org.fourthline.cling.support.model.item.Item;

/**
 * 
 * 扩建音频类
 * 
 */
public class LocalAudioItem extends AudioItem implements ILocalItem {
	
	private String mFilePath;
	/**
	 * getAlbumId returns -1 until setAlbumId is called.
	 */
	private long mAlbumId = -1;
	
	public LocalAudioItem() {
		super();
	}
	
	/**
	 * Passes parent.getId() to the superclass, so parent must not be null.
	 */
	public LocalAudioItem(String id, Container parent, String title, String creator, Res... resource) {
		super(id, parent.getId(), title, creator, resource);
	}
	
	public LocalAudioItem(Item other) {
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
	public void setAlbumId(long id) {
		mAlbumId = id;
	}

	@Override
	public long getAlbumId() {
		return mAlbumId;
	}
}
