/*
 * Stand-in for the panel platform: the notification center.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.notification;

public interface NotificationCenter {
}
