/*
 * Job handle that runs a search reporting to a SearchCallback and can cancel it.
 */
package com.eldaren.email.model;

import com.eldaren.email.api.model.IBaseAccount;

public interface SearchHandler extends JobHandler {
    void search(IBaseAccount.SearchCallback callback);

    void cancel();
}
