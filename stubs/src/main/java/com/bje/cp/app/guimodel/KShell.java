/*
 * Stand-in for the panel platform: the panel's window shell.
 * Not the panel's own code; written from what the config tool calls.
 */
package com.bje.cp.app.guimodel;

import com.bje.cp.sys.config.StateNode;

import java.io.File;
import java.io.PrintStream;

public interface KShell {

	public void hideComfortPanelWindow();

	public void showComfortPanelWindow();

	public void identifyPanel();

	public void mouseMove(int x1, int y1, int x2, int y2, int speed);

	public void mousePress(int x, int y);

	public void mouseRelease(int x, int y);

	public void mouseDrag(int x, int y);

	public void mouseTouch(int x, int y, int pressTime);

	public ApplicationGUI getActiveApplicationGUI();

	public ApplicationGUI getShellApplicationGUI();

	public void showApplicationGUI(String appType, int instanceId);

	public StateNode getStateNode(String appType, int instanceId);

	public void createSnapshot(PrintStream out);

	public boolean createScreenshot(File file) throws Exception;
}
