/*
 * Base of every listener kind; asCallerId supplies the non-null key a listener is stored and
 * removed under.
 */
package com.lge.octopus;

public interface IListener {
    String asCallerId();
}
