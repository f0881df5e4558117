/*
 * Builds one RemoteViews from the widget layout and binds each of the four buttons to a broadcast
 * PendingIntent aimed at WidgetReceiver with its own action. The same views are then pushed to
 * every widget id passed in, so all instances share identical bindings.
 */
package com.renvatro.android.vigicontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.renvatro.android.vigicontrol.R;
import com.renvatro.android.vigicontrol.receiver.WidgetReceiver;

/**
 * Home screen widget: its SOS, arrival, departure and news buttons broadcast to WidgetReceiver.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        // Each button gets its own action and request code (0 to 3), so the system keeps four
        // separate PendingIntents.
        views.setOnClickPendingIntent(R.id.btnWidgetSos, buildIntent(context, WidgetReceiver.SOS_INTENT, 0));
        views.setOnClickPendingIntent(R.id.btnWidgetArrival, buildIntent(context, WidgetReceiver.ARRIVAL_INTENT, 1));
        views.setOnClickPendingIntent(R.id.btnWidgetDeparture, buildIntent(context, WidgetReceiver.DEPARTURE_INTENT, 2));
        views.setOnClickPendingIntent(R.id.btnWidgetNews, buildIntent(context, WidgetReceiver.NEWS_INTENT, 3));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    private PendingIntent buildIntent(Context context, String action, int requestCode) {
        Intent intent = new Intent(context, WidgetReceiver.class);
        intent.setAction(action);
        // FLAG_IMMUTABLE keeps the receiving side from changing the intent. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent on each onUpdate and refreshes it instead of adding
        // another.
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
