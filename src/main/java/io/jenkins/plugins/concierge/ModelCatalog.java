package io.jenkins.plugins.concierge;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.ProxyConfiguration;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;
import java.util.regex.Pattern;

/**
 * The provider's live model catalog, fetched from its own endpoint:
 * <ul>
 *   <li>Anthropic {@code GET /v1/models} (one page of up to 1000 ids);</li>
 *   <li>OpenAI {@code GET /models}, filtered to chat models — its catalog also
 *       lists embeddings, audio, image and moderation models;</li>
 *   <li>other providers {@code GET /models}, unfiltered;</li>
 *   <li>xAI {@code GET /language-models}, which reports pricing; on a provider
 *       error the catalog falls back to the plain {@code GET /models}.</li>
 * </ul>
 * Results are cached server-side for {@value #CACHE_MILLIS} milliseconds per
 * (provider, endpoint, credential fingerprint). The fingerprint (a SHA-256
 * prefix of the key — never the key) keeps two credentials against one
 * endpoint from sharing a catalog.
 */
final class ModelCatalog {

  /** Server-side cache lifetime for a fetched catalog. */
  static final long CACHE_MILLIS = 600_000L;

  /** Cap on listed models — a guard against an absurd endpoint, not a curation. */
  static final int MAX_MODELS = 300;

  /**
   * A catalog entry, optionally carrying live pricing.
   *
   * @param livePrice pricing reported by the endpoint (xAI), else {@code null}
   */
  record Model(String id, String displayName, @CheckForNull ModelPrice livePrice) {
    @CheckForNull
    public ModelPrice livePrice() {
      return livePrice;
    }
  }

  /** OpenAI catalogs mix in everything; only model ids familiar to chat endpoints survive. */
  private static final Pattern NOT_CHAT = Pattern.compile(
      "(?i).*(embedding|tts|whisper|dall-e|gpt-image|image|audio"
          + "|moderation|realtime|transcribe|search|davinci|babbage|computer-use|sora).*");

  private static final Map<String, Cached> CACHE = new ConcurrentHashMap<>();

  /** Time source for cache expiry; replaceable so expiry can be controlled. */
  static LongSupplier clock = System::currentTimeMillis;

  private ModelCatalog() {}

  /**
   * The models this endpoint reports, cached per (provider, endpoint, key).
   *
   * @throws IOException on transport failure or a non-2xx provider response
   */
  @NonNull
  static List<Model> list(@NonNull Provider provider, @NonNull String baseUrl, @CheckForNull String apiKey)
      throws IOException, InterruptedException {
    // The key holds only a fingerprint of the credential, never the credential. baseUrl is used
    // here before trailing slashes are trimmed, so "…/v1" and "…/v1/" are cached separately.
    String key = provider.name() + "|" + baseUrl + "|" + fingerprint(apiKey);
    Cached cached = CACHE.get(key);
    long now = clock.getAsLong();
    // Entries are replaced once older than CACHE_MILLIS and are otherwise never removed. Two
    // concurrent misses may both fetch; the later put wins.
    if (cached != null && now - cached.at < CACHE_MILLIS) {
      return cached.models;
    }
    // Trailing slashes are stripped so the appended paths never contain "//".
    List<Model> models = fetch(provider, baseUrl.replaceAll("/+$", ""), apiKey);
    // A failed fetch throws before this point, so errors are never cached.
    CACHE.put(key, new Cached(now, models));
    return models;
  }

  /** Live pricing for {@code model}, from any fresh cached catalog of this provider. */
  @CheckForNull
  static ModelPrice cachedLivePrice(@NonNull Provider provider, @NonNull String model) {
    long now = clock.getAsLong();
    for (var entry : CACHE.entrySet()) {
      // Matching on name plus "|" keeps a provider whose name prefixes another's from matching the
      // other's catalogs.
      if (!entry.getKey().startsWith(provider.name() + "|")) {
        continue;
      }
      if (now - entry.getValue().at >= CACHE_MILLIS) {
        continue;
      }
      for (Model m : entry.getValue().models) {
        // The first match wins; map iteration order is unspecified, so catalogs from several
        // endpoints may give different answers.
        if (m.id().equals(model) && m.livePrice() != null) {
          return m.livePrice();
        }
      }
    }
    return null;
  }

  /** Drops every cached catalog. */
  static void clearCache() {
    CACHE.clear();
  }

  private static List<Model> fetch(Provider provider, String base, @CheckForNull String apiKey)
      throws IOException, InterruptedException {
    List<Model> models = new ArrayList<>();
    switch (provider) {
      case ANTHROPIC: {
        // Only this single page is read; ids beyond the first 1000 are not listed.
        Map<String, Object> json = get(provider, base + "/v1/models?limit=1000", apiKey);
        for (Object item : Json.array(json, "data")) {
          String id = Json.string(item, "id", "");
          if (!id.isEmpty()) {
            models.add(new Model(id, Json.string(item, "display_name", id), null));
          }
        }
        break;
      }
      case XAI: {
        try {
          Map<String, Object> json = get(provider, base + "/language-models", apiKey);
          for (Object item : Json.array(json, "models")) {
            String id = Json.string(item, "id", "");
            if (!id.isEmpty()) {
              models.add(new Model(id, id, xaiPrice(item)));
            }
          }
          break;
        } catch (Llm.ProviderException e) {
          models.addAll(openAiList(provider, base, apiKey, false));
          break;
        }
      }
      case OPENAI: {
        models.addAll(openAiList(provider, base, apiKey, true));
        break;
      }
      default:
        models.addAll(openAiList(provider, base, apiKey, false));
    }
    // Sorted before capping, so truncation keeps the first MAX_MODELS ids alphabetically. The
    // copies are unmodifiable and shared by every cache hit.
    models.sort(Comparator.comparing(Model::id));
    return models.size() > MAX_MODELS ? List.copyOf(models.subList(0, MAX_MODELS)) : List.copyOf(models);
  }

  private static List<Model> openAiList(Provider provider, String base, @CheckForNull String apiKey, boolean filter)
      throws IOException, InterruptedException {
    List<Model> models = new ArrayList<>();
    Map<String, Object> json = get(provider, base + "/models", apiKey);
    for (Object item : Json.array(json, "data")) {
      String id = Json.string(item, "id", "");
      if (!id.isEmpty() && (!filter || !NOT_CHAT.matcher(id).matches())) {
        models.add(new Model(id, id, null));
      }
    }
    return models;
  }

  /** The xAI-reported token prices, each divided by 10,000, or null when either is missing. */
  @CheckForNull
  static ModelPrice xaiPrice(Object item) {
    Object in = item instanceof Map<?, ?> map ? map.get("prompt_text_token_price") : null;
    Object out = item instanceof Map<?, ?> map ? map.get("completion_text_token_price") : null;
    if (in instanceof Number && out instanceof Number) {
      // Example: a reported 20000 becomes 2. Dividing by a power of ten always terminates, so
      // divide without a MathContext cannot throw. Parsing toString keeps the number's decimal
      // form.
      BigDecimal divisor = BigDecimal.valueOf(10_000);
      return new ModelPrice(
          new BigDecimal(in.toString()).divide(divisor),
          new BigDecimal(out.toString()).divide(divisor),
          "reported by xAI");
    }
    return null;
  }

  private static Map<String, Object> get(Provider provider, String url, @CheckForNull String apiKey)
      throws IOException, InterruptedException {
    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
        .timeout(Duration.ofSeconds(30))
        .header("Accept", "application/json")
        .GET();
    // Anthropic-flavored endpoints take the key in x-api-key plus a version header; others take a
    // Bearer token. A null key sends no credential header.
    if (provider.getFlavor() == Provider.Flavor.ANTHROPIC) {
      request.header("anthropic-version", "2023-06-01");
      if (apiKey != null) {
        request.header("x-api-key", apiKey);
      }
    } else if (apiKey != null) {
      request.header("Authorization", "Bearer " + apiKey);
    }
    HttpResponse<String> response;
    // A new client per request, built with the controller's proxy settings and closed once the
    // response is read.
    try (HttpClient http = ProxyConfiguration.newHttpClientBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .build()) {
      response = http.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }
    // Any non-2xx status becomes a ProviderException carrying that status, which is what lets the
    // xAI branch fall back.
    if (response.statusCode() / 100 != 2) {
      throw new Llm.ProviderException(response.statusCode(), HttpLlmClient.errorMessage(response.body()));
    }
    try {
      return Json.parseObject(response.body());
    } catch (IllegalArgumentException e) {
      throw new Llm.ProviderException(0, "The provider's model list was not valid JSON.");
    }
  }

  private static String fingerprint(@CheckForNull String apiKey) {
    if (apiKey == null) {
      return "none";
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(apiKey.getBytes(StandardCharsets.UTF_8));
      // Only the first 8 digest bytes are kept, i.e. 16 hex characters.
      return HexFormat.of().formatHex(digest, 0, 8);
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      return Integer.toHexString(apiKey.hashCode());
    }
  }

  private record Cached(long at, List<Model> models) {}
}
