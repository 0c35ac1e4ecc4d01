public class SysUtil {

	// runs the command, given as its argument list, and waits for it: true on exit status 0
	static public boolean execSync (String[] command) {
		try {
			// inheritIO sends the child's output to the server's own streams, so no unread pipe
			// can block waitFor.
			Process p = new ProcessBuilder (command).inheritIO ().start ();
			return p.waitFor () == 0;
		} catch (Exception e) {
			Log.error ("unable to execute " + String.join (" ", command), e);
			return false;
		}
	}

	// ends the server after an error it can't go on from
	static public void exit () {
		System.exit (1);
	}

}
