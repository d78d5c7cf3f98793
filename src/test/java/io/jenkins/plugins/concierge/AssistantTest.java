/*
 * Tests Assistant's tool loop with a scripted model and AssistantTools over an empty Redactor. It
 * checks that tool calls written as text become real calls only for offered tools, that the last
 * allowed round offers no tools so its reply is the answer, and that a conversation with calls and
 * results survives Java serialization.
 */
package io.jenkins.plugins.concierge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AssistantTest {

    private AssistantConfiguration config;
    private AssistantTools tools;

    @BeforeEach
    void enable() throws Exception {
        config = Sample.bootWithAssistant();
        tools = new AssistantTools(config, new Redactor(List.of()));
    }

    @Test
    void textualCallsBecomeCallsOnlyForOfferedTools() throws Exception {
        Sample.ScriptedClient model = new Sample.ScriptedClient(
                Sample.text("<tool_call>{\"name\":\"get_job\",\"parameters\":{\"job\":\"website\"}}</tool_call>"),
                Sample.text("It builds the website."));
        assertEquals(List.of("get_job"), ask(model).toolsUsed());

        List<Llm.ToolSpec> offered = tools.specs();
        // A call parsed from text gets an id of text- plus the tool name.
        Llm.ToolCall expected = new Llm.ToolCall("text-get_job", "get_job", Map.of("job", "website"));
        for (String text : List.of(
                "{\"name\":\"get_job\",\"arguments\":{\"job\":\"website\"}}",
                "```json\n{\"name\":\"get_job\",\"arguments\":{\"job\":\"website\"}}\n```",
                "<tool_call>{\"name\":\"get_job\",\"parameters\":{\"job\":\"website\"}}</tool_call>")) {
            // Plain JSON, a fenced json block and a tool_call tag all parse, with either
            // parameters or arguments, and the reply text becomes empty.
            assertEquals(new Llm.Reply("", List.of(expected)), Assistant.textToolCalls(Sample.text(text), offered));
        }
        // Left unchanged: get_build_log is not among the offered tools here, JSON after other
        // words is not a call, and JSON followed by more text is not a call either.
        for (String text : List.of(
                "{\"name\":\"get_build_log\",\"arguments\":{\"job\":\"website\"}}",
                "Use get_job: {\"name\":\"get_job\"}",
                "{\"name\":\"get_job\"} and more")) {
            Llm.Reply reply = Sample.text(text);
            assertEquals(reply, Assistant.textToolCalls(reply, offered));
        }
    }

    @Test
    void lastRoundOffersNoToolsAndIsTheAnswer() throws Exception {
        // One tool call allowed: the first round may call a tool, and the second is sent none.
        config.setMaxToolCalls(1);
        String textualCall = "{\"name\":\"list_jobs\",\"arguments\":{}}";
        Sample.ScriptedClient model = new Sample.ScriptedClient(
                Sample.call("list_jobs", Map.of()), Sample.text(textualCall));

        Assistant.Answer answer = ask(model);

        // The textual call in the last round is returned as the answer and is not run.
        assertEquals(textualCall, answer.text());
        assertEquals(List.of("list_jobs"), answer.toolsUsed());
        assertFalse(model.toolsSent.get(0).isEmpty());
        assertEquals(List.of(), model.toolsSent.get(1));
    }

    @Test
    void aConversationWithToolCallsAndResultsCanBeKept() throws Exception {
        Sample.ScriptedClient model = new Sample.ScriptedClient(
                Sample.call("get_job", Map.of("job", "website")), Sample.text("It builds the website."));
        ask(model);
        List<Llm.Turn> turns = model.turnsSent.get(1);
        // The question, the model's call and the tool results.
        assertEquals(3, turns.size());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(turns);
        }
        // Writing and reading back must give equal turns, so every turn type must be serializable.
        assertEquals(turns, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
    }

    private Assistant.Answer ask(Sample.ScriptedClient model) throws Exception {
        return new Assistant(config, model, tools, "test").ask("Tell me.", null, List.of());
    }
}
