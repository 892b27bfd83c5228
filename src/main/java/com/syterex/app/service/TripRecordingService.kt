/*
 * Records a trip as a foreground service. A plain start shows an ongoing notification, opens a
 * trip in the repository on a background coroutine, and subscribes to fused location updates,
 * saving each fix as a point of that trip. Pause and resume remove or re-request the updates and
 * set RecordingState.paused. Stop unsubscribes, waits for any trip still being opened, ends it,
 * hands it and its points to SyncManager, clears RecordingState and stops the service. tripId is
 * shared between main-thread callbacks and IO coroutines, and zero means no open trip.
 */
package com.syterex.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.Priority
import com.syterex.app.MainActivity
import com.syterex.app.data.remote.SyncManager
import com.syterex.app.data.repo.TripRepository
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

@AndroidEntryPoint(Service::class)
class TripRecordingService : Hilt_TripRecordingService() {

    @Inject lateinit var fused: FusedLocationProviderClient
    @Inject lateinit var tripRepository: TripRepository
    @Inject lateinit var syncManager: SyncManager

    /**
     * SupervisorJob keeps one failed point save or sync from cancelling the other coroutines;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because IO coroutines write it while the main-looper callback and commands read it.
     */
    @Volatile private var tripId: Long = 0L
    /** Opens the trip; a repeated start skips while it runs, and a stop waits for it. */
    private var startJob: Job? = null

    /**
     * tripId is read once, so every location in a batch goes to the same trip even if a stop
     * clears it mid-loop.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val id = tripId
            // Fixes that arrive before startTrip returns are dropped, because updates are
            // requested right after the start job is launched.
            if (id <= 0L) return
            for (location in result.locations) {
                // Each location is saved in its own coroutine, so saves can run in parallel on the
                // IO pool.
                scope.launch { tripRepository.addPoint(id, location) }
            }
        }
    }

    /**
     * A null intent, as on a sticky restart, has no action and falls through to startRecording.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopRecording()
                return START_NOT_STICKY
            }
            // Pausing keeps the service in the foreground and the trip open; only the location
            // stream stops.
            ACTION_PAUSE -> {
                fused.removeLocationUpdates(locationCallback)
                RecordingState.paused = true
                return START_STICKY
            }
            ACTION_RESUME -> {
                requestUpdates()
                RecordingState.paused = false
                return START_STICKY
            }
            else -> startRecording()
        }
        return START_STICKY
    }

    /**
     * Asks for high-accuracy fixes at a 5000 ms interval, delivered only after a move of at least
     * 10 m; callbacks run on the main looper.
     */
    private fun requestUpdates() {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            INTERVAL_MS,
        ).setMinUpdateDistanceMeters(MIN_DISTANCE_M).build()
        try {
            fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
        } catch (e: SecurityException) {
            // Without location permission the request throws, and the service stops itself instead
            // of recording.
            stopSelf()
        }
    }

    private fun startRecording() {
        // A repeated start does not open a second trip, even before the first has its id.
        if (tripId > 0L || startJob?.isActive == true) return
        val notification = buildNotification()
        // From Android Q on, the location foreground service type is declared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
            )
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // startJob is kept so a stop that arrives mid-start can join it.
        startJob = scope.launch {
            tripId = tripRepository.startTrip()
            RecordingState.set(tripId)
        }
        requestUpdates()
    }

    /**
     * Updates are removed first so no new points arrive, then tripId and startJob are snapshotted
     * and tripId is cleared.
     */
    private fun stopRecording() {
        fused.removeLocationUpdates(locationCallback)
        val starting = startJob
        var id = tripId
        tripId = 0L
        scope.launch {
            // A start still in flight is waited for, so the trip it opens is ended and synced too.
            starting?.join()
            // If the stop arrives while startTrip is running, the snapshot is 0; after the join
            // tripId is, say, 7, so id becomes 7 and tripId is reset to 0.
            if (id <= 0L) id = tripId.also { tripId = 0L }
            if (id <= 0L) {
                RecordingState.set(null)
                stopSelf()
                return@launch
            }
            tripRepository.endTrip(id)
            // If the ended trip can't be read back, nothing is synced, but the state is still
            // cleared.
            val trip = tripRepository.trip(id)
            if (trip == null) {
                RecordingState.set(null)
                stopSelf()
                return@launch
            }
            // stopSelf comes only after the sync returns, because onDestroy cancels the scope.
            syncManager.syncTrip(trip, tripRepository.points(id))
            RecordingState.set(null)
            stopSelf()
        }
    }

    /**
     * Cancelling the scope also drops any pending point saves or a running sync.
     */
    override fun onDestroy() {
        fused.removeLocationUpdates(locationCallback)
        RecordingState.set(null)
        scope.cancel()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Trip recording", NotificationManager.IMPORTANCE_LOW)
        )
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        // Distinct request codes keep the two pending intents apart; the stop intent comes back
        // through onStartCommand.
        val stop = PendingIntent.getService(
            this, 1,
            Intent(this, TripRecordingService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Recording trip")
            .setContentText("SyteRex is tracing your drive")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentIntent(open)
            .addAction(0, "Stop", stop)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "trip_recording"
        private const val NOTIFICATION_ID = 1001
        private const val INTERVAL_MS = 5000L
        private const val MIN_DISTANCE_M = 10f

        const val ACTION_STOP = "com.syterex.app.action.STOP_RECORDING"
        const val ACTION_PAUSE = "com.syterex.app.action.PAUSE_RECORDING"
        const val ACTION_RESUME = "com.syterex.app.action.RESUME_RECORDING"

        /**
         * startForegroundService obliges the service to call startForeground, which the
         * plain-start path does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, TripRecordingService::class.java),
            )
        }

        /**
         * Stop, pause and resume use startService with an action so they reach onStartCommand.
         */
        fun stop(context: Context) {
            context.startService(
                Intent(context, TripRecordingService::class.java).setAction(ACTION_STOP)
            )
        }

        fun pause(context: Context) {
            context.startService(
                Intent(context, TripRecordingService::class.java).setAction(ACTION_PAUSE)
            )
        }

        fun resume(context: Context) {
            context.startService(
                Intent(context, TripRecordingService::class.java).setAction(ACTION_RESUME)
            )
        }
    }
}
