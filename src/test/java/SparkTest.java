import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

import org.apache.spark.SparkContext;
import org.apache.spark.SparkException;
import org.junit.jupiter.api.Test;

// Runs Spark.main as the program runs: input/output.csv under surefire's working directory
// (target/test-run), one byte of standard input per round, standard output captured.
class SparkTest {

	private static String run(String csv) throws Exception {
		Path input = Paths.get("input");
		Files.createDirectories(input);
		Files.write(input.resolve("output.csv"), csv.getBytes());
		InputStream in = System.in;
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream("\n\n\n\n".getBytes()));
		System.setOut(new PrintStream(captured, true));
		try {
			Spark.main(new String[0]);
		} finally {
			System.setIn(in);
			System.setOut(out);
		}
		return captured.toString();
	}

	private static String result(String output) {
		String[] parts = output.split("Result\\R");
		return parts[parts.length - 1].split("\\R")[0];
	}

	@Test
	void printsStartWithLargestSumOfPathComplements() throws Exception {
		// Paths X-Y 0.5, Y-Z 0.5, X-Z 0.5 and, grown in round 1, X-Y-Z 0.25.
		// Pij(X,Z) = 0.5 * 0.75 = 0.375, so P(X) = (1 - 0.5) + (1 - 0.375) = 1.125; P(Y) = 0.5.
		String output = run("X,Y,0.5\nY,Z,0.5\nX,Z,0.5\n");

		assertEquals("X: 1.125", result(output));
		assertEquals(2, output.split("after: ").length - 1, "rounds");

		// Y branches to Z and W, so X-Y grows both X-Y-Z and X-Y-W; X-Z with probability 1 makes
		// Pij(X,Z) = 0 * 0.75 = 0. P(X) = 1 + (1 - 0.5) + (1 - 0.75) = 1.75; P(Y) = 1.0.
		assertEquals("X: 1.75", result(run("X,Z,1\nX,Y,0.5\nY,Z,0.5\nY,W,0.5\n")));
	}

	@Test
	void cycleEndsWithoutRevisitingAVertex() throws Exception {
		// A-B-A is never grown; A-B-C is. P(A) = 0.5 + 0.25, P(B) = 0.5 + 0.5.
		String output = assertTimeoutPreemptively(Duration.ofSeconds(120),
				() -> run("A,B,0.5\nB,A,0.5\nB,C,0.5\n"));

		assertFalse(output.contains("(A,A)") || output.contains("(B,B)"), output);
		assertEquals("B: 1.0", result(output));
	}

	@Test
	void badInputStopsTheRun() {
		try {
			assertThrows(SparkException.class, () -> run("A,B\n"));
		} finally {
			SparkContext.getOrCreate().stop();
		}
		try {
			assertThrows(UnsupportedOperationException.class, () -> run(""));
		} finally {
			SparkContext.getOrCreate().stop();
		}
	}
}
