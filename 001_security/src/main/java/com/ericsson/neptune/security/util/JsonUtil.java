/*
 * Converts between JSON text and Java objects through one Jackson ObjectMapper created once in the
 * static block. Two styles of failure handling sit side by side: the Optional-returning methods
 * give an empty Optional, while the others return an empty string or an empty HashMap. In every
 * case the exception message is logged at warn and the exception itself at debug.
 */
package com.ericsson.neptune.security.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

public class JsonUtil {

	private final static Logger LOG = Logger.getLogger(JsonUtil.class);

	private final static ObjectMapper jsonMapper;

	static {
		jsonMapper = new ObjectMapper();
	}

	private JsonUtil() {
	}

	/**
	 * Try to convert a JSON string to a Map<String, Object>
	 */
	public static Optional<Map<String, Object>> convertJsonToMap(String json) {
		try {
			return Optional.of(jsonMapper.readValue(json, new TypeReference<Map<String, Object>>() {
			}));
		} catch (IOException e) {
			LOG.warn(e.getMessage());
			LOG.debug(e);
			return Optional.empty();
		}
	}

	/**
	 * Try to convert an Object to a JSON string
	 */
	public static Optional<String> convertToJson(Object value) {
		try {
			return Optional.of(jsonMapper.writeValueAsString(value));
		} catch (JsonProcessingException e) {
			LOG.warn(e.getMessage());
			LOG.debug(e);
			return Optional.empty();
		}
	}

	/**
	 * On a serialization failure this returns the empty string instead of throwing.
	 */
	public static String convertOjecctToJson(Object value) {
		try {
			return jsonMapper.writeValueAsString(value);
		} catch (JsonProcessingException e) {
			LOG.warn(e.getMessage());
			LOG.debug(e);
		}
		return "";
	}

	public static String getAccessToken(String jsonToken) {
		Map<String, Object> jsonMap = jsonToMap(jsonToken);
		// jsonToMap gives an empty map when parsing fails, and Jackson yields null for the JSON
		// literal null, so both cases end here with "".
		if (jsonMap == null || jsonMap.isEmpty())
			return "";
		// A missing key yields null, and the cast requires the value to be a JSON string.
		return (String) jsonMap.get("access_token");
	}

	public static Map<String, Object> jsonToMap(String json) {
		try {
			return jsonMapper.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		} catch (IOException e) {
			LOG.warn(e.getMessage());
			LOG.debug(e);
		}
		return new HashMap<>();
	}

}
