/*
 * Holds one server's name, IP and port, all as strings that start empty.
 */
package kr.co.valreto.android.orangefile.common;

public class ServerInfo {
    public String name = "";
    public String ip = "";
    public String port = "";
}
