package com.ericsson.neptune.security;

import com.ericsson.neptune.security.authprovider.TokenInfo;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;

/**
 * This class holds the neptune principal of the current user logged in.
 * This is useful if a neptuneenabled user is automatically logged in
 * using the single-sign-on mechanism. This is the single source for user
 * roles in a neptune session.
 *
 */
public class NeptunePrincipal implements Serializable{
    /**
     * Serialized form; changing field types or names breaks deserialization of principals already
     * stored in sessions unless this value is updated too.
     */
    private static final long serialVersionUID = -2392430738319302625L;
    private String token;
    private Integer expiryLimit;
    /**
     * Stays null unless setExpiryLimit gets a positive limit, and a null date means isExpired
     * always returns false.
     */
    private Date expiryDate = null;
    private String userName;
    private Set<String> roles;
    /**
     * Defaults to empty, not null, so the constructors that take no source still give callers a
     * non-null value.
     */
    private String externalUserSource ="";


    public NeptunePrincipal() {

    }

    /**
     * Constructor
     *
     * @param tokenInfo
     * @param loginToken
     */
    public NeptunePrincipal(TokenInfo tokenInfo , String loginToken){
        this.setToken(loginToken);
        this.setUserName(tokenInfo.getUser_name());
        this.setExpiryLimit(tokenInfo.getExpires_in());
    }

    /**
     * Constructor
     *
     * @param tokenInfo
     * @param loginToken
     * @param externalUserSource
     */
    public NeptunePrincipal(TokenInfo tokenInfo , String loginToken, String externalUserSource){
        this.setToken(loginToken);
        this.setUserName(tokenInfo.getUser_name());
        this.setExpiryLimit(tokenInfo.getExpires_in());
        this.setExternalUserSource(externalUserSource);
    }

    /**
     * Constructor
     *
     * @param username
     */
    public NeptunePrincipal(String username) {
         userName = username;
    }

    /**
	 * Returns true if the expiry date is set
	 * and is before the current date & time
	 * @return boolean
	 */
    public boolean isExpired(){
    	if (expiryDate!= null){
            Date now= Calendar.getInstance().getTime();
            if(now.after(expiryDate)){
            	return true;
            }
    	}
    	return false;
    }

    /**
     * Get the session token
     * @return The session token
     */
    public String getToken() {
        return token;
    }

    /**
     * Sets the session token
     * @param token The new session token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Get the session token expiry limit in seconds
     * @return The session token expiryLimit
     */
    public Integer getExpiryLimit() {
        return expiryLimit;
    }

    /**
     * Sets the session token's expiryLimit and, if positive, the expiry date
     * @param expiryLimit  the new session token's expiryLimit in seconds
     */
    public void setExpiryLimit(Integer expiryLimit) {
        this.expiryLimit = expiryLimit;
        if (expiryLimit!=null && expiryLimit.intValue() > 0){
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, expiryLimit);
            this.expiryDate = cal.getTime();
        }
    }

    /**
     * Get the user name
     * @return String
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Set the user name
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Get the roles
     * @return Role list
     */
    public Set<String> getRoles() {
        return roles;
    }

    /**
     * Set the role list
     *
     * @param roles
     */
    public void setRoles(Set<String> roles){
        this.roles= roles;
    }

    /**
     * Get the external user source if this is external
     * @return External user source
     */
    public String getExternalUserSource() {
        return externalUserSource;
    }

    /**
     * Set the external user source if this is external
     *
     * @param externalUserSource
     */
    public void setExternalUserSource(String externalUserSource) {
        this.externalUserSource= externalUserSource;
    }

    @Override
    public String toString() {
        return "NeptunePrincipal [token=" + token + ", expiryLimit=" + expiryLimit + ", expiryDate="+expiryDate+", userName=" + userName + ", roles=" + roles + ", externalUserSource=" + externalUserSource + "]";
    }
}
