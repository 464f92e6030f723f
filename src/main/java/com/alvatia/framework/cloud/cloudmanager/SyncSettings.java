/*
 * Carries the last sync time string that startSync hands to the sync manager.
 */
package com.alvatia.framework.cloud.cloudmanager;

public class SyncSettings {
	
	public final String lastSyncTime;
	
	public SyncSettings(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}
}
