/*
 * Mutable builder that collects one page of entries and its paging counts through chained setters,
 * then hands them all to a PaginatedResult in a single build call.
 */
package com.renvevex.libballyhooj.client.models;

import java.util.List;

/**
 * The paginated item builder.
 */
public class PaginatedResultBuilder<T> {

    public List<T> entries;
    public int page;
    public int pageSize;
    public int totalEntries;
    public int totalPages;

    /**
     * Build the result.
     *
     * @return the built paginated result
     */
    public PaginatedResult buildPaginatedResult() {
        // Fields never set keep Java defaults, so entries is null and the counts are zero; nothing
        // checks that totalPages agrees with totalEntries and pageSize.
        return new PaginatedResult<T>(entries, page, pageSize, totalEntries, totalPages);
    }

    public PaginatedResultBuilder setEntries(List<T> entries) {
        this.entries = entries;
        return this;
    }
    public PaginatedResultBuilder setPage(int page) {
        this.page = page;
        return this;
    }
    public PaginatedResultBuilder setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }
    public PaginatedResultBuilder setTotalEntries(int totalEntries) {
        this.totalEntries = totalEntries;
        return this;
    }
    public PaginatedResultBuilder setTotalPages(int totalPages) {
        this.totalPages = totalPages;
        return this;
    }

}
