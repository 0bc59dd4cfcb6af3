package com.eldaren.email.http;

/**
 * Declares no methods, so implementing it adds no behaviour.
 */
public interface ObjectToJson {
}
