/*
 * Reads and writes the rows of AM_OAUTHPROVIDER: the form JSON for a grant type, the token columns
 * as a one-element JSONArray, and the new tokens after a refresh. A database or JSON failure is
 * logged through AMLog, and the method returns null, an empty array or nothing instead of
 * throwing.
 */
package com.adventnet.appmanager.util;

import com.adventnet.appmanager.db.AMConnectionPool;
import com.adventnet.appmanager.logging.AMLog;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stored OAuth providers (AM_OAUTHPROVIDER): each provider's form, as stored (its values
 * HTML-encoded), and its tokens.
 */
public class OAuthProviderUtil {

	/**
	 * The provider's form for the grant type (AuthUrl, TokenUri, AccTokenReqMethod, AccTokenReqParams,
	 * ClientID, ClientSecret, all text); null when there is none.
	 */
	public static JSONObject getOAuthProviderFormValues(long providerId, String grantType) {
		try {
			// queryValue yields null both when there is no row and when the database fails, so
			// both cases end as null here.
			String formValues = DBUtil.queryValue("SELECT FORMVALUES FROM AM_OAUTHPROVIDER WHERE PROVIDERID=? AND GRANTTYPE=?", providerId, grantType);
			// Malformed stored JSON throws here and is caught below, which also gives null.
			return formValues == null ? null : new JSONObject(formValues);
		} catch (Exception ex) {
			AMLog.debug("OAuthProviderUtil :: getOAuthProviderFormValues() :: Provider " + providerId + " :: " + ex.getMessage());
			return null;
		}
	}

	/**
	 * The provider's tokens: one object with RefreshToken, AccessToken and AccessTokenExp (a
	 * Timestamp); empty when there is no such provider.
	 */
	public static JSONArray getOAuthProviderDetails(long providerId) {
		JSONArray details = new JSONArray();
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = AMConnectionPool.getPreparedStatement("SELECT REFRESHTOKEN, ACCESSTOKEN, ACCESSTOKENEXP FROM AM_OAUTHPROVIDER WHERE PROVIDERID=?");
			ps.setLong(1, providerId);
			rs = AMConnectionPool.executeQuery(ps);
			// Only the first row is read, so the array holds at most one object.
			if (rs.next()) {
				JSONObject provider = new JSONObject();
				provider.put("ProviderID", providerId);
				// Null tokens become empty texts, so callers' getString and optString always find
				// these keys.
				provider.put("RefreshToken", rs.getString("REFRESHTOKEN") != null ? rs.getString("REFRESHTOKEN") : "");
				provider.put("AccessToken", rs.getString("ACCESSTOKEN") != null ? rs.getString("ACCESSTOKEN") : "");
				// When the column is null, the AccessTokenExp key is left out rather than set to
				// null.
				if (rs.getTimestamp("ACCESSTOKENEXP") != null) {
					provider.put("AccessTokenExp", rs.getTimestamp("ACCESSTOKENEXP"));
				}
				details.put(provider);
			}
		} catch (Exception ex) {
			AMLog.debug("OAuthProviderUtil :: getOAuthProviderDetails() :: Provider " + providerId + " :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closeResultSetandPrepStmt(rs, ps);
		}
		// A failed query also returns an empty array, which callers cannot tell apart from an
		// unknown provider.
		return details;
	}

	public static void updateAccessToken(long providerId, String accessToken, Timestamp expiryTime, String refreshToken) {
		PreparedStatement ps = null;
		try {
			// All three token columns are overwritten, so a caller passes the old refresh token
			// when no new one was issued. An unknown provider id updates no row and raises no
			// error.
			ps = AMConnectionPool.getPreparedStatement("UPDATE AM_OAUTHPROVIDER SET ACCESSTOKEN=?, ACCESSTOKENEXP=?, REFRESHTOKEN=? WHERE PROVIDERID=?");
			ps.setString(1, accessToken);
			ps.setTimestamp(2, expiryTime);
			ps.setString(3, refreshToken);
			ps.setLong(4, providerId);
			AMConnectionPool.executeUpdateStmt(ps);
		} catch (Exception ex) {
			AMLog.debug("OAuthProviderUtil :: updateAccessToken() :: Provider " + providerId + " :: " + ex.getMessage());
		} finally {
			AMConnectionPool.closePreparedStatement(ps);
		}
	}
}
