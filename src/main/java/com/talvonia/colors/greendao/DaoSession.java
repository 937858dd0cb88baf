/*
 * Holds the session's CustomColorDao, built from a copy of the master's configuration with an
 * identity scope of the requested type.
 */
package com.talvonia.colors.greendao;

import com.talvonia.colors.entity.CustomColor;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * Session holding the DAOs of schema version 1.
*/
public class DaoSession extends AbstractDaoSession {

    private final CustomColorDao customColorDao;

    private final DaoConfig customColorDaoConfig;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The config is cloned so this session's identity scope and cache stay apart from other
        // sessions made by the same DaoMaster.
        customColorDaoConfig = daoConfigMap.get(CustomColorDao.class).clone();
        customColorDaoConfig.initIdentityScope(type);

        customColorDao = new CustomColorDao(customColorDaoConfig, this);

        // Maps the entity class to its DAO so the base session's generic insert, load and delete
        // calls reach it.
        registerDao(CustomColor.class, customColorDao);
    }
    
    public CustomColorDao getCustomColorDao() {
        return customColorDao;
    }

}
