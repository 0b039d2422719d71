/*
 * Deferred action that a connection stores and runs once it is ready.
 */
package com.lge.octopus.connectionModule;

public interface Command {
    void execute();
}
