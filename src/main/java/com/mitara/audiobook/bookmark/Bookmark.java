/*
 * Holds a named audiobook position as a zero-based part index plus an offset within that part,
 * with accessors formatted for display.
 */
package com.mitara.audiobook.bookmark;

import com.mitara.audiobook.utils.Convert;

public class Bookmark {

	public String name;

	public int partIndex;
	public int partPosition;

	public Bookmark(String name, int partIndex, int partPosition) {
		this.name = name;
		this.partIndex = partIndex;
		this.partPosition = partPosition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Adds one so parts are shown counted from 1; stored index 0 displays as "1".
	 */
	int getPartIndex() {
		return partIndex + 1;
	}

	String getPartPosition() {
		return Convert.toFormattedTimeWithoutZeros(partPosition);
	}
}
