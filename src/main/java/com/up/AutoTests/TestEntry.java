/*
 * Groups two strings and an int code, with no behavior of its own.
 */
package com.up.AutoTests;

final class TestEntry  {
    String label;
    String detail;
    int code;
}
