/*
 * Maps PwalEventData to a 19-column SQLite table for greenDAO. createTable defines the columns,
 * Properties gives each one its ordinal and column name, bindValues writes an entity into a
 * statement and readEntity reads it back from a cursor. All four must list the columns in the same
 * order; adding one means changing each of them and SCHEMA_VERSION in DaoMaster, whose
 * DevOpenHelper rebuilds the table on upgrade. Rows are keyed by the server's _id string, so
 * insertOrReplace overwrites an earlier copy of the same event.
 */
package com.evrario.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "PWAL_EVENT_DATA", keyed by the event's "_id". Only the plain fields are stored;
 * cover, place and location are not (getFullPicture falls back to the stored cover URL).
 */
public class PwalEventDataDao extends AbstractDao<PwalEventData, String> {

    /**
     * Must match the quoted name used in createTable and dropTable.
     */
    public static final String TABLENAME = "PWAL_EVENT_DATA";

    /**
     * Properties of entity PwalEventData. Can be used for QueryBuilder and for referencing column
     * names.
     */
    public static class Properties {
        /**
         * The only key property (the true argument); its column _ID is the table's primary key.
         */
        public final static Property _id = new Property(0, String.class, "_id", true, "_ID");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property CoverUrl = new Property(3, String.class, "coverUrl", false, "COVER_URL");
        public final static Property Created = new Property(4, String.class, "created", false, "CREATED");
        public final static Property Deleted = new Property(5, Boolean.class, "deleted", false, "DELETED");
        public final static Property StartTime = new Property(6, String.class, "startTime", false, "START_TIME");
        public final static Property EndTime = new Property(7, String.class, "endTime", false, "END_TIME");
        public final static Property EndTimeAvailable = new Property(8, Boolean.class, "endTimeAvailable", false, "END_TIME_AVAILABLE");
        public final static Property Timezone = new Property(9, String.class, "timezone", false, "TIMEZONE");
        public final static Property Description = new Property(10, String.class, "description", false, "DESCRIPTION");
        /**
         * Primitive int, so the column is NOT NULL and read with cursor.getInt; the entity value
         * can never be null.
         */
        public final static Property AttendingCount = new Property(11, int.class, "attendingCount", false, "ATTENDING_COUNT");
        public final static Property IsAvailable = new Property(12, Boolean.class, "isAvailable", false, "IS_AVAILABLE");
        public final static Property Type = new Property(13, String.class, "type", false, "TYPE");
        public final static Property ExternalLink = new Property(14, String.class, "externalLink", false, "EXTERNAL_LINK");
        public final static Property CityID = new Property(15, String.class, "cityID", false, "CITY_ID");
        public final static Property IsFeatured = new Property(16, Boolean.class, "isFeatured", false, "IS_FEATURED");
        public final static Property ParticipatingText = new Property(17, String.class, "participatingText", false, "PARTICIPATING_TEXT");
        /**
         * Primitive long and NOT NULL like ATTENDING_COUNT, read back with cursor.getLong.
         */
        public final static Property FacebookId = new Property(18, long.class, "facebookId", false, "FACEBOOK_ID");
    }

    public PwalEventDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creation is skipped when the table already exists;
        // DaoMaster.OpenHelper passes false for a new database.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // The NOT NULL _ID key means an entity with a null _id cannot be inserted, which is why
        // GetEventsJob filters those out before saving.
        db.execSQL("CREATE TABLE " + constraint + "\"PWAL_EVENT_DATA\" (" +
                "\"_ID\" TEXT PRIMARY KEY NOT NULL," + // 0: _id
                "\"ID\" TEXT," + // 1: id
                "\"NAME\" TEXT," + // 2: name
                "\"COVER_URL\" TEXT," + // 3: coverUrl
                "\"CREATED\" TEXT," + // 4: created
                "\"DELETED\" INTEGER," + // 5: deleted
                "\"START_TIME\" TEXT," + // 6: startTime
                "\"END_TIME\" TEXT," + // 7: endTime
                "\"END_TIME_AVAILABLE\" INTEGER," + // 8: endTimeAvailable
                "\"TIMEZONE\" TEXT," + // 9: timezone
                "\"DESCRIPTION\" TEXT," + // 10: description
                "\"ATTENDING_COUNT\" INTEGER NOT NULL," + // 11: attendingCount
                "\"IS_AVAILABLE\" INTEGER," + // 12: isAvailable
                "\"TYPE\" TEXT," + // 13: type
                "\"EXTERNAL_LINK\" TEXT," + // 14: externalLink
                "\"CITY_ID\" TEXT," + // 15: cityID
                "\"IS_FEATURED\" INTEGER," + // 16: isFeatured
                "\"PARTICIPATING_TEXT\" TEXT," + // 17: participatingText
                "\"FACEBOOK_ID\" INTEGER NOT NULL );"); // 18: facebookId
    }

    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true avoids an error when the table is missing, as DevOpenHelper's upgrade
        // relies on.
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"PWAL_EVENT_DATA\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, PwalEventData entity) {
        // The compiled statement is reused across entities, so earlier values are cleared;
        // DaoMaster.bind then binds NULL explicitly for null fields.
        stmt.clearBindings();
        // Statement slots are 1-based, so slot n holds the property with ordinal n-1; the key goes
        // in slot 1.
        DaoMaster.bind(stmt, 1, entity.get_id());
        DaoMaster.bind(stmt, 2, entity.getId());
        DaoMaster.bind(stmt, 3, entity.getName());
        DaoMaster.bind(stmt, 4, entity.getCoverUrl());
        DaoMaster.bind(stmt, 5, entity.getCreated());
        DaoMaster.bind(stmt, 6, entity.getDeleted());
        DaoMaster.bind(stmt, 7, entity.getStartTime());
        DaoMaster.bind(stmt, 8, entity.getEndTime());
        DaoMaster.bind(stmt, 9, entity.getEndTimeAvailable());
        DaoMaster.bind(stmt, 10, entity.getTimezone());
        DaoMaster.bind(stmt, 11, entity.getDescription());
        // The count is boxed and bound as a long through the Number branch of DaoMaster.bind.
        DaoMaster.bind(stmt, 12, entity.getAttendingCount());
        // The IS_AVAILABLE column goes through getAvailable/setAvailable, and IS_FEATURED through
        // getFeatured/setFeatured.
        DaoMaster.bind(stmt, 13, entity.getAvailable());
        DaoMaster.bind(stmt, 14, entity.getType());
        DaoMaster.bind(stmt, 15, entity.getExternalLink());
        DaoMaster.bind(stmt, 16, entity.getCityID());
        DaoMaster.bind(stmt, 17, entity.getFeatured());
        DaoMaster.bind(stmt, 18, entity.getParticipatingText());
        DaoMaster.bind(stmt, 19, entity.getFacebookId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, PwalEventData entity) {
        // Wraps the raw statement and delegates, so the binding order lives in one place.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column at offset, read as text and null when the column is NULL.
        return DaoMaster.getString(cursor, offset);
    }

    @Override
    public PwalEventData readEntity(Cursor cursor, int offset) {
        PwalEventData entity = new PwalEventData();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, PwalEventData entity, int offset) {
        // Columns are read at offset plus the property's ordinal; e.g. with offset 0, START_TIME
        // is column 6 and FACEBOOK_ID column 18.
        entity.set_id(DaoMaster.getString(cursor, offset));
        entity.setId(DaoMaster.getString(cursor, offset + 1));
        entity.setName(DaoMaster.getString(cursor, offset + 2));
        entity.setCoverUrl(DaoMaster.getString(cursor, offset + 3));
        entity.setCreated(DaoMaster.getString(cursor, offset + 4));
        // Boolean columns come back as null for NULL, false for 0 and true for any other value,
        // through DaoMaster.getBoolean.
        entity.setDeleted(DaoMaster.getBoolean(cursor, offset + 5));
        entity.setStartTime(DaoMaster.getString(cursor, offset + 6));
        entity.setEndTime(DaoMaster.getString(cursor, offset + 7));
        entity.setEndTimeAvailable(DaoMaster.getBoolean(cursor, offset + 8));
        entity.setTimezone(DaoMaster.getString(cursor, offset + 9));
        entity.setDescription(DaoMaster.getString(cursor, offset + 10));
        // NOT NULL column, so it is read directly with no null check.
        entity.setAttendingCount(cursor.getInt(offset + 11));
        entity.setAvailable(DaoMaster.getBoolean(cursor, offset + 12));
        entity.setType(DaoMaster.getString(cursor, offset + 13));
        entity.setExternalLink(DaoMaster.getString(cursor, offset + 14));
        entity.setCityID(DaoMaster.getString(cursor, offset + 15));
        entity.setFeatured(DaoMaster.getBoolean(cursor, offset + 16));
        entity.setParticipatingText(DaoMaster.getString(cursor, offset + 17));
        entity.setFacebookId(cursor.getLong(offset + 18));
    }

    @Override
    protected final String updateKeyAfterInsert(PwalEventData entity, long rowId) {
        // The key is the text _id, so the SQLite rowId from the insert is not used.
        return entity.get_id();
    }

    @Override
    public String getKey(PwalEventData entity) {
        // Returns null both for a null entity and for an entity without an _id.
        return entity != null ? entity.get_id() : null;
    }

    @Override
    public boolean hasKey(PwalEventData entity) {
        // False when _id is null; such an entity has no row that can be found by key.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
}
