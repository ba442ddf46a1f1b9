package com.eldatec.libs.notifications;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A notification drawn with the app's own layout. Each property fills one view of that layout.
 */
public class CustomNotification implements Serializable
{
	private String packageName;
	private int remoteViewId;
	private List<Property> properties;

	public CustomNotification(String packageName, int remoteViewId, List<Property> properties) {
		this.packageName = packageName;
		this.remoteViewId = remoteViewId;
		this.properties = properties;
	}

	public String getPackageName() {
		return packageName;
	}

	public int getRemoteViewId() {
		return remoteViewId;
	}

	public List<Property> getProperties() {
		return properties;
	}

	public boolean hasRequiredElements() {
		return !TextUtils.isEmpty(packageName) && remoteViewId != 0;
	}

	/**
	 * After a JSON round trip, a resource id held in data comes back as a Double.
	 */
	public static class Property implements Serializable
	{
		private int viewId;
		private PropertyType type;
		private Object data;

		public Property(int viewId, PropertyType type, Object data) {
			this.viewId = viewId;
			this.type = type;
			this.data = data;
		}

		public int getViewId() {
			return viewId;
		}

		public PropertyType getType() {
			return type;
		}

		public Object getData() {
			return data;
		}
	}
}
