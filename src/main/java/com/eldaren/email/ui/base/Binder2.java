package com.eldaren.email.ui.base;

/**
 * A view of a view/presenter contract: the presenter hands itself to its view.
 */
public interface Binder2<T> {
    void setPresenter(T presenter);
}
