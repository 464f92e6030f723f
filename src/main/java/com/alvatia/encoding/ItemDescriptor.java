/*
 * Describes one data item by id, description, encoding name and element count, and derives its
 * byte size from the encoding.
 */
package com.alvatia.encoding;

import com.alvatia.framework.codec.DataTypes;

public class ItemDescriptor {

	private final String id;

	private final String description;

	private final String encoding;

	private final int elementCount;

	public ItemDescriptor(String id, String description, String encoding, int elementCount) {
		this.id = id;
		this.description = description;
		this.encoding = encoding;
		this.elementCount = elementCount;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getEncoding() {
		return encoding;
	}

	public int getElementCount() {
		return elementCount;
	}

	public int getByteSize() {
		// Element size times element count, e.g. 4-byte elements with a count of 3 give 12 bytes.
		return getElementSize() * elementCount;
	}

	public int getElementSize() {
		// Looked up through DataTypes on every call.
		return DataTypes.fromName(encoding).getSize();
	}

}
