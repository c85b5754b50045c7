@file:JvmName("WidgetViews")

package app.core

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import com.telbetor.play.MainActivity
import com.telbetor.play.R
import com.telbetor.play.widget.AlcarOnlineWidget

/** A tap on the widget opens the app; its refresh control sends the refresh action to provider. */
fun bindWidgetActions(context: Context, views: RemoteViews, rootId: Int, provider: Class<*>) {
    val open = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    views.setOnClickPendingIntent(rootId, open)
    val refresh = Intent(context, provider).setAction("com.telbetor.play.ACTION_WIDGET_REFRESH")
    views.setOnClickPendingIntent(
        R.id.wRefresh,
        PendingIntent.getBroadcast(context, 1, refresh, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    )
}

/**
 * Draws up to five online members, each with the avatar loaded for its id when there is one;
 * unused slots are hidden.
 */
fun updateOnlineWidgets(
    context: Context,
    manager: AppWidgetManager,
    ids: IntArray,
    data: WidgetData?,
    avatars: Map<Int, Bitmap>
) {
    val views = RemoteViews(context.packageName, R.layout.widget_online)
    val members = data?.avatars.orEmpty().take(AlcarOnlineWidget.memberIds.size)
    views.setTextViewText(
        R.id.wOnlineTitle,
        if (data == null) "Entre no app para ver quem está online" else "Online agora · ${members.size}"
    )
    for (slot in AlcarOnlineWidget.memberIds.indices) {
        val member = members.getOrNull(slot)
        views.setViewVisibility(AlcarOnlineWidget.memberIds[slot], if (member == null) View.GONE else View.VISIBLE)
        if (member == null) continue
        views.setTextViewText(AlcarOnlineWidget.memberNameIds[slot], member.name)
        val avatar = avatars[member.id]
        if (avatar != null) {
            views.setImageViewBitmap(AlcarOnlineWidget.memberImageIds[slot], avatar)
        } else {
            views.setImageViewResource(AlcarOnlineWidget.memberImageIds[slot], R.drawable.ic_brand_a)
        }
    }
    bindWidgetActions(context, views, R.id.wOnlineRoot, AlcarOnlineWidget::class.java)
    manager.updateAppWidget(ids, views)
}
