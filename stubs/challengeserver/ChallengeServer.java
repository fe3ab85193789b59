// Stand-in for the game's challenge server at https://crosswords.example (a game's server is not
// rebuilt here). It serves the challenges it holds, one game descriptor JSON file a challenge in
// its challenges folder: GET /API/<id> answers {"code":0,"result":{"game":{"android":<descriptor>}}}
// or {"code":-1} for one it does not hold. GET /form is the challenge form; its POST stores a new
// challenge made from the words and clues typed in, and answers {"play":<link>,"share":<link>}.
//
// Start (port 443 needs root; the JVM that plays reaches it through -Djdk.net.hosts.file=hosts and
// -Djavax.net.ssl.trustStore=truststore.p12, as the pom sets for the tests and the start):
//     java stubs/challengeserver/ChallengeServer.java [port] [folder with server.p12 and challenges/]
package challengeserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChallengeServer {

    public static final String HOST = "https://crosswords.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int GRID = 10;

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/challengeserver");
        start(args.length > 0 ? Integer.parseInt(args[0]) : 443, folder.resolve("server.p12"), folder.resolve("challenges"));
        System.out.println("Challenge server: " + HOST + " (this machine)");
    }

    public static HttpsServer start(int port, Path keyStore, final Path challenges) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        Files.createDirectories(challenges);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/API/", exchange -> {
            String id = exchange.getRequestURI().getPath().substring("/API/".length()).replace("/", "");
            Path file = challenges.resolve(id + ".json");
            if (id.matches("[A-Za-z0-9_-]+") && Files.isRegularFile(file))
                send(exchange, "application/json", "{\"code\":0,\"result\":{\"game\":{\"android\":"
                        + new String(Files.readAllBytes(file), StandardCharsets.UTF_8) + "}}}");
            else
                send(exchange, "application/json", "{\"code\":-1,\"result\":null}");
        });
        server.createContext("/form", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, "text/html; charset=utf-8", FORM);
                return;
            }
            String words = "";
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String field : body.split("&"))
                if (field.startsWith("words="))
                    words = URLDecoder.decode(field.substring("words=".length()), StandardCharsets.UTF_8);
            String descriptor = descriptor(words);
            if (descriptor == null) {
                send(exchange, "application/json", "{\"error\":\"Escreva de 2 a 10 linhas: PALAVRA dica\"}");
                return;
            }
            String id = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
            Files.write(challenges.resolve(id + ".json"), descriptor.getBytes(StandardCharsets.UTF_8));
            String link = HOST + "/" + id;
            send(exchange, "application/json", "{\"play\":\"" + link + "\",\"share\":\"" + link + "\"}");
        });
        server.start();
        return server;
    }

    /**
     * One line a word: the answer (letters only, at most 10), a space, then its clue. The words go
     * one under the other, across, each from the first column. Null unless 2 to 10 lines are valid.
     */
    static String descriptor(String text) {
        List<String> words = new ArrayList<>();
        for (String line : text.split("\n")) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length < 2 || !parts[0].matches("\\p{L}{1," + GRID + "}"))
                continue;
            words.add(String.format("{\"id\":%d,\"line\":%d,\"col\":0,\"direction\":\"Horiz\",\"word\":\"%s\",\"clue\":\"%s\"}",
                    words.size(), words.size(), parts[0].toUpperCase(), parts[1].replace("\\", "").replace("\"", "")));
        }
        if (words.size() < 2 || words.size() > GRID)
            return null;
        return "{\"title\":\"Desafio\",\"cols\":" + GRID + ",\"lines\":" + GRID + ",\"words\":[" + String.join(",", words) + "]}";
    }

    private static void send(HttpExchange exchange, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final String FORM = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>Desafio</title></head><body>"
            + "<h3>Crie um desafio</h3><p>Uma palavra por linha, seguida da sua dica:</p>"
            + "<form id=\"f\"><textarea name=\"words\" rows=\"10\" cols=\"30\">SOL Estrela do dia\nLUA Satélite da Terra</textarea>"
            + "<br><button type=\"submit\">Criar</button></form><p id=\"msg\"></p>"
            + "<p><a href=\"https://www.publisher.example/privacy/crosswords\">Política de privacidade</a></p>"
            + "<script>"
            + "function didSubmitWords(links) { document.getElementById('msg').textContent = links; }"
            + "document.getElementById('f').onsubmit = function (e) {"
            + "  e.preventDefault();"
            + "  fetch('/form', {method: 'POST', body: new URLSearchParams(new FormData(e.target))})"
            + "    .then(function (r) { return r.text(); })"
            + "    .then(function (t) { if (JSON.parse(t).share) didSubmitWords(t); else document.getElementById('msg').textContent = t; });"
            + "};"
            + "</script></body></html>";
}
