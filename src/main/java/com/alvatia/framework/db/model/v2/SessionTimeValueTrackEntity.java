/*
 * ORMLite entity linking a named, typed track to a session, its values kept in separate
 * SessionTimeValueEntity rows and reached through the foreign collection.
 */
package com.alvatia.framework.db.model.v2;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Collection;

/**
 * A named track of a session whose values are rows of SessionTimeValueEntity. The type is
 * "FloatTimeValue", "CharTimeValue" or "BoolTimeValue".
 */
@DatabaseTable
public class SessionTimeValueTrackEntity {

  @DatabaseField(generatedId = true, canBeNull = false)
  private Integer id;

  /**
   * Unique together with name, so a session holds each track name once; only the session's id is
   * stored in the row.
   */
  @DatabaseField(canBeNull = false, foreign = true, uniqueCombo = true)
  private SessionEntity session;

  @DatabaseField(canBeNull = false, uniqueCombo = true)
  private String name;

  @DatabaseField(canBeNull = false)
  private String type;

  /**
   * Filled by ORMLite on reads through a DAO, lazily by default; null on an object made with new.
   */
  @ForeignCollectionField
  private Collection<SessionTimeValueEntity> timeValues;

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

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public Collection<SessionTimeValueEntity> getTimeValues() {
    return timeValues;
  }
}
