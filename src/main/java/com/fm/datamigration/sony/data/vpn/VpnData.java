/*
 * Holds one VPN configuration as a serializable set of values: a key fixed by the constructor,
 * plus mutable fields that are each read and written through their own getter and setter. Fields
 * start at defaults rather than null: empty strings, type 0, MPPE on and login saving off. A
 * freshly built object can therefore be read before any setter runs.
 */
package com.fm.datamigration.sony.data.vpn;

import java.io.Serializable;

/**
 * The class is Serializable but declares no serialVersionUID, so the serialized form depends on
 * this class's shape. Adding, removing or retyping a field can make previously serialized
 * instances unreadable.
 */
public class VpnData implements Serializable {
    // Saved values of the configuration.
    private final String key;
    private String name = "";
    private int type = 0;
    private String server = "";
    private String username = "";
    private String password = "";
    private String dnsServers = "";
    private String searchDomains = "";
    private String routes = "";
    /**
     * Unlike the other boolean, this flag starts true, so an object whose setter is never called
     * reports MPPE as enabled.
     */
    private boolean mppe = true;
    private String l2tpSecret = "";
    private String ipsecIdentifier = "";
    private String ipsecSecret = "";
    private String ipsecUserCert = "";
    private String ipsecCaCert = "";
    private String ipsecServerCert = "";
    private boolean saveLogin = false;

    public VpnData(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getServer() {
        return server;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getDnsServers() {
        return dnsServers;
    }

    public String getSearchDomains() {
        return searchDomains;
    }

    public String getRoutes() {
        return routes;
    }

    public boolean isMppe() {
        return mppe;
    }

    public String getL2tpSecret() {
        return l2tpSecret;
    }

    public String getIpsecIdentifier() {
        return ipsecIdentifier;
    }

    public String getIpsecSecret() {
        return ipsecSecret;
    }

    public String getIpsecUserCert() {
        return ipsecUserCert;
    }

    public String getIpsecCaCert() {
        return ipsecCaCert;
    }

    public String getIpsecServerCert() {
        return ipsecServerCert;
    }

    public boolean isSaveLogin() {
        return saveLogin;
    }

    /**
     * Reads the same field as isSaveLogin, so either accessor returns the same value.
     */
    public boolean getSaveLogin() {
        return saveLogin;
    }

    /**
     * None of the setters check their argument. Passing null replaces the empty-string default,
     * and the matching getter then returns null.
     */
    public void setName(String name) {
        this.name = name;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDnsServers(String dnsServers) {
        this.dnsServers = dnsServers;
    }

    public void setSearchDomains(String searchDomains) {
        this.searchDomains = searchDomains;
    }

    public void setRoutes(String routes) {
        this.routes = routes;
    }

    public void setMppe(boolean mppe) {
        this.mppe = mppe;
    }

    public void setL2tpSecret(String l2tpSecret) {
        this.l2tpSecret = l2tpSecret;
    }

    public void setIpsecIdentifier(String ipsecIdentifier) {
        this.ipsecIdentifier = ipsecIdentifier;
    }

    public void setIpsecSecret(String ipsecSecret) {
        this.ipsecSecret = ipsecSecret;
    }

    public void setIpsecUserCert(String ipsecUserCert) {
        this.ipsecUserCert = ipsecUserCert;
    }

    public void setIpsecCaCert(String ipsecCaCert) {
        this.ipsecCaCert = ipsecCaCert;
    }

    public void setIpsecServerCert(String ipsecServerCert) {
        this.ipsecServerCert = ipsecServerCert;
    }

    public void setSaveLogin(boolean saveLogin) {
        this.saveLogin = saveLogin;
    }

    public String getKey() {
        return key;
    }
}
