/*
 * A stand-in for an LLM provider, used to run the plugin's assistant here, where no real provider
 * can be reached. It plays the model with plain rules computed from each request alone.
 */
package standin.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in provider on 127.0.0.1, started as {@code ModelServer PORT [KEY]}: Anthropic Messages,
 * OpenAI Chat Completions, and model lists in the Anthropic, OpenAI and xAI shapes.
 */
public final class ModelServer {

    /** The models listed: id, display name, and xAI prices of input and output tokens. */
    private static final Object[][] MODELS = {
        {"standin-small", "Stand-in Small", 2000, 10000},
        {"standin-large", "Stand-in Large", 20000, 100000},
    };

    /** Words too common to tell which tool a question is about. */
    private static final Set<String> STOP_WORDS = Set.of("a", "an", "the", "of", "for", "to", "in", "on",
            "at", "by", "is", "are", "was", "be", "it", "and", "or", "with", "what", "which", "this", "that",
            "do", "does", "did", "can", "i", "me", "my", "you", "am", "s");

    /** Status words other than the enum's own values. */
    private static final Map<String, String> STATUS_WORDS = Map.of(
            "failing", "failure", "failed", "failure", "successful", "success", "passing", "success");

    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final Pattern QUOTED = Pattern.compile("(?<!\\w)([`\"'])(.+?)\\1(?!\\w)");
    private static final Pattern PAIR = Pattern.compile("\\b([A-Za-z_][\\w.-]*)=(\"[^\"]*\"|'[^']*'|[^\\s,;]+)");
    private static final Pattern BUILD = Pattern.compile("#(\\d+)");
    private static final Pattern NUMBER = Pattern.compile("\\b\\d+\\b");
    private static final Pattern REPLY_WITH = Pattern.compile(
            "(?i)reply with (?:only |just )?(?:the )?(?:single )?(?:word )?[\"'`]?([\\p{L}\\p{N}]+)");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final AtomicLong COUNTER = new AtomicLong();

    private record Tool(String name, String description, JsonObject schema) {}

    /** What the model says: text, or a call of the named tool (text then null). */
    private record Reply(String text, String tool, JsonObject arguments) {}

    private ModelServer() {}

    /** Starts the server; {@code args} are the port and, optionally, the key requests must carry. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String key = args.length > 1 ? args[1] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, key);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Model stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, String key) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        var headers = exchange.getRequestHeaders();
        String route = method.equals("POST") && path.endsWith("/v1/messages") ? "messages"
                : method.equals("POST") && path.endsWith("/chat/completions") ? "chat"
                : method.equals("GET") && path.endsWith("/language-models") ? "xai"
                : method.equals("GET") && path.endsWith("/models") ? "models" : null;
        if (route == null) {
            // Errors carry only a message, while the Anthropic API also gives a top-level "type":
            // "error" and an error "type", and OpenAI adds "type", "param" and "code".
            send(exchange, 404, error("No such endpoint: " + method + " " + path));
            return;
        }
        // The path tells a completion's flavor; an Anthropic-flavored model list carries a version header.
        boolean anthropic = route.equals("messages")
                || !route.equals("chat") && headers.containsKey("anthropic-version");
        String auth = headers.getFirst("Authorization");
        // No anthropic-version header is required on a Messages request here, though the Anthropic
        // API refuses one that lacks it.
        String given = anthropic ? headers.getFirst("x-api-key")
                : auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        // With no key given at startup, every request is answered, even one with no credentials,
        // which a real provider would refuse with 401.
        if (key != null && !key.equals(given)) {
            send(exchange, 401, error("Invalid API key."));
            return;
        }
        if (route.equals("models") || route.equals("xai")) {
            List<Object> list = new ArrayList<>();
            for (Object[] m : MODELS) {
                list.add(route.equals("xai")
                        ? obj("id", m[0], "prompt_text_token_price", m[2], "completion_text_token_price", m[3])
                        : obj("id", m[0], "object", "model", "display_name", m[1]));
            }
            // Each Anthropic-shaped entry here has "object": "model", whereas the Anthropic API
            // gives "type": "model" and a "created_at" on each entry, with paging fields has_more,
            // first_id and last_id on the list.
            send(exchange, 200, route.equals("xai") ? obj("models", list) : obj("object", "list", "data", list));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, Object> reply;
        try {
            reply = complete(body, anthropic);
        } catch (RuntimeException e) {
            // Only bodies that fail to parse or lack the expected shape end here, all with this
            // one message; Anthropic's required max_tokens and both APIs' field checks are not
            // enforced.
            send(exchange, 400, error("The request body is not a valid request."));
            return;
        }
        send(exchange, 200, reply);
    }

    /** Reads a completion request of either flavor and answers in the same flavor. */
    private static Map<String, Object> complete(String body, boolean anthropic) {
        // A request with "stream": true still gets one JSON body, where both APIs would answer
        // with server-sent events.
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String system = request.has("system") ? text(request.get("system")) : "";
        // Only the last turn is played: its text, or the tool results it holds.
        String last = "";
        List<String> results = new ArrayList<>();
        for (JsonElement element : request.getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            String role = message.get("role").getAsString();
            JsonElement content = message.get("content");
            // A "system" turn is taken in either flavor, though the Anthropic Messages API accepts
            // only user and assistant turns and takes the system prompt at the top level.
            if (role.equals("system")) {
                system = text(content);
                continue;
            }
            // Chat Completions sends each result as its own "tool" message; consecutive ones make one turn.
            if (!role.equals("tool")) {
                last = text(content);
                results = new ArrayList<>();
            } else {
                results.add(text(content));
            }
            for (JsonElement item : array(content)) {
                if (str(item.getAsJsonObject(), "type").equals("tool_result")) {
                    results.add(text(item.getAsJsonObject().get("content")));
                }
            }
        }
        List<Tool> tools = new ArrayList<>();
        for (JsonElement element : array(request.get("tools"))) {
            JsonObject spec = element.getAsJsonObject();
            spec = anthropic ? spec : spec.getAsJsonObject("function");
            JsonElement schema = spec.get(anthropic ? "input_schema" : "parameters");
            tools.add(new Tool(str(spec, "name"), str(spec, "description"),
                    schema instanceof JsonObject o ? o : new JsonObject()));
        }

        Reply reply = play(system, last, results, tools);
        // The model is echoed back unchecked, so a name not in MODELS still gets an answer, where
        // the real APIs return a not-found error.
        String model = request.has("model") ? request.get("model").getAsString() : "standin-small";
        long id = COUNTER.incrementAndGet();
        // Token counts are word counts: the whole request in, the text or the call out.
        long in = words(body);
        long out = reply.tool() == null ? words(reply.text()) : words(reply.tool() + reply.arguments());
        if (anthropic) {
            // The Anthropic API also sends "stop_sequence", null unless a stop sequence ended the
            // reply; this body leaves it out.
            return obj("id", "msg_" + id, "type", "message", "role", "assistant", "model", model,
                    "content", List.of(reply.tool() == null ? obj("type", "text", "text", reply.text())
                            : obj("type", "tool_use", "id", "call_" + id, "name", reply.tool(),
                                    "input", reply.arguments())),
                    "stop_reason", reply.tool() == null ? "end_turn" : "tool_use",
                    "usage", obj("input_tokens", in, "output_tokens", out));
        }
        Map<String, Object> message = obj("role", "assistant", "content", reply.text());
        if (reply.tool() != null) {
            // The arguments go out as a JSON string.
            message.put("tool_calls", List.of(obj("id", "call_" + id, "type", "function",
                    "function", obj("name", reply.tool(), "arguments", GSON.toJson(reply.arguments())))));
        }
        // OpenAI's reply also carries a "created" timestamp, which this one lacks.
        return obj("id", "chatcmpl_" + id, "object", "chat.completion", "model", model,
                "choices", List.of(obj("index", 0, "message", message,
                        "finish_reason", reply.tool() == null ? "stop" : "tool_calls")),
                "usage", obj("prompt_tokens", in, "completion_tokens", out));
    }

    // --- Playing the model ---

    /**
     * Tool results in the last turn are answered in text made from them; a question with tools
     * offered calls the tool that fits best; anything else is answered in text from the turns.
     */
    private static Reply play(String system, String question, List<String> results, List<Tool> tools) {
        if (!results.isEmpty()) {
            return new Reply(String.join("\n\n", results.stream().map(ModelServer::describe).toList()), null, null);
        }
        // Quoted names and texts are what a tool is asked about, not which tool to ask.
        Set<String> asked = new HashSet<>(tokens(QUOTED.matcher(question).replaceAll(" ")));
        asked.removeAll(STOP_WORDS);
        Tool best = null;
        long bestScore = 0;
        for (Tool tool : tools) {
            // Words shared with the name count twice, words shared with the description once.
            long score = 2 * asked.stream().filter(tokens(tool.name())::contains).count()
                    + asked.stream().filter(tokens(tool.description())::contains).count();
            if (score > bestScore) {
                best = tool;
                bestScore = score;
            }
        }
        if (best != null) {
            return new Reply(null, best.name(), arguments(best.schema(), question));
        }
        Matcher word = REPLY_WITH.matcher(system);
        if (word.find()) {
            return new Reply(word.group(1), null, null);
        }
        String flat = "\"" + question.replaceAll("\\s+", " ").trim() + "\"";
        return new Reply(tools.isEmpty() ? "I have no tool results to answer " + flat + " from."
                : "None of my tools fits " + flat + "; they are: "
                        + String.join(", ", tools.stream().map(Tool::name).toList()) + ".", null, null);
    }

    /** Fills the schema's properties from what the question holds. */
    private static JsonObject arguments(JsonObject schema, String question) {
        JsonObject properties = schema.get("properties") instanceof JsonObject p ? p : new JsonObject();
        // The job is the first name in backticks, else the first in quotes.
        List<String> quoted = new ArrayList<>();
        String job = null;
        Matcher m = QUOTED.matcher(question);
        while (m.find()) {
            quoted.add(m.group(2));
            job = job == null && m.group(1).equals("`") ? m.group(2) : job;
        }
        job = job == null && !quoted.isEmpty() ? quoted.get(0) : job;
        String taken = properties.has("job") ? job : null;
        String text = quoted.stream().filter(q -> !q.equals(taken)).findFirst().orElse(null);
        Matcher build = BUILD.matcher(question);
        String number = build.find() ? build.group(1) : null;
        // A count is a number outside quotes, NAME=value pairs and build numbers.
        Matcher bare = NUMBER.matcher(BUILD.matcher(PAIR.matcher(QUOTED.matcher(question)
                .replaceAll(" ")).replaceAll(" ")).replaceAll(" "));
        String count = bare.find() ? bare.group() : null;
        List<String> words = tokens(question);

        JsonObject args = new JsonObject();
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            String name = entry.getKey();
            JsonObject property = entry.getValue().getAsJsonObject();
            String type = str(property, "type");
            if (property.get("enum") instanceof JsonArray options) {
                for (JsonElement option : options) {
                    String value = option.getAsString();
                    if (words.stream().anyMatch(w -> w.equals(value) || value.equals(STATUS_WORDS.get(w)))) {
                        args.addProperty(name, value);
                        break;
                    }
                }
            } else if (type.equals("object")) {
                JsonObject pairs = new JsonObject();
                Matcher pair = PAIR.matcher(question);
                while (pair.find()) {
                    pairs.addProperty(pair.group(1), pair.group(2).replaceAll("^[\"']|[\"']$", ""));
                }
                if (pairs.size() > 0) {
                    args.add(name, pairs);
                }
            } else if (type.equals("integer") || type.equals("number")) {
                String value = name.equals("number") ? number : count;
                if (value != null) {
                    args.addProperty(name, Long.parseLong(value));
                }
            } else if (name.equals("job") && job != null) {
                args.addProperty(name, job);
            } else if ((name.equals("text") || name.equals("query")) && text != null) {
                args.addProperty(name, text);
            }
        }
        return args;
    }

    /** One tool result in words: an error, a proposal, a job list, or its fields. */
    private static String describe(String result) {
        JsonObject json;
        try {
            json = JsonParser.parseString(result).getAsJsonObject();
        } catch (RuntimeException e) {
            return "The tool returned: " + result;
        }
        if (json.has("error")) {
            return "The tool could not answer: " + render(json.get("error"));
        }
        if (json.has("proposed") && json.get("proposed").getAsBoolean()) {
            List<String> values = new ArrayList<>();
            if (json.get("parameters") instanceof JsonObject p) {
                p.entrySet().forEach(e -> values.add(e.getKey() + "=" + render(e.getValue())));
            }
            return "I proposed a build of " + render(json.get("job"))
                    + (values.isEmpty() ? "" : " with " + String.join(", ", values))
                    + ". Nothing has run yet: a confirmation card is shown, check it and confirm to start the build.";
        }
        StringBuilder out = new StringBuilder();
        if (json.get("jobs") instanceof JsonArray jobs) {
            out.append(jobs.isEmpty() ? "No jobs matched." : "Jobs (" + jobs.size()
                    + (json.has("total") ? " of " + render(json.get("total")) : "") + "):");
            for (JsonElement element : jobs) {
                JsonObject job = element.getAsJsonObject();
                out.append("\n- ").append(render(job.get("job"))).append(": ").append(render(job.get("status")))
                        .append(job.has("building") && job.get("building").getAsBoolean() ? " (building)" : "");
            }
            return out.toString();
        }
        for (Map.Entry<String, JsonElement> field : json.entrySet()) {
            String value = render(field.getValue());
            out.append(out.isEmpty() ? "- " : "\n- ").append(field.getKey()).append(": ")
                    .append(value.contains("\n") ? "\n```\n" + value + "\n```" : value);
        }
        return out.toString();
    }

    /** A JSON value as readable text: lists joined with commas, objects as key: value pairs. */
    private static String render(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "none";
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        List<String> parts = new ArrayList<>();
        if (value instanceof JsonArray array) {
            array.forEach(item -> parts.add(render(item)));
            return parts.isEmpty() ? "none" : String.join(", ", parts);
        }
        value.getAsJsonObject().entrySet().forEach(e -> parts.add(e.getKey() + ": " + render(e.getValue())));
        return "(" + String.join(", ", parts) + ")";
    }

    // --- Helpers ---

    /** Text content: a string, or the joined text of content blocks. */
    private static String text(JsonElement content) {
        if (content instanceof JsonArray blocks) {
            StringBuilder text = new StringBuilder();
            blocks.forEach(b -> text.append(b instanceof JsonObject o ? str(o, "text") : b.getAsString()));
            return text.toString();
        }
        return content == null || content.isJsonNull() ? "" : content.getAsString();
    }

    private static JsonArray array(JsonElement value) {
        return value instanceof JsonArray array ? array : new JsonArray();
    }

    private static String str(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Lower-case words: runs of letters and digits, so tool names split on underscores. */
    private static List<String> tokens(String text) {
        return WORD.matcher(text.toLowerCase(Locale.ROOT)).results().map(MatchResult::group).toList();
    }

    private static long words(String text) {
        return WORD.matcher(text).results().count();
    }

    /** An ordered JSON object from alternating keys and values. */
    private static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> error(String message) {
        return obj("error", obj("message", message));
    }

    private static void send(HttpExchange exchange, int status, Map<String, Object> body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
