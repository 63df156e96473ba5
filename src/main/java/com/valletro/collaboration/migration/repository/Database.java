/*
 * Holds the host, port, name and credentials for a database connection.
 */
package com.valletro.collaboration.migration.repository;

public record Database(
		String host,
		int port,
		String name,
		String username,
		String password) {
}
