/*
 * Client for the proposal server, one user per call: QueryRemoteProposal lists that user's
 * profiles keyed by ID, and the add, update and delete calls send POST, PUT and DELETE. All go
 * through Request, which puts the URL-encoded user and optional id in the query string of
 * GlobalSettings.ProposalServerUrl and sends a profile as a JSON body. Request logs any non-2xx
 * answer or exception and turns it into null, so callers see failure only as null or false. Each
 * call blocks until the server answers.
 */
package com.tencent.qnet.profile;

import android.util.Log;

import com.tencent.qnet.global.GlobalSettings;
import com.tencent.qnet.net.NetProfile;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PersonalNetProposal {

	public static Map<String, NetProfile> QueryRemoteProposal(String user) {
		String answer = Request("GET", user, null, null);
		// Null means the server was unreachable or answered an error, unlike an empty map, which
		// comes from an empty "[]" list.
		if (answer == null) {
			return null;
		}
		try {
			JSONArray array = new JSONArray(answer);
			Map<String, NetProfile> proposalMap = new HashMap<String, NetProfile>();
			// A duplicate ID keeps the last entry; a missing or mistyped field throws a
			// JSONException, caught below, so one bad entry discards the whole list.
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				NetProfile profile = new NetProfile();
				profile.ID = json.getString("ID");
				profile.Name = json.getString("Name");
				profile.UpdateTime = new Date(json.getLong("UpdateTime"));
				profile.Selected = json.getBoolean("Selected");
				proposalMap.put(profile.ID, profile);
			}
			return proposalMap;
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, "Bad Proposal List From Server", e);
			return null;
		}
	}

	public static boolean AddProposalToServer(String user, NetProfile profile) {
		// The profile must be non-null, since its ID is read here, outside Request's catch; any
		// 2xx counts as success.
		return Request("POST", user, profile.ID, profile) != null;
	}

	public static boolean UpdateProposalToServer(String user, NetProfile profile) {
		return Request("PUT", user, profile.ID, profile) != null;
	}

	public static boolean DeleteProposalToServer(String user, String id) {
		return Request("DELETE", user, id, null) != null;
	}

	// Gives the body of the server's answer, or null when the request fails.
	private static String Request(String method, String user, String id, NetProfile profile) {
		HttpURLConnection conn = null;
		try {
			// A null user makes URLEncoder.encode throw, which the catch turns into a null result
			// without sending anything.
			String query = "?user=" + URLEncoder.encode(user, "UTF-8");
			if (id != null) {
				query += "&id=" + URLEncoder.encode(id, "UTF-8");
			}
			conn = (HttpURLConnection) new URL(GlobalSettings.ProposalServerUrl + query).openConnection();
			conn.setRequestMethod(method);
			if (profile != null) {
				JSONObject json = new JSONObject();
				json.put("ID", profile.ID);
				json.put("Name", profile.Name);
				// UpdateTime must be non-null; it goes out as epoch milliseconds, the form
				// QueryRemoteProposal reads back.
				json.put("UpdateTime", profile.UpdateTime.getTime());
				json.put("Selected", profile.Selected);
				// Output must be enabled before getOutputStream, and the body written before
				// getResponseCode sends the request.
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(json.toString().getBytes("UTF-8"));
				}
			}
			// Integer division keeps the whole 2xx range: 204 / 100 is 2 and passes, while 302 and
			// 404 give 3 and 4 and fail.
			if (conn.getResponseCode() / 100 != 2) {
				Log.e(GlobalSettings.LOG_TAG, method + " Proposal Answered " + conn.getResponseCode());
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				// A success with no body yields an empty string rather than null, so the boolean
				// wrappers still report true.
				return new String(in.readAllBytes(), "UTF-8");
			}
		} catch (Exception e) {
			Log.e(GlobalSettings.LOG_TAG, "Failed To Reach Proposal Server", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
