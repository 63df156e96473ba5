/*
 * Lists the mail connection settings, each paired with a value type; protocol, port and the
 * security flags also carry a default value.
 */
package com.valletro.collaboration.migration.database.settings;

public enum MailSetting {

	USER(String.class),
	PASS(String.class),
	PROTO(String.class, "smtps"),
	HOST(String.class),
	PORT(Integer.class, 465),
	SSL(Boolean.class, true),
	TLS(Boolean.class, false),
	DEFAULT_FROM(String.class),
	DEFAULT_REPLY_TO(String.class);

	/**
	 * Settings without a default pass null as their default.
	 */
	private <T> MailSetting(Class<T> type) {
		this(type, null);
	}

	private <T> MailSetting(Class<T> type, T defaultValue) {
	}
}
