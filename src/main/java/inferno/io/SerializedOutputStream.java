package inferno.io;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * A file output stream that can be saved in a snapshot. It remembers its path and how many bytes
 * it has written; read back from a snapshot, it cuts the file to that length and goes on writing
 * after it, so a resumed run continues the file where the snapshot was taken. The file is created
 * (emptied) at the first write.
 */
public class SerializedOutputStream extends OutputStream implements Serializable
{
	static final long serialVersionUID = 1L;

	private String d_path;
	private long d_length;
	private transient OutputStream d_out;

	public SerializedOutputStream(String path)
	{
		d_path = path;
		d_length = 0;
	}

	private OutputStream getOut() throws IOException
	{
		if (d_out == null)
		{
			File f = new File(d_path);
			FileChannel ch = FileChannel.open(f.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
			ch.truncate(d_length);
			ch.position(ch.size());
			d_out = new BufferedOutputStream(Channels.newOutputStream(ch));
		}
		return d_out;
	}

	@Override
	public void write(int b) throws IOException
	{
		getOut().write(b);
		d_length++;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException
	{
		getOut().write(b, off, len);
		d_length += len;
	}

	@Override
	public void flush() throws IOException
	{
		if (d_out != null)
			d_out.flush();
	}

	@Override
	public void close() throws IOException
	{
		if (d_out != null)
		{
			d_out.close();
			d_out = null;
		}
	}

	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		d_path = InfernoOIS.adjustOutputPath(ois, d_path);
	}
}
