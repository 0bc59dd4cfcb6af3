/*
 * Search contract: search starts a query, fetchNext continues it, cancel stops it; results arrive
 * through a ContainerCallback.
 */
package com.eldaren.email.model.search;

import com.eldaren.email.sync.model.Container;
import com.eldaren.email.sync.fetch.FetchSpec;

public interface Searcher {
    void cancel();
    void search(FetchSpec keywords, int fetchCount, Container.ContainerCallback callback);
    void fetchNext(Container.ContainerCallback callback);
}
