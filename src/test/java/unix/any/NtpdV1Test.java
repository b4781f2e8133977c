/*
 * Runs NtpdV1 against a live process: a shell script named ntpd, started with -c and a config
 * path, which is then found in the process table. The first returned message lists the processes,
 * with the config path in column 2. The second lists config file lines keyed by path in column 0.
 * Rows are matched by path, so other ntpd processes on the host do not disturb the checks.
 */
package unix.any;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NtpdV1Test {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Starts a script named ntpd with -c configFile, runs the collector, stops the script. */
	private Message[] collectWithDaemon(String configFile) throws Exception {
		File daemon = folder.newFile("ntpd");
		// Loops forever, so the script stays in the process table until destroyed.
		Files.write(daemon.toPath(), "#!/bin/sh\nwhile :; do sleep 1; done\n".getBytes());
		daemon.setExecutable(true);
		// The path after -c is what the collector reports as the config file.
		Process ntpd = new ProcessBuilder(daemon.getPath(), "-c", configFile).start();
		try {
			// Gives the script time to start before the process table is read.
			Thread.sleep(300);
			return new NtpdV1().executeV2();
		} finally {
			// Stops the script even when the collector throws.
			ntpd.destroy();
		}
	}

	/** The rows of the table whose column 'column' holds 'value'. */
	private static List<Object[]> rowsWith(Message message, int column, String value) {
		List<Object[]> found = new ArrayList<>();
		Vector rows = message.getDataVector();
		// Starts at 1 to skip the header row.
		for (int i = 1; i < rows.size(); i++) {
			Object[] row = (Object[]) rows.get(i);
			if (value.equals(row[column])) {
				found.add(row);
			}
		}
		return found;
	}

	@Test
	public void listsDaemonAndLinesOfItsConfigFile() throws Exception {
		File config = folder.newFile("ntp.conf");
		Files.write(config.toPath(), Arrays.asList("driftfile /var/lib/ntp/drift", "  server 127.127.1.0  "));

		Message[] result = collectWithDaemon(config.getPath());

		assertEquals("UNIX_NTPD_V1", result[0].getTable());
		List<Object[]> daemons = rowsWith(result[0], 2, config.getPath());
		assertEquals(1, daemons.size());
		assertEquals(System.getProperty("user.name"), daemons.get(0)[1]);
		// Column 3 holds the full command line, which begins with /bin/sh because the script runs
		// under its interpreter.
		assertEquals("/bin/sh " + folder.getRoot() + "/ntpd -c " + config.getPath(), daemons.get(0)[3]);

		assertEquals("UNIX_NTPD_CONFIGURATION_V1", result[1].getTable());
		List<Object[]> lines = rowsWith(result[1], 0, config.getPath());
		assertEquals(2, lines.size());
		assertArrayEquals(new Object[] {config.getPath(), "driftfile /var/lib/ntp/drift"}, lines.get(0));
		// Leading and trailing blanks are trimmed from each config line.
		assertArrayEquals(new Object[] {config.getPath(), "server 127.127.1.0"}, lines.get(1));
	}

	@Test
	public void missingConfigFileGivesNullLine() throws Exception {
		String missing = folder.getRoot() + "/missing.conf";

		Message[] result = collectWithDaemon(missing);

		assertEquals(1, rowsWith(result[0], 2, missing).size());
		List<Object[]> lines = rowsWith(result[1], 0, missing);
		assertEquals(1, lines.size());
		// A config file that cannot be read still gets one row, with null in the line column.
		assertEquals(null, lines.get(0)[1]);
	}
}
