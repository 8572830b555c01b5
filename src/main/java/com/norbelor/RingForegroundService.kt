/*
 * Loops the device's default ringtone while running as a foreground service with a low-importance
 * notification. The companion's start and stop send intents to the system. Each start re-posts the
 * notification, but only the first creates the player. onDestroy releases the player.
 */
package com.norbelor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.IBinder

/** Plays the default ringtone in a loop as a foreground service, until it is stopped. */
class RingForegroundService : Service() {
  /**
   * Non-null only from the first start until onDestroy; it stays null when MediaPlayer.create
   * returns null for the ringtone URI.
   */
  internal var player: MediaPlayer? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val builder =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // From Android O a notification must name a channel; creating one that already exists
        // again changes nothing.
        val channel = NotificationChannel("ring", "Ring", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        Notification.Builder(this, "ring")
      } else {
        Notification.Builder(this)
      }
    builder.setSmallIcon(android.R.drawable.ic_lock_idle_alarm).setContentTitle("Ringing")
    // After startForegroundService, the service has to call startForeground promptly or the system
    // stops the app.
    startForeground(1, builder.build())
    // A second start keeps the sound that is already playing.
    if (player == null) {
      val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
      player = MediaPlayer.create(this, uri)?.apply {
        isLooping = true
        start()
      }
    }
    // If the system kills the service, it does not recreate it; ringing resumes only through
    // another start.
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    player?.release()
    player = null
    super.onDestroy()
  }

  companion object {
    fun start(context: Context) {
      val intent = Intent(context, RingForegroundService::class.java)
      // startForegroundService exists only from Android O; earlier versions start the service
      // normally.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, RingForegroundService::class.java))
    }
  }
}
