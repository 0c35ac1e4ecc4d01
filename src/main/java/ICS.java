import java.util.Enumeration;
import java.util.Vector;

public class ICS {

	private Vector options = new Vector (20);

	public void setOpt (String name, String value) {
		if (options == null) return;
		options.add (name);
		options.add (value);
	}

	private String buildCommand () {
		String command = ConfigDB.getSystemDir () + "/bin/ics.exe";
		// options are stored as alternating name/value pairs
		Enumeration e = options.elements ();
		while (e.hasMoreElements ()) {
			String name = (String) e.nextElement ();
			String value = (String) e.nextElement ();
			command = command + " -" + name + " " + value;
		}
		return command;
	}

	public boolean run () {
		if (options == null) return false;
		setOpt ("ics_dir", ConfigDB.getUserDir ());
		setOpt ("silent", "");

		return SysUtil.execSync (this.buildCommand ());
	}
}
