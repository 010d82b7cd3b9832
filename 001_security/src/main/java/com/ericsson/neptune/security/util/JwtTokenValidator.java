/*
 * Checks JWT tokens and turns their claims into TokenInfo objects. validateToken verifies the
 * signature against the public key read from the certificate file of a JwtKeyFile, which is
 * created with default paths on first use when none was set. It reports failure through TokenInfo
 * error codes rather than exceptions. parseToken separately reads the kid header and the issuer
 * claim into fields that getKid and getIssuer then return.
 */
package com.ericsson.neptune.security.util;

import com.ericsson.neptune.security.authprovider.TokenInfo;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Header;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JwtTokenValidator {

	private final static Logger LOG = Logger.getLogger(JwtTokenValidator.class);

	private final static int ERROR_CODE_INVALID = 1;
	private final static int ERROR_CODE_EXPIRED = 2;
	private final static String ERROR_MESSAGE_INVALID_TOKEN = "Invalid Token";
	private final static String ERROR_MESSAGE_EXPIRED_TOKEN = "Expired Token";
	

	private JwtKeyFile jwtKeyFile;
	private String issuer;
	private String kid;


	public JwtKeyFile getJwtKeyFile() {
		if (jwtKeyFile == null)
			jwtKeyFile = new JwtKeyFile();
		return jwtKeyFile;
	}

	public void setJwtKeyFile(JwtKeyFile jwtKeyFile) {
		this.jwtKeyFile = jwtKeyFile;
	}

	public void parseToken(String token) {
		Jwt<Header, Claims> parsedJwt = Jwts.parser().parseClaimsJwt(stripSignature(token));
		Header header = parsedJwt.getHeader();
		Claims claims = parsedJwt.getBody();
		this.kid = (String) header.get("kid");
		this.issuer = claims.getIssuer();
		LOG.debug("parseToken kid = " + kid);
		LOG.debug("parseToken issuer =  " + issuer);
	}

	private static String stripSignature(String jwt) {
		// Splitting on literal dots, a token "h.p.s" becomes "h.p.", keeping the trailing dot with
		// an empty signature part, which is the unsigned form parseClaimsJwt accepts; fewer than
		// two parts is rejected.
		String[] parts = jwt.split("\\.");
		if (parts.length < 2)
			throw new IllegalArgumentException("Invalid JWT token.");
		return parts[0] + "." + parts[1] + ".";
	}

	public TokenInfo validateToken(String token) {
		TokenInfo tokenInfo =new TokenInfo();
		// The result starts as invalid (code 1), so the empty-token, null-claims,
		// signature-failure and other-exception paths all return it unchanged; only expiry
		// switches it to code 2.
		tokenInfo.setError_code(ERROR_CODE_INVALID);
		tokenInfo.setError_message(ERROR_MESSAGE_INVALID_TOKEN);
		if(StringUtils.isEmpty(token))
			return tokenInfo;
		
		try {
			Claims claims = Jwts.parser().setSigningKey(JwtKeyUtil.getPublicKeyFromCA(this.getJwtKeyFile()))
					.parseClaimsJws(token).getBody();
			if(claims==null)
				return tokenInfo;
			else 
				return convertToTokenInfo(claims,token);
		} catch (ExpiredJwtException e) {
			LOG.debug("token expired ", e);
			tokenInfo.setError_code(ERROR_CODE_EXPIRED);
			tokenInfo.setError_message(ERROR_MESSAGE_EXPIRED_TOKEN);
			return tokenInfo;
		} catch (SignatureException e) {
			LOG.debug("Signature error ", e);
		} catch (Exception e) {
			LOG.warn("validate is token error", e);
		}
		return tokenInfo;
	}

	public int getExpiresIn(Date date) {
		if (date == null)
			return -1;
		// Seconds left until the date, truncated toward zero: an expiry 90500 ms ahead gives 90,
		// one already 2000 ms past gives -2, and null gives -1.
		return (int) ((date.getTime() - System.currentTimeMillis()) / 1000);
	}

	public String getIssuer() {
		return issuer;
	}

	public String getKid() {
		return kid;
	}

	@SuppressWarnings("unchecked")
	public TokenInfo convertToTokenInfo(Claims claims, String token) {
		TokenInfo tokenInfo = new TokenInfo();
		tokenInfo.setExpires_in(getExpiresIn(claims.get("exp", Date.class)));
		// A token without the "com.mirovio.auth" claim makes this map null and the next line
		// throw NullPointerException.
		Map<String, Object> authClaim=claims.get("com.mirovio.auth", Map.class);
		if(authClaim.get("user_name")!=null)
			tokenInfo.setUser_name(authClaim.get("user_name").toString());
		tokenInfo.setAccessToken(token);
		return tokenInfo;
	}



}
