/*
 * Holds only a caller-chosen string key; the table name comes from the class name, the same name
 * the class of this name in package v3 gets.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceEntity {

	@DatabaseField(id = true, canBeNull = false)
	private String id;

	public TipAudienceEntity() {}

	public TipAudienceEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

}
