package com.valvatec.launcher.ui.common;

/**
 * Something shown over the launcher that the launcher turns on when it is handed over and off
 * when it resumes.
 */
public interface OverlayController {
    /**
     * Called with true when the launcher is handed over and false when it resumes.
     */
    void setActive(boolean active);
}
