/*
 * Stand-in for the controller library's Retriable, written from its callers.
 */
package com.ikala.android.controller;

public interface Retriable {
    void retry();
}
