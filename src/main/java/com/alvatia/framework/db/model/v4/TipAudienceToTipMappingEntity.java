/*
 * Join row that links one TipEntity to one TipAudienceEntity. The tip and audience columns form
 * one unique combination, so each pair can be linked once, and a repeated create fails.
 */
package com.alvatia.framework.db.model.v4;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class TipAudienceToTipMappingEntity {

	/**
	 * The database generates this key, and no getter exposes it.
	 */
	@DatabaseField(generatedId = true)
	private Integer id;

	@DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
	private TipEntity tip;

	@DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
	private TipAudienceEntity audience;

	public TipEntity getTip() {
		return tip;
	}

	public void setTip(TipEntity tip) {
		this.tip = tip;
	}

	public TipAudienceEntity getAudience() {
		return audience;
	}

	public void setAudience(TipAudienceEntity audience) {
		this.audience = audience;
	}

}
