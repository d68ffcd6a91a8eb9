/*
 * Stands in for Google Drive's API service (www.googleapis.com, Drive v2), which can't be reached
 * here: it serves a local folder, named by the system property "drive.folder" (by default "Drive"
 * in the user's home), as the signed-in account's files, in the JSON that the Drive v2 client
 * parses. It answers the requests the app's Drive client makes: the file list (every file, or with
 * the query "'<id>' in parents" a folder's children), a file's metadata, whose downloadUrl is
 * the same request with alt=media, which gives the file's content.
 */
package com.mibevo.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DriveService extends FolderService {
	static final String FOLDER_TYPE = "application/vnd.google-apps.folder";
	private static final Pattern FILE = Pattern.compile("/drive/v2/files/([^/]+)"), PARENT = Pattern.compile("q='([^']+)' in parents");
	private static DriveService service;

	DriveService() {
		super("drive.folder", "Drive");
	}

	/** Starts the service once; its root URL (the Drive client's, ending in /). */
	public static synchronized String start() throws IOException {
		if (service == null) {
			service = new DriveService();
			service.listen();
		}
		return service.address + "/";
	}

	@Override
	void answer(HttpExchange exchange, String path, String query) throws IOException {
		Matcher file = FILE.matcher(path), parent = PARENT.matcher(query == null ? "" : query);
		File folder = !path.equals("/drive/v2/files") ? null : query == null ? folder() : parent.matches() ? file(parent.group(1), "root") : null;
		if (folder != null && folder.isDirectory()) {
			List<Path> paths;
			try (Stream<Path> found = query == null ? Files.walk(folder.toPath()).skip(1) : Files.list(folder.toPath())) {
				paths = found.sorted().collect(Collectors.toList());
			}
			JsonArray items = new JsonArray();
			for (Path item : paths) {
				items.add(metadata(item.toFile()));
			}
			JsonObject list = new JsonObject();
			list.addProperty("kind", "drive#fileList");
			list.add("items", items);
			sendJson(exchange, 200, list);
		} else if (file.matches() && file(file.group(1), "root").exists()) {
			File found = file(file.group(1), "root");
			if ("alt=media".equals(query) && found.isFile()) {
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(found.toPath()));
			} else {
				sendJson(exchange, 200, metadata(found));
			}
		} else {
			JsonObject error = new JsonObject();
			error.addProperty("code", 404);
			error.addProperty("message", "File not found");
			JsonObject answer = new JsonObject();
			answer.add("error", error);
			sendJson(exchange, 404, answer);
		}
	}

	private JsonObject metadata(File file) {
		String id = id(file, "root");
		JsonObject metadata = new JsonObject();
		metadata.addProperty("kind", "drive#file");
		metadata.addProperty("id", id);
		metadata.addProperty("title", file.getName());
		if (file.isDirectory()) {
			metadata.addProperty("mimeType", FOLDER_TYPE);
		} else {
			String type = URLConnection.guessContentTypeFromName(file.getName());
			metadata.addProperty("mimeType", type == null ? "application/octet-stream" : type);
			metadata.addProperty("downloadUrl", address + "/drive/v2/files/" + id + "?alt=media");
		}
		return metadata;
	}
}
