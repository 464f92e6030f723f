/*
 * Saves a PersonalInfo to SharedPreferences with one key per field, plus a flag recording whether
 * the stored info has been marked as uploaded. On construction, if nothing has been saved yet, it
 * writes the supplied defaults and marks them uploaded. savePersonalInfo clears that flag before
 * writing, and markPersonalInfoUploaded sets it again. A missing birth date, weight or height is
 * stored as a missing key, not as a placeholder value.
 */
package com.alvatia.framework.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.user.PersonalInfo.Sex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores user-related data to {@link SharedPreferences}.
 */
public class UserDataStorage {

	private static final String SHARED_PREFERENCES_FILE_NAME = "com.alvatia.framework.user.UserDataStorage";

	private static class Key {
		private static final String NAME = "com.alvatia.framework.user.UserDataStorage.key.NAME";
		private static final String DATE_OF_BIRTH = "com.alvatia.framework.user.UserDataStorage.key.DATE_OF_BIRTH";
		private static final String SEX = "com.alvatia.framework.user.UserDataStorage.key.SEX";
		private static final String WEIGHT = "com.alvatia.framework.user.UserDataStorage.key.WEIGHT";
		private static final String HEIGHT = "com.alvatia.framework.user.UserDataStorage.key.HEIGHT";
		private static final String SLEEP_TIME_GOAL = "com.alvatia.framework.user.UserDataStorage.key.SLEEP_TIME_GOAL";
		private static final String IS_PERSONAL_INFO_UPLOADED = "com.alvatia.framework.user.UserDataStorage.key.IS_PERSONAL_INFO_UPLOADED";
		private static final String TIP_AUDIENCES = "com.alvatia.framework.user.UserDataStorage.key.TIP_AUDIENCES";
	}

	private final SharedPreferences preferences;

	private final PersonalInfo defaultPersonalInfo;

	/**
	 * Use the default SharedPreferences.
	 */
	public UserDataStorage(Context context, PersonalInfo defaultPersonalInfo) {
		this(context, context.getSharedPreferences(SHARED_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE), defaultPersonalInfo);
	}

	/**
	 * Give explicit SharedPreferences instance.
	 */
	public UserDataStorage(Context context, SharedPreferences preferences, PersonalInfo defaultPersonalInfo) {

		this.preferences = preferences;
		this.defaultPersonalInfo = defaultPersonalInfo;

		// The sleep goal key is written on every save, so if it is absent nothing has ever been
		// stored. The defaults are then saved and flagged so they don't show up as waiting for
		// upload.
		if (!preferences.contains(Key.SLEEP_TIME_GOAL)) {
			savePersonalInfo(defaultPersonalInfo);
			markPersonalInfoUploaded();
		}
	}

	/**
	 * Load user's personal info from shared preferences.
	 */
	public PersonalInfo loadPersonalInfo() {
		String name = preferences.getString(Key.NAME, null);

		// savePersonalInfo removes this key when the date is null, so the -1 default here marks
		// "no birth date" and maps back to null.
		int rawDateOfBirth = preferences.getInt(Key.DATE_OF_BIRTH, -1);
		CalendarDate dateOfBirth = (rawDateOfBirth != -1 ? new CalendarDate(rawDateOfBirth) : null);

		// Sex is stored by its enum name through toString, and valueOf turns that name back into
		// the enum. A missing key gives UNDEFINED.
		Sex sex = Sex.valueOf(preferences.getString(Key.SEX, Sex.UNDEFINED.toString()));
		Float weight;
		Float height;

		// The contains check is needed because getFloat always returns a number; without it, a
		// missing weight would load as 0 instead of null.
		if (preferences.contains(Key.WEIGHT)) {
			weight = preferences.getFloat(Key.WEIGHT, 0);
		} else {
			weight = null;
		}

		if (preferences.contains(Key.HEIGHT)) {
			height = preferences.getFloat(Key.HEIGHT, 0);
		} else {
			height = null;
		}

		int sleepTimeGoal = preferences.getInt(Key.SLEEP_TIME_GOAL, 0);
		// The set is written on every save, including the one the constructor makes, and it is
		// copied into a new list because Android forbids changing the set that getStringSet
		// returns.
		Set<String> audienceRemoteIds = preferences.getStringSet(Key.TIP_AUDIENCES, null);
		List<String> audiences = new ArrayList<String>(audienceRemoteIds);

		PersonalInfo personalInfo = new PersonalInfo();
		// Stored goals went through this same non-negative check when they were saved, so loading
		// them back passes it again.
		personalInfo.setSleepTimeGoal(sleepTimeGoal);
		personalInfo.setName(name);
		personalInfo.setDateOfBirth(dateOfBirth);
		personalInfo.setSex(sex);
		personalInfo.setWeight(weight);
		personalInfo.setHeight(height);
		personalInfo.setTipAudiences(audiences);

		return personalInfo;
	}

	/**
	 * Save user's personal info to shared preferences.
	 */
	public void savePersonalInfo(PersonalInfo personalInfo) {
		if (personalInfo == null) {
			throw new IllegalArgumentException("Personal info cannot be null");
		}

		// The flag is cleared in its own commit before the fields are written, so newly saved data
		// is not left marked as uploaded.
		setPersonalInfoUploaded(false);

		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(Key.NAME, personalInfo.getName())
				.putString(Key.SEX, personalInfo.getSex().toString())
				.putStringSet(Key.TIP_AUDIENCES, new HashSet<String>(personalInfo.getTipAudiences()))
				.putInt(Key.SLEEP_TIME_GOAL, personalInfo.getSleepTimeGoal());

		// A null date removes the key instead of writing a value, which loadPersonalInfo reads
		// back as null through its -1 default.
		if (personalInfo.getDateOfBirth() != null) {
			editor.putInt(Key.DATE_OF_BIRTH, personalInfo.getDateOfBirth().toInt());
		} else {
			editor.remove(Key.DATE_OF_BIRTH);
		}

		if (personalInfo.getWeight() != null) {
			editor.putFloat(Key.WEIGHT, personalInfo.getWeight());
		} else {
			editor.remove(Key.WEIGHT);
		}

		if (personalInfo.getHeight() != null) {
			editor.putFloat(Key.HEIGHT, personalInfo.getHeight());
		} else {
			editor.remove(Key.HEIGHT);
		}

		// commit writes synchronously and returns only after the write finishes, so a load
		// straight after sees the new values.
		editor.commit();
	}

	/**
	 * Whether user's personal info has been marked as uploaded; true if nothing is stored.
	 */
	public boolean isPersonalInfoUploaded() {
		// Defaults to true, so a store with no flag written counts as uploaded.
		return preferences.getBoolean(Key.IS_PERSONAL_INFO_UPLOADED, true);
	}

	/**
	 * Mark that user's personal info has been uploaded to server.
	 */
	public void markPersonalInfoUploaded() {
		setPersonalInfoUploaded(true);
	}

	/**
	 * Save the default personal info again and mark it as uploaded.
	 */
	public void resavePersonalInfo() {
		// Overwrites every stored field with the defaults given at construction and marks them
		// uploaded, the same as the first-run seeding in the constructor.
		savePersonalInfo(defaultPersonalInfo);
		markPersonalInfoUploaded();
	}

	private void setPersonalInfoUploaded(boolean uploaded) {
		preferences.edit().putBoolean(Key.IS_PERSONAL_INFO_UPLOADED, uploaded).commit();
	}
}
