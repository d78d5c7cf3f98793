package io.jenkins.plugins.concierge;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.ServletException;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

import standin.Instance;
import standin.Session;

/**
 * Test fixture: boots the README's sample instance on the stand-in host, acts as one of its users,
 * and renders what an endpoint answers.
 */
final class Sample {

    private Sample() {}

    /** Boots a fresh copy of stubs/jenkins/sample-instance.json; the thread then acts for anonymous. */
    static Jenkins boot() throws IOException {
        return Instance.load(Path.of("stubs/jenkins/sample-instance.json"));
    }

    /**
     * Boots the sample and, as the administrator, turns the assistant on against an
     * OpenAI-compatible endpoint that needs no key; the thread then acts for the administrator.
     */
    static AssistantConfiguration bootWithAssistant() throws IOException {
        boot();
        as("admin");
        AssistantConfiguration config = AssistantConfiguration.get();
        config.setEnabled(true);
        config.setProvider(Provider.OPENAI_COMPATIBLE);
        config.setBaseUrl("http://127.0.0.1:9/v1");
        config.setModel("standin-small");
        return config;
    }

    /** Acts as the given user on this thread; null for anonymous. */
    static void as(String userId) {
        Instance.as(userId);
    }

    /** A POST carrying the given name/value pairs, in the given session (null for none). */
    static StaplerRequest2 post(Session session, String... pairs) {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.put(pairs[i], pairs[i + 1]);
        }
        return new StaplerRequest2("POST", parameters, session);
    }

    /** What an HttpResponse wrote. */
    record Answer(int status, String body) {
        /** The body read as a JSON object. */
        Map<String, Object> json() {
            return Json.parseObject(body);
        }
    }

    /** Renders a response as the host would. */
    static Answer render(HttpResponse response) throws IOException, ServletException {
        StaplerResponse2 rsp = new StaplerResponse2();
        response.generateResponse(null, rsp, null);
        return new Answer(rsp.getStatus(), rsp.getBody());
    }

    /** A model client that answers with the given replies in turn and records every request. */
    static final class ScriptedClient implements Llm.Client {
        final LinkedList<Llm.Reply> replies;
        final List<List<Llm.Turn>> turnsSent = new ArrayList<>();
        final List<List<Llm.ToolSpec>> toolsSent = new ArrayList<>();

        ScriptedClient(Llm.Reply... replies) {
            this.replies = new LinkedList<>(Arrays.asList(replies));
        }

        @Override
        public Llm.Reply complete(String prompt, List<Llm.Turn> turns, List<Llm.ToolSpec> tools) {
            turnsSent.add(List.copyOf(turns));
            toolsSent.add(List.copyOf(tools));
            return replies.removeFirst();
        }

        /** Has AssistantEndpoint ask this client, whatever provider, URL, model and key it is given. */
        ScriptedClient install() {
            AssistantEndpoint.clientFactory = (provider, baseUrl, model, key) -> this;
            return this;
        }
    }

    /** A reply that calls one tool. */
    static Llm.Reply call(String tool, Map<String, Object> arguments) {
        return new Llm.Reply("", List.of(new Llm.ToolCall("call-" + tool, tool, arguments)), 100, 10);
    }

    /** A reply in plain text. */
    static Llm.Reply text(String text) {
        return new Llm.Reply(text, List.of(), 200, 20);
    }
}
