/*
 * Checks that lines written with TextFile.create and writeln come back unchanged through open and
 * readln, and that readln gives null once the lines run out. It covers an empty line, a line
 * longer than getMaxLineLength, and a final line with no line end. Opening a missing file gives
 * null.
 */
package ch.tormelia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void linesWrittenAreReadBack() throws Exception
	{
		String name = this.tmp.getRoot() + "/lines.txt";
		// The line is 10 characters longer than the stated maximum, yet it is expected back whole.
		String longLine = "x".repeat(TextFile.getMaxLineLength() + 10);

		FileOutputStream out = TextFile.create(name);
		TextFile.writeln(out, "first");
		TextFile.writeln(out, "");
		TextFile.writeln(out, longLine);
		// "last" is written without a line end, and readln must still return it before giving
		// null.
		out.write("last".getBytes(StandardCharsets.US_ASCII));
		TextFile.close(out);

		FileInputStream in = TextFile.open(name);
		assertEquals("first", TextFile.readln(in));
		assertEquals("", TextFile.readln(in));
		assertEquals(longLine, TextFile.readln(in));
		assertEquals("last", TextFile.readln(in));
		assertNull(TextFile.readln(in));
		TextFile.close(in);

		assertNull(TextFile.open(this.tmp.getRoot() + "/missing.txt"));
	}
}
