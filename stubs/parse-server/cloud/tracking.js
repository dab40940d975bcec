// Cloud function of the tracking (ForegroundService track rows -> RideManager.saveTrackingLog).
//
// saveLogTrack { raceId: String, track: String (JSON {track1: [...], track2: [...], trackError?}),
//                isOfflineRide: Boolean }
// Stores one row of class `TrackLog` per call: raceId (String), isOfflineRide (Boolean),
// track1 / track2 (Array of the app's Track rows), trackError (Boolean), points (Number),
// driver (Pointer _User, the caller). Answers { objectId, points }.
'use strict';

Parse.Cloud.define('saveLogTrack', async (request) => {
  const { raceId, track, isOfflineRide } = request.params;
  const parsed = typeof track === 'string' ? JSON.parse(track) : track || {};
  const track1 = Array.isArray(parsed.track1) ? parsed.track1 : [];
  const track2 = Array.isArray(parsed.track2) ? parsed.track2 : [];
  const log = new Parse.Object('TrackLog');
  log.set({
    raceId,
    isOfflineRide: !!isOfflineRide,
    track1,
    track2,
    trackError: !!parsed.trackError,
    points: track1.length + track2.length,
  });
  if (request.user) log.set('driver', request.user);
  await log.save(null, { useMasterKey: true });
  return { objectId: log.id, points: track1.length + track2.length };
});
