// Stand-in for UpYun's form upload API (what util/Uploader posts to): multipart fields "policy"
// (base64 JSON with "save-key", "expiration", "bucket"), "signature" = md5hex(policy + "&" + form API
// secret) and "file", POSTed to <uploadUrl>/<bucket>/. Answers {"code":200,"message":"ok","url":"/…"}.
package com.zallevia.dldq.backend;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

class Upload {
	/** The bucket and form API secret the app signs with (UpgradeToVBuyerDataActivity.UploadTask). */
	static final String BUCKET = "YOUR_UPYUN_BUCKET";
	static final String FORM_API_SECRET = "YOUR_UPYUN_FORM_API_SECRET";

	private final Backend backend;
	private static final SecureRandom random = new SecureRandom();

	Upload(Backend backend) {
		this.backend = backend;
	}

	void handle(HttpExchange ex) throws IOException {
		byte[] body = Backend.readAll(ex.getRequestBody());
		JsonObject reply;
		int http;
		try {
			reply = upload(ex, body);
			http = 200;
		} catch (Refusal r) {
			reply = Json.obj("code", r.statusCode, "message", r.getMessage());
			http = r.statusCode;
		}
		backend.store().log("upload " + ex.getRequestURI().getPath() + " -> " + reply);
		Backend.send(ex, http, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
	}

	private JsonObject upload(HttpExchange ex, byte[] body) {
		if (!"POST".equalsIgnoreCase(ex.getRequestMethod()))
			throw new Refusal(405, "Method Not Allowed");
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (b < 0)
			throw new Refusal(400, "need multipart/form-data");
		String boundary = type.substring(b + "boundary=".length()).split(";")[0].trim();
		if (boundary.startsWith("\"") && boundary.endsWith("\""))
			boundary = boundary.substring(1, boundary.length() - 1);
		Map<String, Part> parts = parseMultipart(body, boundary);

		Part policyPart = parts.get("policy"), signaturePart = parts.get("signature"), file = parts.get("file");
		if (policyPart == null || signaturePart == null || file == null)
			throw new Refusal(400, "need policy, signature and file");
		String policy = policyPart.text().trim();
		if (!Backend.md5(policy + "&" + FORM_API_SECRET).equals(signaturePart.text().trim()))
			throw new Refusal(401, "signature error");
		JsonObject p;
		try {
			p = JsonParser.parseString(new String(Base64.getMimeDecoder().decode(policy), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Refusal(400, "policy error");
		}
		String bucket = Json.str(p, "bucket");
		String path = ex.getRequestURI().getPath().substring("/upload".length());
		// Only the one bucket named by BUCKET is accepted, and it must match both the policy and
		// the request path, whereas UpYun accepts any existing bucket of the account.
		if (bucket == null || !BUCKET.equals(bucket) || !path.replaceAll("^/+|/+$", "").equals(bucket))
			throw new Refusal(403, "bucket not exist");
		// "expiration" is not checked: the app computes it once, when its upload screen's class loads.
		String saveKey = Json.str(p, "save-key");
		if (saveKey == null || saveKey.isEmpty())
			throw new Refusal(403, "need save-key");

		String url = expand(saveKey, file);
		if (!url.startsWith("/"))
			url = "/" + url;
		// The file is kept only in the backend's in-memory store, keyed by the expanded URL, and
		// is gone when the process ends, unlike UpYun, which saves it in the bucket.
		backend.store().putFile(url, file.data);
		return Json.obj("code", 200, "message", "ok", "url", url, "time", System.currentTimeMillis() / 1000);
	}

	/** Expands the save key's {year} {mon} {day} {hour} {min} {sec} {filename} {suffix} {.suffix} {filemd5} {random} {random32}. */
	private String expand(String key, Part file) {
		LocalDateTime now = LocalDateTime.now();
		String name = file.filename == null ? "" : file.filename.replaceAll(".*[/\\\\]", "");
		int dot = name.lastIndexOf('.');
		String base = dot < 0 ? name : name.substring(0, dot);
		String suffix = dot < 0 ? "" : name.substring(dot + 1);
		Map<String, String> v = new HashMap<>();
		v.put("year", String.format("%04d", now.getYear()));
		v.put("mon", String.format("%02d", now.getMonthValue()));
		v.put("day", String.format("%02d", now.getDayOfMonth()));
		v.put("hour", String.format("%02d", now.getHour()));
		v.put("min", String.format("%02d", now.getMinute()));
		v.put("sec", String.format("%02d", now.getSecond()));
		v.put("filename", base);
		v.put("suffix", suffix);
		v.put(".suffix", suffix.isEmpty() ? "" : "." + suffix);
		v.put("filemd5", md5(file.data));
		v.put("random", hex(8));
		v.put("random32", hex(16));
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < key.length()) {
			int open = key.indexOf('{', i);
			int close = open < 0 ? -1 : key.indexOf('}', open);
			if (open < 0 || close < 0) {
				out.append(key, i, key.length());
				break;
			}
			out.append(key, i, open);
			String placeholder = key.substring(open + 1, close);
			out.append(v.containsKey(placeholder) ? v.get(placeholder) : key.substring(open, close + 1));
			i = close + 1;
		}
		return out.toString();
	}

	/** Random bytes as lower-case hex, for save keys and chat passwords. */
	static String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private static String md5(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder s = new StringBuilder();
			for (byte x : d)
				s.append(String.format("%02x", x));
			return s.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static class Part {
		String filename;
		byte[] data;

		String text() {
			return new String(data, StandardCharsets.UTF_8);
		}
	}

	/** The parts of a multipart/form-data body, by field name. */
	static Map<String, Part> parseMultipart(byte[] body, String boundary) {
		Map<String, Part> parts = new HashMap<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start = skipCrlf(body, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headersEnd < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			int dataStart = headersEnd + 4;
			int next = indexOf(body, delim, dataStart);
			if (next < 0)
				break;
			int dataEnd = next;
			if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n')
				dataEnd -= 2;
			Part part = new Part();
			String name = null;
			for (String line : headers.split("\r\n")) {
				if (!line.toLowerCase().startsWith("content-disposition"))
					continue;
				name = attribute(line, "name");
				part.filename = attribute(line, "filename");
			}
			part.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
			if (name != null)
				parts.put(name, part);
			pos = next;
		}
		return parts;
	}

	private static String attribute(String header, String attr) {
		for (String piece : header.split(";")) {
			String t = piece.trim();
			if (t.startsWith(attr + "=")) {
				String v = t.substring(attr.length() + 1);
				if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
					v = v.substring(1, v.length() - 1);
				return v;
			}
		}
		return null;
	}

	private static int skipCrlf(byte[] b, int i) {
		if (i + 1 < b.length && b[i] == '\r' && b[i + 1] == '\n')
			return i + 2;
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
