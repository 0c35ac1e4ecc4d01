import java.util.Enumeration;
import java.util.Vector;

public class ICS {

	private Vector options = new Vector (20);

	/**
	 * Once run() has cleared the list, options are silently dropped.
	 */
	public void setOpt (String name, String value) {
		if (options == null) return;
		options.add (name);
		options.add (value);
	}

	private String[] buildCommand () {
		Vector command = new Vector (options.size () + 1);
		command.add (ConfigDB.getSystemDir () + "/bin/ics.exe");
		// options are stored as alternating name/value pairs; an empty value is no argument
		Enumeration e = options.elements ();
		while (e.hasMoreElements ()) {
			String name = (String) e.nextElement ();
			String value = (String) e.nextElement ();
			command.add ("-" + name);
			if (!value.equals ("")) command.add (value);
		}
		return (String[]) command.toArray (new String[0]);
	}

	/**
	 * Appends ics_dir and silent, then runs ics.exe and waits for it; a second call returns false
	 * without running anything.
	 */
	public boolean run () {
		if (options == null) return false;
		setOpt ("ics_dir", ConfigDB.getUserDir ());
		setOpt ("silent", "");
		String[] command = this.buildCommand ();
		options = null; // an ICS runs once: its options are not given again
		return SysUtil.execSync (command);
	}
}
