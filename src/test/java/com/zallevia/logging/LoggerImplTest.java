/*
 * Checks that LoggerImpl writes its START OF LOG header once even when the writer is swapped, that
 * each line holds a timestamp, the class and the message, and that a custom log file receives the
 * header and the lines.
 */
package com.zallevia.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerImplTest {

	static int occurrences(String strText, String strPart) {
		// A limit of -1 keeps trailing empty strings, so a match at the end still counts. For
		// example, "ab" in "abab" splits into three empty strings, which gives 2.
		return strText.split(java.util.regex.Pattern.quote(strPart), -1).length - 1;
	}

	@Test
	public void writesHeaderOnceLinesAndCustomFile() throws Exception {
		StringWriter first = new StringWriter();
		LoggerImpl.setLogWriter(this, new PrintWriter(first));
		StringWriter second = new StringWriter();
		LoggerImpl.setLogWriter(this, new PrintWriter(second));
		assertEquals(1, occurrences(first.toString(), "START OF LOG"));
		// The header has already been written to the first writer, so the second writer gets none.
		assertEquals(0, occurrences(second.toString(), "START OF LOG"));

		LoggerImpl.log3(String.class, "hello");
		// The middle part is String.class.toString(), written after a date, a time and a fraction
		// of a second.
		assertTrue(second.toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d+ class java.lang.String hello\\s*"));
		LoggerImpl.setLogWriter(this, null);

		File file = File.createTempFile("loggerimpl", ".log");
		file.deleteOnExit();
		LoggerImpl.setCustomLogFile(this, file.getPath());
		LoggerImpl.log2("to the file");
		String strFile = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		// The header appears once in the new file, followed by the line logged through log2.
		assertEquals(1, occurrences(strFile, "START OF LOG"));
		assertTrue(strFile.contains(" to the file"));
	}
}
