/*
 * Body DAO that stores nothing: loadByIds returns an empty list for any ids, and listIds returns
 * null, not an empty list.
 */
package com.eldaren.email.platform.persistence.impl;

import com.eldaren.email.model.meta.BodyMeta;
import com.eldaren.email.platform.persistence.IBodyDAO;

import java.util.Collections;
import java.util.List;

public class DummyBodyDAO extends DummyEntityDAO<BodyMeta> implements IBodyDAO {

    @Override
    public List<BodyMeta> loadByIds(List<Long> ids) {
        return Collections.emptyList();
    }

    @Override
    public List<Long> listIds() {
        return null;
    }
}
