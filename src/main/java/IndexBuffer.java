import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

// One record of an index file, read at once from the file's position.

public class IndexBuffer {

	private DataInputStream in;

	public IndexBuffer (RandomAccessFile f, int size) throws IOException {
		byte[] buffer = new byte[size];
		f.readFully (buffer);
		in = new DataInputStream (new ByteArrayInputStream (buffer));
	}

	public int readInt () throws IOException {
		return in.readInt ();
	}

	public double readDouble () throws IOException {
		return in.readDouble ();
	}

	public String readString () throws IOException {
		return IndexUtil.readString (in);
	}

}
