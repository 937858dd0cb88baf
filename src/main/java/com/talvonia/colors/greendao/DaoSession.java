package com.talvonia.colors.greendao;

import com.talvonia.colors.entity.CustomColor;

import java.util.Map;

import org.a.a.b.d;
import org.a.a.c_2;

/**
 * Session holding the DAOs of schema version 1.
*/
public class DaoSession extends c_2 {

    private final CustomColorDao customColorDao;

    private final org.a.a.c.a_2 customColorDaoConfig;

    public DaoSession(org.a.a.a.a_2 db, d type, Map<Class<? extends org.a.a.a_2<?, ?>>, org.a.a.c.a_2>
            daoConfigMap) {
        super(db);

        // The registered config is copied so that the session's identity-scope setting does not
        // change the config shared through DaoMaster.
        customColorDaoConfig = daoConfigMap.get(CustomColorDao.class).a();
        customColorDaoConfig.a(type);

        customColorDao = new CustomColorDao(customColorDaoConfig, this);

        // Registers the DAO so the session can route CustomColor entities to it.
        a(CustomColor.class, customColorDao);
    }
    
    public CustomColorDao getCustomColorDao() {
        return customColorDao;
    }

}
