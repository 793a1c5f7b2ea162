/*
 * Host stand-in for the home screen's widget host: Robolectric's AppWidgetManager ignores
 * updateAppWidget(ComponentName, RemoteViews), the form the app uses; this shadow applies the
 * views to every widget of that provider, as a launcher does.
 */
package com.dravitor.prayertime.host;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

@Implements(AppWidgetManager.class)
public class ProviderWidgetManager extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
