/*
 * Mutable bean whose getters return the field and whose setters replace it without checks. The
 * numbers are boxed, so null means unset; getTipAudiences returns the stored array itself, so
 * changes made to it show here.
 */
package com.alvatia.framework.cloud.cloudapi.model;

import com.alvatia.framework.codec.CalendarDate;

/**
 * The user's profile as the cloud holds it. Sex is "male", "female" or absent.
 */
public class UserData {

	private String name;
	private String sex;
	private CalendarDate dateOfBirth;
	private Float weight;
	private Float height;
	private Integer sleepTimeGoal;
	private String[] tipAudiences;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public CalendarDate getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(CalendarDate dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Float getHeight() {
		return height;
	}

	public void setHeight(Float height) {
		this.height = height;
	}

	public Integer getSleepTimeGoal() {
		return sleepTimeGoal;
	}

	/**
	 * Takes an int, so this setter can set the goal but never clear it back to null.
	 */
	public void setSleepTimeGoal(int sleepTimeGoal) {
		this.sleepTimeGoal = sleepTimeGoal;
	}

	public String[] getTipAudiences() {
		return tipAudiences;
	}

	public void setTipAudiences(String[] tipAudiences) {
		this.tipAudiences = tipAudiences;
	}
}
