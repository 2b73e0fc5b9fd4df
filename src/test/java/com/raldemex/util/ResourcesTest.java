package com.raldemex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class ResourcesTest {

	@Test
	void stringsAndImagesWithFallbacks() {
		Resources common = Resources.getCommonResources();
		// getCommonResources hands out one shared instance, so identity is checked, not equality.
		assertSame(common, Resources.getCommonResources());
		// The extra argument is formatted into the bundle text, so the variable name appears in
		// the message.
		assertEquals("Unknown variable: HOME", common.getString("ProductLocationSubstitutionManager.error.unknownPath", "HOME"));
		// a missing key never gives null; a missing key with a default formats the default
		assertEquals("!no.such.key!", common.getString("no.such.key"));
		assertEquals("About", common.getStringWithDefault("swing.AboutDialog.title", "x"));
		assertNull(common.getStringWithDefault("no.such.key", null));

		// a missing bundle is tolerated (the debugger CLI formats its defaults)
		Resources missing = new Resources("resources.me-debug-java-resources", null);
		// With no bundle the default is used as the pattern: "\t{0} or {1}\n" with "break" and "b"
		// gives "\tbreak or b\n".
		assertEquals("\tbreak or b\n", missing.getStringWithDefault("Main.commands.help.commandformat", "\t{0} or {1}\n", "break", "b"));
		assertEquals("!x!", missing.getString("x"));

		// images: named ones from the common folder, the single blank icon for anything missing
		assertEquals(460, common.getCommonIcon(Images.RALDEMEX_ABOUT_IMAGE_460x310).getIconWidth());
		assertEquals(310, common.getCommonIcon(Images.RALDEMEX_ABOUT_IMAGE_460x310).getIconHeight());
		assertEquals(16, common.getIcon("swing.OpenHelpAction.icon").getIconWidth());
		// An icon key whose image is missing yields the shared blank icon, so identity is checked.
		assertSame(Resources.getBlank16x16Icon(), common.getIcon("swing.AboutDialog.icon"));
		assertSame(Resources.getBlank16x16Icon(), common.getCommonIcon("no-such-image.png"));
	}
}
