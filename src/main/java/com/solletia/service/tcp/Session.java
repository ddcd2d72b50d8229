/*
 * Holds the state of one client session: the RSA key material made at construction, the modular
 * group values and exponents used to derive shared keys, the derived session and MAC keys, and the
 * signed-in user's details. The constructor fills the client RSA fields and the server public key
 * at once, so they exist before any exchange. The exponents read by getHt and getRt must be set
 * before a session reply is processed, because TCPProcessor raises the received values to them.
 * The fragment, partB, session key, MAC key and session id are then written while that reply is
 * handled.
 */
package com.solletia.service.tcp;

import com.solletia.util.KeyUtil;

import java.math.BigInteger;

public class Session {
    /**
     * prime, subgroupOrder and generator are fixed per instance and have no setters; prime is the
     * modulus TCPProcessor passes to every modPow call when it derives the shared values.
     */
    private BigInteger prime = new BigInteger("249677");
    private BigInteger subgroupOrder = new BigInteger("166409");
    private BigInteger generator = new BigInteger("206369");
    /**
     * All four start null. Only setHt and setRt write exponentOne and exponentTwo, and modPow with
     * a null exponent throws NullPointerException. fragment and partB are overwritten each time a
     * session reply is processed.
     */
    private BigInteger exponentOne, exponentTwo, fragment, partB;

    private byte[] serverPublicKey;
    private byte[] clientPrivKey;

    private byte[] clientPubExp, clientPubMod;
    /**
     * -1 means no session exists yet. TCPProcessor checks for exactly this value to decide whether
     * a packet is a key-exchange reply or encrypted traffic, and processOnSessionRequest replaces
     * it with the packet's id.
     */
    private int sessionId = -1;
    /**
     * Both keys stay null until a session reply is processed, and TCPProcessor drops encrypted
     * packets while either one is null.
     */
    private byte[] sessionKey = null;
    private byte[] macKey = null;
    private String userAccount = "";
    private String userAccountPassword = "";
    private int userId = -1;
    private String userFirstName = "";
    private String userSurName = "";
    private int currentStatus = -1;
    private int cloudVersion = -1;
    private long userDBId = -1;
    private boolean pictureAllowed;

    public boolean isLogin() {
        return isLogin;
    }

    /**
     * Written by TCPProcessor after each login, code-verification or password-reset response, and
     * false until the first of these.
     */
    private boolean isLogin;

    public Session() {
        generateClientRSAKey();
    }

    /**
     * KeyUtil.generateClientRSAKey returns three arrays that are read by position: public
     * exponent, public modulus, then private key. The server key is built from the fixed values
     * that the two getters below return.
     */
    private void generateClientRSAKey() {
        byte[][] clientRSAKeys = KeyUtil.generateClientRSAKey();
        clientPubExp = clientRSAKeys[0];
        clientPubMod = clientRSAKeys[1];
        clientPrivKey = clientRSAKeys[2];
        serverPublicKey = KeyUtil.generatePublicKey(getServerPubModulus(), getServerPubExponent());
    }

    public BigInteger getServerPubModulus() {
        // Builds a new BigInteger from the same decimal constant on every call.
        return new BigInteger(
                "153620816932593865823984708116051137316319747765295914748999599477217601462027195262976631017498269931"
                        + "287007834207239149040462637317253804797593032326390203566909894491105879135572565786926356619968"
                        + "137311002681891525741701550915355834626580994422169455367699518456322396024937702806544278568129"
                        + "503818803621359");
    }

    public BigInteger getServerPubExponent() {
        return new BigInteger("65537");
    }

    /**
     * Returns the same array as getClientPubMod, just as getClientPubExponent returns the same
     * array as getClientPubExp.
     */
    public byte[] getClientPubModulus() {
        return clientPubMod;
    }

    public byte[] getClientPubExponent() {
        return clientPubExp;
    }

    public byte[] getServerPublicKey() {
        return serverPublicKey;
    }

    /**
     * Replaces the key built in the constructor.
     */
    public void setServerPublicKey(byte[] serverPublicKey) {
        this.serverPublicKey = serverPublicKey;
    }

    public BigInteger getP() {
        return prime;
    }

    public BigInteger getQ() {
        return subgroupOrder;
    }

    public BigInteger getG() {
        return generator;
    }

    public BigInteger getHt() {
        return exponentOne;
    }

    public BigInteger getRt() {
        return exponentTwo;
    }

    public BigInteger getFRag() {
        return fragment;
    }

    public BigInteger getPa() {
        return partB;
    }

    public int getSessionId() {
        return sessionId;
    }

    public byte[] getSessionKey() {
        return sessionKey;
    }

    public byte[] getMacKey() {
        return macKey;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public int getUserId() {
        return userId;
    }

    public byte[] getClientPubExp() {
        return clientPubExp;
    }

    public byte[] getClientPubMod() {
        return clientPubMod;
    }

    public byte[] getClientPrivKey() {
        return clientPrivKey;
    }

    public void setClientPrivKey(byte[] clientPrivKey) {
        this.clientPrivKey = clientPrivKey;
    }

    public void setHt(BigInteger exponentOne) {
        this.exponentOne = exponentOne;
    }

    public void setRt(BigInteger exponentTwo) {
        this.exponentTwo = exponentTwo;
    }

    public void setFRag(BigInteger fragment) {
        this.fragment = fragment;
    }

    public void setPa(BigInteger partB) {
        this.partB = partB;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionKey(byte[] sessionKey) {
        this.sessionKey = sessionKey;
    }

    public void setMacKey(byte[] macKey) {
        this.macKey = macKey;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getUserDBId() {
        return userDBId;
    }

    public void setUserDBId(long userDBId) {
        this.userDBId = userDBId;
    }

    public String getUserAccountPassword() {
        return userAccountPassword;
    }

    public void setUserAccountPassword(String userAccountPassword) {
        this.userAccountPassword = userAccountPassword;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserSurName() {
        return userSurName;
    }

    public void setUserSurName(String userSurName) {
        this.userSurName = userSurName;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
    }

    public int getCloudVersion() {
        return cloudVersion;
    }

    public void setCloudVersion(int cloudVersion) {
        this.cloudVersion = cloudVersion;
    }

    public boolean isPictureAllowed() {
        return pictureAllowed;
    }

    public void setPictureAllowed(boolean pictureAllowed) {
        this.pictureAllowed = pictureAllowed;
    }

    public void setLogin(boolean login) {
        this.isLogin = login;
    }
}
