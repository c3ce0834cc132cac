/*
 * Runs the compiled client as a user would, in a separate java process, against an
 * OrderServerStandIn that each test starts on a free port. Order files are written to a temporary
 * folder with the server line first. The tests check the exit status, texts in the merged output,
 * and result files fetched over HTTP. The client is run from target/classes, so the main classes
 * must be compiled before these tests run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.tormelia.geoshop.server.OrderServerStandIn;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

//Lance le client comme un utilisateur, dans un processus 'java' à part, contre le serveur de remplacement
public class GeoShopBatchClientTest {
	/**
	 * JUnit creates a fresh temporary folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder		tmp = new TemporaryFolder();

	private OrderServerStandIn	server;
	private String				output;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port. The data file path is relative, so the tests
		// must run from the project root.
		server = new OrderServerStandIn(0, "stubs/server.properties");
	}

	@After
	public void stopServer() {
		// Stopping the server after every test means the next test starts with no orders, which is
		// why each test can expect order number 1.
		server.stop();
	}

	//Lance le client avec -v sur le fichier de commande donné ; retourne son code de sortie
	private int runFile(String file) throws Exception {
		// Uses the java executable of the running JVM, and a classpath of only target/classes, so
		// none of the test classes are visible to the client.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"GeoShopBatchClient", "-v", file).redirectErrorStream(true).start();
		// The error stream is merged into this output so that the "*** Error ***" texts can be
		// found. Reading all output before waitFor keeps the child process from blocking on a full
		// pipe.
		output = new String(p.getInputStream().readAllBytes());
		return p.waitFor();
	}

	//Écrit le fichier de commande, serveur en tête, et lance le client
	private int run(String... lines) throws Exception {
		File file = tmp.newFile();
		// The server line is written first, with the server's real address, so each test only
		// supplies the remaining lines.
		Files.writeString(file.toPath(), "server=" + server.getServer() + "\n" + String.join("\n", lines) + "\n");
		return runFile(file.getPath());
	}

	private String find(String regex) {
		Matcher m = Pattern.compile(regex).matcher(output);
		// On failure, the whole client output is the assertion message. The method returns the
		// first capture group of the first match.
		assertTrue(output, m.find());
		return m.group(1);
	}

	private static int status(String url) throws Exception {
		// getResponseCode returns 404 as a number instead of throwing, so a deleted result file
		// can be checked this way.
		return ((HttpURLConnection)new URL(url).openConnection()).getResponseCode();
	}

	@Test
	public void orderIsPlacedWithPreferencesFilledIn() throws Exception {
		// The order file names no customer and no range; the assertions below expect the user's
		// stored preferences to supply both.
		assertEquals(output, 0, run("user=demo", "password=demo", "product=Parcels", "model=AV.Buildings"));
		// This is the first order on a freshly started server, so its number is 1.
		assertEquals("1", find("your orderno is (\\d+)"));
		String result = new String(new URL(find("orderurl is (\\S+)")).openStream().readAllBytes());
		// "AV.Buildings" asks for only the Buildings topic of model AV.
		assertTrue(result, result.contains("model AV: Buildings\n"));
		assertTrue(result, result.contains("range 600000.0 200000.0 600500.0 200400.0\n"));
		assertTrue(result, result.contains("customer Hans Muster, , Bahnhofstrasse 1, 3000 Bern\n"));
	}

	@Test
	public void waitingDownloadsTheResultAndDeletesTheOrder() throws Exception {
		String local = tmp.getRoot() + "/result.txt";
		// In the Java literal, "AV\\1234.itf" is the file line AV\1234.itf, which has the
		// Model\name form.
		assertEquals(output, 0, run("user=demo", "password=demo", "product=Parcels", "file=AV\\1234.itf",
				"order.name1=Anna Beispiel", "param.WAIT=true", "param.LOCALOUTPUT=" + local, "param.DELETE=true"));
		// WAIT together with LOCALOUTPUT makes the client save the order's result at the local
		// path.
		String result = Files.readString(new File(local).toPath());
		assertTrue(result, result.startsWith("order 1 of demo"));
		assertTrue(result, result.contains("file AV\\1234.itf\n"));
		assertTrue(result, result.contains("customer Anna Beispiel,"));
		// With DELETE, the result file is gone from the server afterwards, so its URL answers 404.
		assertEquals(404, status(find("downloading order from (\\S+)")));

		// The local path lies in a folder that does not exist, so saving the result fails and the
		// client exits with status 1.
		assertEquals(output, 1, run("user=demo", "password=demo", "product=Parcels", "file=AV\\1234.itf",
				"param.WAIT=true", "param.LOCALOUTPUT=" + tmp.getRoot() + "/missing/result.txt"));
	}

	@Test
	public void priceIsShownBeforeTheOrderIsSent() throws Exception {
		assertEquals(output, 0, run("user=demo", "password=demo", "product=Heights",
				"range.minX=1000", "range.minY=2000", "range.maxX=1100", "range.maxY=2050"));
		// The range is 100 by 50. ClientSessionTest prices a 20 by 10 range of Heights at 0.2, the
		// same rate per unit of area. The price text must appear before "order accepted".
		assertTrue(output, output.indexOf("price is 5.0 CHF") < output.indexOf("order accepted"));
	}

	@Test
	public void mistakesAreRefused() throws Exception {
		// Each row holds the expected error text first, followed by the order file lines that
		// cause it. In the last row, the number error is raised while the file is read, before any
		// connection is made.
		String[][] cases = {
			{ "order without customer name", "user=guest", "password=guest", "product=Parcels" },
			{ "order without files and without complete range", "user=guest", "password=guest", "product=Parcels", "order.name1=X", "range.minX=1" },
			{ "no privilege found for product Archive", "user=demo", "password=demo", "product=Archive" },
			{ "unable to connect to server", "user=demo", "password=wrong", "product=Parcels" },
			{ "unknown product model Plan", "user=demo", "password=demo", "product=Parcels", "model=Plan" },
			{ "unknown product topic AV.Sheets", "user=demo", "password=demo", "product=Parcels", "model=AV.Sheets" },
			{ "invalid file name 1234.itf", "user=demo", "password=demo", "product=Parcels", "file=1234.itf" },
			{ "unable to calculate price for product Heights", "user=demo", "password=demo", "product=Heights", "file=DTM\\a.tif" },
			{ "invalid number in line range.minX=east", "range.minX=east" },
		};
		for (String[] c : cases) {
			// Each case must exit with status 1 and print its text after the "*** Error *** "
			// prefix.
			assertEquals(output, 1, run(Arrays.copyOfRange(c, 1, c.length)));
			assertTrue(output, output.contains("*** Error *** " + c[0]));
		}
		// A path that does not exist makes opening the order file fail before anything is parsed.
		assertEquals(1, runFile(tmp.getRoot() + "/missing.txt"));
		assertTrue(output, output.contains("*** Error *** unable to read order file"));
	}
}
