/*
 * Declares a Wi-Fi network's name, capabilities, signal and locked flag, with no accessors.
 */
package com.talvonia.colors.entity;

/**
 * Wi-Fi entity
 */
public class WifiItemEntity {

    private String name;
    private String capabilities;
    private int signal;             // signal strength
    private boolean locked;
}
