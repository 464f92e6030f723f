/*
 * Builds the database setup for this app and passes it to the ConfigurableDatabaseHelper
 * superclass constructor. The setup is the list of entity classes that make up schema version 7, a
 * registry of migration steps and the file name. createConfig is static because it runs as the
 * argument to super(...), where no instance members are usable yet.
 */
package com.alvatia.framework.db;

import android.content.Context;

import com.alvatia.framework.db.model.v7.SessionEntity;
import com.alvatia.framework.db.model.v7.SessionSampledTrackEntity;
import com.alvatia.framework.db.model.v7.SessionTimeValueTrackEntity;
import com.alvatia.framework.db.model.v7.SleepEntity;
import com.alvatia.framework.db.model.v7.SleepPropertyEntity;
import com.alvatia.framework.db.model.v7.SleepTagEntity;
import com.alvatia.framework.db.model.v7.SleepTimeValueDataEntity;
import com.alvatia.framework.db.model.v7.TipAudienceEntity;
import com.alvatia.framework.db.model.v7.TipAudienceLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipAudienceToTipMappingEntity;
import com.alvatia.framework.db.model.v7.TipEntity;
import com.alvatia.framework.db.model.v7.TipForDayEntity;
import com.alvatia.framework.db.model.v7.TipLocalizationEntity;
import com.alvatia.framework.db.model.v7.TipTagEntity;

import java.util.ArrayList;
import java.util.List;

public class AlvatiaDatabaseHelper extends ConfigurableDatabaseHelper {

	public AlvatiaDatabaseHelper(Context context) {
		super(context, AlvatiaDatabaseHelper.createConfig());
	}

	private static DatabaseConfig createConfig() {
		// Every entity class here comes from the model.v7 package, which matches the version
		// number 7 passed to DatabaseConfig below, so keep the package and the number in step.
		List<Class<?>> entityClasses = new ArrayList<>();
		entityClasses.add(SleepEntity.class);
		entityClasses.add(SleepPropertyEntity.class);
		entityClasses.add(SleepTimeValueDataEntity.class);
		entityClasses.add(SleepTagEntity.class);
		entityClasses.add(SessionEntity.class);
		entityClasses.add(SessionSampledTrackEntity.class);
		entityClasses.add(SessionTimeValueTrackEntity.class);
        entityClasses.add(TipAudienceEntity.class);
        entityClasses.add(TipAudienceLocalizationEntity.class);
        entityClasses.add(TipEntity.class);
        entityClasses.add(TipTagEntity.class);
        entityClasses.add(TipAudienceToTipMappingEntity.class);
        entityClasses.add(TipLocalizationEntity.class);
        entityClasses.add(TipForDayEntity.class);

		// TipShownOnDateMigration reports version 1, and the remaining steps follow in name order
		// from V2 to V6, one step per version below the current 7.
		MigrationRegistry migrations = new MigrationRegistry();
		migrations.register(new TipShownOnDateMigration());
        migrations.register(new SchemaV2Migration());
		migrations.register(new SchemaV3Migration());
		migrations.register(new SchemaV4Migration());
		migrations.register(new SchemaV5Migration());
		migrations.register(new SchemaV6Migration());

		// buildDatabaseName returns its argument unchanged, so the file is "alvatia.db", and 7 is
		// the schema version the helper targets.
		return new DatabaseConfig(buildDatabaseName("alvatia.db"), 7, entityClasses, migrations);
	}

	/**
	 * Returns the name unchanged, so the database file is named "alvatia.db".
	 */
	private static String buildDatabaseName(String name) {
		return name;
	}
}
