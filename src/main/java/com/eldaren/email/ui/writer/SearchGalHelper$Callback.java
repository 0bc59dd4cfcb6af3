/*
 * Listener for directory search results: a list of items, or null to clear.
 */
package com.eldaren.email.ui.writer;

import com.eldaren.email.exchange.eas.searchgal.GalItem;

import java.util.List;

interface SearchGalHelper$Callback {
    void onResults(List<GalItem> items);
}
