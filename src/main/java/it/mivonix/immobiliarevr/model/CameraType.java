/*
 * Fixed set of two camera kinds, LG and RICOH, carrying no data.
 */
package it.mivonix.immobiliarevr.model;

public enum CameraType {
    LG, RICOH
}
