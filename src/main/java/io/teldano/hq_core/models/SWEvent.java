package io.teldano.hq_core.models;

import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.Expose;

/**
 * This class represents the db table that keeps all events.
 * We are defining a room table with the annotation: @Entity(tableName = "{table name}")
 *
 * A class that will act as the entity must have a primary key in order to identify that object
 * as a record in the table.
 *
 * We are defining the key and data to be of type string,
 * size holds the size of the item and is excluded from gson serialization,
 * and inner id will be the primary key of the table, which is AutoGeneratable and will be added automatically
 */

@Entity(tableName = "SILO_TABLE")
public class SWEvent {

    @Ignore
    public SWEvent(String key, String data) {
        this.key = key;
        this.data = data;
    }

    /**
     * This constructor is used to create the object from database
     */
    public SWEvent(String key, String data, int size, long innerId) {
        // Restores the stored size and row id, so the object maps back to its existing record.
        this.key = key;
        this.data = data;
        this.size = size;
        this.innerId = innerId;
    }

    public String key;
    public String data;
    @Expose(serialize = false, deserialize = false) public int size = 0;
    @PrimaryKey(autoGenerate = true) public long innerId = 0;
}
