package com.eldaren.email.protocol.mail;

/**
 * Abstract definition representing an item that can be pre-fetched in bulk
 * for a collection of messages.  FetchProfile is the typical collection
 */
public interface Fetchable {
}
