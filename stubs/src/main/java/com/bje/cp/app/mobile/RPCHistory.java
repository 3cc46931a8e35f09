/*
 * Stand-in for the panel platform: the history of remote calls.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.mobile;

public interface RPCHistory {
}
