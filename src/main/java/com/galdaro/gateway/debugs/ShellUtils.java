package com.galdaro.gateway.debugs;

import java.io.DataOutputStream;
import java.util.List;

/**
 * Runs shell commands, as root through "su" when asked.
 */
public class ShellUtils {

	/** Runs the commands in one shell; returns its exit value, -1 when it could not run. */
	public static int execCommand(List<String> commands, boolean isRoot) {
		if (commands == null || commands.size() == 0) {
			return -1;
		}
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec(isRoot ? "su" : "sh");
			os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				if (command == null) {
					continue;
				}
				os.write(command.getBytes("UTF-8"));
				os.writeBytes("\n");
				os.flush();
			}
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			if (process != null) {
				process.destroy();
			}
		}
	}
}
