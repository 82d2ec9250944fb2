/*
 * Maps User objects to rows of the USER SQLite table for greenDAO, keyed by the text id.
 * createTable and dropTable manage the schema. bindValues writes twelve fields into statement
 * parameters 1 to 12, and readEntity reads them back from cursor columns offset to offset+11. The
 * field order in Properties, the CREATE statement, bindValues and readEntity must therefore stay
 * identical. Keys come from the entity, never from SQLite's rowid.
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
 * DAO for table "USER", keyed by the server's user id. Only the plain fields are stored; nested
 * objects (broadcast, details, home town, location, settings, block lists) are not.
 */
public class UserDao extends AbstractDao<User, String> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User. Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's ordinal position; a new field needs the next
         * ordinal plus matching edits to createTable, bindValues and readEntity.
         */
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Picture = new Property(2, String.class, "picture", false, "PICTURE");
        public final static Property Href = new Property(3, String.class, "href", false, "HREF");
        public final static Property Rank = new Property(4, String.class, "rank", false, "RANK");
        public final static Property Gender = new Property(5, String.class, "gender", false, "GENDER");
        /**
         * Age is a boxed Integer, so its column allows NULL, while the three flags below are
         * primitive booleans stored as NOT NULL integers.
         */
        public final static Property Age = new Property(6, Integer.class, "age", false, "AGE");
        public final static Property Occupation = new Property(7, String.class, "occupation", false, "OCCUPATION");
        public final static Property Bio = new Property(8, String.class, "bio", false, "BIO");
        public final static Property Is_online = new Property(9, boolean.class, "is_online", false, "IS_ONLINE");
        public final static Property Is_champion = new Property(10, boolean.class, "is_champion", false, "IS_CHAMPION");
        public final static Property Is_verified = new Property(11, boolean.class, "is_verified", false, "IS_VERIFIED");
    }

    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "USER" (...), so
        // calling it when the table exists does nothing instead of failing.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "\"USER\" (" +
                "\"ID\" TEXT PRIMARY KEY NOT NULL ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"PICTURE\" TEXT," + // 2: picture
                "\"HREF\" TEXT," + // 3: href
                "\"RANK\" TEXT," + // 4: rank
                "\"GENDER\" TEXT," + // 5: gender
                "\"AGE\" INTEGER," + // 6: age
                "\"OCCUPATION\" TEXT," + // 7: occupation
                "\"BIO\" TEXT," + // 8: bio
                "\"IS_ONLINE\" INTEGER NOT NULL ," + // 9: is_online
                "\"IS_CHAMPION\" INTEGER NOT NULL ," + // 10: is_champion
                "\"IS_VERIFIED\" INTEGER NOT NULL );"); // 11: is_verified
    }

    public static void dropTable(Database db, boolean ifExists) {
        db.execSQL("DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USER\"");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, User entity) {
        // Clearing first means any parameter this call leaves unbound is NULL rather than a value
        // left from the previous entity bound to the same statement.
        stmt.clearBindings();
        // Statement parameters are 1-based while Property ordinals and cursor offsets are 0-based,
        // so field n binds at index n+1, e.g. age (ordinal 6) at 7.
        DaoMaster.bind(stmt, 1, entity.getId());
        DaoMaster.bind(stmt, 2, entity.getName());
        DaoMaster.bind(stmt, 3, entity.getPicture());
        DaoMaster.bind(stmt, 4, entity.getHref());
        DaoMaster.bind(stmt, 5, entity.getRank());
        DaoMaster.bind(stmt, 6, entity.getGender());
        DaoMaster.bind(stmt, 7, entity.getAge());
        DaoMaster.bind(stmt, 8, entity.getOccupation());
        DaoMaster.bind(stmt, 9, entity.getBio());
        DaoMaster.bind(stmt, 10, entity.isOnline());
        DaoMaster.bind(stmt, 11, entity.isChampion());
        DaoMaster.bind(stmt, 12, entity.isVerified());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, User entity) {
        // The platform SQLiteStatement is wrapped so that both overloads share one binding
        // routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, at offset itself.
        return DaoMaster.getString(cursor, offset);
    }

    @Override
    public User readEntity(Cursor cursor, int offset) {
        User entity = new User();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        entity.setId(DaoMaster.getString(cursor, offset));
        entity.setName(DaoMaster.getString(cursor, offset + 1));
        entity.setPicture(DaoMaster.getString(cursor, offset + 2));
        entity.setHref(DaoMaster.getString(cursor, offset + 3));
        entity.setRank(DaoMaster.getString(cursor, offset + 4));
        entity.setGender(DaoMaster.getString(cursor, offset + 5));
        // A NULL age is skipped, so the entity keeps whatever age it already holds instead of
        // getting 0.
        if (!cursor.isNull(offset + 6)) {
            entity.setAge(cursor.getInt(offset + 6));
        }
        entity.setOccupation(DaoMaster.getString(cursor, offset + 7));
        entity.setBio(DaoMaster.getString(cursor, offset + 8));
        // Flags are read as integers and any non-zero value counts as true: 1 gives true, 0 gives
        // false.
        entity.setIsOnline(cursor.getShort(offset + 9) != 0);
        entity.setIsChampion(cursor.getShort(offset + 10) != 0);
        entity.setIsVerified(cursor.getShort(offset + 11) != 0);
    }

    @Override
    protected final String updateKeyAfterInsert(User entity, long rowId) {
        // The rowid SQLite assigns is ignored; the string id set before the insert stays the key.
        return entity.getId();
    }

    @Override
    public String getKey(User entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    public boolean hasKey(User entity) {
        // Assumes a non-null entity; a User whose id is null counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO update existing rows of this entity in place.
        return true;
    }
}
