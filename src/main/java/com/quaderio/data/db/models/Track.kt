/*
 * Room entity for one location point. The id has no @Expose, so a Gson set to use only exposed
 * fields writes every column except the row id.
 */
package com.quaderio.data.db.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose

/**
 * One stored location point (table `track`). [type] is the track name ("track1" on the way to the
 * client, "track2" during the ride, "" for the taximeter's full log), kept in `track_id`; [date]
 * is in epoch milliseconds and [rotation] is kept in `age`. The @Expose fields go to the track log.
 */
@Entity(tableName = "track")
data class Track(
    @PrimaryKey(autoGenerate = true) var id: Long = 0,
    @Expose @ColumnInfo(name = "lat") var latitude: Double,
    @Expose @ColumnInfo(name = "lon") var longitude: Double,
    @Expose @ColumnInfo(name = "created_at") var date: Long,
    @Expose @ColumnInfo(name = "track_id") var type: String?,
    @Expose @ColumnInfo(name = "idRace") var rideId: String?,
    @Expose var accuracy: String?,
    @Expose var speed: String?,
    @Expose @ColumnInfo(name = "age") var rotation: String?
) {
    /**
     * A read-only alias of type, the value stored in track_id.
     */
    val trackId: String? get() = type
}
