/*
 * Stands in for Box's API service (api.box.com, path /2.0), which can't be reached here: it serves
 * a local folder, named by the system property "box.folder" (by default "Box" in the user's
 * home), as the signed-in account's files, in the JSON that Box's Java client parses. Folder ids
 * are as on Box, "0" for the root. It answers the requests the app's Box client makes: a folder's
 * items, a file's content and a file's PNG thumbnail (the picture scaled into 64x64).
 */
package com.mibevo.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BoxService extends FolderService {
	private static final Pattern REQUEST = Pattern.compile("/2\\.0/(folders|files)/([^/]+)/(items|content|thumbnail\\.png)");
	private static BoxService service;

	BoxService() {
		super("box.folder", "Box");
	}

	/** Starts the service once; its API address (the /2.0 path on 127.0.0.1). */
	public static synchronized String start() throws IOException {
		if (service == null) {
			service = new BoxService();
			service.listen();
		}
		return service.address + "/2.0";
	}

	@Override
	void answer(HttpExchange exchange, String path, String query) throws IOException {
		Matcher m = REQUEST.matcher(path);
		String request = m.matches() ? m.group(1) + "/" + m.group(3) : "";
		File file = m.matches() ? file(m.group(2), "0") : null;
		BufferedImage picture = request.equals("files/thumbnail.png") && file.isFile() ? ImageIO.read(file) : null;
		if (request.equals("folders/items") && file.isDirectory()) {
			File[] children = file.listFiles();
			Arrays.sort(children);
			JsonArray entries = new JsonArray();
			for (File child : children) {
				JsonObject entry = new JsonObject();
				entry.addProperty("type", child.isDirectory() ? "folder" : "file");
				entry.addProperty("id", id(child, "0"));
				entry.addProperty("name", child.getName());
				entries.add(entry);
			}
			JsonObject items = new JsonObject();
			items.addProperty("total_count", children.length);
			items.add("entries", entries);
			items.addProperty("offset", 0);
			items.addProperty("limit", children.length);
			sendJson(exchange, 200, items);
		} else if (request.equals("files/content") && file.isFile()) {
			send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else if (picture != null) {
			double scale = 64.0 / Math.max(picture.getWidth(), picture.getHeight());
			int width = Math.max(1, (int) (picture.getWidth() * scale)), height = Math.max(1, (int) (picture.getHeight() * scale));
			BufferedImage thumbnail = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			thumbnail.createGraphics().drawImage(picture, 0, 0, width, height, null);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(thumbnail, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else {
			JsonObject error = new JsonObject();
			error.addProperty("type", "error");
			error.addProperty("status", 404);
			error.addProperty("code", "not_found");
			sendJson(exchange, 404, error);
		}
	}
}
