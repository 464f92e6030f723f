/*
 * Mutable holder for the user's profile: sex, name, birth date, optional weight and height, a
 * sleep goal in minutes and a list of tip audience identifiers. The sleep goal and tip audience
 * setters reject bad input. equals compares every field, with null-safe checks for the nullable
 * fields.
 */
package com.alvatia.framework.user;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.text.TextUtils;

import com.alvatia.framework.codec.CalendarDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Personal information of the user.
 */
public class PersonalInfo {

	public enum Sex {
		FEMALE, MALE, UNDEFINED
	}

	/**
	 * Defaults to UNDEFINED and not null, so a freshly built object already has a usable sex
	 * value.
	 */
	private Sex sex = Sex.UNDEFINED;

	private String name;

	private CalendarDate dateOfBirth;

	/**
	 * Boxed Float, so null can mean "not given". UserDataStorage stores null by removing the key.
	 */
	private Float weight;

	private Float height;

	/**
	 * Minutes, going by the setter's parameter; a new object starts at 0.
	 */
	private int sleepTimeGoal;

	/**
	 * Starts as an empty list so equals and storage code can read it without a null check. The
	 * setter keeps the caller's list by reference.
	 */
	private List<String> tipAudiences = new ArrayList<>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public CalendarDate getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(CalendarDate dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Sex getSex() {
		return sex;
	}

	public void setSex(Sex sex) {
		checkNotNull("Sex cannot be null");
		this.sex = sex;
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

	public int getSleepTimeGoal() {
		return sleepTimeGoal;
	}

	public void setSleepTimeGoal(int sleepTimeGoalInMinutes) {
		// Zero is accepted, so 0 minutes is valid, but -1 throws IllegalArgumentException.
		checkArgument(sleepTimeGoalInMinutes >= 0, "Sleep time goal must be greater or equal to zero");
		this.sleepTimeGoal = sleepTimeGoalInMinutes;
	}

	public List<String> getTipAudiences() {
		return tipAudiences;
	}

	public void setTipAudiences(List<String> tipAudiences) {
		checkNotNull(tipAudiences, "Tip audiences cannot be null");
		this.tipAudiences = tipAudiences;
	}

	@Override
	public boolean equals(Object object) {
		if (object instanceof PersonalInfo) {
			PersonalInfo otherPersonalInfo = (PersonalInfo) object;

			// Lists count as equal when their sizes match and the other contains every element of
			// this one, so order is ignored: [a, b] equals [b, a].
			boolean tipAudiencesEqual = otherPersonalInfo.tipAudiences.size() == tipAudiences.size()
					&& otherPersonalInfo.tipAudiences.containsAll(tipAudiences);

			// TextUtils.equals treats two null names as equal, just as objectsEqual does for the
			// other nullable fields.
			return TextUtils.equals(otherPersonalInfo.name, name) && objectsEqual(otherPersonalInfo.dateOfBirth, dateOfBirth)
					&& objectsEqual(otherPersonalInfo.sex, sex) && objectsEqual(otherPersonalInfo.weight, weight)
					&& objectsEqual(otherPersonalInfo.height, height) && otherPersonalInfo.sleepTimeGoal == sleepTimeGoal
					&& tipAudiencesEqual;
		} else {
			return false;
		}
	}

	/**
	 * Null-safe comparison: two nulls are equal, and a null against a non-null value is not.
	 */
	private boolean objectsEqual(Object object1, Object object2) {
		if (object1 != null) {
			return object1.equals(object2);
		} else {
			return object2 == null;
		}
	}
}
