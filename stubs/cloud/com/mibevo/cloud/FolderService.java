/*
 * The part the cloud service stand-ins (BoxService, DriveService) share: a small HTTP service on
 * 127.0.0.1 that answers signed-in requests (those with a bearer token) about the files of a
 * local folder. A system property names the folder, read at each request; each file or folder
 * below it has an id made from its path there.
 */
package com.mibevo.cloud;

import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

abstract class FolderService implements HttpHandler {
	private final String property, name;
	/** The service's address, http://127.0.0.1:port, once started. */
	String address;

	FolderService(String property, String name) {
		this.property = property;
		this.name = name;
	}

	String listen() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		return address;
	}

	/** The account's folder: the property's, by default the service's name in the user's home. */
	File folder() {
		return new File(System.getProperty(property, new File(System.getProperty("user.home"), name).getPath()));
	}

	/** The id of a file below the folder: its path there in URL-safe Base64; rootId for the folder. */
	String id(File file, String rootId) {
		String path = folder().toURI().relativize(file.toURI()).getPath().replaceAll("/$", "");
		return path.isEmpty() ? rootId : Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
	}

	File file(String id, String rootId) {
		return id.equals(rootId) ? folder() : new File(folder(), new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth == null || !auth.startsWith("Bearer ")) {
				send(exchange, 401, "text/plain", "unauthorized".getBytes());
			} else {
				answer(exchange, exchange.getRequestURI().getPath(), exchange.getRequestURI().getQuery());
			}
		} catch (IllegalArgumentException e) {
			// an id that no path gives
			send(exchange, 404, "text/plain", "not found".getBytes());
		} finally {
			exchange.close();
		}
	}

	abstract void answer(HttpExchange exchange, String path, String query) throws IOException;

	void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
		send(exchange, status, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}
}
