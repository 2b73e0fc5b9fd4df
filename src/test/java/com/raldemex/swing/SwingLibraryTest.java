/*
 * Drives the Swing library's components on a real display. Each test builds or opens windows,
 * finds components by walking the container tree, and reads or clicks them on the event dispatch
 * thread through onEdt. Calls that open a modal dialog go through invokeLater or onEdtLater, which
 * leaves the test thread free to poll for the dialog with awaitDialog and close it; results come
 * back through CompletableFuture. Windows registered in toDispose are disposed after each test,
 * and the whole class is skipped when the environment is headless.
 */
package com.raldemex.swing;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.jgoodies.forms.layout.FormLayout;
import com.raldemex.awt.VGridLayout;
import com.raldemex.swing.JCheckableList.CheckableListItem;
import com.raldemex.swing.JCheckableList.DefaultCheckableModelElement;
import com.raldemex.swing.dialogs.AboutDialog;
import com.raldemex.swing.dialogs.AddVariableDialog;
import com.raldemex.util.CompoundRuntimeException;
import com.raldemex.util.Resources;
import com.raldemex.util.StringSubstitutionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The Swing library (005, 017) driven under a display (Xvfb in CI); skipped when headless.
 */
class SwingLibraryTest {

	/**
	 * Holds windows the tests create directly, so that disposeWindows closes them even when an
	 * assertion fails part way.
	 */
	private final List<Window> toDispose = new ArrayList<>();

	@BeforeAll
	static void needsDisplay() {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (run under xvfb-run)");
	}

	@AfterEach
	void disposeWindows() throws Exception {
		// Disposal runs on the event dispatch thread through onEdt.
		onEdt(() -> { toDispose.forEach(Window::dispose); return null; });
	}

	@Test
	void aboutDialogMainShowsVersionCopiesAndCloses() throws Exception {
		// main runs on its own thread, and the test checks that this thread ends only after OK has
		// been clicked.
		Thread main = new Thread(() -> AboutDialog.main(new String[0]), "AboutDialog.main");
		main.start();
		JDialog dialog = awaitDialog(d -> "About".equals(d.getTitle()));
		AboutPanel panel = onEdt(() -> find(dialog, AboutPanel.class).get(0));
		String texts = onEdt(() -> find(panel, JTextArea.class).stream().map(JTextArea::getText).collect(Collectors.joining("|")));
		// The text areas are joined with "|", so the assertion checks both the text of each area
		// and the order of the areas.
		assertTrue(texts.startsWith("Test 10.5|TEST 10.5.4.1.386484\nBuild id: rel/10.5.4.x@386484\n\nCopyright (c)"), texts);
		// the background image decides the size of the panel
		assertEquals(new Dimension(460, 310), onEdt(() -> find(panel, BackgroundImagePanel.class).get(0).getSize()));

		click(dialog, "Copy");
		// The Copy button has put the panel's text on the system clipboard, read back here as a
		// plain string; in the copy the parts are separated by newlines.
		String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		assertTrue(copied.startsWith("Test\nTEST 10.5.4.1.386484\nBuild id: rel/10.5.4.x@386484\n\nCopyright"), copied);

		click(dialog, "OK");
		main.join(10000);
		assertFalse(main.isAlive());
		assertFalse(dialog.isDisplayable());

		// another build id names the library build; a product name is required
		AboutPanel other = onEdt(() -> new AboutPanel("dev@1", "Other", null));
		assertTrue(onEdt(() -> find(other, JTextArea.class).get(1).getText()).startsWith("Build id: dev@1 (library rel/10.5.4.x@386484)\n"));
		// A product name that is blank after trimming is refused, even when a version is given.
		assertThrows(IllegalArgumentException.class, () -> new AboutPanel("dev@1", " ", "1.0"));
	}

	@Test
	void multilineToolTipMainWrapsTipsAndShowsLabels() throws Exception {
		// main builds and shows the frame on the event dispatch thread and returns, so the frame
		// can then be found by its title.
		onEdt(() -> { MultilineToolTipUI.main(new String[0]); return null; });
		JFrame frame = onEdt(() -> (JFrame) findWindow(w -> w instanceof JFrame && "MultilineToolTipUI Test".equals(((JFrame) w).getTitle())));
		toDispose.add(frame);
		Dimension screen = onEdt(() -> frame.getGraphicsConfiguration().getBounds().getSize());

		JButton med2 = onEdt(() -> button(frame, "med2"));
		// No mouse hovers over the button, so the tooltip is built by hand and given the button's
		// tip text.
		JToolTip tip = onEdt(() -> { JToolTip t = med2.createToolTip(); t.setTipText(med2.getToolTipText()); return t; });
		assertInstanceOf(MultilineToolTipUI.class, tip.getUI());
		int lineHeight = onEdt(() -> tip.getFontMetrics(tip.getFont()).getHeight());
		assertTrue(onEdt(() -> tip.getPreferredSize()).height >= 3 * lineHeight, "three lines");

		JButton long3 = onEdt(() -> button(frame, "long3"));
		Dimension longTip = onEdt(() -> { JToolTip t = long3.createToolTip(); t.setTipText(long3.getToolTipText()); return t.getPreferredSize(); });
		// The width is bounded by three quarters of the screen width plus 20 pixels of slack; on a
		// 1280-pixel-wide screen that is at most 980. The height above three lines shows the long
		// text was wrapped rather than widened.
		assertTrue(longTip.width <= screen.width * 3 / 4 + 20 && longTip.height > 3 * lineHeight, longTip.toString());

		// clicking shows the text in a sized multi-line label
		SwingUtilities.invokeLater(() -> button(frame, "short").doClick());
		JDialog message = awaitDialog(d -> !find(d, MultilineLabel.class).isEmpty());
		MultilineLabel label = onEdt(() -> find(message, MultilineLabel.class).get(0));
		assertEquals("Hello there my name's Alex.", label.getText());
		assertFalse(label.isEditable() || label.isFocusable() || label.isOpaque());
		click(message, "OK");
	}

	@Test
	void checkableListAndListActions() throws Exception {
		// The whole test runs on the event dispatch thread, so listeners fire synchronously and a
		// plain ArrayList records their events in order.
		onEdt(() -> {
			DefaultCheckableModelElement a = item("a"), b = item("b"), c = item("c"), d = item("d");
			JCheckableList list = new JCheckableList(new CheckableListItem[] { a, b, c, d });
			CollectionListModel model = (CollectionListModel) list.getModel();
			List<String> events = new ArrayList<>();
			model.addListDataListener(new ListDataListener() {
				public void intervalAdded(ListDataEvent e) { events.add("added " + e.getIndex0() + "-" + e.getIndex1()); }
				public void intervalRemoved(ListDataEvent e) { events.add("removed " + e.getIndex0() + "-" + e.getIndex1()); }
				public void contentsChanged(ListDataEvent e) { events.add("changed " + e.getIndex0() + "-" + e.getIndex1()); }
			});
			AtomicInteger checkedEvents = new AtomicInteger();
			list.addPropertyChangeListener(JCheckableList.PROPERTY_CHECKED_VALUES, e -> checkedEvents.incrementAndGet());

			// space toggles the selected items
			list.setSelectedIndices(new int[] { 1, 2 });
			// The action bound as "pressed" toggles the check on every selected item, b and c
			// here, and fires a single checked-values change for both.
			list.getActionMap().get("pressed").actionPerformed(null);
			assertArrayEquals(new Object[] { b, c }, list.getCheckedValues());
			assertEquals(1, checkedEvents.get());

			// "&&" marks the mnemonic letter: it is removed from the name and the letter after it
			// becomes the mnemonic key.
			JListUtils.MoveUpAction up = new JListUtils.MoveUpAction(list, "Move &&Up");
			assertEquals("Move Up", up.getValue(Action.NAME));
			assertEquals(KeyEvent.VK_U, up.getValue(Action.MNEMONIC_KEY));
			// Items at indices 1 and 2 move up one place, giving b, c, a, d, and the selection
			// follows them to 0 and 1. Because the selection is now at the top, the action
			// disables itself.
			up.actionPerformed(null);
			assertEquals(List.of(b, c, a, d), model);
			assertArrayEquals(new int[] { 0, 1 }, list.getSelectedIndices());
			assertFalse(up.isEnabled());
			// the moves were made while locked: one event for the lot
			assertEquals(List.of("changed 0-3"), events);

			new JListUtils.MoveDownAction(list, "Move &&Down").actionPerformed(null);
			assertEquals(List.of(a, b, c, d), model);
			events.clear();
			// shift: no confirmation
			new JListUtils.RemoveAction(list, "&&Remove").actionPerformed(new ActionEvent(list, 0, "remove", ActionEvent.SHIFT_MASK));
			assertEquals(List.of(a, d), model);
			assertEquals(List.of("removed 2-3", "changed 0-1"), events);
			assertArrayEquals(new int[] { 1 }, list.getSelectedIndices());
			JListUtils.SelectAllAction all = new JListUtils.SelectAllAction(list, "Select &&All");
			// Select all picks every index and then disables itself, since nothing is left to
			// select.
			all.actionPerformed(null);
			assertArrayEquals(new int[] { 0, 1 }, list.getSelectedIndices());
			assertFalse(all.isEnabled());

			// a DefaultListModel is changed through its List view
			DefaultListModel<String> dlm = new DefaultListModel<>();
			List.of("x", "y", "z").forEach(dlm::addElement);
			JList<String> plain = new JList<>(dlm);
			plain.setSelectedIndex(0);
			// With x selected at 0, n1 and n2 are inserted right after it. The selection moves to
			// them, which is why the edit below upper-cases only N1 and N2 and leaves x as it was.
			new JListUtils.AddItemsAction(plain, "&&Add", true) {
				protected List<?> getItemsToAdd() { return List.of("n1", "n2"); }
			}.actionPerformed(null);
			new JListUtils.EditItemsAction(plain, "&&Edit") {
				protected List<?> editItems(List<?> items) { return items.stream().map(o -> o.toString().toUpperCase()).collect(Collectors.toList()); }
			}.actionPerformed(null);
			assertEquals("[x, N1, N2, y, z]", dlm.toString());
			// N1 and N2 move down past y, giving x, y, N1, N2, z. The remove then deletes them,
			// and the selection lands on z at index 2.
			new JListUtils.MoveDownAction(plain, "&&Down").actionPerformed(null);
			new JListUtils.RemoveAction(plain, "&&Remove").actionPerformed(new ActionEvent(plain, 0, "remove"));
			assertEquals("[x, y, z]", dlm.toString());
			assertArrayEquals(new int[] { 2 }, plain.getSelectedIndices());

			// The constructor throws for a list built from a plain array.
			assertThrows(UnsupportedOperationException.class, () -> new JListUtils.SelectAllAction(new JList<>(new String[] { "a" }), "All"));
			return null;
		});
	}

	@Test
	void panelsMenusAndMnemonics() throws Exception {
		onEdt(() -> {
			LabelledItemPanel panel = new LabelledItemPanel();
			JTextField name = new JTextField();
			// With no key given, the label text is the item's key, which is why "Name:" finds the
			// field.
			panel.addItem("Name:", name);
			panel.addItem("k2", "Value:", new JTextField("v"));
			assertInstanceOf(FormLayout.class, panel.getLayout());
			assertSame(name, panel.getItem("Name:"));
			assertSame(name, panel.getLabel("Name:").getLabelFor());
			panel.updateTextItem("k2", "w");
			assertEquals("w", ((JTextField) panel.getItem("k2")).getText());
			assertTrue(panel.removeItem("k2"));
			assertNull(panel.getItem("k2"));
			assertFalse(panel.removeItem("k2"));
			// an item of two components goes with the panel that holds both
			JTextField left = new JTextField(), right = new JTextField();
			// The two components are held in a panel of their own, and removing the item removes
			// that panel, so left's grandparent becomes null.
			panel.addItem("pair", "Pair:", left, right);
			assertTrue(panel.removeItem("pair"));
			assertNull(left.getParent().getParent());
			// The int constructor builds a layout of three columns.
			assertEquals(3, ((FormLayout) new LabelledItemPanel(120).getLayout()).getColumnCount());

			// menus taller than the screen are laid out in columns
			JFrame frame = new JFrame("menus");
			toDispose.add(frame);
			int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height;
			MultiColumnJMenu menu = new MultiColumnJMenu("Many");
			MultiColumnJMenu few = new MultiColumnJMenu("Few");
			MultiColumnJPopupMenu popup = new MultiColumnJPopupMenu();
			// 300 items is the count the test expects to exceed the screen's height and so be laid
			// out in more than one column.
			for (int i = 0; i < 300; i++) {
				menu.add(new JMenuItem("Item " + i));
				popup.add(new JMenuItem("Item " + i));
			}
			few.add(new JMenuItem("Only"));
			JMenuBar bar = new JMenuBar();
			bar.add(menu);
			bar.add(few);
			frame.setJMenuBar(bar);
			frame.setSize(300, 200);
			// The frame must be showing before its menus can pop up and be measured.
			frame.setVisible(true);
			menu.setPopupMenuVisible(true);
			assertInstanceOf(VGridLayout.class, menu.getPopupMenu().getLayout());
			assertTrue(((VGridLayout) menu.getPopupMenu().getLayout()).getColumns() >= 2);
			assertTrue(menu.getPopupMenu().getPreferredSize().height <= screenHeight);
			menu.setPopupMenuVisible(false);
			few.setPopupMenuVisible(true);
			// A menu that fits on the screen keeps its ordinary layout.
			assertFalse(few.getPopupMenu().getLayout() instanceof VGridLayout);
			few.setPopupMenuVisible(false);
			popup.show(frame.getContentPane(), 0, 0);
			assertInstanceOf(VGridLayout.class, popup.getLayout());
			assertTrue(popup.getPreferredSize().height <= screenHeight);
			popup.setVisible(false);

			// mnemonics
			assertEquals('C', SwingUtils.getMnemonic("&&copy"));
			assertEquals(-1, SwingUtils.getMnemonic("Copy"));
			assertEquals(5, SwingUtils.getDisplayedMnemonicIndex("Save &&As"));
			assertEquals("Save As", SwingUtils.stripMnemonicIndicator("Save &&As"));
			JButton copy = new JButton();
			// The resource text carries its own indicator, which puts the mnemonic on the first
			// letter, C.
			SwingUtils.setTextAndMnemonic(Resources.getCommonResources().getString("swing.AboutDialog.copyButton.text"), copy);
			assertEquals("Copy", copy.getText());
			assertEquals(KeyEvent.VK_C, copy.getMnemonic());
			assertEquals(0, copy.getDisplayedMnemonicIndex());
			JLabel label = new JLabel();
			// For a label the mnemonic is set as its displayed mnemonic.
			SwingUtils.setTextAndMnemonic("Na&&me:", label);
			assertEquals("Name:", label.getText());
			assertEquals(KeyEvent.VK_M, label.getDisplayedMnemonic());
			return null;
		});
	}

	@Test
	void messageAndAddVariableDialogs() throws Exception {
		JFrame frame = onEdt(() -> new JFrame("owner"));
		toDispose.add(frame);
		MessageDialog messages = new MessageDialog(Resources.getCommonResources());

		// a compound exception shows its root cause, without the final full stop
		SwingUtilities.invokeLater(() -> messages.showMessageDialog(frame, MessageDialog.Icons.ERROR, "swing.AbstractProgressTask.errorDialog",
				new CompoundRuntimeException("wrapped", new IOException("disk full."))));
		JDialog error = awaitDialog(d -> "Error".equals(d.getTitle()));
		// The root cause's message is "disk full.", and the final full stop in the text comes from
		// the message template.
		assertEquals("An error occurred while performing the task: disk full.", onEdt(() -> find(error, MultilineLabel.class).get(0).getText()));
		click(error, "OK");

		// onEdtLater completes its future with the dialog's answer once the modal dialog closes.
		CompletableFuture<Boolean> okCancel = onEdtLater(() -> messages.showOKCancelDialog(frame, MessageDialog.Icons.QUESTION, true,
				"swing.SwingUtils.reportInternalErrorDialog", new IllegalStateException(), "worker"));
		JDialog question = awaitDialog(d -> "Internal Error".equals(d.getTitle()));
		assertTrue(onEdt(() -> find(question, MultilineLabel.class).get(0).getText())
				.startsWith("An internal error occurred in thread \"worker\": java.lang.IllegalStateException."));
		click(question, "Cancel");
		// Cancel answers false.
		assertFalse(okCancel.get(10, TimeUnit.SECONDS));
		CompletableFuture<Boolean> yesNo = onEdtLater(() -> messages.showYesNoDialog(frame, MessageDialog.Icons.WARNING, false, "swing.OpenHelpAction.launchError", "x"));
		click(awaitDialog(d -> "Help Error".equals(d.getTitle())), "Yes");
		assertTrue(yesNo.get(10, TimeUnit.SECONDS));

		// AddVariableDialog: a variable whose value cannot be resolved cannot be chosen
		StringSubstitutionManager variables = new StringSubstitutionManager();
		variables.addVariable("HOME", "/opt/home");
		// A variable added with no value is the one that cannot be resolved.
		variables.addVariable("UNRESOLVED");
		AddVariableDialog add = onEdt(() -> new AddVariableDialog(frame));
		toDispose.add(add);
		CompletableFuture<String> chosen = onEdtLater(() -> add.showDialog(variables));
		awaitDialog(d -> d == add);
		JTable table = onEdt(() -> find(add, JTable.class).get(0));
		assertEquals("Name,Value", onEdt(() -> table.getColumnName(0) + "," + table.getColumnName(1)));
		JButton ok = onEdt(() -> button(add, "OK"));
		// Row 1 holds UNRESOLVED, so OK stays disabled; row 0 holds HOME, which enables it.
		onEdt(() -> { table.setRowSelectionInterval(1, 1); return null; });
		assertFalse(onEdt(ok::isEnabled));
		onEdt(() -> { table.setRowSelectionInterval(0, 0); return null; });
		assertTrue(onEdt(ok::isEnabled));
		click(add, "OK");
		// The dialog returns a reference to the variable, not the variable's value.
		assertEquals("${HOME}", chosen.get(10, TimeUnit.SECONDS));
		// The same dialog is shown again, and Cancel makes it return an empty string.
		chosen = onEdtLater(() -> add.showDialog(variables));
		click(awaitDialog(d -> d == add), "Cancel");
		assertEquals("", chosen.get(10, TimeUnit.SECONDS));
	}

	@Test
	void progressTaskShowsDialogAndReportsFailure() throws Exception {
		JFrame frame = onEdt(() -> new JFrame("owner"));
		toDispose.add(frame);

		// success: the dialog shows the progress and closes itself
		TestTask ok = new TestTask(frame, false, null);
		// execute shows a modal progress dialog, so it is run through onEdtLater, and the future
		// completes once that dialog closes.
		CompletableFuture<Object> done = onEdtLater(() -> { ok.execute(); return null; });
		awaitDialog(d -> "Test task title".equals(d.getTitle()));
		done.get(10, TimeUnit.SECONDS);
		assertEquals(List.of("step one", "step two"), ok.subTasks);

		// failure with details: an error message, then the dialog waits for Close
		TestTask failing = new TestTask(frame, true, new IOException("boom"));
		CompletableFuture<Object> failed = onEdtLater(() -> { failing.execute(); return null; });
		JDialog error = awaitDialog(d -> "Error".equals(d.getTitle()));
		assertEquals("An error occurred while performing the task: boom.", onEdt(() -> find(error, MultilineLabel.class).get(0).getText()));
		click(error, "OK");
		JDialog progress = awaitDialog(d -> "Test task title".equals(d.getTitle()));
		// The details area holds each sub-task and then the failure message, one per line.
		assertEquals("step one\nstep two\nboom\n", onEdt(() -> ((TaskProgressDialog) progress).detailsText.getText()));
		assertEquals("Failed.", onEdt(() -> ((TaskProgressDialog) progress).subTaskLabel.getText()));
		click(progress, "Close");
		// The failure comes out of execute wrapped in an InvocationTargetException whose cause is
		// the very exception that performTask threw.
		ExecutionException e = assertThrows(ExecutionException.class, () -> failed.get(10, TimeUnit.SECONDS));
		assertInstanceOf(InvocationTargetException.class, e.getCause());
		assertSame(failing.failure, e.getCause().getCause());
	}

	/** A task of two steps, failing at the end if given an exception. */
	static class TestTask extends AbstractProgressTask {
		/**
		 * The exception thrown at the end of performTask, or null for a task that succeeds.
		 */
		final Exception failure;
		final List<String> subTasks = new ArrayList<>();

		TestTask(Frame owner, boolean details, Exception failure) {
			super(owner, null, "test", true, details, 0);
			this.failure = failure;
		}

		/**
		 * Each step is recorded, reported as a sub-task of weight 1, and then paused for 200 ms,
		 * which keeps the progress dialog up long enough for awaitDialog's 50 ms polls to find it.
		 */
		protected void performTask() throws Exception {
			for (String step : List.of("step one", "step two")) {
				subTasks.add(step);
				startSubTask(1, step);
				Thread.sleep(200);
			}
			if (failure != null) throw failure;
		}

		protected double getFinalProgressValue() {
			// Two steps of weight 1 each add up to this final value of 2.
			return 2;
		}

		protected String getResourceString(String key, Object... args) {
			// Every resource key becomes "Test task " followed by the key, so the key "title"
			// yields the dialog title "Test task title".
			return "Test task " + key;
		}
	}

	private static DefaultCheckableModelElement item(String value) {
		return new DefaultCheckableModelElement(value, false);
	}

	/**
	 * Runs the call through invokeAndWait and rethrows any exception from the call on the calling
	 * thread; the one-element arrays carry the result out of the lambda. invokeAndWait throws an
	 * Error when called on the event dispatch thread itself, so onEdt must not be nested inside
	 * another onEdt call.
	 */
	static <T> T onEdt(Callable<T> call) throws Exception {
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = call.call();
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		if (failure[0] != null) throw failure[0];
		@SuppressWarnings("unchecked")
		T t = (T) result[0];
		return t;
	}

	/** Runs a call that blocks in a modal dialog on the EDT, without waiting for it. */
	static <T> CompletableFuture<T> onEdtLater(Callable<T> call) {
		CompletableFuture<T> future = new CompletableFuture<>();
		SwingUtilities.invokeLater(() -> {
			try {
				// Any Throwable from the call, errors and failed assertions included, completes
				// the future exceptionally, so a get on the test thread reports it instead of
				// waiting until it times out.
				future.complete(call.call());
			} catch (Throwable t) {
				future.completeExceptionally(t);
			}
		});
		return future;
	}

	static Window findWindow(Predicate<Window> test) {
		for (Window w : Window.getWindows()) {
			// Only showing windows count, and the first match in Window.getWindows order is
			// returned.
			if (w.isShowing() && test.test(w)) return w;
		}
		return null;
	}

	/**
	 * Each check runs on the event dispatch thread; the loop polls every 50 ms and fails the test
	 * after 10 s.
	 */
	static JDialog awaitDialog(Predicate<JDialog> test) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			Window w = onEdt(() -> findWindow(x -> x instanceof JDialog && test.test((JDialog) x)));
			if (w != null) return (JDialog) w;
			Thread.sleep(50);
		}
		fail("no dialog showed up");
		// fail always throws; the return is there only because Java requires one.
		return null;
	}

	/**
	 * Walks the tree depth first, adding each match before the matches nested inside it.
	 */
	static <T extends Component> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c)) found.add(type.cast(c));
			if (c instanceof Container) found.addAll(find((Container) c, type));
		}
		return found;
	}

	/**
	 * Returns the first button whose text matches exactly, and throws an AssertionError when none
	 * does.
	 */
	static JButton button(Container root, String text) {
		for (JButton b : find(root, JButton.class)) {
			if (text.equals(b.getText())) return b;
		}
		throw new AssertionError("no button " + text);
	}

	static void click(Container root, String text) throws Exception {
		onEdt(() -> { button(root, text).doClick(); return null; });
	}
}
