package com.dradavex.miraplace.widget.imageviewer;

/**
 * Implemented by objects whose resources must be released explicitly.
 */
public interface IDisposable {
    /**
     * Dispose this object, releasing the resources it holds.
     */
    public void dispose();
}
