/*
 * Holds one immutable search request: query, start offset, result count and SearchKey. The shorter
 * constructors default the key to SearchKey.ALL, or start and count to 0 and 25.
 */
package com.eldaren.email.d.protocol;

import com.eldaren.email.sync.fetch.SearchKey;

import java.io.Serializable;
import java.security.InvalidParameterException;

public class SearchFilter implements Serializable {
	private final String query;
	private final int count;
	private final int start;
	private final SearchKey type;

	public SearchFilter(String query, int start, int count) {
		this(query, start, count, SearchKey.ALL);
	}

	public SearchFilter(String query, SearchKey key) {
		this(query, 0, 25, key);
	}

	public SearchFilter(String query, int start, int count, SearchKey key) {
		// A null or empty query throws InvalidParameterException; start, count and key are stored
		// unchecked.
		if (query == null || query.length() == 0) {
			throw new InvalidParameterException("Empty search filter");
		}
		this.query = query;
		this.start = start;
		this.count = count;
		this.type = key;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}

	public String getQuery() {
		return query;
	}

	public SearchKey getType() {
		return type;
	}
}
