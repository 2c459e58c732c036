package com.dalverix.clientUI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Starts a program's own main on a thread of its own and drives its window from the test thread.
 * The Text fields are found in screen order: the four paths, the passphrase, then the digest box.
 */
public class UiWindow implements AutoCloseable {

	private final Thread thread;
	private final Display display;
	private final Shell shell;

	public UiWindow(Consumer<String[]> main) throws Exception {
		thread = new Thread(() -> {
			try {
				main.accept(new String[0]);
			} finally {
				// A program that fails before its event loop leaves its Display behind. Disposing
				// it wakes a syncExec waiting on it, so the test fails instead of hanging.
				Display left = Display.getCurrent();
				if (left != null) {
					left.dispose();
				}
			}
		});
		thread.start();
		Display found = null;
		Shell opened = null;
		while (opened == null && thread.isAlive()) {
			Thread.sleep(50);
			try {
				Display current = Display.findDisplay(thread);
				// syncExec runs once the event loop has started, so the shell is built by then.
				opened = current == null ? null : syncCall(current, () -> current.getShells()[0]);
				found = current;
			} catch (NullPointerException e) {
				// findDisplay can see the Display before its constructor has finished.
			}
		}
		display = found;
		shell = opened;
	}

	public <T> T call(Callable<T> task) {
		return syncCall(display, task);
	}

	private static <T> T syncCall(Display display, Callable<T> task) {
		List<T> result = new ArrayList<>();
		display.syncExec(() -> {
			try {
				result.add(task.call());
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		return result.get(0);
	}

	private <T extends Control> List<T> children(Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Control c : shell.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
		}
		return found;
	}

	public String[] fields() {
		return call(() -> children(Text.class).stream().limit(4).map(Text::getText).toArray(String[]::new));
	}

	/** Fills the four path fields and the passphrase, presses the start button, returns the message. */
	public String start(String... values) {
		return call(() -> {
			List<Text> texts = children(Text.class);
			for (int i = 0; i < values.length; i++) {
				texts.get(i).setText(values[i]);
			}
			List<Button> buttons = children(Button.class);
			buttons.get(buttons.size() - 1).notifyListeners(SWT.Selection, null);
			List<Label> labels = children(Label.class);
			for (int i = 0; i < labels.size(); i++) {
				if (labels.get(i).getText().equals("訊息列:")) {
					return labels.get(i + 1).getText();
				}
			}
			throw new AssertionError("no message label");
		});
	}

	public String digest() {
		return call(() -> children(Text.class).get(5).getText());
	}

	@Override
	public void close() throws InterruptedException {
		display.syncExec(shell::dispose);
		thread.join(10000);
	}
}
