package com.ericsson.neptune.security;

import java.util.Set;

/**
 * A user of the users web service, read from its {"usersAndRoles":[...]} answer.
 */
public class User {

	private long id;
	private String userName;
	/**
	 * Role names as the web service sends them; a set keeps each role once, and the field is null
	 * until set.
	 */
	private Set<String> roleSets;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Set<String> getRoleSets() {
		return roleSets;
	}

	public void setRoleSets(Set<String> roleSets) {
		this.roleSets = roleSets;
	}
}
