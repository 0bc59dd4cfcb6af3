package com.eldaren.email.http;

/**
 * Implementations return whether the JSON string was loaded into the object.
 */
public interface ObjectFromJson {
    boolean loadFromJson(String jsonString);
}
