/*
 * Keeps session records and their track data: time-value tracks are held as byte arrays in
 * database entities, while sampled fragments are appended to one file per track and later read
 * back as a SignalSet of per-track sources. A session starts open with zero frames and equal start
 * and end times; addSampledFragment advances its frame count and end time, and closeSession marks
 * it closed, records an error code and releases its writer. Writers sit in a static map shared by
 * every instance, and only the two synchronized static methods touch it. Reading sampled data
 * needs a complete session, and removing sampled data needs a closed one.
 */
package com.alvatia.framework.storage;

import android.content.Context;

import com.alvatia.encoding.EncodedData;
import com.alvatia.encoding.ItemDescriptor;
import com.alvatia.framework.codec.AppInfo;
import com.alvatia.framework.codec.DataTypes;
import com.alvatia.framework.codec.Logger;
import com.alvatia.framework.data.DataSource;
import com.alvatia.framework.data.ErrorCode;
import com.alvatia.framework.data.HasStartTime;
import com.alvatia.framework.data.Recording;
import com.alvatia.framework.data.RecordingInfo;
import com.alvatia.framework.data.SignalSet;
import com.alvatia.framework.data.Track;
import com.alvatia.framework.db.model.SessionModelHelper;
import com.alvatia.framework.db.model.v7.SessionEntity;
import com.alvatia.framework.db.model.v7.SessionSampledTrackEntity;
import com.alvatia.framework.db.model.v7.SessionTimeValueTrackEntity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Persists sessions and their tracks through SessionModelHelper, and writes sampled fragment data
 * to per-track files under the signals directory. A session is located by its generated id.
 */
class SessionRepository {

    private Context context;
    /**
     * Every database call below goes through this helper, and each SQLException it throws is
     * rethrown wrapped in StorageAccessException.
     */
    private SessionModelHelper sessionHelper;

    // Fragment writers of open sessions, keyed by session id
    private static final Map<Long, FragmentWriter> sessionFiles = new TreeMap<Long, FragmentWriter>();

    /**
     * The context supplies the app version in createSession and the files directory used to build
     * track file paths.
     */
    public SessionRepository(Context context) {
        this.context = context;
        sessionHelper = new SessionModelHelper(context);
    }

    /**
     * The returned reference is built from the entity after saveSession, so it reflects the entity
     * as the save left it, including its id.
     */
    public HasStartTime createSession(double startTime) throws StorageAccessException {
        try {
            SessionEntity session = new SessionEntity();
            // Stored as the version name, a space and the code in parentheses, e.g. name 2.1 and
            // code 35 give "2.1 (35)".
            session.setAppVersion(AppInfo.getVersionName(context) + " (" + AppInfo.getVersionCode(context)
                    + ")");
            session.setTimeZone(TimeZone.getDefault().getID());
            session.setStartTime(startTime);
            // End time equals start time and frames are zero until addSampledFragment recomputes
            // both as fragments arrive.
            session.setEndTime(startTime);
            session.setFrameCount(0L);
            session.setClosed(false);
            // The error is stored as the enum constant's name and toSessionInfo reads it back with
            // valueOf, so the stored text must match an ErrorCode name exactly.
            session.setError(ErrorCode.NO_ERROR.name());
            sessionHelper.saveSession(session);
            return toSessionInfo(session);
        } catch (SQLException e) {
            throw new StorageAccessException(e);
        }
    }

    /**
     * Returns null when no session has this id.
     */
    public RecordingInfo getSessionInfo(HasStartTime sessionRef) throws StorageAccessException {
        try {
            SessionEntity sessionEntity = sessionHelper.getSession(sessionRef.getSessionId());
            return sessionEntity == null ? null : toSessionInfo(sessionEntity);
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get session entity", e);
        }
    }

    /**
     * Wraps each closed session the helper returns with sampled tracks; the list is empty when
     * there are none.
     */
    public List<RecordingInfo> getClosedSessionInfos() throws StorageAccessException {
        List<RecordingInfo> resultList = new ArrayList<RecordingInfo>();
        try {
            List<SessionEntity> sessions = sessionHelper.getClosedSessionsWithSampledTracks();
            for (SessionEntity session : sessions) {
                resultList.add(toSessionInfo(session));
            }
            return resultList;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get closed session entities", e);
        }
    }

    /**
     * Same as getClosedSessionInfos but limited to the range, whose bounds are applied by the
     * helper query.
     */
    public List<RecordingInfo> getClosedSessionInfosInRange(double startTime, double endTime)
            throws StorageAccessException {
        List<RecordingInfo> resultList = new ArrayList<RecordingInfo>();
        try {
            List<SessionEntity> sessions = sessionHelper.getClosedSessionsWithSampledTracks(
                    startTime, endTime);
            for (SessionEntity session : sessions) {
                resultList.add(toSessionInfo(session));
            }
            return resultList;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get closed session entities", e);
        }
    }

    public List<RecordingInfo> getOpenSessionInfos() throws StorageAccessException {
        List<RecordingInfo> resultList = new ArrayList<RecordingInfo>();
        try {
            List<SessionEntity> sessions = sessionHelper.getOpenSessions();
            for (SessionEntity session : sessions) {
                resultList.add(toSessionInfo(session));
            }
            return resultList;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get open session entities", e);
        }
    }

    /**
     * Each Recording holds the session info plus its time-value tracks only; sampled track data is
     * not loaded here and is read through getSessionSource.
     */
    public List<Recording> getSessionDataInRange(double startTime, double endTime)
            throws StorageAccessException {
        List<Recording> resultList = new ArrayList<Recording>();
        try {
            List<SessionEntity> sessions = sessionHelper.getSessions(startTime, endTime);
            for (SessionEntity session : sessions) {
                RecordingInfo sessionInfo = toSessionInfo(session);

                Recording recording = new Recording(sessionInfo);
                for (SessionTimeValueTrackEntity timeValueTrack : session.getTimeValueTracks()) {
                    recording.addTrack(toTrack(timeValueTrack));
                }
                resultList.add(recording);
            }
            return resultList;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to retrieve session datas", e);
        }
    }

    /**
     * Like getSessionDataInRange for one session: info plus time-value tracks, with no sampled
     * data.
     */
    public Recording getSessionData(HasStartTime sessionRef) throws StorageAccessException {
        try {
            SessionEntity session = sessionHelper.getSession(sessionRef.getSessionId());

            RecordingInfo sessionInfo = toSessionInfo(session);

            Recording recording = new Recording(sessionInfo);
            for (SessionTimeValueTrackEntity timeValueTrack : session.getTimeValueTracks()) {
                recording.addTrack(toTrack(timeValueTrack));
            }
            return recording;
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to retrieve session data", e);
        }
    }

    /**
     * Checks run in this order before any source is built: an unknown id throws
     * SessionNotFoundException, an incomplete session IllegalStateException, no sampled tracks or
     * a missing track file StorageFormatException, and a frame length that differs from an earlier
     * track StorageStateException.
     */
    public SignalSet getSessionSource(HasStartTime sessionRef) throws StorageAccessException,
            SessionNotFoundException, StorageFormatException, StorageStateException {
        try {
            SessionEntity sessionEntity = sessionHelper.getSession(sessionRef.getSessionId());
            if (sessionEntity == null) {
                throw new SessionNotFoundException();
            }

            RecordingInfo sessionInfo = toSessionInfo(sessionEntity);
            if (!sessionInfo.isComplete()) {
                throw new IllegalStateException("Session is not closed");
            }

            if (sessionEntity.getSampledTracks().size() == 0) {
                throw new StorageFormatException("No sampled tracks found for session: "
                        + sessionRef.getSessionId());
            } else {
                Map<ItemDescriptor, DataSource> itemSources = new HashMap<ItemDescriptor, DataSource>(
                        sessionEntity.getSampledTracks().size());
                // Null until the first track is read; every later track must match it, since
                // SignalSet takes a single frame length for all its sources.
                Double frameLength = null;
                for (SessionSampledTrackEntity track : sessionEntity.getSampledTracks()) {
                    File file = getSampledTrackFile(context, sessionInfo, track);
                    if (!file.exists()) {
                        throw new StorageFormatException("File not found: " + file.getName());
                    }
                    // Double.compare tests exact equality, so 0.04 and 0.0400001 count as
                    // different and fail, while NaN matches NaN.
                    if (frameLength != null
                            && Double.compare(frameLength, track.getFrameLength()) != 0) {
                        throw new StorageStateException(
                                "different frameLength values of SessionSampledTrackEntity in SessionEntity");
                    }

                    frameLength = track.getFrameLength();

                    ItemDescriptor itemDescriptor = new ItemDescriptor(track.getName(),
                            track.getDeviceVersion(), track.getDataType(), track
                                    .getSamplesPerFrame());
                    // A .dat path is read as raw bytes; any other name is read through
                    // CompressedTrack, which is given the session's frame count and the byte size
                    // of one frame's values.
                    if (track.getDataFilePath().endsWith(".dat")) {
                        itemSources.put(itemDescriptor, new FileDataSource(file));
                    } else {
                        int valuesPerFrame = track.getSamplesPerFrame();
                        // For example, 4 samples per frame of a type whose size is 2 give an item
                        // size of 8.
                        int itemSize = valuesPerFrame
                                * DataTypes.fromName(track.getDataType()).getSize();
                        itemSources.put(itemDescriptor, new CompressedTrack(file, sessionEntity
                                .getFrameCount(), itemSize));
                    }
                }
                return new SignalSet(sessionInfo, itemSources, frameLength);
            }

        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get session entity", e);
        }
    }

    /**
     * Merges time-value tracks into an open session by name: a stored track with the same name
     * gets the new bytes appended, an unknown name gets a new entity, and all touched entities are
     * saved in one helper call. The missing and closed checks run before the empty-list return, so
     * an empty list still fails for such sessions.
     */
    public void addTrackData(List<Track> tracks, HasStartTime sessionRef)
            throws StorageAccessException, StorageStateException {
        try {
            SessionEntity session = sessionHelper.getSession(sessionRef.getSessionId());
            if (session == null) {
                throw new StorageStateException("Session do not exist");
            }

            if (session.isClosed()) {
                throw new StorageStateException("Session already closed");
            }

            if (tracks.size() == 0) {
                return;
            }

            // Index of the stored tracks by name; two stored tracks sharing a name throw
            // IllegalStateException, because the append target would be ambiguous.
            Map<String, SessionTimeValueTrackEntity> trackEntityMap = new TreeMap<String, SessionTimeValueTrackEntity>();
            for (SessionTimeValueTrackEntity timeValue : session.getTimeValueTracks()) {
                String name = timeValue.getName();
                if (!trackEntityMap.containsKey(name)) {
                    trackEntityMap.put(name, timeValue);
                } else {
                    throw new IllegalStateException("Track duplicate found");
                }
            }

            List<SessionTimeValueTrackEntity> timeValueTracksToSave = new ArrayList<SessionTimeValueTrackEntity>();
            for (Track track : tracks) {
                SessionTimeValueTrackEntity trackEntity = trackEntityMap.get(track.getName());
                if (trackEntity == null) {
                    trackEntity = createTimeValueTrack(session, track);
                } else {
                    byte[] firstArray = trackEntity.getData();
                    byte[] secondArray = track.getBytes();

                    // Old bytes first, then new: 6 stored bytes and 4 incoming bytes give a
                    // 10-byte array with the new bytes at offsets 6 to 9.
                    byte[] source = new byte[firstArray.length + secondArray.length];
                    System.arraycopy(firstArray, 0, source, 0, firstArray.length);
                    System.arraycopy(secondArray, 0, source, firstArray.length, secondArray.length);

                    trackEntity.setData(source);
                }

                timeValueTracksToSave.add(trackEntity);
            }

            if (timeValueTracksToSave.size() > 0) {
                sessionHelper.saveTimeValueTracks(timeValueTracksToSave);
            }
        } catch (SQLException e) {
            throw new StorageAccessException(e);
        }
    }

    /**
     * Appends one encoded fragment to an open session. The first fragment defines the sampled
     * tracks; later ones must carry the same number of items, and once the files are written the
     * session's frame count and end time are advanced and saved.
     */
    public void addSampledFragment(EncodedData fragment, HasStartTime sessionRef)
            throws StorageAccessException, StorageStateException {
        // Checked before any database access, so an empty fragment fails even for an unknown or
        // closed session.
        if (fragment.getItemCount() == 0) {
            throw new StorageStateException("No tracks in fragment");
        }

        try {
            SessionEntity session = sessionHelper.getSession(sessionRef.getSessionId());

            if (session.isClosed()) {
                throw new StorageStateException("Session already closed");
            }

            Collection<SessionSampledTrackEntity> sampledTracks = session.getSampledTracks();
            if (sampledTracks.size() == 0) {
                // First fragment only: track entities are built from its item descriptors and
                // saved, and this new list replaces the session's empty collection for the count
                // check below.
                sampledTracks = createSampledTracks(session, fragment, sessionRef);
                sessionHelper.createSampledTracks(new ArrayList<SessionSampledTrackEntity>(
                        sampledTracks));
            }

            int count = fragment.getItemCount();
            // Only the count is compared; item names and descriptors of later fragments are not
            // matched against the stored tracks.
            if (count != sampledTracks.size()) {
                throw new StorageStateException("Invalid track count");
            }

            // Files are written before the session row is updated, so a failed write leaves frame
            // count and end time unchanged.
            appendFragment(context, fragment, sessionRef);

            // Example: 30 stored frames plus a fragment value of 20 give 50; with start 1000.0 and
            // frame length 0.04 the end time becomes 1000.0 + 50 * 0.04 = 1002.0, recomputed from
            // the start rather than added on.
            long newFrameCount = session.getFrameCount() + fragment.getSamplesPerFrame();
            double newEndTime = session.getStartTime() + newFrameCount * fragment.getFrameLength();
            session.setFrameCount(newFrameCount);
            session.setEndTime(newEndTime);
            sessionHelper.saveSession(session);

        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get session", e);
        }
    }

    /**
     * Marks the session closed with the given code and releases its fragment writer through
     * closeSessionEntity.
     */
    public void closeSession(HasStartTime sessionRef, ErrorCode code) throws StorageAccessException {
        try {
            SessionEntity sessionEntity = sessionHelper.getSession(sessionRef.getSessionId());
            closeSessionEntity(sessionEntity, code);
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to get session entity", e);
        }
    }

    /**
     * Deletes each existing sampled file before the database row; files already gone are skipped,
     * and the first file that cannot be deleted throws, leaving the session row and any later
     * files in place.
     */
    public void removeSession(HasStartTime sessionRef) throws StorageAccessException {
        try {
            SessionEntity session = sessionHelper.getSession(sessionRef.getSessionId());
            for (SessionSampledTrackEntity track : session.getSampledTracks()) {
                File file = getSampledTrackFile(context, sessionRef, track);
                if (file.exists()) {
                    if (!file.delete()) {
                        throw new StorageAccessException("Failed to delete file: " + file);
                    }
                }
            }

            sessionHelper.deleteSession(sessionRef.getSessionId());
        } catch (SQLException e) {
            throw new StorageAccessException("Failed to remove session", e);
        }

    }
    
    /**
     * Only for closed sessions, which lose their sampled track rows and then their files; an open
     * session throws StorageAccessException. Unlike removeSession, a file that cannot be deleted
     * is only logged.
     */
    public void removeSampledData(HasStartTime sessionRef) throws StorageAccessException {
    	try {
	    	SessionEntity session = sessionHelper.getSession(sessionRef.getSessionId());
	    	if (session.isClosed()) {
	    		Collection<SessionSampledTrackEntity> sampledTracks = session.getSampledTracks();
	    		// The paths come from the track entities, so they are gathered before those rows
	    		// are deleted.
	    		List<File> sampledDataFiles = new ArrayList<File>();
	    		for (SessionSampledTrackEntity track : sampledTracks) {
	    			File file = getSampledTrackFile(context, sessionRef, track);
	    			sampledDataFiles.add(file);
	    		}
	    		sessionHelper.deleteSessionSampledTracks(sessionRef.getSessionId());
	    		for (File file : sampledDataFiles) {
	    			if (file.exists()) {
		    			if (!file.delete()) { 
		    				Logger.error("Failed to delete file: " + file);
		    			}
	    			}
	    		}
	    		
	    	} else {
	    		throw new StorageAccessException("Open session can not be removed");
	    	}
    	} catch (SQLException e) {
            throw new StorageAccessException("failed to remove sampled data for session", e);
        }
    }

    static File getFilesDirectory(Context context){
    	return context.getFilesDir();
    }
    
    /**
     * Resolves to a signals folder inside the app's files directory; every sampled track file
     * lives directly in it.
     */
    public static File getSignalsDirectory(Context context) {
       return new File(getFilesDirectory(context).getPath() + "/signals/");
    }
    
    /**
     * Only the helper's delete runs here; sampled files on disk and writers in sessionFiles are
     * left as they are.
     */
    public void deleteAllSessions() throws StorageAccessException {
    	try {
    		sessionHelper.deleteAllSessions();
    	} catch (SQLException e){
    		throw new StorageAccessException("Failed to delete all sessions", e);
    	}
    }



    /**
     * For example, session id 14 and track "hr" give "session14_hr." followed by
     * the writer's extension.
     */
    static String getDataFileName(HasStartTime sessionRef, String trackId) {
        return "session" + sessionRef.getSessionId() + "_" + trackId + "."
                + FragmentWriter.getFileExtension();
    }

    static File getDataFile(Context context, HasStartTime sessionRef, String trackId) {
    	return new File (getSignalsDirectory(context).getAbsolutePath() + "/" + getDataFileName(sessionRef, trackId));
    }
    
    /**
     * The path comes from the file name stored on the track entity, resolved inside the signals
     * directory.
     */
    private static File getSampledTrackFile(Context context, HasStartTime sessionRef,
            SessionSampledTrackEntity track) {
    	return new File (getSignalsDirectory(context).getAbsolutePath() + "/" + track.getDataFilePath());
    }

    /**
     * A session's first fragment creates its writer, keyed by session id, with one file per item
     * name in that fragment; later fragments reuse it. This method and releaseFileSet are static
     * synchronized, so every access to sessionFiles holds the class lock across all instances.
     */
    private static synchronized void appendFragment(Context context, EncodedData fragment,
            HasStartTime sessionRef) throws StorageAccessException {
        FragmentWriter fileSet = sessionFiles.get(sessionRef.getSessionId());
        if (fileSet == null) {
            Map<String, File> trackFiles = new TreeMap<String, File>();
            for (String trackId : fragment.getNames()) {
                File file = getDataFile(context, sessionRef, trackId);
                trackFiles.put(trackId, file);
            }
            fileSet = new FragmentWriter(sessionRef, trackFiles);
            sessionFiles.put(sessionRef.getSessionId(), fileSet);
        }
        try {
            fileSet.write(fragment, sessionRef);
        } catch (IOException e) {
            throw new StorageAccessException(e);
        }
    }

    /**
     * Does nothing when the session has no writer, e.g. one closed before any fragment arrived;
     * otherwise the writer is closed and dropped from the map.
     */
    private static synchronized void releaseFileSet(long sessionId) {
        FragmentWriter fileSet = sessionFiles.get(sessionId);
        if (fileSet != null) {
            fileSet.close();
            sessionFiles.remove(sessionId);
        }
    }

    /**
     * valueOf throws IllegalArgumentException when the stored error text is not an ErrorCode name.
     */
    private static RecordingInfo toSessionInfo(SessionEntity sessionEntity) {
        return new RecordingInfo(sessionEntity.getId(), sessionEntity.getTimeZone(),
                sessionEntity.getStartTime(), sessionEntity.getEndTime(),
                sessionEntity.isClosed(), ErrorCode.valueOf(sessionEntity.getError()),
                sessionEntity.getAppVersion());
    }

    private static Track toTrack(SessionTimeValueTrackEntity entity) {
        return new Track(entity.getName(), entity.getData(), entity.getDataType());
    }

    /**
     * The new entity is linked to the session but not saved here; addTrackData saves it in its
     * batch.
     */
    private static SessionTimeValueTrackEntity createTimeValueTrack(SessionEntity session,
            Track track) {
        SessionTimeValueTrackEntity result = new SessionTimeValueTrackEntity();
        result.setName(track.getName());
        result.setData(track.getBytes());
        result.setDataType(track.getFormat());
        result.setSession(session);
        return result;
    }

    /**
     * The entity id must equal the reference's session id, because files and writers are keyed by
     * session id. All tracks get the fragment's frame length.
     */
    private static List<SessionSampledTrackEntity> createSampledTracks(SessionEntity session,
            EncodedData fragment, HasStartTime sessionRef) {
        if (!session.getId().equals(sessionRef.getSessionId())) {
            throw new IllegalArgumentException(
                    "Session entity id differs from sampled fragment session's id");
        }
        List<SessionSampledTrackEntity> sampledTracks = new ArrayList<SessionSampledTrackEntity>();
        double frameLength = fragment.getFrameLength();
        for (ItemDescriptor column : fragment.getItemDescriptors()) {
            SessionSampledTrackEntity track = new SessionSampledTrackEntity();
            // This name becomes the stored file path, so getSampledTrackFile later finds the same
            // file that appendFragment writes through getDataFile.
            String filename = getDataFileName(sessionRef, column.getId());
            track.setSession(session);
            track.setName(column.getId());
            track.setDeviceVersion(column.getDescription());
            track.setSamplesPerFrame(column.getElementCount());
            track.setFrameLength(frameLength);
            track.setDataType(column.getEncoding());
            track.setDataFilePath(filename);
            sampledTracks.add(track);
        }
        return sampledTracks;
    }

    /**
     * The writer is released only after saveSession returns, so a save that throws leaves the
     * writer in sessionFiles.
     */
    private void closeSessionEntity(SessionEntity sessionEntity, ErrorCode code)
            throws SQLException {
        sessionEntity.setClosed(true);
        sessionEntity.setError(code.name());
        sessionHelper.saveSession(sessionEntity);
        releaseFileSet(sessionEntity.getId());
    }

}
