/*
 * greenDAO session holding the DAOs for PwalEventData and User. The constructor copies each DAO's
 * config from the supplied map, gives each copy its own identity scope, builds the two DAOs and
 * registers them by entity class; clear empties both identity scopes.
 */
package com.evrario.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class DaoSession extends AbstractDaoSession {

    private final PwalEventDataDao pwalEventDataDao;

    private final DaoConfig pwalEventDataDaoConfig;

    private final UserDao userDao;

    private final DaoConfig userDaoConfig;

    public DaoSession(Database db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning keeps this session's identity scope separate from the shared config in the map;
        // a missing map entry would throw here.
        pwalEventDataDaoConfig = daoConfigMap.get(PwalEventDataDao.class).clone();
        pwalEventDataDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        pwalEventDataDao = new PwalEventDataDao(pwalEventDataDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);

        registerDao(PwalEventData.class, pwalEventDataDao);
        registerDao(User.class, userDao);
    }

    public void clear() {
        // Drops cached entity instances so later loads go back to the database rather than
        // returning stale objects.
        pwalEventDataDaoConfig.clearIdentityScope();
        userDaoConfig.clearIdentityScope();
    }

    public PwalEventDataDao getPwalEventDataDao() {
        return pwalEventDataDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

}
