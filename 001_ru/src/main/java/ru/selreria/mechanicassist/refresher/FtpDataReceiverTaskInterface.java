/*
 * Callbacks through which the downloader reports progress, checks for cancellation and shows
 * messages.
 */
package ru.selreria.mechanicassist.refresher;

interface FtpDataReceiverTaskInterface {
    void updateView(String message);
    boolean cancelled();
    void showToastIfExists(String message);
}
