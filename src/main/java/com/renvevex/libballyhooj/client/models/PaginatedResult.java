/*
 * Holds one page of entries with its page number, page size and totals, each set once by the
 * constructor with no cross-checks, so entries.size() need not equal pageSize and totalPages is
 * not derived from totalEntries.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

public class PaginatedResult<T> {

    public final List<T> entries;
    public final int page;
    public final int pageSize;
    public final int totalEntries;
    public final int totalPages;

    public PaginatedResult(List<T> entries, int page, int pageSize, int totalEntries, int totalPages) {
        this.entries = entries;
        this.page = page;
        this.pageSize = pageSize;
        this.totalEntries = totalEntries;
        this.totalPages = totalPages;
    }

    public List<T> getEntries() {
        return entries;
    }

    public int getTotalEntries() {
        return totalEntries;
    }
}
