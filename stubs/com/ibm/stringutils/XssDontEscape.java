package com.ibm.stringutils;

/**
 * Stand-in for the platform's string utilities, which no registry serves: marks a value that
 * is HTML already and must not be escaped again.
 */
public interface XssDontEscape {
}
