// Stand-in for Bukkit's Event: something that happened, handed to listeners.
package org.bukkit.event;

public abstract class Event {
    public boolean isCancelled() { return false; }
}
