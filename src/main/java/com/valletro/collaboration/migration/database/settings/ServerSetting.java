/*
 * Names two server settings, each declared with a String value type.
 */
package com.valletro.collaboration.migration.database.settings;

public enum ServerSetting {

	REPOSITORY_PATH(String.class),
	LIBRARY_PATH(String.class);

	private <T> ServerSetting(Class<T> type) {
	}
}
