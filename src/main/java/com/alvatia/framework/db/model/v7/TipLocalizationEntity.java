/*
 * Maps one ORMLite row that holds a tip's title and text in a single locale, tied to its TipEntity
 * by a foreign reference. All columns except the generated id are declared not null, so tip,
 * locale, title and text must all be set before the row is stored.
 */
package com.alvatia.framework.db.model.v7;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The title and text of a tip in one locale.
 */
@DatabaseTable
public class TipLocalizationEntity {

    @DatabaseField(generatedId = true, canBeNull = false)
    private Integer id;

    @DatabaseField(canBeNull = false, foreign = true)
    private TipEntity tip;

    @DatabaseField(canBeNull = false)
    private String locale;

    @DatabaseField(canBeNull = false)
    private String title;

    @DatabaseField(canBeNull = false)
    private String text;

    public TipLocalizationEntity() {
    }

    /**
     * Builds an entity with only the id set and leaves tip, locale, title and text null. Storing
     * it as a new row therefore fails until the setters have filled those fields.
     */
    public TipLocalizationEntity(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public TipEntity getTip() {
        return tip;
    }

    public void setTip(TipEntity tip) {
        this.tip = tip;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
