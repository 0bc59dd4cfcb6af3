/*
 * Query subtype that adds no fields or methods of its own.
 */
package com.eldaren.email.api.model.search;

public class BooleanQuery extends Query {

}
