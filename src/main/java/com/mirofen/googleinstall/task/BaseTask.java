/*
 * Single-step unit of work whose onExecute may throw any Throwable to signal failure.
 */
package com.mirofen.googleinstall.task;

public interface BaseTask {

    void onExecute() throws Throwable;
}
