// Stand-in: this is not part of the app. It stands in for an internet radio (a SHOUTcast v1
// server) on this machine, so the sample playlist's remote file, live stream, M3U link and the
// stream status page (/7.html) have something to talk to. JDK com.sun.net.httpserver only.
// Settings: system property radio.port (default 8000, the port the sample data names on
// localhost), radio.file (the audio file served), radio.maxlisteners (MAXLISTENERS reported).
package com.syribex.ben.atik;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RadioServer {

	static final String DEFAULT_FILE = "src/main/assets/Audio169242/playlist_642252_631726_169242/sample_tone.wav";

	private final HttpServer server;
	private final ExecutorService executor;
	private final String fileName;
	private final byte[] file;
	/** Offset of the WAV data chunk's payload, or 0 when the file is not a WAV. */
	private final int dataOffset;
	private final int byteRate;
	private final int maxListeners;
	private volatile boolean running = true;

	private int currentListeners;
	private int peakListeners;
	/** Open stream connections per client address. */
	private final Map<String, Integer> listenersByAddress = new HashMap<>();

	private RadioServer(int port, File audioFile, int maxListeners) throws IOException {
		this.fileName = audioFile.getName();
		this.file = Files.readAllBytes(audioFile.toPath());
		this.maxListeners = maxListeners;
		int offset = 0;
		int rate = 0;
		ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		if (file.length >= 12 && new String(file, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
			int pos = 12;
			while (pos + 8 <= file.length) {
				String id = new String(file, pos, 4, StandardCharsets.US_ASCII);
				int size = b.getInt(pos + 4);
				if (id.equals("fmt ")) {
					rate = b.getInt(pos + 16);
				} else if (id.equals("data")) {
					offset = pos + 8;
					break;
				}
				pos += 8 + size + (size & 1);
			}
		}
		this.dataOffset = offset;
		this.byteRate = rate;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.createContext("/live", this::live);
		server.createContext("/tone.wav", this::download);
		server.createContext("/playlist.m3u", this::playlist);
		server.createContext("/7.html", this::status);
	}

	/**
	 * Starts serving radio.file on the port (0 picks a free one).
	 */
	static RadioServer start(int port) throws IOException {
		RadioServer radio = new RadioServer(port, new File(System.getProperty("radio.file", DEFAULT_FILE)),
				Integer.getInteger("radio.maxlisteners", 32));
		radio.server.start();
		return radio;
	}

	int getPort() {
		return server.getAddress().getPort();
	}

	void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		RadioServer radio = start(Integer.getInteger("radio.port", 8000));
		System.out.println("Radio stand-in serving " + radio.fileName + " on http://localhost:" + radio.getPort()
				+ "/ (live, tone.wav, playlist.m3u, 7.html)");
		Thread.currentThread().join();
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private void download(HttpExchange exchange) throws IOException {
		send(exchange, "audio/wav", file);
	}

	private void playlist(HttpExchange exchange) throws IOException {
		String base = "http://localhost:" + getPort();
		int seconds = (byteRate > 0 ? Math.round((file.length - dataOffset) / (float) byteRate) : 0);
		String m3u = "#EXTM3U\n"
				+ "#EXTINF:-1," + fileName + " (live)\n" + base + "/live\n"
				+ "#EXTINF:" + seconds + "," + fileName + "\n" + base + "/tone.wav\n";
		send(exchange, "audio/x-mpegurl", m3u.getBytes(StandardCharsets.UTF_8));
	}

	private void status(HttpExchange exchange) throws IOException {
		String line;
		synchronized (this) {
			line = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
					+ listenersByAddress.size() + "," + (byteRate * 8 / 1000) + "," + fileName;
		}
		send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The file looped without end, at its own byte rate, while the client reads: a WAV keeps its
	 * header once, marked as of unknown length, and repeats its data.
	 */
	private void live(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		synchronized (this) {
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			listenersByAddress.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", dataOffset > 0 ? "audio/wav" : "application/octet-stream");
			// Only icy-name and icy-br are sent, never icy-metaint, because request headers are
			// not read. No in-stream title metadata is given even when the client sends
			// Icy-MetaData: 1, which a SHOUTcast v1 server honours.
			exchange.getResponseHeaders().set("icy-name", fileName);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(byteRate * 8 / 1000));
			// Length 0 makes the JDK server send an HTTP/1.1 status line and chunked framing,
			// unlike a SHOUTcast v1 server, which answers with an ICY 200 OK status line and sends
			// the stream bytes unframed.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			if (dataOffset > 0) {
				byte[] header = java.util.Arrays.copyOf(file, dataOffset);
				ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
				h.putInt(4, -1);
				h.putInt(dataOffset - 4, -1);
				out.write(header);
			}
			int chunk = Math.max(1024, byteRate / 10);
			long started = System.currentTimeMillis();
			long sent = 0;
			int pos = dataOffset;
			// This loops one file read from disk, whereas a SHOUTcast v1 server relays the audio
			// that a connected source pushes to it.
			while (running && file.length > dataOffset) {
				int n = Math.min(chunk, file.length - pos);
				out.write(file, pos, n);
				out.flush();
				sent += n;
				pos = (pos + n >= file.length ? dataOffset : pos + n);
				if (byteRate > 0) {
					long ahead = sent * 1000 / byteRate - (System.currentTimeMillis() - started);
					if (ahead > 0) {
						Thread.sleep(ahead);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away or the server stopped
		} finally {
			synchronized (this) {
				currentListeners--;
				listenersByAddress.merge(address, -1, Integer::sum);
				listenersByAddress.remove(address, 0);
			}
			exchange.close();
		}
	}
}
