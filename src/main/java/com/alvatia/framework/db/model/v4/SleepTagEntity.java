/*
 * Maps one tag string attached to a SleepEntity, in SleepTagEntity_v4. The value and sleep columns
 * form one unique combination, so a tag appears at most once per sleep row, and a duplicate create
 * fails.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "SleepTagEntity_v4")
public class SleepTagEntity {

	@DatabaseField(canBeNull = false, generatedId = true)
	private Integer id;

	@DatabaseField(canBeNull = false, uniqueCombo = true)
	private String value;

	/**
	 * Stored as the sleep row's dateYMD key.
	 */
	@DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
	private SleepEntity sleep;

	public Integer getId() {
		return id;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public SleepEntity getSleep() {
		return sleep;
	}

	public void setSleep(SleepEntity sleep) {
		this.sleep = sleep;
	}

}
