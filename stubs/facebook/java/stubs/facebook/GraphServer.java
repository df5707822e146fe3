/*
 * Stands in for Facebook's Graph API servers (API v2.2) in the tests: an HTTPS server on 127.0.0.1
 * (any free port) that answers the paths FacebookManager and the Facebook SDK ask for, computed from
 * the request and the data file stubs/facebook/graph.json (the player, the player's permissions,
 * friends, invitable friends and the access token it accepts), and each friend's picture (<id>/picture).
 * Errors come in the Graph error format.
 * It serves with the PKCS12 key the build makes (system property stubs.facebook.keystore).
 */
package stubs.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphServer
{
	private static HttpsServer ms_server = null;
	private static JSONObject ms_data = null;
	private static Vector<String> ms_requests = new Vector<String>();
	private static String ms_sHost = null;
	/** A 1x1 PNG: every friend's picture. */
	private static final byte[] PICTURE = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
	
	/**
	 * Starts a server with the data file's contents (stopping any earlier one) and returns its port.
	 */
	public static int start() throws Exception
	{
		stop();
		ms_data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/facebook/graph.json")), "UTF-8"));
		ms_requests.clear();
		
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("stubs.facebook.keystore")), password);
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		
		ms_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		ms_server.setHttpsConfigurator(new HttpsConfigurator(context));
		ms_server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				try
				{
					reply(exchange);
				}
				catch(JSONException e)
				{
					throw new IOException(e);
				}
			}
		});
		ms_server.start();
		return ms_server.getAddress().getPort();
	}
	
	public static void stop()
	{
		if(ms_server != null)
		{
			ms_server.stop(0);
			ms_server = null;
		}
	}
	
	/**
	 * Sets the player's permission to a status ("granted" or "declined"), as the player would on
	 * Facebook's pages.
	 */
	public static void setPermission(String sName, String sStatus) throws JSONException
	{
		JSONArray permissions = ms_data.getJSONArray("permissions");
		for(int i = 0; i < permissions.length(); i++)
		{
			if(permissions.getJSONObject(i).getString("permission").equals(sName))
			{
				permissions.remove(i);
			}
		}
		permissions.put(new JSONObject().put("permission", sName).put("status", sStatus));
	}
	
	/**
	 * The player removes the game on Facebook: the token the player holds is refused from now on.
	 */
	public static void revokeToken() throws JSONException
	{
		ms_data.put("token", "");
	}
	
	/**
	 * Every call answered so far, as "METHOD path {parameters}" without the token, format and sdk
	 * parameters.
	 */
	public static List<String> requests()
	{
		return ms_requests;
	}
	
	private static void reply(HttpExchange exchange) throws IOException, JSONException
	{
		Map<String, String> params = new TreeMap<String, String>();
		addParams(exchange.getRequestURI().getRawQuery(), params);
		byte[] body = exchange.getRequestBody().readAllBytes();
		// The SDK marks even an empty GET body as gzip
		if(body.length > 0 && "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding")))
		{
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		}
		addParams(new String(body, "UTF-8"), params);
		ms_sHost = exchange.getRequestHeaders().getFirst("Host");
		
		byte[] bytes;
		int nStatus = 200;
		if(exchange.getRequestURI().getPath().endsWith("/picture"))
		{
			bytes = PICTURE;
		}
		else if(params.containsKey("batch"))
		{
			JSONArray batch = new JSONArray(params.get("batch"));
			JSONArray answers = new JSONArray();
			for(int i = 0; i < batch.length(); i++)
			{
				JSONObject call = batch.getJSONObject(i);
				String[] url = call.getString("relative_url").split("\\?", 2);
				Map<String, String> callParams = new TreeMap<String, String>();
				addParams(url.length > 1 ? url[1] : null, callParams);
				addParams(call.optString("body", null), callParams);
				JSONObject answer = answer(call.optString("method", "GET"), url[0], callParams);
				answers.put(new JSONObject().put("code", answer.has("error") ? 400 : 200).put("body", answer.toString()));
			}
			bytes = answers.toString().getBytes("UTF-8");
		}
		else
		{
			JSONObject answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params);
			nStatus = answer.has("error") ? 400 : 200;
			bytes = answer.toString().getBytes("UTF-8");
		}
		
		exchange.sendResponseHeaders(nStatus, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
	
	private static void addParams(String sQuery, Map<String, String> params) throws IOException
	{
		if(sQuery == null || sQuery.length() == 0)
		{
			return;
		}
		for(String sPair : sQuery.split("&"))
		{
			String[] pair = sPair.split("=", 2);
			params.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
		}
	}
	
	/**
	 * The Graph answer to one call: a path like "/v2.2/me/friends" or "v2.2//me" (the version and
	 * extra slashes dropped, the player's id standing for "me").
	 */
	private static JSONObject answer(String sMethod, String sPath, Map<String, String> params) throws JSONException
	{
		JSONObject me = ms_data.getJSONObject("me");
		sPath = sPath.replaceAll("^/*(v2\\.2/+)?", "").replaceAll("^" + me.getString("id") + "(/|$)", "me$1");
		String sToken = params.remove("access_token");
		params.remove("format");
		params.remove("sdk");
		ms_requests.add(sMethod + " " + sPath + " " + params);
		
		if(!ms_data.getString("token").equals(sToken))
		{
			return error("Invalid OAuth access token.", "OAuthException", 190);
		}
		if(!sMethod.equals("GET"))
		{
			if(!isGranted("publish_actions"))
			{
				return error("(#200) Requires extended permission: publish_actions", "OAuthException", 200);
			}
			return new JSONObject().put("success", true);
		}
		
		if(sPath.equals("me"))
		{
			JSONObject fields = new JSONObject();
			String sFields = params.containsKey("fields") ? params.get("fields") : "id,name";
			for(String sField : sFields.split(","))
			{
				sField = sField.trim();
				if(me.has(sField) && !(sField.equals("email") && !isGranted("email")))
				{
					fields.put(sField, me.get(sField));
				}
			}
			return fields;
		}
		
		JSONArray list = new JSONArray();
		if(sPath.startsWith("me/permissions"))
		{
			JSONArray permissions = ms_data.getJSONArray("permissions");
			for(int i = 0; i < permissions.length(); i++)
			{
				JSONObject permission = permissions.getJSONObject(i);
				if(sPath.equals("me/permissions") || sPath.equals("me/permissions/" + permission.getString("permission")))
				{
					list.put(permission);
				}
			}
		}
		else if(sPath.equals("me/friends") || sPath.equals("me/invitable_friends"))
		{
			// Each friend's picture is served by this server, at the address the call came to
			JSONArray friends = ms_data.getJSONArray(sPath.substring(3));
			JSONArray excluded = new JSONArray(params.getOrDefault("excluded_ids", "[]"));
			int nLimit = Integer.parseInt(params.getOrDefault("limit", "25"));
			for(int i = 0; i < friends.length() && list.length() < nLimit; i++)
			{
				JSONObject friend = friends.getJSONObject(i);
				String sID = friend.getString("id");
				friend.put("picture", new JSONObject().put("data", new JSONObject().put("url", "https://" + ms_sHost + "/" + sID + "/picture")));
				boolean bExcluded = false;
				for(int j = 0; j < excluded.length(); j++)
				{
					bExcluded |= excluded.getString(j).equals(sID);
				}
				if(!bExcluded)
				{
					list.put(friend);
				}
			}
		}
		else
		{
			return error("(#803) Some of the aliases you requested do not exist: " + sPath, "OAuthException", 803);
		}
		return new JSONObject().put("data", list);
	}
	
	private static boolean isGranted(String sName) throws JSONException
	{
		JSONArray permissions = ms_data.getJSONArray("permissions");
		for(int i = 0; i < permissions.length(); i++)
		{
			JSONObject permission = permissions.getJSONObject(i);
			if(permission.getString("permission").equals(sName) && permission.getString("status").equals("granted"))
			{
				return true;
			}
		}
		return false;
	}
	
	private static JSONObject error(String sMessage, String sType, int nCode) throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("message", sMessage).put("type", sType).put("code", nCode));
	}
}
