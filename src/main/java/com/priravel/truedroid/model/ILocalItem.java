/*
 * Gives media items common file path and album ID accessors.
 */
package com.priravel.truedroid.model;

/**
 * 
 * 扩建接口，实现多媒体存储地址
 * 
 */
public interface ILocalItem {

	void setFilePath(String filePath);
	String getFilePath();
	void setAlbumId(long id);
	long getAlbumId();
}
