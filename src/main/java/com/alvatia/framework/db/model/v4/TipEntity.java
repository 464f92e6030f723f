/*
 * Maps a tip keyed by a caller-chosen string id, with a not-null icon resource name. Two child
 * collections are filled on read: tags from TipTagEntity rows, and audience links from
 * TipAudienceToTipMappingEntity rows whose tip field holds this id. The table name derives from
 * the class name, which matches the class of this name in package v3.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

@DatabaseTable
public class TipEntity {

	/**
	 * There is no setter, so the id comes only from the string constructor or from a read row.
	 */
	@DatabaseField(id = true, canBeNull = false)
	private String id;

	@DatabaseField(canBeNull = false)
	private String iconResourceName;

	@ForeignCollectionField
	private Collection<TipTagEntity> tags;

	@ForeignCollectionField
	private Collection<TipAudienceToTipMappingEntity> audiences;

	/**
	 * ORMLite needs this constructor to build objects when reading rows.
	 */
	public TipEntity() {}

	public TipEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getIconResourceName() {
		return iconResourceName;
	}

	public void setIconResourceName(String iconResourceName) {
		this.iconResourceName = iconResourceName;
	}

	public Collection<TipTagEntity> getTags() {
		return tags;
	}

	public void setTags(Collection<TipTagEntity> tags) {
		this.tags = tags;
	}

	public Collection<TipAudienceToTipMappingEntity> getAudiences() {
		return audiences;
	}

	public void setAudiences(Collection<TipAudienceToTipMappingEntity> audiences) {
		this.audiences = audiences;
	}

}
