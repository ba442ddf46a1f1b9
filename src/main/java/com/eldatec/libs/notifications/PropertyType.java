package com.eldatec.libs.notifications;

/**
 * How a {@link CustomNotification} property fills its view: an image view gets a drawable
 * resource id, a text view gets text.
 */
public enum PropertyType
{
	IMAGE_VIEW_RESOURCE,
	TEXT_VIEW_TEXT
}
