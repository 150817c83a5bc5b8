/*
 * A serializable record of one design entry: its font text, its index (used in the image file name
 * and in the request), and the key sent with the download request.
 */
package com.ralrilia;

import java.io.Serializable;

public class DesignItem implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String _font;
	private Integer _index;
	private String _key;

	public Integer get_index() {
		return _index;
	}

	public void set_index(Integer index) {
		this._index = index;
	}

	public String get_font() {
		return _font;
	}

	public void set_font(String font) {
		this._font = font;
	}

	public String get_key() {
		return _key;
	}

	public void set_key(String key) {
		this._key = key;
	}
}
