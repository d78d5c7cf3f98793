/*
 * Turns a system prompt, a list of conversation turns and tool specs into one provider request,
 * posts it, and parses the answer into an Llm.Reply. The provider's flavor picks everything
 * format-specific: endpoint() picks the URL, and complete() picks anthropicBody/anthropicReply or
 * openAiBody/openAiReply plus the matching auth headers. One HttpClient is built per instance and
 * shared by every complete() call until close(). A non-2xx status or a non-JSON success body
 * becomes an Llm.ProviderException, and missing or negative token counts read as zero.
 */
package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ProxyConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One completion over HTTP, in the wire format of the provider's {@link Provider.Flavor}.
 *
 * <p>Requests are bounded by an HTTP timeout, and provider failures end in a typed
 * {@link Llm.ProviderException}.
 */
final class HttpLlmClient implements Llm.Client {

    /** Long enough for a slow generation, short enough that a dead endpoint frees the loop. */
    static final Duration TIMEOUT = Duration.ofSeconds(120);

    /**
     * Ample for a suggestion and a short explanation, and small enough that one reply cannot stall
     * the loop for minutes.
     */
    static final int MAX_OUTPUT_TOKENS = 2048;

    /**
     * Its flavor is read again on each complete() and endpoint() call, so body, headers, URL and
     * parser always agree.
     */
    private final Provider provider;
    /**
     * Stored without trailing slashes so endpoint() can append a path that starts with a slash.
     */
    private final String baseUrl;
    private final String model;
    /**
     * When null, no credential header is sent at all, for either flavor.
     */
    @CheckForNull
    private final String apiKey;
    /**
     * Built once in the constructor and reused by every request until close().
     */
    private final HttpClient http;

    /**
     * The 20-second connect timeout bounds only connection setup; each request separately carries
     * the longer TIMEOUT for the whole exchange.
     */
    HttpLlmClient(
            @NonNull Provider provider, @NonNull String baseUrl, @NonNull String model, @CheckForNull String apiKey) {
        this.provider = provider;
        // Strips every trailing slash, so a base of x/v1// becomes x/v1 and the endpoint is
        // x/v1/chat/completions, not x/v1///chat/completions.
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.model = model;
        this.apiKey = apiKey;
        this.http = ProxyConfiguration.newHttpClientBuilder()
                .connectTimeout(Duration.ofSeconds(20))
                .build();
    }

    /**
     * Closes the HttpClient that all complete() calls on this instance share.
     */
    @Override
    public void close() {
        http.close();
    }

    /**
     * Where this client sends a request, depending on the provider's flavor.
     *
     * @return the absolute endpoint URL
     */
    @NonNull
    String endpoint() {
        // The ANTHROPIC flavor posts to /v1/messages; every other flavor uses the
        // /chat/completions path of the base URL.
        return provider.getFlavor() == Provider.Flavor.ANTHROPIC
                ? baseUrl + "/v1/messages"
                : baseUrl + "/chat/completions";
    }

    /**
     * Steps run in a fixed order: build the flavor's body, attach the flavor's headers, send,
     * reject a non-2xx status, parse JSON, then hand the map to the matching reply parser.
     */
    @Override
    @NonNull
    public Llm.Reply complete(@NonNull String systemPrompt, @NonNull List<Llm.Turn> conversation, @NonNull List<Llm.ToolSpec> tools)
            throws IOException, InterruptedException {
        boolean anthropic = provider.getFlavor() == Provider.Flavor.ANTHROPIC;
        String body = Json.write(anthropic
                ? anthropicBody(systemPrompt, conversation, tools)
                : openAiBody(systemPrompt, conversation, tools));

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(endpoint()))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        // The two formats authenticate differently: the ANTHROPIC flavor gets a version header
        // plus x-api-key, the others a Bearer Authorization header.
        if (anthropic) {
            request.header("anthropic-version", "2023-06-01");
            if (apiKey != null) {
                request.header("x-api-key", apiKey);
            }
        } else if (apiKey != null) {
            request.header("Authorization", "Bearer " + apiKey);
        }

        // Blocks until a response arrives or TIMEOUT expires; a timeout or network failure
        // propagates as IOException, and an interrupt as InterruptedException.
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Integer division keeps any 2xx: 204 / 100 is 2 and passes, while 429 / 100 is 4 and
        // throws with status 429 and the extracted message.
        if (response.statusCode() / 100 != 2) {
            throw new Llm.ProviderException(response.statusCode(), errorMessage(response.body()));
        }

        // A 200 with a non-JSON body is an explicit typed failure, not an uncaught parser exception.
        Map<String, Object> json;
        try {
            json = Json.parseObject(response.body());
        } catch (IllegalArgumentException e) {
            // Status 0 marks a failure that did not come from the HTTP status itself.
            throw new Llm.ProviderException(0, "The provider's response was not valid JSON.");
        }
        return anthropic ? anthropicReply(json) : openAiReply(json);
    }

    /**
     * The provider's own error message when it returned one, never the raw body.
     *
     * @param body the error body
     * @return a short message, at most 300 characters
     */
    static String errorMessage(String body) {
        // Tries the object form {"error":{"message":"bad key"}} first, giving "bad key", then the
        // plain form {"error":"quota"}, giving "quota"; anything else, including {}, gets the
        // generic text.
        try {
            Map<String, Object> json = Json.parseObject(body);
            Object error = json.get("error");
            String message = error instanceof Map
                    ? Json.string(error, "message", null)
                    : null;
            if (message == null && error instanceof String direct) {
                message = direct;
            }
            if (message == null) {
                return "The provider returned an error.";
            }
            // Bound it so a very long provider message does not flood what shows it.
            return message.length() > 300 ? message.substring(0, 300) : message;
        } catch (RuntimeException e) {
            return "The provider returned an error.";
        }
    }

    // — Anthropic Messages API ———————————————————————————————

    private Map<String, Object> anthropicBody(String system, List<Llm.Turn> conversation, List<Llm.ToolSpec> tools) {
        // Each user turn becomes a single text block, and each assistant turn a mix of text and
        // tool_use blocks, in conversation order.
        List<Object> messages = new ArrayList<>();
        for (Llm.Turn turn : conversation) {
            if (turn instanceof Llm.UserTurn user) {
                messages.add(Map.of("role", "user", "content", List.of(text(user.text()))));
            } else if (turn instanceof Llm.AssistantTurn assistant) {
                List<Object> content = new ArrayList<>();
                // An empty or null assistant text is left out, so a tool-only turn carries just
                // its tool_use blocks.
                if (assistant.text() != null && !assistant.text().isEmpty()) {
                    content.add(text(assistant.text()));
                }
                for (Llm.ToolCall call : assistant.toolCalls()) {
                    Map<String, Object> use = new LinkedHashMap<>();
                    use.put("type", "tool_use");
                    use.put("id", call.id());
                    use.put("name", call.name());
                    // The argument map is sent as a nested object here, unlike the Chat
                    // Completions format, which wants a JSON string.
                    use.put("input", call.arguments());
                    content.add(use);
                }
                messages.add(Map.of("role", "assistant", "content", content));
            } else if (turn instanceof Llm.ToolResultsTurn results) {
                List<Object> content = new ArrayList<>();
                for (Llm.ToolResult result : results.results()) {
                    Map<String, Object> block = new LinkedHashMap<>();
                    block.put("type", "tool_result");
                    block.put("tool_use_id", result.callId());
                    block.put("content", result.content());
                    // The flag is added only for failed results; successful ones omit the key
                    // entirely.
                    if (result.error()) {
                        block.put("is_error", true);
                    }
                    content.add(block);
                }
                // Tool results travel back under the user role, all results of one turn bundled
                // into a single message.
                messages.add(Map.of("role", "user", "content", content));
            }
        }

        List<Object> toolList = new ArrayList<>();
        for (Llm.ToolSpec tool : tools) {
            toolList.add(Map.of(
                    "name", tool.name(),
                    "description", tool.description(),
                    "input_schema", tool.inputSchema()));
        }

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("max_tokens", MAX_OUTPUT_TOKENS);
        // This format takes the system prompt as a top-level field, not as a message.
        body.put("system", system);
        body.put("messages", messages);
        // The tools key is omitted rather than sent as an empty list when no tools are offered.
        if (!toolList.isEmpty()) {
            body.put("tools", toolList);
        }
        return body;
    }

    private static Map<String, Object> text(String text) {
        // Null becomes "" because Map.of rejects null values with a NullPointerException.
        return Map.of("type", "text", "text", text == null ? "" : text);
    }

    /**
     * Text blocks are concatenated in order into one reply text; tool_use blocks become tool calls
     * whose missing id or name defaults to "" and whose non-object input becomes an empty map.
     */
    static Llm.Reply anthropicReply(Map<String, Object> json) throws Llm.ProviderException {
        Object contentValue = json.get("content");
        if (!(contentValue instanceof List<?> blocks)) {
            throw new Llm.ProviderException(0, "The provider's response had no content.");
        }
        StringBuilder text = new StringBuilder();
        List<Llm.ToolCall> calls = new ArrayList<>();
        for (Object block : blocks) {
            String type = Json.string(block, "type", "");
            switch (type) {
                case "text" -> text.append(Json.string(block, "text", ""));
                case "tool_use" -> {
                    Object input = ((Map<?, ?>) block).get("input");
                    //noinspection unchecked
                    calls.add(new Llm.ToolCall(
                            Json.string(block, "id", ""),
                            Json.string(block, "name", ""),
                            input instanceof Map ? (Map<String, Object>) input : Map.of()));
                }
                default -> {
                    // Ignore block types this loop does not act on.
                }
            }
        }
        // Cache writes and cache reads are counted as input tokens too.
        Map<String, Object> usage = Json.object(json, "usage");
        // For example, 100 input, 20 cache-creation and 30 cache-read tokens report 150 input
        // tokens.
        long input = number(usage, "input_tokens")
                + number(usage, "cache_creation_input_tokens")
                + number(usage, "cache_read_input_tokens");
        return new Llm.Reply(text.toString(), calls, input, number(usage, "output_tokens"));
    }

    // — OpenAI-compatible Chat Completions —————————————————

    private Map<String, Object> openAiBody(String system, List<Llm.Turn> conversation, List<Llm.ToolSpec> tools) {
        List<Object> messages = new ArrayList<>();
        // The system prompt goes first as an ordinary message with the system role.
        messages.add(Map.of("role", "system", "content", system));
        for (Llm.Turn turn : conversation) {
            if (turn instanceof Llm.UserTurn user) {
                messages.add(Map.of("role", "user", "content", user.text()));
            } else if (turn instanceof Llm.AssistantTurn assistant) {
                Map<String, Object> message = new LinkedHashMap<>();
                message.put("role", "assistant");
                // Null text is sent as "" so the content field is always a string.
                message.put("content", assistant.text() == null ? "" : assistant.text());
                if (!assistant.toolCalls().isEmpty()) {
                    List<Object> calls = new ArrayList<>();
                    for (Llm.ToolCall call : assistant.toolCalls()) {
                        calls.add(Map.of(
                                "id", call.id(),
                                "type", "function",
                                "function", Map.of(
                                        "name", call.name(),
                                        // OpenAI sends arguments as a JSON string, nested one level in.
                                        "arguments", Json.write(call.arguments()))));
                    }
                    message.put("tool_calls", calls);
                }
                messages.add(message);
            } else if (turn instanceof Llm.ToolResultsTurn results) {
                // Chat Completions has no bundled turn: each result is its own "tool" message.
                for (Llm.ToolResult result : results.results()) {
                    messages.add(Map.of(
                            "role", "tool",
                            "tool_call_id", result.callId(),
                            "content", result.content()));
                }
            }
        }

        List<Object> toolList = new ArrayList<>();
        for (Llm.ToolSpec tool : tools) {
            toolList.add(Map.of(
                    "type", "function",
                    "function", Map.of(
                            "name", tool.name(),
                            "description", tool.description(),
                            "parameters", tool.inputSchema())));
        }

        // Unlike anthropicBody, there is no top-level system field; the prompt is already the
        // first message.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("max_tokens", MAX_OUTPUT_TOKENS);
        body.put("messages", messages);
        if (!toolList.isEmpty()) {
            body.put("tools", toolList);
        }
        return body;
    }

    /**
     * Only the first choice is read; any later choices are ignored.
     */
    static Llm.Reply openAiReply(Map<String, Object> json) throws Llm.ProviderException {
        List<?> choices = Json.array(json, "choices");
        if (choices.isEmpty()) {
            throw new Llm.ProviderException(0, "The provider's response had no choices.");
        }
        Map<String, Object> message = Json.object(choices.get(0), "message");
        Object content = message.get("content");
        // Content may be null when the reply holds only tool calls, so anything but a string reads
        // as "".
        String text = content instanceof String s ? s : "";
        List<Llm.ToolCall> calls = new ArrayList<>();
        for (Object call : Json.array(message, "tool_calls")) {
            Map<String, Object> function = Json.object(call, "function");
            // Missing arguments default to "{}" and blank ones to an empty map, so both yield a
            // call with no parameters.
            String arguments = Json.string(function, "arguments", "{}");
            Map<String, Object> parsed;
            try {
                parsed = arguments.isBlank() ? Map.of() : Json.parseObject(arguments);
            } catch (IllegalArgumentException e) {
                // Hand the loop a label for this call rather than letting one malformed tool call
                // break the whole request.
                parsed = Map.of("_invalid_arguments", arguments);
            }
            calls.add(new Llm.ToolCall(Json.string(call, "id", ""), Json.string(function, "name", ""), parsed));
        }
        Map<String, Object> usage = Json.object(json, "usage");
        // prompt_tokens and completion_tokens map onto the reply's input and output counts; no
        // cache counts are added in this format.
        return new Llm.Reply(
                text,
                calls,
                number(usage, "prompt_tokens"),
                number(usage, "completion_tokens"));
    }

    /**
     * A missing or non-numeric value reads as 0 and a negative one is clamped, so -5 gives 0 and
     * 42.0 gives 42.
     */
    private static long number(Map<String, Object> map, String key) {
        Object value = map.get(key);
        return value instanceof Number n ? Math.max(0, n.longValue()) : 0;
    }
}
