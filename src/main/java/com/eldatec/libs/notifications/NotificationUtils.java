/*
 * Checks whether the app may post notifications and chooses PendingIntent flags by platform
 * version.
 */
package com.eldatec.libs.notifications;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtils
{

	public static boolean areNotificationsEnabled(Context context)
	{
		// Versions before KitKat are treated as always allowing notifications.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			return true;

		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

		ApplicationInfo appInfo = context.getApplicationInfo();

		String pkg = context.getApplicationContext().getPackageName();

		int uid = appInfo.uid;

		try
		{
			// The check method and the notification op constant are found by name through
			// reflection; because the field is static, the argument passed to get is ignored.
			Class appOpsClass = Class.forName(AppOpsManager.class.getName());

			Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);

			Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

			int value = (Integer) opPostNotificationValue.get(Integer.class);

			return ((Integer) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);

		} catch (ClassNotFoundException
			| NoSuchMethodException
			| NoSuchFieldException
			| InvocationTargetException
			| IllegalAccessException
			| RuntimeException e)
		{
			// Any failure in the reflective lookup or call is taken to mean notifications are
			// enabled.
			return true;
		}
	}

	public static int getPendingIntentFlag()
	{
		// An existing matching intent always takes the new extras. On M and later it is also
		// immutable.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
	}

	private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
	private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

}
