/*
 * Holds the unchecked exception that the manager's registerListener and unregisterListener throw
 * for a null caller id, before Listeners is touched.
 */
package com.lge.octopus;

public class ListenersException {
    static class CallerIdNullException extends RuntimeException {
        public CallerIdNullException() {
            this("asCallerId is null. You must override asCallerId() with unique token.");
        }

        public CallerIdNullException(String message) {
            super(message);
        }
    }
}
