/*
 * Common supertype of FieldQuery, RangeQuery and BooleanQuery; it declares no members itself.
 */
package com.eldaren.email.api.model.search;

public class Query {
}
