/*
 * Room queries over stored track points, ordered by id so a route reads in sequence, filtered by
 * track id and optionally race, with counts, first or last lookups, single inserts and deletes,
 * and a full wipe.
 */
package com.quaderio.data.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.quaderio.data.db.models.Track

@Dao
interface TrackDAO {

    @Query("SELECT * FROM track WHERE track_id = :trackId ORDER BY id ASC")
    fun getTrackRouteByTrackId(trackId: String): List<Track>

    @Query("SELECT * FROM track WHERE idRace=:raceId AND track_id = :trackId ORDER BY id ASC")
    fun getTrackRouteByRaceId(raceId: String?, trackId: String): List<Track>

    /**
     * Latest point of track1, taken as the row with the highest id.
     */
    @get:Query("SELECT * FROM track WHERE track_id = 'track1' ORDER BY id DESC LIMIT 1")
    val embarkPoint: Track

    @Query("SELECT * FROM track ORDER BY id ASC")
    fun getAllPoints(): List<Track>

    /**
     * Filters by race only; a null raceId makes idRace = NULL, which matches no rows in SQL.
     */
    @Query("SELECT * FROM track  WHERE idRace=:raceId ORDER BY id ASC")
    fun getAllPoints(raceId: String?): List<Track>

    @Query("SELECT COUNT(*) FROM track")
    fun count(): Long

    @get:Query("SELECT * FROM track ORDER BY id ASC LIMIT 1")
    val first: Track

    @get:Query("SELECT * FROM track ORDER BY id DESC LIMIT 1")
    val last: Track

    /**
     * The condition 1=1 is true for every row, so this empties the table.
     */
    @Query("DELETE FROM track WHERE 1=1")
    fun clear()

    /**
     * Returns the row id of the inserted point.
     */
    @Insert
    fun insert(track: Track): Long

    @Delete
    fun delete(track: Track)
}
