package io.miviVia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Small helpers for driving Swing from tests: run on the event thread, wait for a condition, and
 * find components by walking the window tree.
 */
public final class SwingTestSupport {
    private SwingTestSupport() {
    }

    public static void runOnEdt(Runnable runnable) throws Exception {
        SwingUtilities.invokeAndWait(runnable);
    }

    public static <T> T onEdt(Callable<T> callable) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(callable.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Lets the event queue run everything queued so far (also what that queues in turn, twice).
     */
    public static void flushEdt() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> {
            });
        }
    }

    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (onEdt(condition::getAsBoolean)) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    public static <T extends Window> T waitForWindow(Class<T> type, long timeoutMillis) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor("a visible " + type.getSimpleName(), timeoutMillis, () -> {
            for (Window window : Window.getWindows()) {
                if (type.isInstance(window) && window.isShowing()) {
                    found.set(type.cast(window));
                    return true;
                }
            }
            return false;
        });
        return found.get();
    }

    public static boolean isWindowShowing(Class<? extends Window> type) {
        for (Window window : Window.getWindows()) {
            if (type.isInstance(window) && window.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /**
     * All components of the type under root, depth first, in child order.
     */
    public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
        List<T> result = new ArrayList<>();
        collect(root, type, result);
        return result;
    }

    private static <T extends Component> void collect(Component component, Class<T> type, List<T> result) {
        if (type.isInstance(component)) {
            result.add(type.cast(component));
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                collect(child, type, result);
            }
        }
    }

    /**
     * Those shown, from top to bottom of the screen.
     */
    public static <T extends Component> List<T> findShowingByY(Container root, Class<T> type) {
        List<T> result = new ArrayList<>(findAll(root, type).stream().filter(Component::isShowing).toList());
        result.sort(Comparator.comparingInt(c -> c.getLocationOnScreen().y));
        return result;
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> predicate) {
        return findAll(root, type).stream().filter(predicate).findFirst()
                .orElseThrow(() -> new AssertionError("No matching " + type.getSimpleName()));
    }

    public static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());
    }

    /**
     * Sends a key press, typed and release for one character through the component's own event
     * processing, as a keyboard would after the text has been put in.
     */
    public static void typeKey(Component component, char character) {
        long now = System.currentTimeMillis();
        int code = KeyEvent.getExtendedKeyCodeForChar(character);
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_PRESSED, now, 0, code, character));
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, character));
        component.dispatchEvent(new KeyEvent(component, KeyEvent.KEY_RELEASED, now, 0, code, character));
    }
}
