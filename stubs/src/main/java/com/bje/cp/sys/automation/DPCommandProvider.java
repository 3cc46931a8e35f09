/*
 * Stand-in for the panel platform: the logic's data point commands.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.sys.automation;

public interface DPCommandProvider {
}
