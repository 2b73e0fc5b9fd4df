/*
 * Checks ProductLocationManager against temporary home and work folders named by system
 * properties. It covers main's listing and folder creation, per-path overrides, copying
 * configuration into the work area, logging setup and setRaldemexHome. Each test clears the static
 * instance, so the next getInstance reads the properties set for that test.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.raldemex.util.ProductLocationManager.ProductPath;

class ProductLocationManagerTest {
	@TempDir Path tmp;
	File home, work;
	Properties saved;

	@BeforeEach
	void setUp() {
		// A clone of all system properties, put back in tearDown, because each test sets
		// RALDEMEX_HOME, RALDEMEX_WORK or others.
		saved = (Properties) System.getProperties().clone();
		home = tmp.resolve("home").toFile();
		work = tmp.resolve("work").toFile();
		// Only home exists beforehand; the work folders, logs among them, must be created by the
		// code under test.
		home.mkdirs();
		System.setProperty("RALDEMEX_HOME", home.getPath());
		System.setProperty("RALDEMEX_WORK", work.getPath());
		ProductLocationManager.instance = null;
	}

	@AfterEach
	void tearDown() {
		System.setProperties(saved);
		ProductLocationManager.instance = null;
	}

	@Test
	void mainPrintsAllPathsAndCreatesWorkFolders() {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true));
		try {
			ProductLocationManager.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		List<String> lines = Arrays.asList(buffer.toString().split("\\R"));
		// One line per ProductPath value, in the NAME=path form the checks below look for.
		assertEquals(ProductPath.values().length, lines.size(), buffer.toString());
		assertTrue(lines.contains("HOME=" + home.getAbsolutePath()));
		assertTrue(lines.contains("WORK_LOGS=" + new File(work, "logs").getAbsolutePath()));
		assertTrue(lines.contains("COMMON_VARIABLES_FILE=" + new File(work, "etc/variables.properties").getAbsolutePath()));
		assertTrue(lines.contains("DOC_HTML=" + new File(home, "doc").getAbsolutePath()));
		assertTrue(new File(work, "logs").isDirectory());
	}

	@Test
	void pathApiResolvesOverridesAndCopiesWorkingConfiguration() throws Exception {
		File docs = tmp.resolve("docs").toFile();
		System.setProperty("com.raldemex.DOC", docs.getPath());
		Files.createDirectories(home.toPath().resolve("etc"));
		Files.writeString(home.toPath().resolve("etc/x.properties"), "a=1\n");

		ProductLocationManager plm = ProductLocationManager.getInstance();
		// an override of a parent moves the paths relative to it
		assertEquals(docs, plm.get(ProductPath.DOC_HTML));
		assertEquals(new File(home, "lib"), plm.getLibraryPaths()[0]);
		// The certificate path stays relative to home with its .. left uncollapsed, so it is
		// compared by getPath.
		assertEquals(new File(home, "../common/security/openssl/cert.pem").getPath(), plm.getSSLCertFile().getPath());
		assertEquals(new File(work, "etc").getAbsolutePath(), plm.getString(ProductPath.WORK_CONFIG, "def"));

		// work/etc/x.properties does not exist yet, so the file is copied from home/etc and must
		// read back as a=1.
		File copied = plm.getWorkingConfigurationFile("x.properties");
		assertEquals(new File(work, "etc/x.properties").getAbsoluteFile(), copied);
		assertEquals("a=1\n", Files.readString(copied.toPath()));
		// a missing parent without permission to create falls back to the working directory
		assertEquals(new File(".", "f.txt").getAbsoluteFile(), plm.getChildFile(ProductPath.SAMPLES, "f.txt", false));
	}

	@Test
	void configureLoggingFindsTheConfigurationUnderAFolderWithASpace() throws Exception {
		File spaced = tmp.resolve("my home").toFile();
		System.setProperty("RALDEMEX_HOME", spaced.getPath());
		Files.createDirectories(spaced.toPath().resolve("etc"));
		Files.writeString(spaced.toPath().resolve("etc/log4j-x.xml"), "<Configuration/>\n");
		ProductLocationManager.configureLogging("x");
		// configureLogging must not switch the implementation property away from log4j.
		assertEquals("log4j", System.getProperty("RALDEMEX_LOG_IMPL", "log4j"));
	}

	@Test
	void setRaldemexHomeReadsWorkFromInstallProperties() throws Exception {
		System.clearProperty("RALDEMEX_WORK");
		if (System.getenv("RALDEMEX_WORK") != null) return; // the environment would win
		File otherHome = tmp.resolve("home2").toFile();
		// home2 has no etc/install/raldemex-install.properties, and the error message must name
		// that file.
		RuntimeException e = assertThrows(RuntimeException.class, () -> ProductLocationManager.setRaldemexHome(otherHome));
		assertTrue(e.getMessage().contains("raldemex-install.properties"), e.getMessage());

		Files.createDirectories(home.toPath().resolve("etc/install"));
		// The work path is written with forward slashes, yet it is expected back below in the
		// platform's absolute form.
		Files.writeString(home.toPath().resolve("etc/install/raldemex-install.properties"), "RALDEMEX_WORK=" + work.getAbsolutePath().replace('\\', '/') + "\n");
		ProductLocationManager.setRaldemexHome(home);
		assertEquals(work.getAbsolutePath(), System.getProperty("RALDEMEX_WORK"));
		// The manager created after setRaldemexHome reports the same work folder that was set as
		// the system property.
		assertEquals(work.getAbsolutePath(), ProductLocationManager.getInstance().getString(ProductPath.WORK, null));
	}
}
