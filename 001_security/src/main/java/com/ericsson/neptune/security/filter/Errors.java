/*
 * Maps to an XML error body through JAXB; getErrors returns the live list, so callers add messages
 * to it directly.
 */
package com.ericsson.neptune.security.filter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * XML error body: &lt;errors&gt;&lt;error&gt;message&lt;/error&gt;...&lt;/errors&gt;
 */
@XmlRootElement(name = "errors")
public class Errors {

	private List<String> errors = new ArrayList<>();

	@XmlElement(name = "error")
	public List<String> getErrors() {
		return errors;
	}
}
