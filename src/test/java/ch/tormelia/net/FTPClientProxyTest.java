/*
 * Exercises FTPClientProxy against a FakeFtpServer from MockFtpServer, which uses an in-memory
 * Unix file system with one account whose home is /home. The test connects, creates and enters a
 * folder, and uploads one file from a local path and one from a stream. It lists the folder,
 * downloads both files to a path and to a stream, and deletes one of them. It then uses the static
 * copy, which opens its own connection. The results are checked through the proxy's answers and
 * directly in the fake file system.
 */
package ch.tormelia.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FTPClientProxyTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FakeFtpServer server = new FakeFtpServer();
	private UnixFakeFileSystem fileSystem = new UnixFakeFileSystem();

	@Before
	public void startServer()
	{
		this.fileSystem.add(new DirectoryEntry("/home"));
		this.server.setFileSystem(this.fileSystem);
		this.server.addUserAccount(new UserAccount("user", "secret", "/home"));
		// Port 0 lets the server pick a free port, which the test reads back with
		// getServerControlPort after start.
		this.server.setServerControlPort(0);
		this.server.start();
	}

	@After
	public void stopServer()
	{
		this.server.stop();
	}

	@Test
	public void filesGoUpAndComeBack() throws Exception
	{
		File local = this.tmp.newFile("local.txt");
		Files.writeString(local.toPath(), "file content");

		FTPClientProxy ftp = new FTPClientProxy();
		ftp.connect("127.0.0.1", this.server.getServerControlPort(), "user", "secret", true);
		// "data" is relative to the home folder, so the uploads land in /home/data.
		ftp.makeRemoteDir("data");
		ftp.changeRemoteDir("data");
		ftp.send(local.getPath(), "a.txt");
		// The stream upload runs in text mode, then binary mode is restored. The content is plain
		// ASCII, so it is expected back unchanged.
		ftp.setBinaryMode(false);
		ftp.send(new ByteArrayInputStream("stream content".getBytes()), "b.txt");
		ftp.setBinaryMode(true);
		// The listing must contain both names; other entries are allowed.
		assertTrue(Arrays.asList(ftp.list()).containsAll(Arrays.asList("a.txt", "b.txt")));

		File back = new File(this.tmp.getRoot(), "back.txt");
		ftp.receive("a.txt", back.getPath());
		assertEquals("file content", Files.readString(back.toPath()));
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ftp.receive("b.txt", stream);
		assertEquals("stream content", stream.toString());

		ftp.delete("a.txt");
		// Checks the fake file system directly rather than asking the proxy.
		assertFalse(this.fileSystem.exists("/home/data/a.txt"));
		ftp.disconnect();

		// copy logs in on a new connection that starts in /home, so the copy is expected at
		// /home/copy.txt rather than in data.
		FTPClientProxy.copy("127.0.0.1", this.server.getServerControlPort(), "user", "secret", true, local.getPath(), "copy.txt");
		assertTrue(this.fileSystem.exists("/home/copy.txt"));
	}
}
