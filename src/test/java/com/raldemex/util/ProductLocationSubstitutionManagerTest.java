/*
 * Checks how ProductLocationSubstitutionManager resolves variable names: RALDEMEX_ product paths,
 * the PDE alias, path. entries of work/etc/variables.properties, and env. or env_var: environment
 * lookups, with unknown names rejected.
 */
package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductLocationSubstitutionManagerTest {
	@TempDir Path tmp;
	File home, work;
	Properties saved;

	@BeforeEach
	void setUp() {
		// Properties are cloned and restored and the manager singleton is cleared, so the paths
		// set here cannot leak into other tests.
		saved = (Properties) System.getProperties().clone();
		home = tmp.resolve("home").toFile();
		work = tmp.resolve("work").toFile();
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
	void variablesComeFromProductPathsAliasesAndVariablesFile() throws Exception {
		Files.createDirectories(work.toPath().resolve("etc"));
		// One file covers each parsing rule: a comment line, padding, an = inside a value followed
		// by a // comment, a key without the path. prefix, and a key without =.
		Files.writeString(work.toPath().resolve("etc/variables.properties"), String.join("\n",
				"# a comment",
				"  path.TOOLS=/opt/tools  ",
				"path.EQ=a=b // trailing comment",
				"other.NAME=ignored",
				"path.NOVALUE",
				""));
		ProductLocationSubstitutionManager m = new ProductLocationSubstitutionManager();

		assertEquals(home.getAbsolutePath(), m.getVariableValue("RALDEMEX_HOME"));
		assertEquals(work.getAbsolutePath(), m.getVariableValue("RALDEMEX_WORK"));
		assertEquals(home.getAbsolutePath(), m.getVariableValue("PDE"));
		// any product path can be asked for, registered or not
		assertEquals(new File(home, "doc").getAbsolutePath(), m.getVariableValue("RALDEMEX_DOC_HTML"));
		// lines are trimmed, split at the first '=', and cut at "//"
		assertEquals("/opt/tools", m.getVariableValue("TOOLS"));
		assertEquals("a=b", m.getVariableValue("EQ"));
		assertTrue(m.getVariables().containsAll(java.util.List.of("RALDEMEX_HOME", "RALDEMEX_WORK", "TOOLS", "EQ", "EVENT_MANAGER", "DASHBOARD_STUDIO")));
		// Keys outside the path. prefix and lines with no = yield no variable.
		assertTrue(!m.getVariables().contains("NAME") && !m.getVariables().contains("NOVALUE"));
	}

	@Test
	void unknownNamesFailAndUnsetEnvironmentVariablesGiveNull() {
		ProductLocationSubstitutionManager m = new ProductLocationSubstitutionManager(false, ProductLocationManager.ProductPath.HOME);
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> m.getVariableValue("NO_SUCH_VARIABLE"));
		assertTrue(e.getMessage().contains("NO_SUCH_VARIABLE"));
		// A RALDEMEX_ name also fails when no product path matches the rest of the name.
		assertThrows(IllegalArgumentException.class, () -> m.getVariableValue("RALDEMEX_NO_SUCH_PATH"));
		// Both env. and env_var: read the process environment, and an unset variable gives null
		// rather than the exception an unknown name gets.
		assertNull(m.getVariableValue("env.FA_SURELY_UNSET_VARIABLE_42"));
		assertNull(m.getVariableValue("env_var:FA_SURELY_UNSET_VARIABLE_42"));
		assertEquals(System.getenv("PATH"), m.getVariableValue("env_var:PATH"));
	}
}
