// Part of the installer-host stand-in: what SwingWizardUI and AWTWizardUI share. A frame shows one
// panel view at a time above Back / Next / Cancel buttons; the wizard thread waits for the user's choice.
package com.installshield.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import javax.swing.JOptionPane;

public abstract class FrameWizardUI extends AbstractWizardUI {

    private final Frame frame;
    private final Container viewArea;
    private final String title;
    private final Object lock = new Object();
    private NavigationController navigation;
    private int choice;

    protected FrameWizardUI(Frame frame, Container viewArea) {
        this.frame = frame;
        this.viewArea = viewArea;
        this.title = frame.getTitle();
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                choose(CANCEL);
            }
        });
    }

    /** Called by the subclass once its buttons exist; their actions must call choose(...). */
    protected void setNavigation(Component back, Component next, Component cancel) {
        this.navigation = new NavigationController(back, next, cancel);
    }

    public Frame getFrame() {
        return frame;
    }

    public NavigationController getNavigationController() {
        return navigation;
    }

    public void setBusy() {
        frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void setBusy(String message) {
        setBusy();
        frame.setTitle(message == null ? title : title + " - " + message);
    }

    public void clearBusy() {
        frame.setCursor(Cursor.getDefaultCursor());
        frame.setTitle(title);
    }

    public void doNext() {
        choose(NEXT);
    }

    public void doPrevious() {
        choose(BACK);
    }

    public void doCancel() {
        choose(CANCEL);
    }

    protected void choose(int which) {
        synchronized (lock) {
            choice = which;
            lock.notifyAll();
        }
    }

    public void setStopped(boolean stopped) {
        super.setStopped(stopped);
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public int showPanel(WizardPanel panel, WizardBeanEvent event) {
        WizardPanelImpl view = onEdt(() -> viewFor(panel, event));
        synchronized (lock) {
            choice = 0;
        }
        onEdt(() -> {
            view.entering(event);
            viewArea.removeAll();
            viewArea.add((Component) view, BorderLayout.CENTER);
            frame.validate();
            frame.repaint();
            if (!frame.isVisible()) {
                frame.setVisible(true);
            }
            return null;
        });
        panel.entered(event);
        onEdt(() -> {
            view.entered(event);
            return null;
        });
        while (true) {
            int which = waitForChoice();
            if (which != NEXT) {
                return which;
            }
            onEdt(() -> {
                view.exiting(event);
                return null;
            });
            if (panel.queryExit(event)) {
                return NEXT;
            }
        }
    }

    private int waitForChoice() {
        synchronized (lock) {
            while (choice == 0 && !isStopped()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return CANCEL;
                }
            }
            int which = choice == 0 ? CANCEL : choice;
            choice = 0;
            return which;
        }
    }

    public Object getUserInput(String title, String message, String[] options, String defaultOption) {
        return onEdt(() -> {
            int i = JOptionPane.showOptionDialog(frame, message, title, JOptionPane.DEFAULT_OPTION,
                    JOptionPane.QUESTION_MESSAGE, null, options, defaultOption);
            return i < 0 ? null : options[i];
        });
    }

    public void dispose() {
        onEdt(() -> {
            frame.dispose();
            return null;
        });
    }

    /** Runs the task on the event thread and returns its result. */
    protected static <T> T onEdt(Supplier<T> task) {
        if (EventQueue.isDispatchThread()) {
            return task.get();
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            EventQueue.invokeAndWait(() -> result.set(task.get()));
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IllegalStateException(cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        return result.get();
    }
}
