/*
 * Sends JSON requests to an agile work-tracking web service over HTTP to change a user story named
 * by its formatted ID: set its schedule state, append to its notes, attach a defect, or upload a
 * file as an attachment. Each public operation builds a client with basic credentials, fetches a
 * security token, and uses that token to look up the story's _ref URL. It then sends one or two
 * write requests with the token in the key query parameter and shuts the client's connection
 * manager down in finally. Every response body is read line by line, each line parsed as its own
 * JSON object, and an Errors array inside the wrapper object is joined into a single exception
 * message. The helpers share the client passed to them and must run in token-then-lookup order,
 * because each lookup and write needs the token.
 */
package com.vn.jalvono.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Holds only static members; every request's state lives in locals of the calling method, so
 * separate calls share nothing but the URL constants.
 */
public class AgileMethodUtils {

	// アジャイル：押す　用のURL
	// The scheme, host and port come from the system property agile.url.
	private static final String URL_BASE = System.getProperty("agile.url", "https://rally1.rallydev.com");
	/**
	 * These URLs are built once at class initialization, so agile.url must be set before the class
	 * is first used; changing it later has no effect.
	 */
	private static final String URL_GET_TOKEN = URL_BASE + "/slm/webservice/v2.0/security/authorize";
	private static final String URL_GET_US_OBJECTID = URL_BASE + "/slm/webservice/v2.0/hierarchicalrequirement";
	private static final String URL_CREATE_DEFECT = URL_BASE + "/slm/webservice/v2.0/defect/create";
	private static final String URL_GET_USER_OBJECTID = URL_BASE + "/slm/webservice/v2.0/user";
	private static final String URL_CREATE_ATTACHMENTCONTENT = URL_BASE + "/slm/webservice/v2.0/attachmentcontent/create";
	private static final String URL_CREATE_ATTACHMENT = URL_BASE + "/slm/webservice/v2.0/attachment/create";

	/**
	 * 用のHttpから設定に従って、DefaultHttpClientに戻る。
	 *
	 * @param userName
	 * @param userPass
	 * @return
	 */
	private static DefaultHttpClient getHttpClient(String userName,
			String userPass) {
		// ユーザー情報設定。
		CredentialsProvider provider = new BasicCredentialsProvider();
		// The same user name and password are used for HTTP authentication, and the token fetch
		// relies on them.
		UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(
				userName, userPass);
		DefaultHttpClient httpClient = new DefaultHttpClient();

		// AuthScope.ANY offers these credentials to any host, port and realm that challenges the
		// client, including the ref URLs the service returns.
		provider.setCredentials(AuthScope.ANY, credentials);
		httpClient.setCredentialsProvider(provider);

		// The caller owns the returned client and must shut down its connection manager; each
		// public method does so in its finally block.
		return httpClient;
	}

	/**
	 * 用のHttpから、SecurityTokenをGETする。
	 *
	 * @param httpClient
	 * @param userName
	 * @param userPass
	 * @return
	 * @throws Exception
	 */
	private static String getSecurityToken(DefaultHttpClient httpClient,
			String userName, String userPass) throws Exception {
		// Stays empty if no response line carries SecurityToken; the method then returns ""
		// without throwing.
		String token = "";
		HttpGet getRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;

		// The initial value is never read, because the loop condition overwrites it before the
		// first parse.
		String output = "{}";
		String error = "";

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			// 獲得するURL
			getRequest = new HttpGet(URL_GET_TOKEN);
			getRequest.addHeader("accept", "application/json");
			response = httpClient.execute(getRequest);

			// Any status other than 200 throws before the body is read, so the message carries
			// only the code and none of the service's error text.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			// Each line must be a complete JSON object, since the parser throws on partial text; a
			// line without OperationResult is skipped.
			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);
				if (jsonObject.containsKey("OperationResult")) {
					jsonObject = (JSONObject) jsonObject
							.get("OperationResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						// Error entries are joined with no separator, so ["A","B"] becomes the
						// message "AB"; an empty array leaves error empty and scanning continues.
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += jsonArray.get(i).toString();
						}
						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
					// Stops reading at the first line that carries a token; any later lines are
					// ignored.
					if (jsonObject.containsKey("SecurityToken")) {
						token = jsonObject.get("SecurityToken").toString();
						break;
					}
				}
			}
		} catch (Exception ex) {
			// Rethrows the exception unchanged, so callers see the original type and message.
			throw ex;
		}

		return token;
	}

	/**
	 * Get ObjectID Of User Story Id By Using SecurityToken.
	 *
	 * @param httpClient
	 * @param userName
	 * @param userPass
	 * @param userStoryId
	 * @param securityToken
	 * @return
	 * @throws Exception
	 */
	private static String getUserStoryObjectIdRef(DefaultHttpClient httpClient,
			String userName, String userPass, String userStoryId,
			String securityToken) throws Exception {
		// Stays empty when the query matches nothing; callers then build their request URLs from
		// an empty ref.
		String ref = "";
		HttpGet getRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;

		String output = "{}";
		String error = "";

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			// 獲得するURL
			getRequest = new HttpGet(URL_GET_US_OBJECTID + "?query=" + "("
					+ "FormattedID%20%3D%20" + userStoryId + ")" + "&key="
					+ securityToken);
			// The GET is built just above: %20%3D%20 is the URL-encoded " = ", so for story ID
			// US42 the query reads (FormattedID = US42); the ID is inserted without further
			// encoding.
			getRequest.addHeader("accept", "application/json");
			response = httpClient.execute(getRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);
				if (jsonObject.containsKey("QueryResult")) {
					// Query responses are wrapped in QueryResult rather than OperationResult.
					jsonObject = (JSONObject) jsonObject.get("QueryResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}
						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
					// Only the first result is used; an empty Results array leaves ref empty and
					// moves on to the next line.
					jsonArray = (JSONArray) jsonObject.get("Results");
					if (jsonArray.size() > 0) {
						jsonObject = (JSONObject) jsonArray.get(0);
						if (jsonObject.containsKey("_ref")) {
							ref = jsonObject.get("_ref").toString();
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		return ref;
	}

	/**
	 * Get ObjectID Of User Name By Using SecurityToken.
	 *
	 * @param httpClient
	 * @param userName
	 * @param securityToken
	 * @return
	 * @throws Exception
	 */
	private static String getUserObjectIdRef(DefaultHttpClient httpClient,
			String userName, String securityToken) throws Exception {
		// Resolves the user's _ref the same way the story lookup does, but with a UserName query,
		// so a user name containing spaces or other reserved characters goes into the URL
		// unencoded.
		String ref = "";
		HttpGet getRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;

		String output = "";
		String error = "";

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			// 獲得するURL
			getRequest = new HttpGet(URL_GET_USER_OBJECTID + "?query=" + "("
					+ "UserName%20%3D%20" + userName + ")" + "&key="
					+ securityToken);
			getRequest.addHeader("accept", "application/json");
			response = httpClient.execute(getRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);
				if (jsonObject.containsKey("QueryResult")) {
					jsonObject = (JSONObject) jsonObject.get("QueryResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}
						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
					jsonArray = (JSONArray) jsonObject.get("Results");
					if (jsonArray.size() > 0) {
						jsonObject = (JSONObject) jsonArray.get(0);
						if (jsonObject.containsKey("_ref")) {
							ref = jsonObject.get("_ref").toString();
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
		return ref;
	}

	/**
	 * Update Status of ID.
	 *
	 * @param userName
	 * @param userPass
	 * @param userStoryId
	 * @param status
	 * @throws Exception
	 */
	public static void updateStatus(String userName, String userPass,
			String userStoryId, String status) throws Exception {
		DefaultHttpClient httpClient = null;
		String securityToken = "";
		String ref = "";

		String output = "";
		String error = "";

		HttpPost postRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;
		// The body is built before the try; JSONValue.escape keeps quotes and backslashes in
		// status inside one JSON string, so "In-Progress" yields
		// {"HierarchicalRequirement":{"ScheduleState":"In-Progress"}}.
		StringEntity input = new StringEntity(
				"{\"HierarchicalRequirement\":{\"ScheduleState\":\""
						+ JSONValue.escape(status) + "\"}}");

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			httpClient = getHttpClient(userName, userPass);
			// The token must come first, because the story lookup and the POST both pass it as the
			// key parameter.
			securityToken = getSecurityToken(httpClient, userName, userPass);

			// Get ObjectID Of User Story Id
			ref = getUserStoryObjectIdRef(httpClient, userName, userPass,
					userStoryId, securityToken);

			// Posting to the story's own ref URL updates that object in place; only the fields in
			// the body change.
			postRequest = new HttpPost(ref + "?key=" + securityToken);
			input.setContentType("application/json");
			postRequest.setEntity(input);

			response = httpClient.execute(postRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			// The reply is scanned only for errors; nothing is returned on success.
			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);
				if (jsonObject.containsKey("OperationResult")) {
					jsonObject = (JSONObject) jsonObject
							.get("OperationResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Shutting the connection manager down releases connections whether the request
			// succeeded or threw.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Discribe Notes.
	 *
	 * @param userName
	 * @param userPass
	 * @param userStoryId
	 * @param updateNote
	 * @throws Exception
	 */
	public static void discribeNotes(String userName, String userPass,
			String userStoryId, String updateNote) throws Exception {
		DefaultHttpClient httpClient = null;
		String securityToken = "";
		String ref = "";

		String output = "";
		String error = "";
		// Holds the story's existing Notes; it stays empty when the GET reply has no Notes field.
		String kizonNoteContent = "";

		HttpPost postRequest = null;
		HttpGet getRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;

		StringEntity input = null;
		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			httpClient = getHttpClient(userName, userPass);
			securityToken = getSecurityToken(httpClient, userName, userPass);

			// Get ObjectID Of User Story Id
			ref = getUserStoryObjectIdRef(httpClient, userName, userPass,
					userStoryId, securityToken);

			// 「Notes」の既存項目を取得する。
			getRequest = new HttpGet(ref + "?key=" + securityToken);
			getRequest.addHeader("accept", "application/json");
			response = httpClient.execute(getRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			// This reply is decoded as UTF-8 so existing note text survives; the other readers use
			// the platform default charset.
			br = new BufferedReader(new InputStreamReader(
					(response.getEntity().getContent()), "UTF8"));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);

				// A GET on a story ref wraps the object in HierarchicalRequirement instead of
				// OperationResult.
				if (jsonObject.containsKey("HierarchicalRequirement")) {
					jsonObject = (JSONObject) jsonObject
							.get("HierarchicalRequirement");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}

					if (jsonObject.containsKey("Notes")) {
						kizonNoteContent = jsonObject.get("Notes").toString();
						break;
					}
				}
			}

			// With existing notes "A" and new text "B", the stored value becomes "A<br />\nB";
			// with no existing notes only "B" is sent.
			if (kizonNoteContent.length() > 0) {
				updateNote = kizonNoteContent + "<br />\n" + updateNote;
			}

			// The charset is set explicitly here because notes can hold non-ASCII text; the status
			// and attachment-content bodies are built without one.
			input = new StringEntity(
					"{\"HierarchicalRequirement\":{\"Notes\":\""
							+ JSONValue.escape(updateNote) + "\"}}", "UTF-8");
			postRequest = new HttpPost(ref + "?key=" + securityToken);
			input.setContentType("application/json");
			postRequest.setEntity(input);

			response = httpClient.execute(postRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			// The error string carries over from the GET check, but that check throws whenever it
			// is non-empty, so it is empty here.
			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);

				if (jsonObject.containsKey("OperationResult")) {
					jsonObject = (JSONObject) jsonObject
							.get("OperationResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Create Defect To UserStory By User Name, User Pass.
	 *
	 * @param userName
	 * @param userPass
	 * @param userStoryId
	 * @param comment
	 * @throws Exception
	 */
	public static void createDefect(String userName, String userPass,
			String userStoryId, String comment) throws Exception {
		DefaultHttpClient httpClient = null;
		String securityToken = "";
		String ref = "";

		String output = "";
		String error = "";

		HttpPut putRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;
		StringEntity input = null;

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			httpClient = getHttpClient(userName, userPass);
			securityToken = getSecurityToken(httpClient, userName, userPass);

			// Get ObjectID Of User Story Id
			ref = getUserStoryObjectIdRef(httpClient, userPass, userPass,
					userStoryId, securityToken);
			// Defects are created with a PUT to the create endpoint, not a POST.
			putRequest = new HttpPut(URL_CREATE_DEFECT + "?key="
					+ securityToken);
			// The comment becomes the defect's Name, and Requirement links it to the story through
			// the looked-up ref, which is inserted unescaped.
			input = new StringEntity("{\"Defect\":{\"Name\":\""
					+ JSONValue.escape(comment) + "\", "
					+ "\"Requirement\":{\"_ref\":\"" + ref + "\"}}}",
					"UTF-8");
			input.setContentType("application/json");
			putRequest.setEntity(input);

			response = httpClient.execute(putRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);

				// Create calls answer with a CreateResult wrapper; a successful reply is read but
				// its contents are not used.
				if (jsonObject.containsKey("CreateResult")) {
					jsonObject = (JSONObject) jsonObject.get("CreateResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
	}

	/**
	 * Create Attachment On Userstory By Using FilePath.
	 *
	 * @param userName
	 * @param userPass
	 * @param userStoryId
	 * @param filePath
	 * @throws Exception
	 */
	public static void createAttachment(String userName, String userPass,
			String userStoryId, String filePath) throws Exception {

		DefaultHttpClient httpClient = null;
		String securityToken = "";
		// Three refs are gathered: the story, the uploaded content object, and the user, and the
		// final attachment request links all three.
		String refUS = "";
		String refAttachmentContent = "";
		String refUser = "";

		String output = "";
		String name = "";
		String error = "";
		String dataBase64String = "";

		HttpPut putRequest = null;
		HttpResponse response = null;
		BufferedReader br = null;
		StringEntity input = null;
		// The file handle is opened only after both lookups succeed, so it can still be null in
		// finally.
		RandomAccessFile myFileHandle = null;
		long longLength = 0;
		// The whole file is held in memory, and Base64 grows it by about four thirds: a 3 MiB file
		// becomes a 4 MiB string in the request body.
		byte[] fileBytes = null;

		JSONParser jSONParser = new JSONParser();
		JSONObject jsonObject = null;
		JSONArray jsonArray = null;

		try {
			// Any failure from here on still reaches the finally block, which shuts the client
			// down and closes the file.
			httpClient = getHttpClient(userName, userPass);
			securityToken = getSecurityToken(httpClient, userName, userPass);

			// Get ObjectID Of User Story Id
			refUS = getUserStoryObjectIdRef(httpClient, userPass, userPass,
					userStoryId, securityToken);

			// Get ObjectID Of User Name
			refUser = getUserObjectIdRef(httpClient, userName, securityToken);

			// Read File Byte From File Path
			myFileHandle = new RandomAccessFile(filePath, "r");

			// Get length of file.
			longLength = myFileHandle.length();

			// Create an array of bytes the proper size of the file to read
			// from.
			fileBytes = new byte[(int) longLength];

			// Read in the bytes.
			myFileHandle.readFully(fileBytes);

			// Create Content Of Attachment By Using Base64 String
			dataBase64String = Base64.encodeBase64String(fileBytes);

			// Remove New Line.
			dataBase64String = dataBase64String.replaceAll("\\r\\n|\\r|\\n",
					"");

			// Get File Name
			name = new File(filePath).getName();

			// 「AttachmentContent」Insert,create content.
			input = new StringEntity("{\"AttachmentContent\":{\"Content\":\""
					+ dataBase64String + "\"}}");
			// The content is stored first as its own object; its ref is needed by the attachment
			// request below.
			input.setContentType("application/json");
			// As with defects, this create is sent as a PUT with the token in the key parameter.
			putRequest = new HttpPut(URL_CREATE_ATTACHMENTCONTENT + "?key="
					+ securityToken);
			putRequest.setEntity(input);

			response = httpClient.execute(putRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);

				if (jsonObject.containsKey("CreateResult")) {
					jsonObject = (JSONObject) jsonObject.get("CreateResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}

					// The new content's ref sits at CreateResult.Object._ref; if it is missing,
					// refAttachmentContent stays empty and the attachment request is still sent.
					if (jsonObject.containsKey("Object")) {
						jsonObject = (JSONObject) jsonObject.get("Object");
						if (jsonObject.containsKey("_ref")) {
							refAttachmentContent = jsonObject.get("_ref")
									.toString();
							break;
						}
					}
				}
			}

			// Create Attachment With Content
			input = new StringEntity("{\"Attachment\":{\"Content\":\""
					+ refAttachmentContent + "\",\"Artifact\":\"" + refUS
					+ "\",\"ContentType\":\"application/octet-stream\","
					+ "\"Name\":\"" + JSONValue.escape(name) + "\",\"User\":\""
					+ refUser + "\"}}", "UTF-8");
			input.setContentType("application/json");
			// The second create links the content ref, the story as Artifact and the uploader as
			// User, naming the attachment after the file's base name with type
			// application/octet-stream.
			putRequest = new HttpPut(URL_CREATE_ATTACHMENT + "?key="
					+ securityToken);
			input.setContentType("application/json");
			putRequest.setEntity(input);

			response = httpClient.execute(putRequest);

			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new RuntimeException("Failed : HTTP error code : "
						+ response.getStatusLine().getStatusCode());
			}

			br = new BufferedReader(new InputStreamReader((response.getEntity()
					.getContent())));

			while ((output = br.readLine()) != null) {
				jsonObject = (JSONObject) jSONParser.parse(output);

				// Only errors are checked in this reply; the new attachment's ref is not read.
				if (jsonObject.containsKey("CreateResult")) {
					jsonObject = (JSONObject) jsonObject.get("CreateResult");
					// エラーチェック
					if (jsonObject.containsKey("Errors")) {
						jsonArray = (JSONArray) jsonObject.get("Errors");
						for (int i = 0; i < jsonArray.size(); i++) {
							error += (jsonArray.get(i).toString());
						}

						if (error.length() > 0) {
							throw new Exception(error);
						}
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The client is shut down before the file is closed; both steps run even when an
			// earlier step threw.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}

			// Null here means the method failed before the file was opened, for example during the
			// token fetch or a lookup.
			if (myFileHandle != null) {
				myFileHandle.close();
			}

		}
	}

}
