package com.alvatia.framework.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import com.alvatia.encoding.EncodedData;
import com.alvatia.framework.codec.CalendarDate;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.Session;
import com.alvatia.framework.data.SignalSet;
import com.alvatia.framework.data.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * Front for two stores: SleepRepository holds sleep metadata and SessionRepository holds recorded
 * sessions. Every method locks on SessionStorage.class, so calls are serialized across all
 * instances in the process, not just this one.
 */
public class SessionStorage {

	private Context context;

	private SleepRepository sleepRepository;
	private SessionRepository sessionRepository;

	/**
	 * Constructs a {@code SessionStorage} from a {@code Context}
	 * 
	 * @param context {@code Context} required to retrieve application files path
	 */
	public SessionStorage(Context context) {
		this.context = context;
		this.sleepRepository = new SleepRepository(context);
		this.sessionRepository = new SessionRepository(context);
	}

	/**
	 * Returns available storage space, in bytes.
	 */
	@SuppressLint("NewApi")
	public long getFreeSpace() {
		StatFs stat = new StatFs(SessionRepository.getFilesDirectory(context).getPath());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// API 18 and later use the long getters.
			return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
		} else {
			// Each factor is cast to long before multiplying, because the int product can
			// overflow. For example, 1,000,000 blocks of 4096 bytes exceed the int range.
			return (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
		}
	}

	/**
	 * Retrieves a list of available sleeps
	 *
	 * @return a {@link java.util.List} of {@link CalendarDate}
	 * @throws StorageException
	 */
	public List<CalendarDate> getSessions() throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sleepRepository.getSleepDates();
		}
	}

	/**
	 * Retrieves a list of available sleep fragments
	 *
	 * @return a {@link java.util.List} of {@link Session}
	 * @throws StorageException
	 */
	public List<Session> getFragments() throws StorageAccessException {
		synchronized (SessionStorage.class) {
			// Returns the sleeps not yet marked uploaded, which deleteFragment is what marks.
			return sleepRepository.getNotUploadedSleeps();
		}
	}

	/**
	 * Retrieves a list of available sleep fragments
	 *
	 * @return a {@link java.util.List} of {@link Session}
	 * @throws StorageException
	 */
	public List<Session> getFragmentsBefore(CalendarDate sleepDate, long maxFragments) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sleepRepository.getSleepsBeforeDate(sleepDate, maxFragments);
		}
	}

	/**
	 * Retrieves fragment information by sleep date
	 *
	 * @param sleepDate {@link com.alvatia.framework.codec.CalendarDate}
	 * @return {@link Session}
	 * @throws StorageException
	 */
	public Session getFragment(CalendarDate sleepDate) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sleepRepository.getSleep(sleepDate);
		}
	}

	/**
	 * Saves session fragment information
	 *
	 * @param fragment {@link Session}
	 * @throws StorageException
	 */
	public void saveFragment(Session fragment) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			sleepRepository.storeSleep(fragment);
		}
	}

	/**
	 * Allocates space for next session fragment.
	 *
	 * @param sessionStartTimestamp {@code double} start time of the session
	 * @return object identifying created fragment
	 * @throws StorageException
	 */
	public HasStartTime startSession(double sessionStartTimestamp) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.createSession(sessionStartTimestamp);
		}
	}

	/**
	 * Retrieves metadata of given session
	 *
	 * @param session {@link HasStartTime}
	 * @return {@link RecordingInfo}
	 * @throws StorageException
	 */
	public RecordingInfo getSessionInfo(HasStartTime session) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getSessionInfo(session);
		}
	}

	/**
	 * Retrieves the {@link com.alvatia.framework.data.Recording}s in the given time
	 * range.
	 *
	 * @param start - start date
	 * @param end - end date
	 */
	public List<Recording> getEventsBetween(double start, double end) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getSessionDataInRange(start, end);
		}
	}

	/**
	 * Retrieves the {@link Recording} of given session.
	 */
	public Recording getSessionEvent(HasStartTime session) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getSessionData(session);
		}
	}
	
	/**
	 * Unlike the other getters, this can also throw SessionNotFoundException,
	 * StorageFormatException and StorageStateException.
	 */
	public SignalSet getSessionData(HasStartTime session) throws StorageAccessException, SessionNotFoundException, StorageFormatException, StorageStateException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getSessionSource(session);
		}
	}

	/**
	 * Adds new {@link Track} to the session given
	 *
	 * @param fragment
	 * @param session
	 */
	public void appendFragment(Track fragment, HasStartTime session) throws StorageAccessException, StorageStateException {
		// The single track goes through appendFragments, which takes the lock, so this method does
		// not need its own.
		List<Track> fragments = new ArrayList<Track>();
		fragments.add(fragment);
		appendFragments(fragments, session);
	}

	public void appendFragments(List<Track> fragments, HasStartTime session) throws StorageAccessException, StorageStateException {
		synchronized (SessionStorage.class) {
			sessionRepository.addTrackData(fragments, session);
		}
	}

	/**
	 * Samples are added through addSampledFragment, not as Track objects like appendFragments.
	 */
	public void writeTrackData(EncodedData bitalinoSamples, HasStartTime session) throws StorageAccessException, StorageStateException {
		synchronized (SessionStorage.class) {
			sessionRepository.addSampledFragment(bitalinoSamples, session);
		}
	}

	/**
	 * Sets metadata of given session
	 *
	 * @param session {@link HasStartTime}
	 * @param errorCode {@link com.alvatia.framework.data.ErrorCode}
	 * @throws StorageException
	 */
	public void setSessionMetadata(HasStartTime session, ErrorCode errorCode) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			// Records the error code by closing the session in sessionRepository.
			sessionRepository.closeSession(session, errorCode);
		}
	}

	/**
	 * Retrieves metadata of all closed sessions
	 *
	 * @return {@link RecordingInfo}
	 * @throws StorageException
	 */
	public List<RecordingInfo> getSessionInfos() throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getClosedSessionInfos();
		}
	}

	/**
	 * Retrieves metadata of all sessions recorded in the given time range, that are closed
	 *
	 * @param start
	 * @param end
	 * @return {@link RecordingInfo}
	 * @throws StorageException
	 */
	public List<RecordingInfo> getSessionInfosBetween(double start, double end) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getClosedSessionInfosInRange(start, end);
		}
	}

	/**
	 * Retrieves metadata of open sessions
	 *
	 * @return {@link RecordingInfo}
	 * @throws StorageException
	 */
	public List<RecordingInfo> getOpenSessionInfos() throws StorageAccessException {
		synchronized (SessionStorage.class) {
			return sessionRepository.getOpenSessionInfos();
		}
	}

	/**
	 * Deletes given session.
	 *
	 * @param session {@link HasStartTime}
	 * @throws StorageException
	 */
	public void deleteSession(HasStartTime session) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			// Removes the whole session, while deleteSessionData removes only its sampled data.
			sessionRepository.removeSession(session);
		}
	}

	/**
	 * Deletes sampled data of given session
	 *
	 * @param session {@link HasStartTime}
	 * @throws StorageException
	 */
	public void deleteSessionData(HasStartTime session) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			sessionRepository.removeSampledData(session);
		}
	}

	/**
	 * Marks fragment as uploaded, equals delete call.
	 *
	 * @param sleep {@link Session}
	 * @throws StorageException
	 */
	public void deleteFragment(Session sleep) throws StorageAccessException {
		synchronized (SessionStorage.class) {
			// Only marks the sleep uploaded in the metadata store. Session data in sessionRepository
			// is left untouched.
			sleepRepository.markSleepUploaded(sleep);
		}
	}

	/**
	 * Deletes all sessions and sleeps.
	 *
	 * @throws StorageException
	 */
	public void clear() throws StorageAccessException {
		synchronized (SessionStorage.class) {
			// Sessions are removed first. If that throws, the sleeps are kept. Both steps run
			// under a single lock hold, so no other call here runs between them.
			sessionRepository.deleteAllSessions();
			sleepRepository.deleteAllSleeps();
		}
	}

}
