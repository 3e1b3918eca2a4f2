/*
 * Static entry points that set up the shared Monitoring instance once and keep a single event
 * sender. The enable, query and send methods all go through that sender. Init must run before any
 * of them, because they use sEventSender without a null check.
 */
package com.eldatec.libs.monitoring.unity;

import android.content.Context;

import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;

import java.util.Map;

public class MonitoringWrapper
{
	public static MonitoringEventSender sEventSender;

	public static void Init(final Context context)
	{
		if (!Monitoring.hasBeenInitialized()) {
			Monitoring.init(context).build();
		}

		// This line runs on every Init call, so calling Init again replaces the sender while
		// reusing the existing Monitoring instance.
		sEventSender = Monitoring.getInstance().createSender("Unity", "1.0.5", null);
	}

	public static void SetEnable(final boolean enable)
	{
		sEventSender.setEnable(enable);
	}

	public static boolean IsEnable()
	{
		return sEventSender.isEnable();
	}

	public static void send(final String eventName, final Map<String, String> params)
	{
		sEventSender.send(eventName, params);
	}

	public static void send(final String eventName)
	{
		sEventSender.send(eventName);
	}
}
