/*
 * Stores and reads sleep records through SleepModelHelper, rethrowing each SQLException as a
 * StorageAccessException. Reads turn a SleepEntity into a Session by copying its times, date and
 * time zone, its properties as Readings, its time-value data as Channels and its tags as flags;
 * toSleepEntity does the reverse for writes. Each save rebuilds the entity whole from the Session
 * with uploaded false, and markSleepUploaded is the same save with the flag set, so a later
 * storeSleep sends uploaded false again.
 */
package com.alvatia.framework.storage;

import android.content.Context;

import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.Channel;
import com.alvatia.framework.data.Reading;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.db.model.SleepModelHelper;
import com.alvatia.framework.db.model.v7.SleepEntity;
import com.alvatia.framework.db.model.v7.SleepPropertyEntity;
import com.alvatia.framework.db.model.v7.SleepTagEntity;
import com.alvatia.framework.db.model.v7.SleepTimeValueDataEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts between stored sleep entities and Session objects. Each sleep is keyed by its date as
 * an int.
 */
class SleepRepository {

    /**
     * Each helper call's SQLException is rethrown with a message naming the failed operation.
     */
    private SleepModelHelper sleepHelper;

    public SleepRepository(Context context) {
        sleepHelper = new SleepModelHelper(context);
    }

    /**
     * Each stored date int is wrapped as a CalendarDate, in the order the helper returns them; the
     * list is empty when there are no sleeps.
     */
    public List<CalendarDate> getSleepDates() throws StorageAccessException {
        try {
            List<Integer> dateInts = sleepHelper.getSleepDates();
            List<CalendarDate> result = new ArrayList<CalendarDate>();
            for (Integer dateInt : dateInts) {
                result.add(new CalendarDate(dateInt));
            }
            return result;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to retrieve all sleeps dates", e);
        }
    }

    /**
     * Which sleeps count as not uploaded is decided by the helper query; within this class only
     * markSleepUploaded saves the flag as true.
     */
    public List<Session> getNotUploadedSleeps() throws StorageAccessException {
        try {
            List<SleepEntity> sleeps = sleepHelper.getNotUploadedSleeps();
            List<Session> result = new ArrayList<Session>();
            for (SleepEntity sleep : sleeps) {
                result.add(toSleep(sleep));
            }
            return result;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to retrieve sleeps", e);
        }
    }

    /**
     * Both the date bound and the maxSleeps limit are passed straight to the helper, which applies
     * them.
     */
    public List<Session> getSleepsBeforeDate(CalendarDate date, long maxSleeps)
            throws StorageAccessException {
        try {
            List<SleepEntity> sleeps = sleepHelper.getSleepsBeforeDate(date, maxSleeps);
            List<Session> result = new ArrayList<Session>();
            for (SleepEntity sleep : sleeps) {
                result.add(toSleep(sleep));
            }
            return result;
        } catch (SQLException e) {
            throw new StorageAccessException(
                    "Failed to retrieve sleeps before date. Date: " + date.toString()
                            + ", Max number of sleeps: " + maxSleeps, e);
        }
    }

    /**
     * Looks up by date.toInt(), the same key toSleepEntity gives a stored entity; returns null
     * when no sleep has that date.
     */
    public Session getSleep(CalendarDate date) throws StorageAccessException {
        try {
            SleepEntity se = sleepHelper.getSleep(date.toInt());
            return se == null ? null : toSleep(se);
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to retrieve sleep", e);
        }
    }

    /**
     * Saves a newly built entity with uploaded false, even for a sleep that was marked uploaded
     * before.
     */
    public void storeSleep(Session sleep) throws StorageAccessException {
        try {
            sleepHelper.saveSleep(toSleepEntity(sleep));
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to store sleep", e);
        }
    }
    
    public void deleteAllSleeps() throws StorageAccessException {
    	try {
    		sleepHelper.deleteAllSleeps();
    	} catch (SQLException e) {
    		throw new StorageAccessException("Failed to delete all sleeps", e);
    	}
    }

    /**
     * Copies the times, range bounds, date and time zone, then fills events, channels and flags
     * from the child entities.
     */
    private static Session toSleep(SleepEntity sleepEntity) {
        Session sleep = new Session(sleepEntity.getStartTime(), sleepEntity.getEndTime(),
                sleepEntity.getSessionRangeStartTime(), sleepEntity.getSessionRangeEndTime(),
                new CalendarDate(sleepEntity.getDateYMD()), sleepEntity.getTimeZone());

        // Add properties
        for (SleepPropertyEntity sp : sleepEntity.getProperties()) {
            // Stored values are narrowed with floatValue, so digits beyond float precision are
            // lost on read.
            sleep.putEvent(sp.getName(), new Reading(sp.getValue().floatValue()));
        }

        // Add time-value datas
        for (SleepTimeValueDataEntity sd : sleepEntity.getTimeValueDatas()) {
            byte[] data = sd.getData();
            String format = sd.getDataType();
            // Rebuilt from the raw bytes and format string, the same pair toSleepEntity writes
            // from a Channel.
            Channel channel = new Channel(data, format);
            sleep.putChannel(sd.getName(), channel);
        }

        // Add flags
        for (SleepTagEntity sf : sleepEntity.getTags()) {
            String value = sf.getValue();
            sleep.addFlag(value);
        }
        return sleep;
    }

    /**
     * The whole entity is rebuilt from the Session object, and each child entity is linked back
     * to the sleep.
     */
    private static SleepEntity toSleepEntity(Session sleep) {
        SleepEntity sleepEntity = new SleepEntity(sleep.getDate().toInt());
        sleepEntity.setTimeZone(sleep.getTimeZone());
        sleepEntity.setStartTime(sleep.getStartTime());
        sleepEntity.setEndTime(sleep.getEndTime());
        sleepEntity.setSessionRangeStartTime(sleep.getSessionRangeStart());
        sleepEntity.setSessionRangeEndTime(sleep.getSessionRangeEnd());
        // Every conversion starts as not uploaded; markSleepUploaded overrides this before saving.
        sleepEntity.setUploaded(false);

        // Add properties
        List<SleepPropertyEntity> sleepPropertyEntities = new ArrayList<SleepPropertyEntity>();
        for (String eventType : sleep.getEventNames()) {
            Reading event = sleep.getEvent(eventType);
            SleepPropertyEntity spe = new SleepPropertyEntity();
            spe.setSleep(sleepEntity);
            spe.setName(eventType);
            spe.setValue(event.getValue());
            sleepPropertyEntities.add(spe);
        }
        sleepEntity.setProperties(sleepPropertyEntities);

        // Add time-value data
        List<SleepTimeValueDataEntity> sleepTviDatas = new ArrayList<SleepTimeValueDataEntity>();
        for (String timeValueType : sleep.getChannelNames()) {
            Channel channel = sleep.getChannel(timeValueType);
            SleepTimeValueDataEntity ste = new SleepTimeValueDataEntity();
            ste.setName(timeValueType);
            ste.setData(channel.getBytes());
            ste.setDataType(channel.getFormat());
            ste.setSleep(sleepEntity);
            sleepTviDatas.add(ste);
        }
        sleepEntity.setTimeValueDatas(sleepTviDatas);

        // Add flags
        List<SleepTagEntity> sleepFlagEntities = new ArrayList<SleepTagEntity>();
        for (String flag : sleep.getFlags()) {
            SleepTagEntity sfe = new SleepTagEntity();
            sfe.setSleep(sleepEntity);
            sfe.setValue(flag);
            sleepFlagEntities.add(sfe);
        }
        sleepEntity.setTags(sleepFlagEntities);

        return sleepEntity;
    }

    /**
     * Rebuilds the whole entity from the Session before saving, so any change made to the Session
     * since it was stored is saved along with the flag.
     */
    public void markSleepUploaded(Session sleep) throws StorageAccessException {
        SleepEntity sleepEntity = toSleepEntity(sleep);
        sleepEntity.setUploaded(true);

        try {
            sleepHelper.saveSleep(sleepEntity);
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to mark sleep as uploaded", e);
        }
    }

}
