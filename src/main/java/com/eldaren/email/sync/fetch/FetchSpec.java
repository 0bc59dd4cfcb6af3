/*
 * Empty common base of the fetch criteria DateRange and FetchRequest.
 */
package com.eldaren.email.sync.fetch;

public class FetchSpec {
}
