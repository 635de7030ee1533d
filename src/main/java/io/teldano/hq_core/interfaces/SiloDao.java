/*
 * Stores events in SILO_TABLE until they are uploaded: HQApi inserts each one, reads them back in
 * batches and deletes a batch once the silo has taken it.
 */
package io.teldano.hq_core.interfaces;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import io.teldano.hq_core.models.SWEvent;

import java.util.List;

/**
 * Events waiting for upload to the silo.
 */
@Dao
public interface SiloDao {
    @Insert
    void insert(SWEvent event);

    /**
     * Returns the oldest rows first by innerId, at most limit of them, so repeated calls walk the
     * table in insertion order.
     */
    @Query("SELECT * FROM SILO_TABLE ORDER BY innerId LIMIT :limit")
    List<SWEvent> getEvents(int limit);

    /**
     * Rows are matched by innerId alone.
     */
    @Delete
    void delete(List<SWEvent> events);
}
