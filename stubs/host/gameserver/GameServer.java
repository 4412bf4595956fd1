// Stand-in for the game server, which isn't here: serves a folder (stubs/server) over HTTP on
// 127.0.0.1. GET or POST of a path answers with the file there; game/manageapi/filelist is built from
// the folder's sound files. Each answer carries Status, a session Set-Cookie and X-Open-Social-Id.
package gameserver;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class GameServer extends Dispatcher {

    static final String FILE_LIST = "game/manageapi/filelist";

    private final File root;
    private final MockWebServer server = new MockWebServer();
    private final AtomicInteger sessions = new AtomicInteger();
    /** Every request received, oldest first. */
    public final List<RecordedRequest> requests = Collections.synchronizedList(new ArrayList<RecordedRequest>());
    /** The Status that a path answers with, where not 200. */
    public final Map<String, Integer> status = new ConcurrentHashMap<String, Integer>();

    public GameServer(File root) {
        this.root = root;
        server.setDispatcher(this);
    }

    /** Starts on the port (0: a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return server.url("/").toString();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        String path = request.getRequestUrl().encodedPath().substring(1);
        String session = session(request.getHeader("Cookie"));
        MockResponse response = new MockResponse()
                .addHeader("Set-Cookie", "SESSION=" + session + "; Path=/")
                .addHeader("X-Open-Social-Id", String.valueOf(10000000 + Integer.parseInt(session)));
        try {
            File file = new File(root, path);
            Buffer body = new Buffer();
            if (file.isFile()) {
                body.write(Files.readAllBytes(file.toPath()));
            } else if (path.equals(FILE_LIST)) {
                body.writeUtf8(fileList());
            } else {
                return response.setResponseCode(404).addHeader("Status", "404");
            }
            String type = path.startsWith("sound/") ? "audio/wav"
                    : path.equals(FILE_LIST) ? "application/json" : "text/html; charset=utf-8";
            return response.addHeader("Status", String.valueOf(status.getOrDefault("/" + path, 200)))
                    .addHeader("Content-Type", type).setBody(body);
        } catch (IOException e) {
            return response.setResponseCode(500).addHeader("Status", "500");
        }
    }

    /** The session named by the request's cookie, or a new one. */
    private String session(String cookie) {
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("SESSION") && pair[1].matches("\\d+")) {
                    return pair[1];
                }
            }
        }
        return String.valueOf(sessions.incrementAndGet());
    }

    private String fileList() throws IOException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        File[] sounds = new File(root, "sound").listFiles();
        if (sounds != null) {
            Arrays.sort(sounds);
            for (File sound : sounds) {
                byte[] bytes = Files.readAllBytes(sound.toPath());
                Map<String, String> entry = new LinkedHashMap<String, String>();
                entry.put("fileName", sound.getName());
                entry.put("hash", md5(bytes));
                entry.put("size", String.valueOf(bytes.length));
                entry.put("url", server.url("/sound/" + sound.getName()).toString());
                list.add(entry);
            }
        }
        return new Gson().toJson(list);
    }

    static String md5(byte[] bytes) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
