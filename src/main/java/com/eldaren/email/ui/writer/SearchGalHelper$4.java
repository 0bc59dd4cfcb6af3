/*
 * Query update run on the helper's handler thread, so performSearch always runs there.
 */
package com.eldaren.email.ui.writer;

class SearchGalHelper$4 implements Runnable {
    final SearchGalHelper helper;
    final String query;

    SearchGalHelper$4(SearchGalHelper helper, String query) {
        this.helper = helper;
        this.query = query;
    }

    @Override
    public void run() {
        this.helper.performSearch(this.query);
    }
}
