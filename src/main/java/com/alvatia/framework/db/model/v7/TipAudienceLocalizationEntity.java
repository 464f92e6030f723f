/*
 * Maps one row of an ORMLite table that holds an audience's name in a single locale. ORMLite
 * builds it through the no-argument constructor and fills the fields directly. The audience is
 * stored as a foreign reference to TipAudienceEntity, and every column except the generated id
 * must be set before the row is stored, since none of them may be null.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The name of a tip audience in one locale.
 */
@DatabaseTable
public class TipAudienceLocalizationEntity {

    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;

    /**
     * As a foreign field, this row keeps only the audience's id. An entity read back from the
     * table holds an audience object with just its id set, unless that object is refreshed.
     */
    @DatabaseField(canBeNull = false, foreign = true)
    private TipAudienceEntity audience;

    @DatabaseField(canBeNull = false)
    private String locale;

    @DatabaseField(canBeNull = false)
    private String name;

    public TipAudienceLocalizationEntity() {
    }

    public TipAudienceLocalizationEntity(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public TipAudienceEntity getAudience() {
        return audience;
    }

    public void setAudience(TipAudienceEntity audience) {
        this.audience = audience;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
