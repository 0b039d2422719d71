/*
 * Declares four click-style callbacks, share, download, delete and play, each receiving an int
 * position.
 */
package it.mivonix.immobiliarevr.utils;

public interface ProjectInteractionListener {
    public void onSharePremuto(int position);
    public void onDonwloadPremuto(int position);
    public void onDeletePremuto(int position);
    public void onPlayPremuto(int position);
}
