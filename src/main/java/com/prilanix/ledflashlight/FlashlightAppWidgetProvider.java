package com.prilanix.ledflashlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * The home screen light switch. A tap starts FlashlightIntentService, which toggles the LED and
 * redraws every instance of this widget from then on.
 */
public class FlashlightAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Intent intent = new Intent(context, FlashlightIntentService.class);
        intent.setAction(FlashlightIntentService.TOGGLE_LIGHT_ACTION);

        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // As in the service itself: from Android 8.0 the click must start a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            pendingIntent = PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.lightswitch_widget);
        remoteViews.setImageViewResource(R.id.widget_light_switch, R.drawable.widget_flashlight_button_off_src);
        remoteViews.setOnClickPendingIntent(R.id.widget_light_switch, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }
}
