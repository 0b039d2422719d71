/*
 * Template for building a Connection from a type string; getConnection delegates to
 * createConnection.
 */
package com.lge.octopus.connection;

public abstract class ConnectionFactory {

    public Connection getConnection(String type) {
        return createConnection(type);
    }

    public abstract Connection createConnection(String type);

}
