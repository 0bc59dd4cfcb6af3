package com.eldaren.email.imap;

import com.eldaren.email.android.Pair;

/**
 * Callback type whose each result is a String paired with an Integer.
 */
public interface CommandCallback$FetchSizeCallback extends CommandCallback<Pair<String,Integer>>{

}
