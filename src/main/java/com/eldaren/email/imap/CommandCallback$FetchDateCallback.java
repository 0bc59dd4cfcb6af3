package com.eldaren.email.imap;

import com.eldaren.email.android.Pair;

/**
 * Callback type whose each result is a String paired with a Long.
 */
public interface CommandCallback$FetchDateCallback extends CommandCallback<Pair<String, Long>> {
}
