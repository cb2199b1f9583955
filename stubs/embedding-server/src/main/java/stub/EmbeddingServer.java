/*
 * Stand-in for the embedding API that EmbeddingClient calls, which can't be had here.
 * Serves POST /v1/embeddings on 127.0.0.1 (port 8090, or the system property "port") and computes
 * real 512-dimension vectors in process with the BGE small zh v1.5 quantized model of langchain4j.
 */
package stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

public class EmbeddingServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final EmbeddingModel MODEL = new BgeSmallZhV15QuantizedEmbeddingModel();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("port", 8090);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/embeddings", EmbeddingServer::embeddings);
        server.start();
        System.out.println("Embedding stand-in listening on 127.0.0.1:" + port);
    }

    private static void embeddings(HttpExchange exchange) throws IOException {
        int status = 200;
        Object body;
        try {
            JsonNode request = MAPPER.readTree(exchange.getRequestBody());
            String input = request.path("input").asText(null);
            if (!"POST".equals(exchange.getRequestMethod()) || input == null || input.isBlank()) {
                status = 400;
                body = Map.of("error", Map.of("message", "POST a JSON body with a non-empty \"input\""));
            } else {
                // The requested model is only echoed; every vector comes from this one built-in
                // model, whereas a real embedding API uses the model named.
                float[] vector = MODEL.embed(input).content().vector();
                body = Map.of("model", request.path("model").asText(""),
                        "data", List.of(Map.of("index", 0, "embedding", vector)));
            }
        } catch (Exception e) {
            status = 400;
            body = Map.of("error", Map.of("message", String.valueOf(e.getMessage())));
        }
        byte[] bytes = MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
