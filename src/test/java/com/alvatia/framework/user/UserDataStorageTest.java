package com.alvatia.framework.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvatia.framework.codec.CalendarDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class UserDataStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void personalInfoIsKept() {
        PersonalInfo defaults = new PersonalInfo();
        defaults.setSleepTimeGoal(8 * 3600);
        defaults.setTipAudiences(Collections.singletonList("general"));
        UserDataStorage storage = new UserDataStorage(context, defaults);
        assertEquals(8 * 3600, storage.loadPersonalInfo().getSleepTimeGoal());
        assertTrue(storage.isPersonalInfoUploaded());

        PersonalInfo info = new PersonalInfo();
        info.setName("Sam");
        info.setSex(PersonalInfo.Sex.FEMALE);
        info.setDateOfBirth(new CalendarDate(19900401));
        info.setWeight(61.5f);
        info.setSleepTimeGoal(7 * 3600);
        info.setTipAudiences(Arrays.asList("general", "athletes"));
        storage.savePersonalInfo(info);
        assertFalse(storage.isPersonalInfoUploaded());

        PersonalInfo read = new UserDataStorage(context, defaults).loadPersonalInfo();
        assertEquals("Sam", read.getName());
        assertEquals(PersonalInfo.Sex.FEMALE, read.getSex());
        assertEquals(new CalendarDate(19900401), read.getDateOfBirth());
        assertEquals(61.5f, read.getWeight(), 0);
        assertNull(read.getHeight());
        assertEquals(7 * 3600, read.getSleepTimeGoal());
        assertEquals(new HashSet<>(Arrays.asList("general", "athletes")), new HashSet<>(read.getTipAudiences()));

        storage.resavePersonalInfo();
        assertEquals(8 * 3600, storage.loadPersonalInfo().getSleepTimeGoal());
        assertTrue(storage.isPersonalInfoUploaded());
    }
}
