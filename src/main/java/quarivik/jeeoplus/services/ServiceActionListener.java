/*
 * Callback taking one action description string.
 */
package quarivik.jeeoplus.services;

public interface ServiceActionListener
{
    void setActionDescription(String description);
}
