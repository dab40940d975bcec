/*
 * Uploads the current ride's Room track points to the saveLogTrack cloud function as JSON with
 * track1 and track2 arrays. It returns SUCCESS, or ERROR after printing any exception. The
 * tracking tick, ride completion and pricing all call it.
 */
package com.quaderio.core

import android.util.Log
import com.google.gson.Gson
import com.quaderio.data.ParseRide
import com.quaderio.data.db.AppRoomDatabase
import com.quaderio.data.db.models.Track
import com.parse.ParseCloud
import org.json.JSONObject

/**
 * Persiste trilha Room local + saveLogTrack.
 */
internal suspend fun saveTrackingLog(isOfflineRide: Boolean): ParseRide.SaveResult = try {
    Log.d("RideManager", "saveTrackingLog:  isOfflineRide:$isOfflineRide")
    val trackDAO = AppRoomDatabase.get().trackDAO()
    val allPoints: List<Track> = trackDAO.getAllPoints(RideManager.currentRide?.getId())

    // Only Track fields marked @Expose are serialized.
    val gson = Gson().newBuilder().excludeFieldsWithoutExposeAnnotation().create()

    var containsTrackField = false

    // Both arrays start empty, so the payload always carries both keys.
    val trackObject = JSONObject("{ track1: [], track2: [] }")

    // Points go to the array named by their trackId. Null or blank ids are skipped. A name other
    // than track1 or track2 makes getJSONArray throw, so the save returns ERROR.
    allPoints.forEach { point ->
        point.trackId?.takeIf { it.isNotBlank() }?.let { trackField ->
            trackObject.getJSONArray(trackField).put(JSONObject(gson.toJson(point)))
            containsTrackField = true
        }
    }

    // An offline ride with no tagged point sends every point in track2 and sets trackError. An
    // online ride sends the empty arrays.
    if (!containsTrackField && isOfflineRide) {
        trackObject.put("trackError", true)
        allPoints.forEach { point ->
            trackObject.getJSONArray("track2").put(JSONObject(gson.toJson(point)))
        }
    }

    // The whole track goes as one JSON string, along with the ride id and the offline flag.
    ParseCloud.callFunction<Any>("saveLogTrack",
        mapOf(
            "raceId" to RideManager.currentRide?.getId(),
            "track" to trackObject.toString(),
            "isOfflineRide" to isOfflineRide
        )
    )

    ParseRide.SaveResult.SUCCESS
} catch (e: Exception) {
    e.printStackTrace()
    ParseRide.SaveResult.ERROR
}
