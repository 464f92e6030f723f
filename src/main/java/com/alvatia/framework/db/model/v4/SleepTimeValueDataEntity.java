/*
 * ORMLite entity keeping a named series of a sleep in one row as packed time-value records, with
 * dataType naming the value format. Its table name is fixed to SleepTimeValueDataEntity_v4.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named time-value series of a sleep, packed as in SessionTimeValueTrackEntity.
 */
@DatabaseTable(tableName = "SleepTimeValueDataEntity_v4")
public class SleepTimeValueDataEntity {

	@DatabaseField(generatedId = true, canBeNull = false)
	private Integer id;

	/**
	 * Unique together with name, so series names don't repeat within one sleep.
	 */
	@DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
	private SleepEntity sleep;

	@DatabaseField(canBeNull = false, uniqueCombo = true)
	private String name;

	@DatabaseField(canBeNull = false)
	private String dataType;

	/**
	 * Native byte order, so readers need the writer's order. With 4-byte values a record is 12
	 * bytes; a 36-byte array holds 3 records.
	 */
	@DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
	private byte[] data;

	public Integer getId() {
		return id;
	}

	public SleepEntity getSleep() {
		return sleep;
	}

	public void setSleep(SleepEntity sleep) {
		this.sleep = sleep;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	/**
	 * Returns the stored array, not a copy; setData keeps the caller's reference too.
	 */
	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
