/*
 * ORMLite entity keeping a whole session track in one row as a packed byte array, with dataType
 * naming the value format. With no tableName, the table takes the simple class name, shared by any
 * entity class of this name that sets none.
 */
package com.alvatia.framework.db.model.v6;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A named time-value track of a session: [float64 time][value in dataType] records, packed
 * in native byte order. Names are unique within a session.
 */
@DatabaseTable
public class SessionTimeValueTrackEntity {

    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;

    /**
     * Unique together with name, so track names don't repeat within a session; the row stores only
     * the session's id.
     */
    @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
    private SessionEntity session;

    @DatabaseField(canBeNull = false, uniqueCombo = true)
    private String name;

    @DatabaseField(canBeNull = false)
    private String dataType;

    /**
     * Stated as BYTE_ARRAY for ORMLite. A record is 8 bytes of time plus the value, so with 1-byte
     * values 50 records take 450 bytes.
     */
    @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
    private byte[] data;

    public Integer getId() {
        return id;
    }

    public SessionEntity getSession() {
        return session;
    }

    public void setSession(SessionEntity session) {
        this.session = session;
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
     * Returns the stored array, not a copy: changing it changes this entity.
     */
    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
