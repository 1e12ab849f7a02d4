import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the built jar as users do, in a child JVM pointed at the web service stand-in from stubs/,
 * and reads the results back from the stand-in's stored objects.
 */
public class AppIT {

	/**
	 * Shared by every test, so a check must not assume a story still holds its seeded value.
	 */
	static AgileServiceStandIn standIn;

	record Run(int code, String output) {
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the server pick a free port, and url carries that port into each child
		// through -Dagile.url.
		standIn = new AgileServiceStandIn(0, "stubs/seed.json");
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	static Run run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-Dfile.encoding=UTF-8", "-Dagile.url=" + standIn.url, "-jar", "target/backend.jar"));
		command.addAll(Arrays.asList(args));
		// With stderr merged into stdout, a message written to either stream reaches the output
		// that assertFails searches. All output is read before waitFor, so the child cannot block
		// on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		return new Run(process.waitFor(), output);
	}

	static JSONObject story(String formattedId) {
		return standIn.find("hierarchicalrequirement", "FormattedID", formattedId).get(0);
	}

	static void assertFails(Run run, String message) {
		// Passing the output as the assertion message shows what the jar printed whenever the exit
		// code is not 1.
		assertEquals(run.output(), 1, run.code());
		assertTrue(run.output(), run.output().contains(message));
	}

	@Test
	public void job1SetsScheduleState() throws Exception {
		assertEquals(0, run("1", "alice", "alice-pass", "US1", "Completed").code());
		assertEquals("Completed", story("US1").get("ScheduleState"));
	}

	@Test
	public void job2AppendsNotes() throws Exception {
		assertEquals(0, run("2", "alice", "alice-pass", "US2", "first").code());
		assertEquals(0, run("2", "alice", "alice-pass", "US2", "second").code());
		assertEquals("first<br />\nsecond", story("US2").get("Notes"));
	}

	@Test
	public void job3AttachesFile() throws Exception {
		File file = new File("target/small.txt");
		// 3000 zero bytes, well below the 50 MB limit tested further down.
		Files.write(file.toPath(), new byte[3000]);
		assertEquals(0, run("3", "bob", "bob-pass", "US3", file.getPath()).code());
		JSONObject attachment = standIn.find("attachment", "Artifact", story("US3").get("_ref")).get(0);
		assertEquals("small.txt", attachment.get("Name"));
		assertEquals(3000, attachment.get("Size"));
		assertEquals(standIn.find("user", "UserName", "bob").get(0).get("_ref"), attachment.get("User"));
	}

	@Test
	public void job4CreatesDefect() throws Exception {
		assertEquals(0, run("4", "alice", "alice-pass", "US1", "Login fails").code());
		assertEquals(story("US1").get("_ref"), standIn.find("defect", "Name", "Login fails").get(0).get("Requirement"));
	}

	@Test
	public void badArgumentsSendNoRequest() throws Exception {
		// Each token request adds one UUID to tokens. An unchanged count after both runs shows
		// that neither run asked for a token.
		int tokens = standIn.tokens.size();
		assertFails(run("1", "alice", "alice-pass", "US1"), "パラメータが不足しました。");
		assertFails(run("5", "alice", "alice-pass", "US1", "x"), "JOBIDが指定していません。");
		assertEquals(tokens, standIn.tokens.size());
	}

	@Test
	public void job3RefusesFileOverLimit() throws Exception {
		File file = new File("target/large.bin");
		try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
			// 50 × 1048576 + 1 = 52428801 bytes, one byte over the limit, set by length alone
			// without writing any data.
			sparse.setLength(50L * 1048576 + 1);
		}
		int tokens = standIn.tokens.size();
		assertFails(run("3", "bob", "bob-pass", "US3", file.getPath()), "ファイルサイズは50MBより大きくなっています。");
		assertEquals(tokens, standIn.tokens.size());
		file.delete();
	}

	@Test
	public void serviceRefusalsExitWithError() throws Exception {
		assertFails(run("1", "alice", "wrong", "US1", "Accepted"), "HTTP error code : 401");
		// Read first because another test may already have changed US3.
		Object state = story("US3").get("ScheduleState");
		assertFails(run("1", "alice", "alice-pass", "US3", "Done"), "Could not set ScheduleState to Done");
		assertEquals(state, story("US3").get("ScheduleState"));
		assertFails(run("4", "alice", "alice-pass", "US9", "No story"), "no such object");
		assertTrue(standIn.find("defect", "Name", "No story").isEmpty());
	}
}
