/*
 * Runs the reader MIDlet: the constructor builds a ReaderCanvas, attaches the find, recent and
 * exit commands, and routes every command event to commandAction. startApp must run before any
 * handler that calls display.setCurrent, because display is only assigned there. commandAction
 * checks the shared Command fields by identity first, then List.SELECT_COMMAND, then any BACK-type
 * command, and finally the labels of commands created on other screens. Opening a file or a
 * bookmark swaps the find command for the info, save and partition commands.
 */
package com.pridara;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import unnamed.ReaderCanvas;

public class VietRead extends MIDlet implements CommandListener {
	public Display display;
	public ReaderCanvas reader;

	public Command infoCommand = new Command ("Thông tin", Command.SCREEN, 4);
	public Command findCommand = new Command("Tìm file", Command.SCREEN, 1);
	public Command saveCommand = new Command("Ghi v.trí", Command.SCREEN, 2);
	public Command recentCommand = new Command("DS \u00d0\u00e3 d\u00f9ng", Command.SCREEN, 2);
	public Command partitionCommand = new Command("Qua phân vùng", Command.SCREEN, 2);
	public Command exitCommand = new Command("Thoát VietRead", Command.EXIT, 3);

	public VietRead(){
		reader = new ReaderCanvas(this);
		reader.addCommand(findCommand);
		reader.addCommand(recentCommand);
		reader.addCommand(exitCommand);
		reader.setCommandListener(this);
	}
	
	/**
	 * Adds or removes all six shared commands as a group; under lcdui rules, adding a command
	 * already present or removing an absent one has no effect.
	 */
	public final void setMainCommands(boolean show){
		if (show) {
			// Show all commands
			reader.addCommand(findCommand);
			reader.addCommand(exitCommand);
			reader.addCommand(infoCommand);
			reader.addCommand(saveCommand);
			reader.addCommand(recentCommand);
			reader.addCommand(partitionCommand);
		} else {
			// Remove all commands
			reader.removeCommand(findCommand);
			reader.removeCommand(exitCommand);
			reader.removeCommand(infoCommand);
			reader.removeCommand(saveCommand);
			reader.removeCommand(recentCommand);
			reader.removeCommand(partitionCommand);
		}
	}

	public void commandAction(Command c, Displayable d){
		if (c == infoCommand) {
			reader.setState((short)1);
			return;
		}
		if (c == findCommand) {
			reader.showFileNameBox();
			return;
		}
		if (c == saveCommand) {
			reader.saveBookmark();
			return;
		}
		if (c == recentCommand) {
			reader.showBookmarks();
			return;
		}
		if (c == partitionCommand) {
			reader.showRangeBox();
			return;
		}
		if (c == exitCommand) {
			// The MIDlet ends here only when confirmSavePage returns false; otherwise it stays
			// alive until a later handler, such as the "Ghi" or "Không" label below, calls
			// notifyDestroyed.
			if(!reader.confirmSavePage()){
				notifyDestroyed();
			}
			return;
		}
		if (c == List.SELECT_COMMAND) {
			reader.removeCommand(findCommand);
			reader.addCommand(infoCommand);
			reader.addCommand(saveCommand);
			reader.addCommand(partitionCommand);
			reader.selectBookmark(true);
			return;
		}
		// Any BACK-type command reaches this branch, so it must stay after the identity checks
		// above.
		if (c.getCommandType()==Command.BACK) {
			reader.selectBookmark(false);
			return;
		}
		// Commands of sub screens, matched by label
		String label = c.getLabel();
		if ("Tìm".equals(label)) {
			if (reader.applyFileName()) {
				reader.removeCommand(findCommand);
				reader.addCommand(infoCommand);
				reader.addCommand(saveCommand);
				reader.addCommand(partitionCommand);
			}
			return;
		}
		if ("Thôi".equals(label)) { // Cancel
			display.setCurrent(reader);
			return;
		}
		if ("Ghi".equals(label)) { // Save
			reader.saveBookmark();
			try{
				// The 200 ms pause sits between saveBookmark and notifyDestroyed; an interrupt
				// only shortens it.
				Thread.sleep(200);
			}catch(InterruptedException e1) {}

			notifyDestroyed();
			return;
		}
		if ("Không".equals(label)) {
			notifyDestroyed();
			return;
		}
		if ("Vào phân vùng".equals(label)) {
			reader.applyRange();
			return;
		}
		if ("Thoát ra".equals(label)) { // Quit out
			display.setCurrent(reader);
			return;
		}
	}

	public void startApp(){
		display = Display.getDisplay(this);
		display.setCurrent(reader);
	}

	public void pauseApp(){}

	public void destroyApp(boolean cond){}
}
