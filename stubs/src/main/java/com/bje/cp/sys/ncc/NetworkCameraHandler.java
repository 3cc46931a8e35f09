/*
 * Stand-in for the panel platform: the network cameras.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.ncc;

public interface NetworkCameraHandler {
}
