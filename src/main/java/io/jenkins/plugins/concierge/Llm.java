package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The provider-facing model of a tool-calling LLM conversation: turns, tool
 * calls and results, and the {@link Client} interface that adapts them to one
 * wire protocol.
 *
 * <p>Turns are {@link Serializable} so a conversation can be kept between
 * agent turns.</p>
 */
final class Llm {

  /**
   * A namespace for the nested types only; it has no instances.
   */
  private Llm() {}

  /** Adapts the agent loop to one provider wire protocol. */
  interface Client extends AutoCloseable {
    /**
     * One round of tool-calling with the model: the system {@code prompt} plus
     * the conversation {@code turns}, offering {@code tools} for it to request.
     */
    @NonNull
    Reply complete(@NonNull String prompt, @NonNull List<Turn> turns, @NonNull List<ToolSpec> tools)
        throws IOException, InterruptedException;

    /** Releases the client's resources; a no-op by default. */
    @Override
    default void close() {}
  }

  /** A tool the model may call: its name, a description, and a JSON-Schema for its arguments. */
  record ToolSpec(String name, String description, Map<String, Object> inputSchema) {}

  /** A tool invocation requested by the model. */
  record ToolCall(String id, String name, Map<String, Object> arguments) implements Serializable {}

  /** The outcome of running a tool, reported back to the model. */
  record ToolResult(String callId, String name, String content, boolean error) implements Serializable {}

  /** One turn of the conversation, sealed to the three shapes the loop handles. */
  sealed interface Turn extends Serializable permits UserTurn, AssistantTurn, ToolResultsTurn {}

  /** A message from the person at the keyboard, {@code at} when it was sent. */
  record UserTurn(String text, long at) implements Turn {
    /** A turn whose time is unknown. */
    UserTurn(String text) {
      // An at of 0 marks an unknown send time.
      this(text, 0);
    }
  }

  /** A model reply: prose, tool calls, or both, plus when it was received. */
  record AssistantTurn(String text, List<ToolCall> toolCalls, long at) implements Turn {
    /** A turn whose time is unknown. */
    AssistantTurn(String text, List<ToolCall> toolCalls) {
      // An at of 0 marks an unknown receive time, as for UserTurn.
      this(text, toolCalls, 0);
    }
  }

  /** The results of every tool call made in the previous assistant turn. */
  record ToolResultsTurn(List<ToolResult> results) implements Turn {}

  /**
   * A model reply within one round: the final prose (if any), the tool calls
   * it requested (empty when it finished), and the token usage it reported.
   */
  record Reply(String text, List<ToolCall> toolCalls, long inputTokens, long outputTokens) {
    /** A zero-usage reply. */
    Reply(String text, List<ToolCall> toolCalls) {
      // Token counts of 0 mean no usage was reported.
      this(text, toolCalls, 0, 0);
    }
  }

  /**
   * A failure from a provider call, carrying the HTTP status code (0 when there
   * was no usable HTTP response, e.g. a parse error) so callers can classify it
   * without parsing the human-readable message.
   */
  static final class ProviderException extends IOException {
    /**
     * Declared because IOException is Serializable.
     */
    private static final long serialVersionUID = 1L;

    private final int status;

    /**
     * ModelCatalog passes 0 when the body is not valid JSON, and the real code for any non-2xx
     * reply.
     */
    ProviderException(int status, String message) {
      super(message);
      this.status = status;
    }

    int getStatus() {
      return status;
    }
  }
}
