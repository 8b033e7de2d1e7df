/*
 * A plain bean with only getters and setters; Gson reads and writes its fields directly, so the
 * field names are the JSON keys.
 */
package ixdadex.hobotnica.com.ixdadex.domain;

/**
 * The logged-in user, stored locally as its Gson JSON. The token is the one the server gave at
 * login; a null remember counts as false.
 */
public class Usuario {
    private String username;
    private String password;
    /**
     * Boxed so it can be null; unboxing a null value, as in a plain if test, throws
     * NullPointerException.
     */
    private Boolean remember;
    private String token;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Boolean getRemember() {
        return remember;
    }

    public void setRemember(Boolean remember) {
        this.remember = remember;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
