package com.eldaren.email.api.model;

import com.eldaren.email.model.BaseObserver;

/**
 * Body observer whose hooks default to no-ops. Generic entity events are cast to IBody and
 * forwarded to onBodyChanged or onBodyRemoved.
 */
public abstract class BodyObserver extends BaseObserver<IBody> implements EntityObserver {
    public BodyObserver(IBody body) {
        super(body);
    }

    @Override
    public void onEntityChanged(IEntityBase entity) {
        onBodyChanged((IBody) entity);
    }

    @Override
    public void onEntityRemoved(IEntityBase entity) {
        onBodyRemoved((IBody) entity);
    }

    public void onBodyChanged(IBody body) {

    }

    public void onBodyRemoved(IBody body) {

    }
}
