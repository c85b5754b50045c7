/*
 * Runs as a background WorkManager job that loads widget data once and acts on the result in
 * order. It posts one local notification for each alert. It posts one summary notification when
 * the unread count rises above the count stored in preferences. Last, it refreshes the status and
 * online home-screen widgets. Widget ids are read before loading, and a null load ends the run
 * with failure before any notification or widget work.
 */
package com.telbetor.play.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import app.core.AlcarNotificationChannels
import app.core.AvatarFetcher
import app.core.PreferenceStore
import app.core.WidgetDataLoader
import app.core.updateOnlineWidgets
import com.telbetor.play.MainActivity
import com.telbetor.play.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetSyncWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val manager = AppWidgetManager.getInstance(applicationContext)
        val statusComponent = ComponentName(applicationContext, AlcarStatusWidget::class.java)
        // This holds the ids of every placed status widget. If the array is empty, the status
        // widget update below is skipped.
        val statusIds = manager.getAppWidgetIds(statusComponent)
        
        val onlineComponent = ComponentName(applicationContext, AlcarOnlineWidget::class.java)
        val onlineIds = manager.getAppWidgetIds(onlineComponent)
        
        // Loading runs on the IO dispatcher. A null result returns failure, so this attempt posts
        // no notifications and updates no widgets.
        val data = withContext(Dispatchers.IO) {
            WidgetDataLoader(applicationContext).load()
        } ?: return Result.failure()

        // Dispara notificações locais das compras e alertas do site
        if (data.hasNotifications) {
            data.notifications.forEach { alert ->
                val url = alert.url

                // On API 33 and above, posting needs the POST_NOTIFICATIONS runtime grant and
                // notifications to be enabled. Below API 33, only the enabled setting is checked.
                // The check is repeated for every alert.
                val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val permission = androidx.core.content.ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS)
                    if (permission == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        val nm = androidx.core.app.NotificationManagerCompat.from(applicationContext)
                        nm.areNotificationsEnabled()
                    } else {
                        false
                    }
                } else {
                    val nm = androidx.core.app.NotificationManagerCompat.from(applicationContext)
                    nm.areNotificationsEnabled()
                }

                if (hasPermission) {
                    // The channel is ensured before building, because the builder below refers to
                    // a channel by id.
                    AlcarNotificationChannels.ensure(applicationContext)

                    // Only https URLs are used as given. Any other value, including an empty one,
                    // falls back to the fixed account page.
                    val targetUrl = if (url.startsWith("https://")) {
                        url
                    } else {
                        "https://portal.example/minha-conta/"
                    }

                    // ID positivo, no mínimo 5000
                    val positiveId = alert.key.hashCode() and 0x7fffffff
                    // The mask clears the sign bit, so a hashCode of -1 becomes 2147483647. Values
                    // under 5000 are raised to 5000, for example 42 becomes 5000, which keeps
                    // alert ids away from the 4101 used below.
                    val notificationId = if (positiveId < 5000) 5000 else positiveId

                    val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
                        // NEW_TASK is needed because the start comes from a non-activity context.
                        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of
                        // stacking a new one.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("alcar_target_url", targetUrl)
                    }
                    // Using the notification id as the request code keeps each alert's
                    // PendingIntent separate. FLAG_UPDATE_CURRENT refreshes the target URL extra
                    // when an id repeats.
                    val pendingIntent = PendingIntent.getActivity(
                        applicationContext,
                        notificationId, // Usa o ID da notificação como request code para ser único
                        launchIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    val builder = NotificationCompat.Builder(applicationContext, "alcar_purchases").apply {
                        setSmallIcon(R.drawable.ic_brand_a)
                        setContentTitle(alert.title)
                        setContentText(alert.text)
                        // BigTextStyle lets long alert text expand instead of being cut to one
                        // line.
                        setStyle(NotificationCompat.BigTextStyle().bigText(alert.text))
                        setColor(applicationContext.getColor(R.color.primary))
                        setAutoCancel(true)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setContentIntent(pendingIntent)
                    }

                    // Any failure to post is ignored, so the loop moves on to the next alert and
                    // the run can still succeed.
                    try {
                        NotificationManagerCompat.from(applicationContext).notify(notificationId, builder.build())
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        if (data.hasNotifications) {
            val prefs = PreferenceStore(applicationContext)
            // This is the unread count last notified about, and it is 0 if it has never been
            // stored.
            val lastUnreadNotified = prefs.preferences.getInt("last_notified_unread", 0)
            val currentUnread = data.unreadCount

            // A count of zero or below resets the stored value, so the next positive count
            // notifies again. For example, stored 3 and current 0 stores 0, and a later 1 then
            // notifies.
            if (currentUnread <= 0) {
                val editor = prefs.preferences.edit()
                editor.putInt("last_notified_unread", 0)
                editor.apply()
            } else if (currentUnread > lastUnreadNotified) {
                // Only a rise notifies. Stored 3 and current 5 stores 5 and notifies, while
                // current 4 does nothing. The value is saved before the permission check, so a
                // blocked notification is not retried for the same count.
                val updateEditor = prefs.preferences.edit()
                updateEditor.putInt("last_notified_unread", currentUnread)
                updateEditor.apply()

                val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    val permission = androidx.core.content.ContextCompat.checkSelfPermission(applicationContext, android.Manifest.permission.POST_NOTIFICATIONS)
                    if (permission == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        val nm = androidx.core.app.NotificationManagerCompat.from(applicationContext)
                        nm.areNotificationsEnabled()
                    } else {
                        false
                    }
                } else {
                    val nm = androidx.core.app.NotificationManagerCompat.from(applicationContext)
                    nm.areNotificationsEnabled()
                }

                if (hasPermission) {
                    AlcarNotificationChannels.ensure(applicationContext)

                    val messagesIntent = Intent(applicationContext, MainActivity::class.java).apply {
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("alcar_target_url", "https://portal.example/bate-papo/")
                    }
                    // Request code 4101 matches the notify id below, so each summary replaces the
                    // previous one rather than adding another.
                    val messagesPendingIntent = PendingIntent.getActivity(
                        applicationContext,
                        4101,
                        messagesIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )

                    // A count of 1 gets the singular title; higher counts put the number in the
                    // title.
                    val title = if (currentUnread == 1) {
                        "Nova atividade na Vela Prime"
                    } else {
                        "$currentUnread novas atividades na Vela Prime"
                    }
                    val firstName = data.userName
                    // The name is used only when it is neither null nor blank; otherwise the
                    // generic prompt is shown.
                    val text = if (!firstName.isNullOrBlank()) {
                        "$firstName, você tem alertas e mensagens aguardando na comunidade."
                    } else {
                        "Toque para abrir suas mensagens e notificações."
                    }

                    val notiBuilder = NotificationCompat.Builder(applicationContext, "alcar_messages").apply {
                        setSmallIcon(R.drawable.ic_brand_a)
                        setContentTitle(title)
                        setContentText(text)
                        setColor(applicationContext.getColor(R.color.primary))
                        setAutoCancel(true)
                        setPriority(NotificationCompat.PRIORITY_HIGH)
                        setContentIntent(messagesPendingIntent)
                    }

                    try {
                        NotificationManagerCompat.from(applicationContext).notify(4101, notiBuilder.build())
                    } catch (_: Throwable) {
                    }
                }
            }
        }

        if (statusIds.isNotEmpty()) {
            // The status widget is drawn straight from the loaded data.
            AlcarStatusWidget.updateWidget(applicationContext, manager, statusIds, data)
        }

        if (onlineIds.isNotEmpty()) {
            // At most five avatars are fetched, one after another on IO. A null fetch is left out,
            // so the map holds only profile ids that have a bitmap.
            val avatars = data.avatars.take(5)
            val loaded = mutableMapOf<Int, Bitmap>()
            avatars.forEach { profile ->
                val bitmap = withContext(Dispatchers.IO) {
                    AvatarFetcher(profile.url).fetch()
                }
                if (bitmap != null) {
                    loaded[profile.id] = bitmap
                }
            }
            updateOnlineWidgets(applicationContext, manager, onlineIds, data, loaded)
        }

        // Success is returned even when notifications were skipped or failed to post.
        return Result.success()
    }
}
