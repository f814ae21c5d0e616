/*
 * Holds four public string settings (name, mmsc, proxy, port) and gives value equality over them,
 * with hashCode built from the same fields so equal instances hash alike.
 */
package com.zenrilor.messaging.mmssms;

public class Apn {
    public String name;
    public String mmsc;
    public String proxy;
    public String port;

    public boolean equals(Object o) {
        // A null argument fails instanceof, so equals(null) returns false.
        if (!(o instanceof Apn)) {
            return false;
        }
        Apn apn = (Apn) o;

        // A null field on the other object matches only a null field here; otherwise String.equals
        // decides.
        if ((apn.name == null) ? (this.name != null) : !apn.name.equals(name)) {
            return false;
        }
        if ((apn.mmsc == null) ? (this.mmsc != null) : !apn.mmsc.equals(mmsc)) {
            return false;
        }
        if ((apn.proxy == null) ? (this.proxy != null) : !apn.proxy.equals(proxy)) {
            return false;
        }
        if ((apn.port == null) ? (this.port != null) : !apn.port.equals(port)) {
            return false;
        }

        return true;
    }
    public int hashCode() {
        int result = 7;

        // Starts at 7 and multiplies by 37 per field, a null field adding 0; with all four null
        // the result is 7*37^4 = 13119127.
        result = 37 * result + ((name == null) ? 0 : name.hashCode());
        result = 37 * result + ((mmsc == null) ? 0 : mmsc.hashCode());
        result = 37 * result + ((proxy == null) ? 0 : proxy.hashCode());
        result = 37 * result + ((port == null) ? 0 : port.hashCode());

        return result;
    }
    public String toString() {
        return String.format("{name:%s, mmsc:%s, proxy:%s, port:%s}", name, mmsc, proxy, port);
    }
}
