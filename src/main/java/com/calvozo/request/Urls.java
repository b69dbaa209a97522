/*
 * The endpoints are joined once, when the class loads, so calvozo.server must be set before first
 * use; later changes to server don't reach them.
 */
package com.calvozo.request;

/**
 * The shop server's endpoints. Its base address is the setting calvozo.server (a system property);
 * without it, the stub shop server (stubs/) on this machine's port 8080.
 */
public class Urls {
    public static String server = System.getProperty("calvozo.server", "http://localhost:8080/");
    public static String category = server + "api/category/";
    public static String catalog = server + "api/catalog/";
}
