/*
 * Parses "snc:" command strings into action/value pairs and, inside a MessageHandler message,
 * turns supported pairs into events on the manager passed to the constructor. "update" sends one
 * of three window-manager events chosen by its value, and "script restart" sends an app-manager
 * event; all other pairs are ignored.
 */
package io.dcloud.common.command;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.MessageHandler;

import java.util.ArrayList;

class CommandDispatcher {
	AbsMgr manager;

	CommandDispatcher(AbsMgr manager) {
		this.manager = manager;
	}

	// 將 "snc:" 指令字串拆成成對的 action / value
	private ArrayList<Command> parseCommands(String raw) {
		final ArrayList<Command> commands = new ArrayList<>(1);
		if (raw.startsWith("snc:")) raw = raw.substring(4);
		raw = raw.trim();
		final int rawLen = raw.length();
		final ArrayList<String> tokens = new ArrayList<>();
		char ch;
		int tokenStart = 0;
		for (int i = 0; i < rawLen; ) {
			ch = raw.charAt(i++);
			// A token ends at the last character, at a line break, or at whitespace only while the
			// token count is even, that is, while an action is being read, so a value may contain
			// spaces up to the end of its line. For example, "update all\nscript restart" gives
			// the tokens update, all, script and restart.
			if ((i == rawLen
					|| (isWhitespace(ch) && tokens.size() % 2 == 0)
					|| isLineBreak(ch)))
			{
				final String token = raw.substring(tokenStart, i).trim();
				if (!token.equals("")) tokens.add(token);
				tokenStart = i;
			}
		}
		// Tokens are taken two at a time, so an unpaired final token is dropped.
		for (int i = 0, len = tokens.size(); i + 1 < len; i += 2) {
			final Command command = new Command();
			command.action = tokens.get(i);
			command.value = tokens.get(i + 1);
			commands.add(command);
		}
		return commands;
	}

	void dispatch(final String cmd) {
		MessageHandler.sendMessage(new MessageHandler.IMessages() {
			@Override
			public void execute(Object msg) {
				// 只支援 update 與 script restart
				ArrayList<Command> commands = parseCommands(cmd);
				for (Command command : commands) {
					if ("update".equals(command.action)) {
						final String value = command.value;
						if ("all".equals(value)) {
							manager.processEvent(
									IMgr.MgrType.WindowMgr,
									13,
								null);
						} else if ("current".equals(value)) {
							manager.processEvent(
									IMgr.MgrType.WindowMgr,
									12,
									null);
						} else {
							manager.processEvent(
									IMgr.MgrType.WindowMgr,
									14,
									value);
						}
					} else if (
						"script".equals(command.action)
						&& "restart".equals(command.value)
					) {
						manager.processEvent(
								IMgr.MgrType.AppMgr,
								3,
							"snc:CID");
					}
				}
			}
		}, null);
	}

	boolean isLineBreak(final char c) {
		return c == 13 || c == 10;
	}

	boolean isWhitespace(final char c) {
		return c == 9 || c == 0xB || c == 0xC || c == 0x20 || c == 0xA0 || c == 0x3000;
	}

	class Command {
		String action;
		String value;
	}
}
