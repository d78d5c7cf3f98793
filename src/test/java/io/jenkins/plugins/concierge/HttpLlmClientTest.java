/*
 * Verifies HttpLlmClient's wire format for each provider against a local HTTP server: the path,
 * auth headers and body it sends, how replies become an Llm.Reply, and how failures become
 * Llm.ProviderException. Loopback keeps the last request, so a test calls complete first and then
 * inspects it. CONVERSATION holds a user turn, an assistant turn with two tool calls, and their
 * results, one marked as an error, so every turn type is translated.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpLlmClientTest {

    /** A provider on 127.0.0.1 that answers every request with one status and body, and keeps the last request. */
    static final class Loopback implements AutoCloseable {
        private final HttpServer server;
        /**
         * Written on the server's handler thread and read by the test thread after complete
         * returns, hence volatile.
         */
        volatile String path;
        volatile Headers headers;
        volatile String body;

        Loopback(int status, String reply) throws IOException {
            // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
            // system default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                path = exchange.getRequestURI().getPath();
                headers = exchange.getRequestHeaders();
                body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // The length must be sent before the body and is counted in UTF-8 bytes, not
                // characters.
                exchange.sendResponseHeaders(status, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort();
        }

        Map<String, Object> json() {
            return Json.parseObject(body);
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    private static final List<Llm.Turn> CONVERSATION = List.of(
            new Llm.UserTurn("Why?"),
            new Llm.AssistantTurn(null, List.of(
                    new Llm.ToolCall("c1", "get_build", Map.of("job", "team-api/api-build")),
                    new Llm.ToolCall("c2", "get_job", Map.of()))),
            new Llm.ToolResultsTurn(List.of(
                    new Llm.ToolResult("c1", "get_build", "FAILURE", false),
                    new Llm.ToolResult("c2", "get_job", "no such job", true))));

    private static final List<Llm.ToolSpec> TOOLS =
            List.of(new Llm.ToolSpec("get_build", "A build", Map.of("type", "object")));

    /**
     * The two text blocks join into "It failed." and the thinking block is skipped. Input tokens
     * sum plain, cache-creation and cache-read counts: 100 + 20 + 300 = 420. A base url ending in
     * "/" still reaches /v1/messages. The request keeps the system prompt in its own field, sends
     * tool results inside a user message, and sets is_error only on the failed result.
     */
    @Test
    void anthropicFlavor() throws Exception {
        try (Loopback server = new Loopback(200, """
                {"content":[{"type":"text","text":"It "},{"type":"tool_use","id":"t1","name":"get_job","input":{"job":"website"}},
                 {"type":"thinking"},{"type":"text","text":"failed."}],
                 "usage":{"input_tokens":100,"cache_creation_input_tokens":20,"cache_read_input_tokens":300,"output_tokens":7}}""");
                HttpLlmClient client = new HttpLlmClient(Provider.ANTHROPIC, server.url() + "/", "claude-x", "sk-a")) {
            assertEquals(new Llm.Reply("It failed.", List.of(new Llm.ToolCall("t1", "get_job", Map.of("job", "website"))), 420, 7),
                    client.complete("Be brief.", CONVERSATION, TOOLS));
            assertEquals("/v1/messages", server.path);
            assertEquals("2023-06-01", server.headers.getFirst("anthropic-version"));
            assertEquals("sk-a", server.headers.getFirst("x-api-key"));
            assertEquals(Json.parseObject("""
                    {"model":"claude-x","max_tokens":2048,"system":"Be brief.","messages":[
                     {"role":"user","content":[{"type":"text","text":"Why?"}]},
                     {"role":"assistant","content":[
                      {"type":"tool_use","id":"c1","name":"get_build","input":{"job":"team-api/api-build"}},
                      {"type":"tool_use","id":"c2","name":"get_job","input":{}}]},
                     {"role":"user","content":[{"type":"tool_result","tool_use_id":"c1","content":"FAILURE"},
                      {"type":"tool_result","tool_use_id":"c2","content":"no such job","is_error":true}]}],
                     "tools":[{"name":"get_build","description":"A build","input_schema":{"type":"object"}}]}"""),
                    server.json());

            // With no tools, the "tools" key is left out instead of sent empty.
            client.complete("Be brief.", List.of(new Llm.UserTurn("Hi")), List.of());
            assertFalse(server.json().containsKey("tools"));
        }
    }

    /**
     * Null content becomes "", only the first choice is read, and arguments that are not valid
     * JSON are kept under _invalid_arguments instead of failing the reply. The request puts the
     * system prompt first among the messages, sends tool-call arguments as a JSON string, and
     * sends each result as its own "tool" message with no error flag. Auth is a Bearer header and
     * x-api-key is absent.
     */
    @Test
    void openAiFlavor() throws Exception {
        try (Loopback server = new Loopback(200, """
                {"choices":[{"message":{"content":null,"tool_calls":[
                  {"id":"t1","function":{"name":"get_job","arguments":"{\\"job\\":\\"website\\"}"}},
                  {"id":"t2","function":{"name":"get_build","arguments":"{not json"}}]}},
                 {"message":{"content":"second choice"}}],
                 "usage":{"prompt_tokens":50,"completion_tokens":5}}""");
                HttpLlmClient client = new HttpLlmClient(Provider.OPENAI, server.url(), "gpt-x", "sk-o")) {
            assertEquals(new Llm.Reply("", List.of(
                            new Llm.ToolCall("t1", "get_job", Map.of("job", "website")),
                            new Llm.ToolCall("t2", "get_build", Map.of("_invalid_arguments", "{not json"))), 50, 5),
                    client.complete("Be brief.", CONVERSATION, TOOLS));
            assertEquals("/chat/completions", server.path);
            assertEquals("Bearer sk-o", server.headers.getFirst("Authorization"));
            assertNull(server.headers.getFirst("x-api-key"));
            assertEquals(Json.parseObject("""
                    {"model":"gpt-x","max_tokens":2048,"messages":[
                     {"role":"system","content":"Be brief."},
                     {"role":"user","content":"Why?"},
                     {"role":"assistant","content":"","tool_calls":[
                      {"id":"c1","type":"function","function":{"name":"get_build","arguments":"{\\"job\\":\\"team-api/api-build\\"}"}},
                      {"id":"c2","type":"function","function":{"name":"get_job","arguments":"{}"}}]},
                     {"role":"tool","tool_call_id":"c1","content":"FAILURE"},
                     {"role":"tool","tool_call_id":"c2","content":"no such job"}],
                     "tools":[{"type":"function","function":{"name":"get_build","description":"A build","parameters":{"type":"object"}}}]}"""),
                    server.json());
        }
    }

    /**
     * A JSON error.message is cut to 300 of its 400 characters; a string "error" is used as is. A
     * body that is not JSON gives a fixed message, so nothing from it reaches the caller. A 200
     * that is not JSON reports status 0. The static parsers reject a reply with no content or an
     * empty choices list.
     */
    @Test
    void failuresAreTypedAndNeverCarryTheRawBody() throws Exception {
        assertFailure(429, "{\"error\":{\"message\":\"" + "x".repeat(400) + "\"}}", 429, "x".repeat(300));
        assertFailure(401, "{\"error\":\"bad key\"}", 401, "bad key");
        assertFailure(502, "<html>upstream sk-secret</html>", 502, "The provider returned an error.");
        assertFailure(200, "<html>ok</html>", 0, "The provider's response was not valid JSON.");
        assertEquals("The provider's response had no content.", assertThrows(Llm.ProviderException.class,
                () -> HttpLlmClient.anthropicReply(Map.of("usage", Map.of()))).getMessage());
        assertEquals("The provider's response had no choices.", assertThrows(Llm.ProviderException.class,
                () -> HttpLlmClient.openAiReply(Map.of("choices", List.of()))).getMessage());
    }

    /**
     * Uses the compatible provider with a null key and checks both the exception's status and its
     * message.
     */
    private static void assertFailure(int serverStatus, String reply, int status, String message) throws IOException {
        try (Loopback server = new Loopback(serverStatus, reply);
                HttpLlmClient client = new HttpLlmClient(Provider.OPENAI_COMPATIBLE, server.url(), "m", null)) {
            Llm.ProviderException e = assertThrows(Llm.ProviderException.class,
                    () -> client.complete("s", List.of(new Llm.UserTurn("q")), List.of()));
            assertEquals(status, e.getStatus());
            assertEquals(message, e.getMessage());
        }
    }
}
