/*
 * Static helpers that hand a connection source and an entity class straight to ORMLite's
 * TableUtils and DaoManager, so migrations and model helpers create, drop and empty tables and get
 * DAOs through one place.
 */
package com.alvatia.framework.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Table and DAO operations on a connection source, for the migrations and model helpers.
 */
public final class DaoUtil {

    private DaoUtil() {
    }

    /**
     * Issues a plain create, so the database's error surfaces as SQLException when the table
     * already exists.
     */
    public static void createTable(ConnectionSource connectionSource, Class<?> entityClass) throws SQLException {
        TableUtils.createTable(connectionSource, entityClass);
    }

    public static void createTableIfNotExists(ConnectionSource connectionSource, Class<?> entityClass) throws SQLException {
        TableUtils.createTableIfNotExists(connectionSource, entityClass);
    }

    /**
     * Errors are not ignored: dropping a table that is not there throws SQLException.
     */
    public static void dropTable(ConnectionSource connectionSource, Class<?> entityClass) throws SQLException {
        TableUtils.dropTable(connectionSource, entityClass, false);
    }

    public static void clearTable(ConnectionSource connectionSource, Class<?> entityClass) throws SQLException {
        TableUtils.clearTable(connectionSource, entityClass);
    }

    /**
     * D is chosen by the caller and is not checked against the entity class; DaoManager caches
     * DAOs per connection source and class.
     */
    public static <D extends Dao<T, ?>, T> D getDao(ConnectionSource connectionSource, Class<T> entityClass) throws SQLException {
        return DaoManager.createDao(connectionSource, entityClass);
    }
}
