package com.ixnora.db.dao;

import android.database.SQLException;

import java.util.List;
import java.util.Map;

/**
 * @param <T> The model type handled by the DAO
 */
public interface GenericDao<T> {

    /**
     * Retrieves the entry whose _id matches the specified id argument.
     *
     * @param id The _id value to match.
     * @return The &lt;T&gt;
     * @throws SQLException If the query fails to produce a result
     */
    public T get(long id) throws SQLException;

    /**
     * Retrieves the list of entries that matches the query template.
     *
     * @param t The &lt;T&gt; instance to use as template
     * @return The list of &lt;T&gt;
     * @throws SQLException If the query fails to produce a result
     */
    public List<T> list(T t, Map params) throws SQLException;

    /**
     * Inserts the specified &lt;T&gt; into the database.
     *
     * @param t The &lt;T&gt; object to insert
     * @return The row ID of the inserted row
     * @throws SQLException If the insertion fails
     */
    public long insert(T t) throws SQLException;

    /**
     * Updates one or many entries in the database.
     *
     * @param t The &lt;T&gt; object to use as base for SET values
     * @return The number of rows affected
     * @throws SQLException If the update fails
     */
    public int update(T t) throws SQLException;

    /**
     * Deletes one OR many rows from the entry's table.
     *
     * @param t The &lt;T&gt; object to delete
     * @return The number of rows affected.
     * @throws SQLException If the delete fails
     */
    public int delete(T t) throws SQLException;
}
