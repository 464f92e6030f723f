/*
 * Mutable user profile whose id, email and creation time are set at construction, while the other
 * fields are set later through setters. Times come in and go out as seconds in a double but are
 * stored as Date objects in milliseconds.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import com.alvatia.framework.codec.CalendarDate;

import java.util.Date;

public class User {

	private int id;
	private String email;
	private int sleepTimeGoal;
	private String[] tipAudiences;
	private String gender;
	private CalendarDate dateOfBirth;
	private float height;
	private float weight;
	private Date created;
	private Date updated;

	public User(int id, String email, double created) {
		this.id = id;
		this.email = email;
		// Seconds are scaled to milliseconds and truncated by the long cast, for example 1.2345
		// becomes 1234 ms.
		this.created = new Date((long)(created * 1000.0));
	}

	public void setSleepTimeGoal(int sleepTimeGoal) {
		this.sleepTimeGoal = sleepTimeGoal;
	}

	public void setTipAudiences(String[] tipAudiences) {
		this.tipAudiences = tipAudiences;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setDateOfBirth(CalendarDate dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setHeight(float height) {
		this.height = height;
	}

	public void setWeight(float weight) {
		this.weight = weight;
	}

	/**
	 * Uses the same seconds-to-milliseconds truncation as the constructor; getUpdated depends on
	 * this having been called, because updated starts as null.
	 */
	public void setUpdated(double updated) {
		this.updated = new Date((long)(updated * 1000.0));
	}

	public int getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public int getSleepTimeGoal() {
		return sleepTimeGoal;
	}

	public String[] getSelectedTipAudiences() {
		return tipAudiences;
	}

	public String getGender() {
		return gender;
	}

	public CalendarDate getDateOfBirth() {
		return dateOfBirth;
	}

	public float getHeight() {
		return height;
	}

	public float getWeight() {
		return weight;
	}

	/**
	 * Gives back whole milliseconds as seconds, so a creation time of 1.2345 reads back as 1.234.
	 */
	public double getCreated() {
		return created.getTime() / 1000.0;
	}

	public double getUpdated() {
		return updated.getTime() / 1000.0;
	}
}
